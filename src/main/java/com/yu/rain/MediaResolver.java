/*
 * Finds the shared link in pasted text, sends it to the resolver of its platform, and holds the
 * helpers every resolver shares: link and address checks, connections that follow redirects only
 * to public https hosts, bounded reads, result shapes, URL lookup in vendor JSON and HTML
 * attribute parsing. parsePayload turns the Douyin parse service's reply into a result.
 */
package com.yu.rain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class MediaResolver {
    /** A failure whose message is shown to the user as it is. */
    static final class ParseException extends Exception {
        ParseException(String message) { super(message); }
    }

    static final String USER_AGENT = "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36 Rain/1.4.2";
    /** One instance for every call, so its id cache outlives a single parse. */
    private static final DouyinRequests DOUYIN = new DouyinRequests();
    /** Share text puts words right after a link, so a link ends at the first non-ASCII character. */
    private static final Pattern LINK = Pattern.compile("https://[\\x21\\x23-\\x3B\\x3D\\x3F-\\x7E]+", Pattern.CASE_INSENSITIVE);
    private static final Pattern WORK = Pattern.compile("(?:/(?:share/)?(?:video|note)/|[?&]modal_id=)(\\d+)");
    private static final String[] URL_FIELDS = {"url_list", "url", "src", "url_default", "download_url"};
    private static final int MAX_HOPS = 5;

    private MediaResolver() { }

    static JSONObject resolve(String text) throws Exception {
        String url = validateShare(text).toString();
        switch (platform(new URL(url).getHost())) {
            case "douyin": return DOUYIN.resolve(url);
            case "twitter": return SocialResolver.twitter(url);
            case "facebook": return SocialResolver.facebook(url);
            case "youtube": return YoutubeResolver.resolve(url);
            default: throw new ParseException("暂不支持这个网站的作品链接。");
        }
    }

    static String platform(String host) {
        if (domain(host, "douyin.com") || domain(host, "iesdouyin.com")) return "douyin";
        if (domain(host, "x.com") || domain(host, "twitter.com")) return "twitter";
        if (domain(host, "facebook.com") || domain(host, "fb.watch")) return "facebook";
        if (domain(host, "youtube.com") || domain(host, "youtu.be")) return "youtube";
        return "web";
    }

    static URL validateShare(String text) throws ParseException {
        Matcher matcher = LINK.matcher(text == null ? "" : text);
        if (!matcher.find()) throw new ParseException("没有找到可解析的 https 链接，请重新复制分享内容。");
        try {
            return checked(new URL(matcher.group().replaceAll("[，。！；、）)]+$", "")));
        } catch (IOException invalid) {
            throw new ParseException("链接格式无效，请重新复制分享内容。");
        }
    }

    /** Allows a navigation only to a plain https address on a public host. */
    static void validateUrl(URL url) throws Exception {
        publicAddress(checked(url));
    }

    private static URL checked(URL url) throws ParseException {
        if (!"https".equalsIgnoreCase(url.getProtocol()) || url.getHost().isEmpty()
                || url.getUserInfo() != null || (url.getPort() != -1 && url.getPort() != 443))
            throw new ParseException("只支持公开的 https 链接。");
        return url;
    }

    static String workId(String url) {
        Matcher matcher = WORK.matcher(url == null ? "" : url);
        return matcher.find() ? matcher.group(1) : "";
    }

    static boolean domain(String host, String domain) {
        String value = host.toLowerCase(Locale.ROOT);
        return value.equals(domain) || value.endsWith("." + domain);
    }

    static void publicAddress(URL url) throws Exception {
        for (InetAddress host : InetAddress.getAllByName(url.getHost())) {
            if (host.isAnyLocalAddress() || host.isLoopbackAddress() || host.isSiteLocalAddress()
                    || host.isLinkLocalAddress() || host.isMulticastAddress())
                throw new ParseException("链接指向了不允许访问的地址。");
        }
    }

    static void setup(HttpURLConnection connection, String referer) {
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(20_000);
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8");
        if (referer != null && !referer.isEmpty()) connection.setRequestProperty("Referer", referer);
    }

    static HttpURLConnection open(String url, String referer) throws Exception {
        return open(url, referer, null, null);
    }

    static HttpURLConnection open(String url, String referer, String range) throws Exception {
        return open(url, referer, range, null);
    }

    static HttpURLConnection open(String url, String referer, String range, String ifRange) throws Exception {
        return request(url, referer, range, ifRange, null);
    }

    static HttpURLConnection openPost(String url, String json) throws Exception {
        return request(url, "", null, null, json.getBytes(StandardCharsets.UTF_8));
    }

    /** Follows redirects itself, checking every hop; 307 and 308 keep the POST body. */
    private static HttpURLConnection request(String address, String referer, String range,
            String ifRange, byte[] body) throws Exception {
        URL current = new URL(address);
        for (int hop = 0; hop <= MAX_HOPS; hop++) {
            validateUrl(current);
            HttpURLConnection connection = (HttpURLConnection) current.openConnection();
            setup(connection, referer);
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (range != null) connection.setRequestProperty("Range", range);
            if (ifRange != null) connection.setRequestProperty("If-Range", ifRange);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            }
            int code = connection.getResponseCode();
            if (code != 301 && code != 302 && code != 303 && code != 307 && code != 308) return connection;
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            if (location == null) throw new ParseException("来源没有返回有效地址。");
            current = new URL(current, location);
            if (code < 307) body = null;
        }
        throw new ParseException("链接跳转过多，请重新复制。");
    }

    static JSONObject getJson(String url, String referer) throws Exception {
        HttpURLConnection connection = open(url, referer);
        try {
            if (connection.getResponseCode() != 200)
                throw new IOException("HTTP " + connection.getResponseCode());
            return new JSONObject(read(connection.getInputStream(), 8 << 20));
        } finally { connection.disconnect(); }
    }

    static String read(InputStream stream, int max) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[8192];
        try (InputStream input = stream) {
            for (int count; (count = input.read(data)) != -1;) {
                if (buffer.size() + count > max) throw new IOException("响应过大");
                buffer.write(data, 0, count);
            }
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    static JSONObject base(String source, String title, String platform) throws Exception {
        return new JSONObject().put("source", source).put("title", title)
                .put("platform", platform).put("assets", new JSONArray());
    }

    static JSONObject asset(String kind, String label, String url) throws Exception {
        return new JSONObject().put("kind", kind).put("label", label).put("url", url);
    }

    static String findUrl(Object value) {
        if (value instanceof String) {
            Matcher matcher = LINK.matcher((String) value);
            return matcher.find() ? matcher.group() : "";
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) {
                String found = findUrl(array.opt(i));
                if (!found.isEmpty()) return found;
            }
        }
        if (value instanceof JSONObject) {
            for (String name : URL_FIELDS) {
                String found = findUrl(((JSONObject) value).opt(name));
                if (!found.isEmpty()) return found;
            }
        }
        return "";
    }

    static Map<String, String> attributes(String tag) {
        Map<String, String> result = new HashMap<>();
        Matcher matcher = Pattern.compile(
                "([A-Za-z_:][-A-Za-z0-9_:.]*)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))").matcher(tag);
        while (matcher.find()) {
            String value = matcher.group(2) != null ? matcher.group(2)
                    : matcher.group(3) != null ? matcher.group(3) : matcher.group(4);
            result.putIfAbsent(matcher.group(1).toLowerCase(Locale.ROOT), entities(value));
        }
        return result;
    }

    static String absolute(String base, String url) {
        if (url == null || url.trim().isEmpty()) return "";
        try {
            URL resolved = new URL(new URL(base), url.trim());
            return resolved.getProtocol().equals("https") || resolved.getProtocol().equals("http")
                    ? resolved.toString() : "";
        } catch (Exception invalid) {
            return "";
        }
    }

    static String entities(String text) {
        Matcher matcher = Pattern.compile("&(#[0-9]{1,7}|#[xX][0-9a-fA-F]{1,6}|[a-zA-Z]+);").matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String name = matcher.group(1), value;
            if (name.startsWith("#")) {
                int code = name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X')
                        ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
                value = Character.isValidCodePoint(code) ? new String(Character.toChars(code)) : matcher.group();
            } else {
                switch (name) {
                    case "amp": value = "&"; break;
                    case "lt": value = "<"; break;
                    case "gt": value = ">"; break;
                    case "quot": value = "\""; break;
                    case "apos": value = "'"; break;
                    case "nbsp": value = "\u00a0"; break;
                    default: value = matcher.group();
                }
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /** Builds the result of one Douyin work from the parse service's reply. */
    static JSONObject parsePayload(JSONObject reply, String input) throws Exception {
        if (reply.has("code") && reply.optInt("code", 200) != 200)
            throw new ParseException("抖音作品不存在或暂时无法解析，请确认作品公开后重试。");
        JSONObject data = reply.optJSONObject("data");
        if (data == null) throw new ParseException("解析服务返回异常，请稍后重试。");
        JSONObject aweme = data.optJSONObject("aweme_detail") != null ? data.optJSONObject("aweme_detail") : data;
        String id = aweme.optString("aweme_id");
        if (!id.matches("[0-9]{1,30}")) throw new ParseException("解析服务返回异常，请稍后重试。");
        JSONObject result = base("https://www.douyin.com/video/" + id,
                aweme.optString("desc").isEmpty() ? "抖音作品" : aweme.optString("desc"), "douyin")
                .put("referer", "https://www.douyin.com/");
        JSONObject author = aweme.optJSONObject("author");
        if (author != null) {
            String secUid = author.optString("sec_uid");
            result.put("author", author.optString("nickname"))
                    .put("avatar", findUrl(author.opt("avatar_thumb")));
            if (secUid.matches("[A-Za-z0-9_-]{1,512}"))
                result.put("secUid", secUid).put("authorUrl", "https://www.douyin.com/user/" + secUid);
        }
        JSONObject video = aweme.optJSONObject("video");
        String cover = video == null ? "" : findUrl(video.opt("cover"));
        JSONArray assets = result.getJSONArray("assets");
        JSONArray images = aweme.optJSONArray("images");
        if (images != null && images.length() > 0) {
            for (int i = 0; i < images.length(); i++) {
                JSONObject image = images.optJSONObject(i);
                String url = findUrl(image);
                if (url.isEmpty()) continue;
                if (cover.isEmpty()) cover = url;
                JSONObject clip = image.optJSONObject("video");
                String motion = clip == null ? "" : findUrl(clip.opt("play_addr"));
                assets.put(motion.isEmpty() ? asset("image", "图片 " + (i + 1), url).put("cover", url)
                        : asset("live", "实况 " + (i + 1), url).put("cover", url)
                                .put("motion", motion).put("previewUrl", motion));
            }
        } else if (video != null) {
            JSONArray variants = new JSONArray(), rates = video.optJSONArray("bit_rate");
            if (rates != null) for (int i = 0; i < rates.length(); i++) {
                JSONObject rate = rates.optJSONObject(i);
                String url = rate == null ? "" : findUrl(rate.opt("play_addr"));
                if (url.isEmpty()) continue;
                variants.put(new JSONObject().put("url", url).put("bitrate", rate.optLong("bit_rate"))
                        .put("label", rate.optString("gear_name", "清晰度 " + (i + 1))));
            }
            String url = findUrl(video.opt("play_addr"));
            if (url.isEmpty() && variants.length() > 0) url = variants.getJSONObject(0).getString("url");
            if (!url.isEmpty()) {
                JSONObject item = asset("video", "视频", url).put("cover", cover).put("variants", variants);
                String watermark = findUrl(video.opt("download_addr"));
                if (!watermark.isEmpty()) item.put("watermarkUrl", watermark);
                assets.put(item);
            }
        }
        JSONObject music = aweme.optJSONObject("music");
        String audio = music == null ? "" : findUrl(music.opt("play_url"));
        if (!audio.isEmpty())
            assets.put(asset("audio", "音乐 · " + music.optString("title", "原声"), audio).put("cover", cover));
        if (assets.length() == 0) throw new ParseException("这个抖音作品没有可保存的内容。");
        return result.put("cover", cover);
    }
}
