/*
 * Stand-in for every remote service the app calls (none can be reached here). One HTTPS server
 * answers each host by its Host header from the JSON files and media in stubs/data: Douyin short
 * links, parse service and author pages; X syndication and its two fallback APIs; Facebook video
 * pages; YouTube watch pages; the quark, uc, baidu and 123 cloud-drive APIs and their sign-in
 * pages; aliyun's official page with one file to download; the update host; the usage-record
 * service; and media hosts that answer byte ranges.
 * Usage: node server.js <data dir> <key.pem> <cert.pem> [port]
 */
'use strict';
const https = require('https');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const [dataDir, keyFile, certFile, port = '443'] = process.argv.slice(2);
const load = (name) => JSON.parse(fs.readFileSync(path.join(dataDir, name), 'utf8'));
const douyin = load('douyin.json'), twitter = load('twitter.json'), facebook = load('facebook.json');
const youtube = load('youtube.json'), cloud = load('cloud.json'), updates = load('updates.json');
const MEDIA_HOSTS = ['media.example', 'video.twimg.com', 'pbs.twimg.com'];
const TYPES = {'.mp4': 'video/mp4', '.mov': 'video/quicktime', '.m4a': 'audio/mp4', '.jpg': 'image/jpeg',
  '.png': 'image/png', '.apk': 'application/vnd.android.package-archive'};
const media = (file) => 'https://media.example/media/' + file;

function send(res, code, body, headers = {}) {
  const data = Buffer.isBuffer(body) ? body : Buffer.from(typeof body === 'string' ? body : JSON.stringify(body));
  const type = typeof body === 'string' ? 'text/html; charset=utf-8' : Buffer.isBuffer(body) ? 'application/octet-stream' : 'application/json';
  res.writeHead(code, Object.assign({'Content-Type': type, 'Content-Length': data.length}, headers));
  res.end(data);
}

/** Serves a file with a strong ETag and single byte ranges (206, or 416 when unsatisfiable). */
function serveFile(req, res, file) {
  let data;
  try { data = fs.readFileSync(file); } catch (e) { return send(res, 404, {error: 'not found'}); }
  const etag = '"' + crypto.createHash('sha1').update(data).digest('hex') + '"';
  const headers = {'Content-Type': TYPES[path.extname(file)] || 'application/octet-stream', 'ETag': etag, 'Accept-Ranges': 'bytes'};
  const range = req.headers['range'], ifRange = req.headers['if-range'];
  const match = range && /^bytes=(\d*)-(\d*)$/.exec(range);
  if (!match || (ifRange && ifRange !== etag)) {
    res.writeHead(200, Object.assign(headers, {'Content-Length': data.length}));
    return res.end(req.method === 'HEAD' ? undefined : data);
  }
  let start, end;
  if (match[1] === '') { start = Math.max(0, data.length - Number(match[2])); end = data.length - 1; }
  else { start = Number(match[1]); end = match[2] === '' ? data.length - 1 : Math.min(Number(match[2]), data.length - 1); }
  if (start > end || start >= data.length) {
    res.writeHead(416, Object.assign(headers, {'Content-Range': 'bytes */' + data.length, 'Content-Length': 0}));
    return res.end();
  }
  res.writeHead(206, Object.assign(headers, {'Content-Range': `bytes ${start}-${end}/${data.length}`, 'Content-Length': end - start + 1}));
  res.end(req.method === 'HEAD' ? undefined : data.subarray(start, end + 1));
}
const mediaFile = (name) => path.join(dataDir, 'media', path.basename(name));

// ---- Douyin -------------------------------------------------------------------------------
function aweme(work) {
  const author = douyin.authors[work.author] || {};
  const out = {aweme_id: work.aweme_id, desc: work.desc, create_time: work.create_time,
    aweme_link: 'https://www.douyin.com/video/' + work.aweme_id,
    author: {uid: author.uid, sec_uid: work.author, nickname: author.nickname, avatar_thumb: {url_list: [author.avatar]}}};
  if (work.video) out.video = {play_addr: {url_list: [media(work.video.play)]}, cover: {url_list: [media(work.video.cover)]},
    download_addr: {url_list: [media(work.video.play) + '?watermark=1']},
    bit_rate: work.video.variants.map(v => ({gear_name: v.gear_name, bit_rate: v.bit_rate, play_addr: {url_list: [media(v.file)]}}))};
  if (work.images) out.images = work.images.map(i => Object.assign({url_list: [media(i.file)]},
    i.motion ? {video: {play_addr: {url_list: [media(i.motion)]}}} : {}));
  if (work.music) out.music = {title: work.music.title, play_url: {url_list: [media(work.music.file)]}};
  return out;
}
function douyinRoute(host, req, res, url, body) {
  if (host === 'v.douyin.com') {
    const id = douyin.short[url.pathname.replace(/\//g, '')];
    return id ? send(res, 302, '', {Location: `https://www.iesdouyin.com/share/video/${id}/?region=CN`}) : send(res, 404, 'not found');
  }
  if (host === 'www.iesdouyin.com' || host === 'www.douyin.com') {
    const id = /\/(?:video|note)\/(\d+)/.exec(url.pathname);
    return id ? send(res, 200, `<html><script>window._ROUTER_DATA={"aweme_id":"${id[1]}"}</script></html>`) : send(res, 404, 'not found');
  }
  if (host === 'api.example' && url.pathname === '/douyin/video/' && req.method === 'POST') {
    const work = douyin.works.find(w => w.aweme_id === String(body.aweme_id));
    return send(res, 200, work ? {code: 200, data: {aweme_detail: aweme(work)}} : {code: 404, message: 'aweme not found'});
  }
  if (host === 'douyin-api-us.yokiasoft.com' && url.pathname === '/douyin/user/post/' && req.method === 'POST') {
    const cursor = Number(body.max_cursor || 0), count = Math.max(1, Math.min(50, Number(body.count || 20)));
    const works = douyin.works.filter(w => w.author === body.sec_id && (!cursor || w.create_time * 1000 < cursor))
      .sort((a, b) => b.create_time - a.create_time);
    const page = works.slice(0, count);
    return send(res, 200, {code: 200, data: {aweme_list: page.map(aweme),
      max_cursor: page.length ? page[page.length - 1].create_time * 1000 : 0, has_more: works.length > count ? 1 : 0}});
  }
  return null;
}

// ---- X / Twitter --------------------------------------------------------------------------
const token = (id) => ((Number(id) / 1e15) * Math.PI).toString(36).replace(/(0+|\.)/g, '');
const photo = (file) => 'https://pbs.twimg.com/media/' + file;
const variant = (id, v) => `https://video.twimg.com/ext_tw_video/${id}/pu/vid/${v.width}x${v.height}/${v.file}`;
function twitterRoute(host, req, res, url) {
  let id, tweet;
  if (host === 'cdn.syndication.twimg.com' && url.pathname === '/tweet-result') {
    id = url.searchParams.get('id'); tweet = twitter.tweets[id];
    if (!tweet || tweet.syndication === false || url.searchParams.get('token') !== token(id)) return send(res, 404, {});
    const details = (tweet.photos || []).map(p => ({type: 'photo', media_url_https: photo(p)}))
      .concat((tweet.videos || []).map(v => ({type: 'video', media_url_https: photo(v.poster),
        video_info: {variants: v.variants.map(x => ({content_type: 'video/mp4', bitrate: x.bitrate, url: variant(id, x)}))}})));
    return send(res, 200, {__typename: 'Tweet', id_str: id, text: tweet.text, user: {name: tweet.user},
      protected: !!tweet.protected, mediaDetails: details});
  }
  if (host === 'api.fxtwitter.com' && (id = /^\/status\/(\d+)$/.exec(url.pathname))) {
    id = id[1]; tweet = twitter.tweets[id];
    if (!tweet || tweet.fxtwitter === false) return send(res, 404, {code: 404, message: 'NOT_FOUND'});
    const all = (tweet.photos || []).map(p => ({type: 'photo', url: photo(p)}))
      .concat((tweet.videos || []).map(v => ({type: 'video', url: variant(id, v.variants[0]), thumbnail_url: photo(v.poster),
        variants: v.variants.map(x => ({content_type: 'video/mp4', url: variant(id, x), bitrate: x.bitrate}))})));
    return send(res, 200, {code: 200, message: 'OK', tweet: {id, text: tweet.text,
      author: {name: tweet.user, protected: !!tweet.protected}, media: {all}}});
  }
  if (host === 'api.vxtwitter.com' && (id = /^\/Twitter\/status\/(\d+)$/.exec(url.pathname))) {
    id = id[1]; tweet = twitter.tweets[id];
    if (!tweet) return send(res, 404, {error: 'not found'});
    const extended = (tweet.photos || []).map(p => ({type: 'image', url: photo(p)}))
      .concat((tweet.videos || []).map(v => ({type: 'video', url: variant(id, v.variants[0]), thumbnail_url: photo(v.poster)})));
    return send(res, 200, {tweetID: id, text: tweet.text, user_name: tweet.user, protected: !!tweet.protected, media_extended: extended});
  }
  return null;
}

// ---- Facebook and YouTube pages -------------------------------------------------------------
const html = (s) => String(s).replace(/&/g, '&amp;').replace(/"/g, '&quot;').replace(/</g, '&lt;');
function pageRoute(host, req, res, url) {
  if (host === 'fb.watch') {
    const target = facebook.short[url.pathname.replace(/\//g, '')];
    return target ? send(res, 302, '', {Location: 'https://www.facebook.com' + target}) : send(res, 404, 'not found');
  }
  if (host === 'www.facebook.com' || host === 'facebook.com') {
    const video = facebook.videos[url.pathname];
    if (!video) return send(res, 404, '<html><title>Facebook</title></html>');
    const keys = {};
    if (video.hd) keys.browser_native_hd_url = media(video.hd);
    if (video.sd) keys.browser_native_sd_url = media(video.sd);
    const script = JSON.stringify({video: keys}).replace(/\//g, '\\/');
    return send(res, 200, `<!doctype html><html><head><meta property="og:title" content="${html(video.title)}">` +
      `<meta property="og:image" content="${html(video.image)}"></head><body><script>${script}</script></body></html>`);
  }
  if (host === 'www.youtube.com' || host === 'youtube.com') {
    const video = youtube.videos[url.searchParams.get('v') || ''];
    const stream = (f) => Object.assign({}, f, {url: media(f.file), file: undefined});
    const player = video ? {playabilityStatus: {status: 'OK'},
      videoDetails: {title: video.title, author: video.author, isLiveContent: !!video.live,
        thumbnail: {thumbnails: video.thumbnails.map((t, i) => ({url: media(t), height: 90 * (i + 1)}))}},
      microformat: {playerMicroformatRenderer: {isFamilySafe: video.familySafe !== false}},
      streamingData: {formats: video.formats.map(stream), adaptiveFormats: video.adaptiveFormats.map(stream)}}
      : {playabilityStatus: {status: 'ERROR', reason: 'Video unavailable'}};
    return send(res, 200, `<!doctype html><html><body><script>var ytInitialPlayerResponse = ${JSON.stringify(player)};</script></body></html>`);
  }
  if (host === 'www.example.com') {
    if (url.pathname.startsWith('/media/')) return serveFile(req, res, mediaFile(url.pathname));
    if (url.pathname !== '/rain.html') return send(res, 200, '<!doctype html><title>雨天随笔</title><p>今天下雨，没有视频。</p>');
    return send(res, 200, `<!doctype html><title>雨天网页</title><meta property="og:image" content="/media/photo.jpg"><video src="${media('video.mp4')}" poster="/media/cover.png"></video>` +
      '<audio controls><source src="/media/audio.m4a"></audio>');
  }
  return null;
}

// ---- Cloud drives ---------------------------------------------------------------------------
const issued = {};   // provider -> set of __puus values handed out
const crc = (s) => { let c, t = crc.t || (crc.t = Array.from({length: 256}, (_, n) => { c = n; for (let k = 0; k < 8; k++) c = c & 1 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1; return c >>> 0; }));
  c = 0xFFFFFFFF; for (const b of Buffer.from(s, 'utf8')) c = t[(c ^ b) & 0xFF] ^ (c >>> 8); return ((c ^ 0xFFFFFFFF) >>> 0).toString(16); };
function sign123(pathname, timestamp, random) {
  const d = new Date((Number(timestamp) + 57600) * 1000), p = (n) => String(n).padStart(2, '0');
  const stamp = d.getUTCFullYear() + p(d.getUTCMonth() + 1) + p(d.getUTCDate()) + p(d.getUTCHours()) + p(d.getUTCMinutes());
  const key = crc([...stamp].map(ch => 'adefghlmyijnopkqrstubcvwsz'[ch.charCodeAt(0) - 48]).join(''));
  return [key, `${timestamp}-${random}-${crc(`${timestamp}|${random}|${pathname}|web|3|${key}`)}`];
}
function cookies(req) {
  const jar = {};
  for (const part of String(req.headers.cookie || '').split(';')) { const i = part.indexOf('='); if (i > 0) jar[part.slice(0, i).trim()] = part.slice(i + 1).trim(); }
  return jar;
}
function signedIn(provider, req) {
  const account = cloud.accounts[provider], jar = cookies(req);
  if (provider === 'baidu') return jar.BDUSS === account.cookie.BDUSS;
  if (provider === '123') {
    const value = String(req.headers['auth-value'] || '').split('-');
    if (req.headers.authorization !== 'Bearer ' + account.token || value.length !== 3) return false;
    const expected = sign123(new URL(req.url, 'https://x').pathname, value[0], value[1]);
    return req.headers['auth-key'] === expected[0] && req.headers['auth-value'] === expected[1]
      && Math.abs(Date.now() / 1000 - Number(value[0])) < 600;
  }
  const puus = issued[provider] || (issued[provider] = new Set([account.cookie.__puus]));
  return jar.__pus === account.cookie.__pus && puus.has(jar.__puus);
}
const children = (parent) => cloud.files.filter(f => f.parent === parent);
const size = (f) => f.file ? fs.statSync(mediaFile(f.file)).size : 0;
const pathOf = (f) => f.parent === '0' ? '/' + f.name : pathOf(cloud.files.find(x => x.id === f.parent)) + '/' + f.name;
function cloudRoute(host, req, res, url, body) {
  const homes = {'pan.quark.cn': 'quark', 'drive.uc.cn': 'uc', 'pan.baidu.com': 'baidu', 'yun.123pan.cn': '123'};
  const apis = {'drive-pc.quark.cn': 'quark', 'pc-api.uc.cn': 'uc'};
  const downloads = {'dl.quark.cn': 'quark', 'dl.uc.cn': 'uc', 'd.pcs.baidu.com': 'baidu'};
  let provider = homes[host] || apis[host] || downloads[host];
  // An official-only provider's page (aliyun): its one link answers with a file as an attachment.
  if (host === 'www.alipan.com') {
    if (url.pathname !== '/drive/download/street.mp4') return send(res, 200, '<!doctype html><title>阿里云盘</title><a href="/drive/download/street.mp4">street.mp4</a>');
    res.setHeader('Content-Disposition', 'attachment; filename="street.mp4"');
    return serveFile(req, res, mediaFile('video.mp4'));
  }
  if (host === 'download.123pan.cn') {
    const real = Buffer.from(url.searchParams.get('params') || '', 'base64').toString();
    return send(res, 302, '', {Location: real.replace('auto_redirect=0', 'auto_redirect=1')});
  }
  if (host === 'files.123pan.cn') {
    const file = cloud.files.find(f => f.id === url.pathname.split('/')[2] && f.file);
    return file && url.searchParams.get('auto_redirect') === '1' ? serveFile(req, res, mediaFile(file.file)) : send(res, 404, {});
  }
  if (!provider) return null;
  // The official sign-in page: signing in sets the session cookie, or hands 123's token to the page.
  if (homes[host] && url.pathname === '/login' && req.method === 'POST') {
    const account = cloud.accounts[provider];
    if (provider === '123') return send(res, 200, {authorToken: account.token});
    const set = Object.entries(account.cookie).map(([k, v]) => `${k}=${v}; Domain=.${host.split('.').slice(-2).join('.')}; Path=/; Secure`);
    return send(res, 200, {ok: true}, {'Set-Cookie': set});
  }
  if (homes[host] && url.pathname === '/' ) return send(res, 200, `<!doctype html><title>${provider} 登录</title><form method=post action=/login><button>登录</button></form>`);
  if (provider === '123' && url.pathname === '/b/api/share/get') {
    const share = cloud.shares[url.searchParams.get('shareKey')];
    if (!share) return send(res, 200, {code: 5103, message: '分享不存在'});
    if (share.pwd && url.searchParams.get('SharePwd') !== share.pwd) return send(res, 200, {code: 5103, message: '提取码错误'});
    const files = share.files.map(id => cloud.files.find(f => f.id === id));
    return send(res, 200, {code: 0, data: {Next: '-1', InfoList: files.map(f => ({FileId: Number(f.id), FileName: f.name, Size: size(f), Type: f.dir ? 1 : 0}))}});
  }
  if (!signedIn(provider, req)) {
    return provider === 'baidu' ? send(res, 200, {errno: -6}) : send(res, 401, {code: 401, message: 'login required'});
  }
  const q = (n) => url.searchParams.get(n), account = cloud.accounts[provider];
  if (downloads[host]) {
    const file = cloud.files.find(f => f.id === url.pathname.split('/')[2] && f.file);
    return file ? serveFile(req, res, mediaFile(file.file)) : send(res, 404, {});
  }
  if (provider === 'baidu') {
    if (url.pathname === '/api/gettemplatevariable') return send(res, 200, {errno: 0, result: {username: account.nickname, bdstoken: account.bdstoken}});
    if (url.pathname === '/api/list') {
      const dir = q('dir'), folder = dir === '/' ? {id: '0'} : cloud.files.find(f => f.dir && pathOf(f) === dir);
      if (!folder) return send(res, 200, {errno: -9});
      const page = Number(q('page')), num = Number(q('num'));
      return send(res, 200, {errno: 0, list: children(folder.id).slice((page - 1) * num, page * num)
        .map(f => ({fs_id: Number(f.id), server_filename: f.name, isdir: f.dir ? 1 : 0, path: pathOf(f), size: size(f)}))});
    }
    if (url.pathname === '/api/filemetas') {
      if (q('bdstoken') !== account.bdstoken) return send(res, 200, {errno: -6});
      const ids = JSON.parse(q('fsids')).map(String);
      return send(res, 200, {errno: 0, info: cloud.files.filter(f => ids.includes(f.id) && f.file)
        .map(f => ({fs_id: Number(f.id), dlink: `https://d.pcs.baidu.com/file/${f.id}/${encodeURIComponent(f.name)}`}))});
    }
  }
  if (provider === '123') {
    if (url.pathname === '/b/api/user/info') return send(res, 200, {code: 0, data: {Nickname: account.nickname,
      SpaceUsed: account.used, SpacePermanent: account.permanent, SpaceTemp: account.temp}});
    if (url.pathname === '/b/api/file/list/new') {
      const all = children(q('parentFileId')), from = Number(q('next')) || 0, limit = Number(q('limit'));
      const page = all.slice(from, from + limit);
      return send(res, 200, {code: 0, data: {Next: from + limit < all.length ? String(from + limit) : '-1',
        InfoList: page.map(f => ({FileId: Number(f.id), FileName: f.name, Type: f.dir ? 1 : 0, Size: size(f),
          Etag: f.file ? crypto.createHash('md5').update(fs.readFileSync(mediaFile(f.file))).digest('hex') : '', S3KeyFlag: '1-0'}))}});
    }
    if (url.pathname === '/api/file/download_info' && req.method === 'POST') {
      const file = cloud.files.find(f => f.id === String(body.fileId) && f.file);
      if (!file) return send(res, 200, {code: 400, message: '文件不存在'});
      const real = `https://files.123pan.cn/file/${file.id}/${encodeURIComponent(file.name)}?auto_redirect=0`;
      return send(res, 200, {code: 0, data: {DownloadUrl: 'https://download.123pan.cn/a?params=' +
        Buffer.from(real).toString('base64').replace(/\+/g, '-').replace(/\//g, '_')}});
    }
  }
  if (url.pathname === '/account/info') return send(res, 200, {success: true, code: 0, data: {nickname: account.nickname}});
  if (url.pathname === '/1/clouddrive/member') return send(res, 200, {status: 200, code: 0, data: {use_capacity: account.used, total_capacity: account.total}});
  if (url.pathname === '/1/clouddrive/file/sort') {
    // Each listing rotates the session half of the cookie, as the real service does.
    const next = account.cookie.__puus.replace(/\d+$/, '') + (issued[provider].size + 1);
    issued[provider].add(next);
    const page = Number(q('_page')), per = Number(q('_size'));
    const list = children(q('pdir_fid')).slice((page - 1) * per, page * per)
      .map(f => ({fid: f.id, file_name: f.name, dir: !!f.dir, size: size(f)}));
    return send(res, 200, {status: 200, code: 0, data: {list}}, {'Set-Cookie': [`__puus=${next}; Path=/; Secure`]});
  }
  if (url.pathname === '/1/clouddrive/file/download' && req.method === 'POST') {
    const dl = provider === 'quark' ? 'dl.quark.cn' : 'dl.uc.cn';
    return send(res, 200, {status: 200, code: 0, data: cloud.files.filter(f => (body.fids || []).includes(f.id) && f.file)
      .map(f => ({fid: f.id, file_name: f.name, download_url: `https://${dl}/file/${f.id}/${encodeURIComponent(f.name)}`}))});
  }
  return send(res, 404, {code: 404, message: 'unknown api'});
}

// ---- Updates and usage records --------------------------------------------------------------
const devices = new Map();   // bearer token -> {deviceId, events}
function serviceRoute(host, req, res, url, body) {
  if (host === 'updates.example') {
    const release = updates.android, apk = path.join(dataDir, 'updates', release.file);
    if (url.pathname === '/release.json') return send(res, 200, {android: {versionCode: release.versionCode, version: release.version,
      url: '/downloads/' + release.file, notes: release.notes, sha256: crypto.createHash('sha256').update(fs.readFileSync(apk)).digest('hex')}});
    if (url.pathname === '/api/notices') return send(res, 200, updates.notice);
    if (url.pathname === '/downloads/' + release.file) return serveFile(req, res, apk);
    return send(res, 404, {});
  }
  if (host === 'records.example' && req.method === 'POST') {
    const bearer = /^Bearer ([0-9a-f]{64})$/.exec(req.headers.authorization || '');
    if (!bearer) return send(res, 401, {error: 'token'});
    const name = url.pathname.replace('/api/usage/', '');
    if (name === 'register' && body.accepted === true) {
      const device = devices.get(bearer[1]) || {deviceId: 'dev-' + crypto.createHash('sha256').update(bearer[1]).digest('hex').slice(0, 12), events: []};
      devices.set(bearer[1], device);
      return send(res, 200, {deviceId: device.deviceId});
    }
    const device = devices.get(bearer[1]);
    if (!device) return send(res, 403, {error: 'unregistered'});
    if (name === 'events' && body.eventId) { device.events.push(body); console.log('usage event', body.status, body.source); return send(res, 200, {ok: true, stored: device.events.length}); }
    if (name === 'delete') { devices.delete(bearer[1]); return send(res, 200, {ok: true}); }
    return send(res, 400, {error: 'bad request'});
  }
  return null;
}

const server = https.createServer({key: fs.readFileSync(keyFile), cert: fs.readFileSync(certFile)}, (req, res) => {
  const chunks = [];
  req.on('data', c => chunks.push(c));
  req.on('end', () => {
    const host = String(req.headers.host || '').replace(/:\d+$/, '').toLowerCase();
    const url = new URL(req.url, 'https://' + host);
    console.log(req.method, host + url.pathname);
    let body = {};
    try { if (chunks.length) body = JSON.parse(Buffer.concat(chunks).toString('utf8')); } catch (e) { body = {}; }
    try {
      // A CDN moving a file: /hop/<n>/<file> redirects n times before the file.
      const hop = /^\/hop\/(\d+)\/(.+)$/.exec(url.pathname);
      if (MEDIA_HOSTS.includes(host) && hop) return send(res, 302, '', {Location: Number(hop[1]) > 1 ? `/hop/${hop[1] - 1}/${hop[2]}` : '/media/' + hop[2]});
      if (MEDIA_HOSTS.includes(host)) return serveFile(req, res, mediaFile(url.pathname));
      for (const route of [douyinRoute, twitterRoute, pageRoute, cloudRoute, serviceRoute])
        if (route(host, req, res, url, body) !== null) return;
      send(res, 404, {error: 'unknown host ' + host});
    } catch (e) {
      console.error(e);
      send(res, 500, {error: String(e)});
    }
  });
});
server.listen(Number(port), () => console.log('stubs listening on', port));
