/*
 * Wraps several cloud-drive web APIs behind static calls: account checks the login and reads
 * quota, list pages through a directory, and downloadTicket turns a listed file into a download
 * address plus the newest cookie. Every HTTP call goes through the private request, which pins the
 * host to the provider's api host and attaches either a cookie or 123-style signed bearer headers.
 * It also folds Set-Cookie rotations into a per-operation Session and reports them to the shared
 * cookieSink, caps bodies at 4 MiB, and turns vendor error fields into IOExceptions. Providers
 * come from the fixed PROVIDERS table by id. The 123 listing keeps next-page tokens in a shared
 * static map, so page n+1 can only be fetched after page n.
 */
package com.yu.rain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 负责各大网盘存储接口：凭证校验、空间读取、目录分页与下载地址转换。
final class CloudApi {

    /**
     * Sent only when the provider id is quark, as chosen by userAgent.
     */
    private static final String QUARK_API_UA =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
                    + "(KHTML, like Gecko) quark-cloud-drive/2.5.20 Chrome/100.0.4896.160 Electron/18.3.5.12-a038f7b798 Safari/537.36 Channel/pckk_other_ch";

    /**
     * Default User-Agent for every provider other than quark.
     */
    static final String UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/130.0.0.0 Safari/537.36";
    /**
     * Volatile so a sink installed on one thread is seen by request threads; request reads it once
     * into a local before calling it.
     */
    static volatile CookieSink cookieSink;

    /**
     * Every request opens its connection through the static connections field, which is not final,
     * so replacing it changes how all provider URLs are opened.
     */
    interface Connections {
        HttpURLConnection open(URL url) throws Exception;
    }

    static Connections connections = url -> (HttpURLConnection) url.openConnection();

    static String userAgent(Provider p) {
        return p.id.equals("quark") ? QUARK_API_UA : UA;
    }

    /**
     * Parses the current header into an insertion-ordered map, then applies each Set-Cookie line.
     * Example: cookie "a=1; b=2" with Set-Cookie "b=3" and an expired "a" gives "b=3".
     */
    static String mergeCookies(String cookie, List<String> setCookies) {
        Map<String, String> jar = new LinkedHashMap<>();
        // Splitting with limit 2 keeps any '=' inside a value; fragments without '=' (including an
        // empty cookie string) are dropped, and cookie must not be null.
        for (String pair : cookie.split(";")) {
            String[] p = pair.trim().split("=", 2);
            if (p.length == 2) jar.put(p[0], p[1]);
        }
        for (String header : setCookies) {
            try {
                // A malformed Set-Cookie line throws IllegalArgumentException and is skipped
                // alone, leaving the other lines applied.
                for (HttpCookie hc : HttpCookie.parse(header)) {
                    if (hc.hasExpired()) jar.remove(hc.getName());
                    else jar.put(hc.getName(), hc.getValue());
                }
            } catch (IllegalArgumentException ignored) {}
        }
        // Existing names keep their position and new names are appended, because the map is a
        // LinkedHashMap.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : jar.entrySet()) {
            if (sb.length() > 0) sb.append("; ");
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    // 网盘的标识、名称、主页与接口地址。
    static final class Provider {
        /**
         * api supplies the only host request accepts, and home feeds Referer and Origin, where its
         * last character is cut off, so home is expected to end with a slash.
         */
        final String id, name, home, api;
        /**
         * True for the first four table entries; not read anywhere in this class.
         */
        final boolean nativeLibrary;
        Provider(String id, String name, String home, String api, boolean nativeLibrary) {
            this.id = id; this.name = name; this.home = home; this.api = api;
            this.nativeLibrary = nativeLibrary;
        }
        // 每个磁盘暴露自己的根目录标识。
        String root() { return id.equals("baidu") ? "/" : "0"; }
    }


    // 保存一次操作中随 Set-Cookie 更新的 Cookie。
    private static final class Session { String cookie; Session(String c) { cookie = c; } }

    // 接收网盘返回的 Set-Cookie，以便调用方保存。
    interface CookieSink {
        /**
         * providerId receives the provider id, sentCookie the cookie string the request was sent
         * with (before merging), and setCookies the raw Set-Cookie lines.
         */
        void update(String providerId, String sentCookie, List<String> setCookies);
    }

    static final Provider[] PROVIDERS = {
            new Provider("quark", "夸克网盘", "https://pan.quark.cn/", "https://drive-pc.quark.cn", true),
            new Provider("uc", "UC 网盘", "https://drive.uc.cn/", "https://pc-api.uc.cn", true),
            new Provider("baidu", "百度网盘", "https://pan.baidu.com/", "https://pan.baidu.com", true),
            new Provider("123", "123 云盘", "https://yun.123pan.cn/", "https://yun.123pan.cn", true),
            new Provider("aliyun", "阿里云盘", "https://www.alipan.com/drive", "", false),
            new Provider("xunlei", "迅雷云盘", "https://pan.xunlei.com/", "", false),
            new Provider("139", "中国移动云盘", "https://yun.139.com/", "", false),
            new Provider("115", "115 网盘", "https://115.com/", "", false),
            new Provider("189", "天翼云盘", "https://cloud.189.cn/", "", false)
    };


    /**
     * Linear search over PROVIDERS; an unknown id becomes an IOException instead of a null.
     */
    static Provider provider(String id) throws IOException {
        for (Provider p : PROVIDERS) if (p.id.equals(id)) return p;
        throw new IOException("暂不支持这个网盘");
    }

    // 夸克和 UC 使用不同的 pr 值。
    static String query(Provider p) { return "pr=" + (p.id.equals("uc") ? "UCBrowser" : "ucpro") + "&fr=pc"; }
    // 统一处理UTF-8编码。
    static String enc(String s) throws Exception { return URLEncoder.encode(s, "UTF-8"); }

    /**
     * Wraps the cookie in a throwaway Session, so a rotated cookie from this call reaches callers
     * only through cookieSink.
     */
    static JSONObject request(Provider p, String cookie, String u, JSONObject body) throws Exception {
        return request(p, new Session(cookie), u, body);
    }

    private static JSONObject request(Provider p, Session s, String u, JSONObject body) throws Exception {
        String cookie = s.cookie;
        // 网盘 API 要求 https 且必须保持在预置网盘域内，这里就是不能随手放过重定向。
        URL url = new URL(u);
        // The host must equal the provider's api host exactly; a provider whose api string is
        // empty never gets past this line because new URL("") throws.
        if (!"https".equals(url.getProtocol()) || !new URL(p.api).getHost().equals(url.getHost()))
            throw new IOException("网盘接口地址无效");
        HttpURLConnection c = connections.open(url);
        // With redirects off, a 3xx answer is not followed and falls into the non-200 error path.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(12_000); c.setReadTimeout(18_000);
        c.setRequestProperty("User-Agent", userAgent(p));
        // For 123 the stored credential string is used as a bearer token, and each call is signed.
        if (p.id.equals("123")) {
            long now = System.currentTimeMillis() / 1000L;
            // Signs only the path, without the query, with the current time in seconds and a
            // random number below 10,000,000.
            String[] sig = sign123(url.getPath(), now, new SecureRandom().nextInt(10_000_000));
            c.setRequestProperty("Authorization", "Bearer " + cookie);
            c.setRequestProperty("platform", "web"); c.setRequestProperty("app-version", "3");
            c.setRequestProperty("auth-key", sig[0]); c.setRequestProperty("auth-value", sig[1]);
        } else {
            c.setRequestProperty("Cookie", cookie);
        }
        c.setRequestProperty("Referer", p.home);
        c.setRequestProperty("Origin", p.home.substring(0, p.home.length() - 1));
        c.setRequestProperty("Accept", "application/json");
        try {
            // With no body the connection keeps its default GET method.
            if (body != null) {
                c.setRequestMethod("POST"); c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                try (OutputStream o = c.getOutputStream()) { o.write(body.toString().getBytes("UTF-8")); }
            }
            // Reading the code sends the request; the headers below are only available after this.
            int code = c.getResponseCode();
            // 123 使用 Authorization 而非 Cookie，不合并 Set-Cookie。
            if (!p.id.equals("123")) {
                List<String> rotated = new ArrayList<>();
                for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet()) {
                    // Keys are compared ignoring case so any casing of Set-Cookie in the header
                    // map is caught.
                    if ("Set-Cookie".equalsIgnoreCase(e.getKey()) && e.getValue() != null)
                        rotated.addAll(e.getValue());
                }
                // 多个 Set-Cookie 只合并一次，也只通知一次。
                if (!rotated.isEmpty()) {
                    // The session is updated before the body is checked, so a later call on the
                    // same Session sends the rotated cookie even if this call then throws.
                    s.cookie = mergeCookies(cookie, rotated);
                    CookieSink sink = cookieSink;
                    if (sink != null) sink.update(p.id, cookie, rotated);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A non-200 answer is read from the error stream, which may be null and is then
            // skipped, leaving out empty.
            try (InputStream raw = code == 200 ? c.getInputStream() : c.getErrorStream()) {
                if (raw != null) {
                    byte[] b = new byte[16_384]; int n;
                    while ((n = raw.read(b)) != -1) {
                        // 响应正文最多 4 MiB。
                        if (out.size() + n > 4_194_304) throw new IOException("网盘响应过大，请重试");
                        out.write(b, 0, n);
                    }
                }
            }
            if (code != 200) {
                JSONObject err;
                // A non-JSON error body becomes an empty object, so the message then carries no
                // vendor code.
                try { err = new JSONObject(out.toString("UTF-8")); } catch (JSONException e) { err = new JSONObject(); }
                String vendorCode = err.has("code") ? "，错误码 " + err.optInt("code") : "";
                throw new IOException(p.name + "请求失败（HTTP " + code + vendorCode + "）" +
                        (code == 401 ? "，请重新登录。" : "，请稍后重试或检查更新。"));
            }
            // A 200 body that is not a JSON object throws JSONException from here.
            JSONObject result = new JSONObject(out.toString("UTF-8"));
            // Baidu signals failure through errno; the others through a nonzero code or a status
            // that is present and not 200, so {"code":0,"status":200} passes and {"status":401}
            // throws its message.
            if (p.id.equals("baidu")) {
                if (result.optInt("errno", 0) != 0)
                    throw new IOException("百度网盘返回错误 " + result.optInt("errno") + "，请重新登录或在官方页面检查文件。");
            } else if (result.optInt("code", 0) != 0 || (result.has("status") && result.optInt("status") != 200)) {
                throw new IOException(result.optString("message", "网盘服务暂不可用，请重新登录后重试"));
            }
            return result;
        } finally { c.disconnect(); }
    }

    static JSONObject account(Provider p, String cookie) throws Exception {
        if (cookie.isEmpty()) throw new IOException("请先登录这个网盘");
        if (p.id.equals("123")) {
            // Quota total is permanent plus temporary space.
            JSONObject data = request(p, cookie, p.api + "/b/api/user/info", null).getJSONObject("data");
            if (data.optString("Nickname").isEmpty()) throw new IOException("尚未取得有效的 123 云盘登录状态");
            return new JSONObject().put("name", data.getString("Nickname"))
                    .put("used", data.optLong("SpaceUsed"))
                    .put("total", data.optLong("SpacePermanent") + data.optLong("SpaceTemp"));
        }
        if (p.id.equals("baidu")) {
            JSONObject data = request(p, cookie, p.api + "/api/gettemplatevariable?fields=" +
                    enc("[\"username\",\"bdstoken\"]") + "&web=1&clienttype=0", null).optJSONObject("result");
            if (data == null || data.optString("bdstoken").isEmpty())
                throw new IOException("还未取得有效登录状态，请完成官方登录");
            return new JSONObject().put("name", data.optString("username", "百度网盘用户"));
        }
        Provider api = new Provider(p.id, p.name, p.home, p.home.substring(0, p.home.length() - 1), true);
        JSONObject response = request(api, cookie, api.api + "/account/info", null);
        JSONObject data = response.optJSONObject("data");
        if (!response.optBoolean("success") || data == null || data.optString("nickname").isEmpty())
            throw new IOException("还未取得有效登录状态，请完成官方登录");
        JSONObject account = new JSONObject().put("name", data.getString("nickname"));
        // Quota comes from the real api host; any failure is swallowed so the name is still
        // returned without used and total.
        try {
            JSONObject space = request(p, cookie, p.api + "/1/clouddrive/member?" +
                    query(p) + "&fetch_subscribe=true", null).optJSONObject("data");
            if (space != null) account.put("used", space.optLong("use_capacity"))
                    .put("total", space.optLong("total_capacity"));
        } catch (Exception optional) { /* 空间信息可选，失败时忽略。 */ }
        return account;
    }

    // 分页列出目录，每页 100 项。
    static JSONObject list(Provider p, String cookie, String dir, int page) throws Exception {
        // 123 pages through tokens rather than page numbers, so it takes its own path.
        if (p.id.equals("123")) return list123(p, cookie, dir, page);
        JSONArray items;
        if (p.id.equals("baidu")) {
            items = request(p, cookie, p.api + "/api/list?dir=" + enc(dir) +
                            "&num=100&page=" + page + "&order=time&desc=1&web=1&clienttype=0", null)
                    .optJSONArray("list");
        } else {
            // dir is the parent fid; provider root() gives "0" here and "/" for baidu's path-based
            // listing.
            JSONObject data = request(p, cookie, p.api + "/1/clouddrive/file/sort?" + query(p) +
                    "&pdir_fid=" + enc(dir) + "&_page=" + page + "&_size=100&_fetch_total=1&_sort=file_type:asc,updated_at:desc", null)
                    .optJSONObject("data");
            if (data == null) throw new IOException("网盘未返回文件列表，请重新登录");
            items = data.optJSONArray("list");
        }
        if (items == null) throw new IOException("网盘未返回文件列表，请重新登录");
        JSONArray out = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject raw = items.getJSONObject(i);
            // Baidu items use fs_id and server_filename, the others fid and file_name, with a
            // fixed default when the name is missing.
            boolean baidu = p.id.equals("baidu");
            JSONObject item = new JSONObject()
                    .put("id", raw.optString(baidu ? "fs_id" : "fid"))
                    .put("name", raw.optString(baidu ? "server_filename" : "file_name", "文件"));
            // Baidu marks folders only by isdir == 1; the others count either a true dir flag or
            // isdir == 1.
            out.put(item.put("dir", baidu ? raw.optInt("isdir") == 1 : raw.optBoolean("dir") || raw.optInt("isdir") == 1)
                    .put("path", raw.optString("path")).put("size", raw.optLong("size")));
        }
        // hasMore is guessed from a full page: exactly 100 items gives true even when the next
        // page turns out empty.
        return new JSONObject().put("files", out).put("page", page)
                .put("hasMore", items.length() == 100).put("dir", dir).put("provider", p.id);
    }

    /**
     * Returns only the address and drops the refreshed credential.
     */
    static String download(Provider p, String cookie, JSONObject file) throws Exception {
        return downloadTicket(p, cookie, file).address;
    }

    // 123 下载地址需要 params -> addr 的二次解包。
    static DownloadTicket downloadTicket(Provider p, String cookie, JSONObject file) throws Exception {
        // One Session carries through every request here, so a cookie rotated by baidu's first
        // call is sent on its second and returned in the ticket.
        Session s = new Session(cookie);
        String id = file.getString("id");
        if (p.id.equals("123")) {
            // id must parse as a long, else NumberFormatException; etag and s3 are the fields
            // list123 stores on each item.
            JSONObject body = new JSONObject().put("driveId", 0).put("fileId", Long.parseLong(id))
                    .put("etag", file.optString("etag")).put("s3keyFlag", file.optString("s3"))
                    .put("type", 0).put("fileName", file.getString("name")).put("size", file.optLong("size"));
            String raw = request(p, s, p.api + "/api/file/download_info", body)
                    .getJSONObject("data").getString("DownloadUrl");
            return new DownloadTicket(unwrap123(raw), s.cookie);
        }
        JSONArray info;
        if (p.id.equals("baidu")) {
            // Baidu first needs a bdstoken, then asks filemetas for a dlink with the fs id in a
            // JSON array.
            JSONObject vars = request(p, s, p.api + "/api/gettemplatevariable?fields=" +
                    enc("[\"bdstoken\"]") + "&web=1&clienttype=0", null).getJSONObject("result");
            info = request(p, s, p.api + "/api/filemetas?dlink=1&fsids=" + enc(new JSONArray().put(id).toString()) +
                    "&bdstoken=" + enc(vars.getString("bdstoken")) + "&web=1&clienttype=0", null)
                    .optJSONArray("info");
        } else {
            // POSTs the fid list; quark also gets extra sys and ve query parameters.
            info = request(p, s, p.api + "/1/clouddrive/file/download?" + query(p) +
                    (p.id.equals("quark") ? "&sys=win32&ve=3.23.2" : ""),
                    new JSONObject().put("fids", new JSONArray().put(id))).optJSONArray("data");
        }
        if (info == null || info.length() == 0) {
            throw new IOException("暂时无法取得下载地址，请在官方网盘检查下载权限。");
        }
        // Only the first entry is used; a missing field yields an empty string, which makes new
        // URL throw before the check.
        String address = info.getJSONObject(0).optString(p.id.equals("baidu") ? "dlink" : "download_url");
        // 只接受不带用户信息的 https 下载地址。
        URL url = new URL(address);
        if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null)
            throw new IOException("网盘未提供安全的下载地址");
        return new DownloadTicket(address, s.cookie);
    }

    // 123 的 nextToken 只能就地翻页，容量上限防止长会话把内存挤爆。
    private static final Map<String, String> cursors = new ConcurrentHashMap<>();

    private static JSONObject list123(Provider p, String cookie, String dir, int page) throws Exception {
        // Cursors are keyed by the cookie hash in hex plus dir, so different logins and folders
        // keep separate tokens.
        String prefix = Integer.toHexString(cookie.hashCode()) + ":" + dir + ":";
        // Page 1 starts from "0"; page n needs the token stored when page n-1 was listed, e.g.
        // listing page 1 stores key prefix+"2".
        String token = page == 1 ? "0" : cursors.get(prefix + page);
        if (token == null) throw new IOException("请刷新列表后重新翻页");
        JSONObject data = request(p, cookie, p.api + "/b/api/file/list/new?driveId=0&limit=100&next=" +
                enc(token) + "&orderBy=update_time&orderDirection=desc&parentFileId=" + enc(dir) +
                "&trashed=false&SearchData=&Page=1", null).getJSONObject("data");
        JSONArray infos = data.optJSONArray("InfoList");
        JSONArray out = new JSONArray();
        if (infos == null) throw new IOException("123 云盘没有返回文件列表");
        for (int i = 0; i < infos.length(); i++) {
            JSONObject raw = infos.getJSONObject(i);
            out.put(new JSONObject().put("id", raw.optString("FileId")).put("name", raw.optString("FileName"))
                    .put("dir", raw.optInt("Type") == 1).put("size", raw.optLong("Size"))
                    .put("etag", raw.optString("Etag")).put("s3", raw.optString("S3KeyFlag")));
        }
        // "-1", or a missing Next, marks the last page; an empty InfoList also ends paging.
        String next = data.optString("Next", "-1");
        boolean hasMore = !next.equals("-1") && infos.length() > 0;
        if (hasMore) {
            // Past 2000 entries the whole map is cleared, so every pending paging session then
            // gets the refresh error.
            if (cursors.size() > 2000) cursors.clear();
            cursors.put(prefix + (page + 1), next);
        }
        return new JSONObject().put("files", out).put("page", page).put("hasMore", hasMore)
                .put("dir", dir).put("provider", p.id);
    }

    // 123 签名先查表后取 CRC，别把两段编码揉成一个不可审计的魔法结果。
    static String[] sign123(String path, long timestamp, int random) throws Exception {
        // Returns {auth-key, auth-value}. The stamp is formatted to the minute in UTC after adding
        // a fixed offset to the timestamp, so the key changes once a minute.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String stamp = format.format(new Date((timestamp + 57_600L) * 1000L));
        StringBuilder disguised = new StringBuilder();
        // The stamp is all digits, so ch - '0' is 0..9 and indexes the first ten letters of the
        // table.
        for (char ch : stamp.toCharArray()) disguised.append("adefghlmyijnopkqrstubcvwsz".charAt(ch - '0'));
        String key = crc(disguised.toString());
        // auth-value is "timestamp-random-crc", where the CRC covers timestamp, random, path,
        // "web", "3" and key joined by '|', matching the platform and app-version headers request
        // sends.
        return new String[]{key, timestamp + "-" + random + "-" + crc(timestamp + "|" + random + "|" +
                path + "|web|3|" + key)};
    }

    // CRC 算法入参固定为 UTF-8，别用平台默认字符集把签名算错。
    private static String crc(String value) throws Exception {
        // toHexString does not pad, so a CRC of 0x0abc yields "abc".
        CRC32 crc = new CRC32(); crc.update(value.getBytes("UTF-8")); return Long.toHexString(crc.getValue());
    }

    // 123 常把真实地址以 Base64 放进 params 参数，先还原。
    static String unwrap123(String address) throws Exception {
        // A string without a scheme is taken to be the params value itself.
        String params = address.contains("://") ? null : address;
        if (address.contains("://")) {
            // The params query value is URL-decoded; if it is absent, params stays null and the
            // address is checked as given.
            String query = new URL(address).getQuery();
            if (query != null) for (String part : query.split("&"))
                if (part.startsWith("params=")) params = URLDecoder.decode(part.substring(7), "UTF-8");
        }
        // Maps the URL-safe Base64 alphabet back to the standard one before decoding the real
        // address.
        if (params != null) address = new String(Base64.getDecoder().decode(
                params.replace('-', '+').replace('_', '/')), "UTF-8");
        // 只接受不带用户信息的 https 地址。
        URL url = new URL(address);
        if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null)
            throw new IOException("123 云盘未返回安全的文件地址");
        // Every auto_redirect=0 in the address becomes auto_redirect=1.
        return address.replace("auto_redirect=0", "auto_redirect=1");
    }

    // 下载地址与取得地址时所用的最新凭证。
    static final class DownloadTicket {
        final String address;
        /**
         * The session cookie after any Set-Cookie merges during the lookup; for 123 it is the
         * unchanged bearer value.
         */
        final String credential;

        DownloadTicket(String address, String credential) {
            this.address = address;
            this.credential = credential;
        }
    }
}
