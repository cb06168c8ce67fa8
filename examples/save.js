// Parse works and save their items to the gallery in every way the page offers.
function parse(link) { RainNative.parse(link); return waitFor('parsed'); }
function save(work, items) {
  RainNative.save(JSON.stringify({items: items, source: work.source, referer: work.referer}));
  var result = waitFor('saved');
  print('saved ' + result.count + (result.error ? ' error: ' + result.error : '') + ' ' + result.uri);
  return result;
}
var video = parse('https://v.douyin.com/iRNBho6u/');
var clip = video.assets[0];
save(video, [{kind: 'video', url: clip.variants[1].url}]);                      // another variant
save(video, [{kind: 'video', url: clip.url, exportMode: 'audio'}]);             // audio only
save(video, [{kind: 'video', url: clip.url, exportMode: 'silent'}]);            // silent video
save(video, [{kind: 'audio', url: video.assets[1].url}]);                       // the music
var live = parse('https://www.douyin.com/video/7400000000000000002');
var photo = live.assets[0];
save(live, [{kind: 'live', url: photo.url, motion: photo.motion}]);             // motion photo
var last = save(live, [{kind: 'image', url: photo.url},                           // photo + short video
  {kind: 'video', url: photo.motion, motion: photo.motion, group: 2}, {kind: 'image', url: live.assets[1].url, group: 3}]);
var tube = parse('https://www.youtube.com/watch?v=rainVideo01');
var tall = tube.assets[0].variants[1];
save(tube, [{kind: 'video', url: tall.url, audioUrl: tall.audioUrl}]);         // video + separate audio
RainNative.openSaved(last.uri);
print('viewer: ' + started());
RainNative.openGallery();
print('gallery: ' + started());
print(gallery());
