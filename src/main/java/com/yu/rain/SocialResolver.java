/*
 * Turns an X / Twitter or Facebook post link into a JSON result whose assets array holds image or
 * video entries with covers and selectable MP4 variants. For X, the numeric id drives a
 * syndication request and then two fallback JSON endpoints in turn. The fallbacks reshape their
 * replies into the mediaDetails layout, so every path ends in twitterData, which uses addVideo to
 * rank MP4 variants by bitrate. For Facebook, the page is fetched and checked by host and path,
 * then facebookHtml reads meta tags and embedded HD/SD URLs.
 */
package com.yu.rain;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.mozilla.javascript.Context;

/** X 与 Facebook 的解析策略。 */
final class SocialResolver {
    /**
     * Shared message for every case where no media is produced, whether a request failed, an id
     * did not match or the payload held nothing usable.
     */
    static final String X_EMPTY = "暂未取得这条 X 作品的视频或图片，请稍后重试；当前无法确定是否需要登录。";

    /**
     * Each stage rethrows TwitterAccessException as ParseException, so a reported restriction ends
     * resolution at once, while any other exception only moves on to the next endpoint; when all
     * three stages fail, X_EMPTY is thrown.
     */
    static JSONObject twitter(String canonical) throws Exception {
        // The id is the 1–25 digit segment after status, statuses, videos or videos/tweet,
        // followed by a slash or the end of the path; for /user/status/123/photo/1 the id is 123.
        Matcher matcher = Pattern
                .compile("/(?:status|statuses|videos(?:/tweet)?)/(\\d{1,25})(?:/|$)")
                .matcher(new URL(canonical).getPath());
        if (!matcher.find()) throw new MediaResolver.ParseException("请粘贴 X / Twitter 单条作品的链接。");
        // The token is computed before the request because the syndication query string carries
        // it.
        String id = matcher.group(1), token = embedToken(id);
        try {
            JSONObject raw = MediaResolver.getJson(
                    "https://cdn.syndication.twimg.com/tweet-result?id=" + id + "&lang=en&token=" + token,
                    "https://platform.twitter.com/");
            // Restriction flags are raised as TwitterAccessException so the catch below reports
            // them, instead of the generic catch silently trying the fallbacks.
            if (raw.optBoolean("age_restricted") || raw.optBoolean("requires_login")
                    || raw.optBoolean("protected"))
                throw new TwitterAccessException("这条 X 作品的访问受到限制，雨无法公开解析。");
            return twitterData(raw, canonical);
        } catch (TwitterAccessException error) {
            throw new MediaResolver.ParseException(error.getMessage());
        } catch (Exception ignored) {
            // 主接口失败时依次改用备用接口。
        }
        try {
            // The first fallback reply is checked against the same id and reshaped before it
            // reaches twitterData.
            return twitterFallback(MediaResolver.getJson(
                    "https://api.fxtwitter.com/status/" + id, "https://x.com/"), canonical, id);
        } catch (TwitterAccessException error) {
            throw new MediaResolver.ParseException(error.getMessage());
        } catch (Exception ignored) {}
        try {
            return twitterVxData(MediaResolver.getJson(
                    "https://api.vxtwitter.com/Twitter/status/" + id, "https://x.com/"), canonical, id);
        } catch (TwitterAccessException error) {
            throw new MediaResolver.ParseException(error.getMessage());
        } catch (Exception ignored) {}
        throw new MediaResolver.ParseException(X_EMPTY);
    }

    /**
     * Builds the token in Rhino from the expression shown: the id as a number is divided by 1e15
     * and multiplied by Math.PI, written in base 36, and every run of zeros and the decimal point
     * is removed. The digit-only check runs first because the id is spliced into the script text,
     * so only digits ever reach evaluateString.
     */
    static String embedToken(String id) {
        if (!id.matches("[0-9]{1,25}")) throw new IllegalArgumentException("Invalid public tweet identifier");
        try (Context cx = Context.enter()) {
            // Runs the script through Rhino's interpreter rather than compiling it to classes; the
            // standard-object scope supplies Number and Math.
            cx.setInterpretedMode(true);
            return Context.toString(cx.evaluateString(cx.initSafeStandardObjects(),
                    "((Number('" + id + "')/1e15)*Math.PI).toString(36)"
                            + ".replace(/(0+|\\.)/g,'')",
                    "embed", 1, null));
        }
    }

    /**
     * Builds the result from a syndication-shaped object: mediaDetails first, then a top-level
     * video, then a photos array, each later source read only while assets is still empty. The
     * fallback parsers build this same shape, so every X path shares the empty-result error and
     * the cover choice made here.
     */
    static JSONObject twitterData(JSONObject raw, String canonical) throws Exception {
        JSONObject result = MediaResolver.base(canonical, raw.optString("text", "X / Twitter 作品"),
                "twitter").put("referer", "https://x.com/");
        JSONObject author = raw.optJSONObject("user");
        if (author != null) result.put("author", author.optString("name"));
        JSONArray assets = result.getJSONArray("assets");
        JSONArray details = raw.optJSONArray("mediaDetails");
        // At most 20 entries are read, and labels use the entry's position, so a skipped null
        // entry leaves a numbering gap such as 照片 1, 照片 3.
        if (details != null) for (int i = 0; i < details.length() && i < 20; i++) {
            JSONObject item = details.optJSONObject(i);
            if (item == null) continue;
            String cover = MediaResolver.findUrl(item.opt("media_url_https"));
            // An entry counts as a photo only when typed photo with a usable URL; anything else,
            // including a photo without a URL, is tried as a video through video_info.
            if (item.optString("type").equals("photo") && !cover.isEmpty())
                assets.put(MediaResolver.asset("image", "照片 " + (i + 1), cover).put("cover", cover));
            else {
                JSONObject video = item.optJSONObject("video_info");
                if (video != null)
                    addVideo(assets, video.optJSONArray("variants"), cover, "视频 " + (i + 1));
            }
        }
        if (assets.length() == 0) {
            JSONObject video = raw.optJSONObject("video");
            if (video != null)
                addVideo(assets, video.optJSONArray("variants"),
                        MediaResolver.findUrl(video.opt("poster")), "视频");
        }
        if (assets.length() == 0) {
            JSONArray images = raw.optJSONArray("photos");
            if (images != null) for (int i = 0; i < images.length(); i++) {
                JSONObject photo = images.optJSONObject(i);
                String image = photo == null ? "" : MediaResolver.findUrl(photo.opt("url"));
                if (!image.isEmpty()) assets.put(MediaResolver.asset("image", "照片 " + (i + 1), image)
                        .put("cover", image));
            }
        }
        if (assets.length() == 0)
            throw new MediaResolver.ParseException(X_EMPTY);
        // The result cover is the first asset's cover, which is empty when that asset is a video
        // with no poster.
        result.put("cover", assets.getJSONObject(0).optString("cover"));
        return result;
    }

    /**
     * Returns the URL only when its host is exactly video.twimg.com for videos or pbs.twimg.com
     * for images; equals rejects other subdomains, and an empty or unparsable URL yields an empty
     * string that callers treat as absent.
     */
    static String twitterCdn(Object raw, boolean video) {
        String url = MediaResolver.findUrl(raw);
        try {
            String host = new URL(url).getHost();
            return host.equals(video ? "video.twimg.com" : "pbs.twimg.com") ? url : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Converts the first fallback reply into a mediaDetails array for twitterData; the reply must
     * have code 200 and a tweet whose id equals the requested one, so a reply about another post
     * is rejected.
     */
    static JSONObject twitterFallback(JSONObject raw, String canonical, String id) throws Exception {
        if (raw.optInt("code") != 200 || raw.optJSONObject("tweet") == null
                || !id.equals(raw.optJSONObject("tweet").optString("id")))
            throw new MediaResolver.ParseException(X_EMPTY);
        JSONObject tweet = raw.optJSONObject("tweet"), author = tweet.optJSONObject("author");
        if (tweet.optBoolean("age_restricted") || tweet.optBoolean("requires_login")
                || (author != null && author.optBoolean("protected")))
            throw new TwitterAccessException("这条 X 作品的访问受到限制，雨无法公开解析。");
        // The author must exist and report protected as an actual boolean false; a missing flag,
        // or one sent as a string, counts as unknown and yields X_EMPTY.
        if (author == null || !Boolean.FALSE.equals(author.opt("protected")))
            throw new MediaResolver.ParseException(X_EMPTY);
        JSONObject media = tweet.optJSONObject("media");
        JSONArray all = media == null ? null : media.optJSONArray("all");
        // When media.all is absent or empty, the photos and videos lists are merged into one
        // array; each object is copied through its string form before type is added, so the reply
        // itself is left unchanged.
        if (all == null || all.length() == 0) {
            all = new JSONArray();
            for (String key : new String[]{"photos", "videos"}) {
                JSONArray values = media == null ? null : media.optJSONArray(key);
                if (values != null) for (int i = 0; i < Math.min(20, values.length()); i++) {
                    JSONObject value = values.optJSONObject(i);
                    if (value != null) all.put(new JSONObject(value.toString()).put("type",
                            key.equals("photos") ? "photo" : "video"));
                }
            }
        }
        JSONArray details = new JSONArray();
        // seen is shared by photos and video variants across all entries, so a URL already used
        // anywhere is dropped, and a video whose every variant was seen adds no entry.
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < Math.min(20, all.length()); i++) {
            JSONObject item = all.optJSONObject(i);
            if (item == null) continue;
            String type = item.optString("type"), cover = twitterCdn(item.opt("thumbnail_url"), false);
            if (type.equals("photo")) {
                String image = twitterCdn(item.opt("url"), false);
                if (!image.isEmpty() && seen.add(image))
                    details.put(new JSONObject().put("type", "photo").put("media_url_https", image));
            } else if (Arrays.asList("video", "gif", "animated_gif").contains(type)) {
                JSONArray variants = new JSONArray(), values = item.optJSONArray("variants");
                if (values != null) for (int j = 0; j < Math.min(20, values.length()); j++) {
                    JSONObject value = values.optJSONObject(j);
                    // Only MP4 variants on the video host are kept, and negative bitrates are
                    // clamped to 0 before addVideo sorts them.
                    if (value != null && value.optString("content_type").equals("video/mp4")) {
                        String url = twitterCdn(value.opt("url"), true);
                        if (!url.isEmpty() && seen.add(url))
                            variants.put(new JSONObject().put("content_type", "video/mp4")
                                    .put("url", url).put("bitrate", Math.max(0L, value.optLong("bitrate"))));
                    }
                }
                // With no qualifying variant, the item's own url is tried: it must be on the video
                // host and its path must end in .mp4 ignoring case, so .../clip.MP4?tag=1 passes
                // because the query is not part of the path.
                if (variants.length() == 0) {
                    String url = twitterCdn(item.opt("url"), true);
                    if (!url.isEmpty() && new URL(url).getPath().toLowerCase(Locale.ROOT).endsWith(".mp4")
                            && seen.add(url)) variants.put(new JSONObject().put("content_type", "video/mp4")
                            .put("url", url));
                }
                if (variants.length() > 0) details.put(new JSONObject().put("type", "video")
                        .put("media_url_https", cover).put("video_info", new JSONObject().put("variants", variants)));
            }
        }
        // author is non-null here because the check above rejects a missing author.
        return twitterData(new JSONObject().put("text", tweet.optString("text"))
                .put("user", new JSONObject().put("name", author.optString("name")))
                .put("mediaDetails", details), canonical);
    }

    // 媒体地址按域名和 MP4 路径白名单校验。
    static JSONObject twitterVxData(JSONObject raw, String canonical, String id) throws Exception {
        // The reply must echo the requested id in tweetID; a missing or different value yields
        // X_EMPTY rather than media from another post.
        if (!id.equals(raw.optString("tweetID"))) throw new MediaResolver.ParseException(X_EMPTY);
        JSONObject author = raw.optJSONObject("author");
        if (raw.optBoolean("age_restricted") || raw.optBoolean("requires_login")
                || raw.optBoolean("protected") || (author != null && author.optBoolean("protected")))
            throw new TwitterAccessException("这条 X 作品的访问受到限制，雨无法公开解析。");
        // Each image or video entry becomes one mediaDetails item; a video gets a single variant
        // without bitrate, so addVideo labels it by its size segment or as MP4 1.
        JSONArray source = raw.optJSONArray("media_extended"), details = new JSONArray();
        Set<String> seen = new HashSet<>();
        if (source != null) for (int i = 0; i < Math.min(20, source.length()); i++) {
            JSONObject item = source.optJSONObject(i);
            if (item == null) continue;
            String type = item.optString("type");
            if (type.equals("image") || type.equals("photo")) {
                String image = twitterCdn(item.opt("url"), false);
                if (!image.isEmpty() && seen.add(image))
                    details.put(new JSONObject().put("type", "photo").put("media_url_https", image));
            } else if (Arrays.asList("video", "gif", "animated_gif").contains(type)) {
                String video = twitterCdn(item.opt("url"), true);
                if (!video.isEmpty() && new URL(video).getPath().toLowerCase(Locale.ROOT).endsWith(".mp4")
                        && seen.add(video)) {
                    JSONArray variants = new JSONArray().put(new JSONObject()
                            .put("url", video).put("content_type", "video/mp4"));
                    details.put(new JSONObject().put("type", "video").put("media_url_https",
                            twitterCdn(item.opt("thumbnail_url"), false))
                            .put("video_info", new JSONObject().put("variants", variants)));
                }
            }
        }
        // The author name is read from user_name, not from the author object checked above.
        return twitterData(new JSONObject().put("text", raw.optString("text"))
                .put("user", new JSONObject().put("name", raw.optString("user_name")))
                .put("mediaDetails", details), canonical);
    }


    /**
     * Reads each variant's type from content_type or else type, and its URL from url or else src.
     * It appends one video asset whose main URL is the highest-bitrate MP4, with every kept MP4
     * listed as a choice; nothing is appended when values is null or no MP4 with a URL remains.
     */
    static void addVideo(JSONArray assets, JSONArray values, String cover, String label) throws Exception {
        if (values == null) return;
        List<JSONObject> variants = new ArrayList<>();
        for (int i = 0; i < values.length(); i++) {
            JSONObject item = values.optJSONObject(i);
            if (item == null) continue;
            String type = item.optString("content_type", item.optString("type")),
                    url = MediaResolver.findUrl(item.opt("url"));
            if (url.isEmpty()) url = MediaResolver.findUrl(item.opt("src"));
            if (!type.equals("video/mp4") || url.isEmpty()) continue;
            // A /WIDTHxHEIGHT/ segment names the variant, so .../vid/1280x720/a.mp4 becomes 1280 ×
            // 720; otherwise it is numbered by its position among kept variants.
            Matcher size = Pattern.compile("/(\\d+)x(\\d+)/").matcher(url);
            String name = size.find() ? size.group(1) + " × " + size.group(2)
                    : "MP4 " + (variants.size() + 1);
            variants.add(new JSONObject().put("url", url).put("label", name)
                    .put("bitrate", item.optLong("bitrate")));
        }
        // 按码率从高到低排序，最高码率作为任务默认地址，其余作为可选择下载版本。
        variants.sort((a, b) -> Long.compare(b.optLong("bitrate"), a.optLong("bitrate")));
        if (variants.isEmpty()) return;
        JSONArray choices = new JSONArray();
        for (JSONObject choice : variants) choices.put(choice);
        assets.put(MediaResolver.asset("video", label, variants.get(0).getString("url"))
                .put("cover", cover).put("variants", choices));
    }

    /**
     * Only a 200 response whose final host belongs to facebook.com and whose path looks like a
     * single video, reel, watch or share page is read. read is given 8 << 20, that is 8 MiB, as
     * its size argument, and the finally block always disconnects.
     */
    static JSONObject facebook(String canonical) throws Exception {
        HttpURLConnection conn = MediaResolver.open(canonical, "https://www.facebook.com/");
        try {
            if (conn.getResponseCode() != 200) throw new MediaResolver.ParseException("Facebook 页面暂时无法访问，请检查网络和作品是否公开。");
            // The URL is read after the response code, so it reflects any redirect; it is also the
            // base for resolving a relative cover URL.
            String finalUrl = conn.getURL().toString();
            // 不把任意外链当作作品地址；短链跳转后也必须回到 Facebook 主域。
            if (!MediaResolver.domain(conn.getURL().getHost(), "facebook.com")) throw new MediaResolver.ParseException("Facebook 短链接没有指向作品页面。");
            // 只接受单条视频、Reel、watch 与分享页路径。
            String path = conn.getURL().getPath();
            // These are substring and prefix tests, so /watch/ and /user/videos/2/ pass while
            // /photo/ is rejected.
            if (!(path.contains("/videos/") || path.contains("/reel/") || path.startsWith("/watch")
                    || path.contains("video.php") || path.startsWith("/share/")))
                throw new MediaResolver.ParseException("请粘贴 Facebook 单条视频或 Reel 的分享链接。");
            return facebookHtml(MediaResolver.read(conn.getInputStream(), 8 << 20), finalUrl, canonical);
        } finally { conn.disconnect(); }
    }

    /**
     * Reads title and cover from og meta tags, where the last tag of each kind wins. It then scans
     * for known video URL keys and sorts each decoded URL into an HD or SD list; HD becomes the
     * main URL when present, with SD after it as a second choice.
     */
    static JSONObject facebookHtml(String html, String finalUrl, String canonical) throws Exception {
        // 从 meta 标签读取标题和封面；视频地址由下方单独提取。
        Matcher tag = Pattern.compile("<meta\\b[^>]*>", Pattern.CASE_INSENSITIVE).matcher(html);
        String title = "Facebook 视频", cover = "";
        while (tag.find()) {
            Map<String, String> attrs = MediaResolver.attributes(tag.group());
            String prop = attrs.get("property");
            if ("og:title".equals(prop)) title = attrs.getOrDefault("content", title);
            if ("og:image".equals(prop)) cover = MediaResolver.absolute(finalUrl, attrs.get("content"));
        }
        JSONObject result = MediaResolver.base(canonical, title, "facebook")
                .put("cover", cover).put("referer", "https://www.facebook.com/");
        // JavaScript 转义字符串交给 JSONTokener 反解，不能只删除反斜杠。
        Matcher matcher = Pattern.compile(
                "\"(browser_native_hd_url|browser_native_sd_url|playable_url_quality_hd|playable_url|hd_src|sd_src)\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\")")
                .matcher(html);
        List<JSONObject> hd = new ArrayList<>(), sd = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Scanning stops once 10 distinct URLs are kept; repeats of a URL count neither toward
        // that limit nor toward the HD/SD totals.
        while (matcher.find() && seen.size() < 10) {
            String parsed;
            try {
                parsed = (String) new JSONTokener(matcher.group(2)).nextValue();
            } catch (Exception ignored) { continue; }
            String url = MediaResolver.findUrl(MediaResolver.entities(parsed));
            // 跳过 HLS / DASH 分段流。
            if (url.isEmpty() || url.matches("(?i).*\\.(m3u8|mpd)(\\?.*)?") || !seen.add(url)) continue;
            // A key counts as HD when its name contains hd, so browser_native_hd_url,
            // playable_url_quality_hd and hd_src are HD and the other three are SD.
            boolean high = matcher.group(1).contains("hd");
            (high ? hd : sd).add(new JSONObject().put("label", high ? "高清" : "标准").put("url", url));
        }
        // 同一清晰度出现多个地址时无法确定目标作品，拒绝下载。
        if (hd.size() > 1 || sd.size() > 1) {
            throw new MediaResolver.ParseException("页面包含多个视频，暂时无法确认目标作品。请复制该视频的独立分享链接。");
        }
        JSONArray variants = new JSONArray();
        for (JSONObject item : hd) variants.put(item);
        for (JSONObject item : sd) variants.put(item);
        // Reached when every match was a stream manifest, a duplicate or undecodable.
        if (variants.length() == 0) throw new MediaResolver.ParseException("Facebook 没有公开的 MP4 地址。需要登录、分段播放或受限的作品暂不支持。");
        result.getJSONArray("assets").put(MediaResolver.asset("video", "视频", variants.getJSONObject(0).getString("url"))
                .put("variants", variants).put("cover", cover));
        return result;
    }
    /**
     * Carries a restriction reported by an endpoint; twitter catches it apart from other failures
     * so it never leads to trying the next endpoint.
     */
    static final class TwitterAccessException extends Exception {
        TwitterAccessException(String message) { super(message); }
    }
}
