/*
 * Fetches one page of a Douyin author's posts from a fixed remote endpoint and normalises it.
 * resolve validates the sec_uid and cursor, clamps the page size, posts the request through
 * MediaResolver, and passes the decoded body to parsePage. parsePage keeps only posts by the
 * requested author, drops malformed or repeated ids, and replaces unusable source links. It also
 * works out the next cursor and whether more pages exist. authorOf shapes author objects for both
 * the page header and each item.
 */
package com.yu.rain;

import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Resolves a Douyin sec_uid into one page of the author's posts. */
final class DouyinAuthorResolver {
    private static final String ENDPOINT =
            "https://douyin-api-us.yokiasoft.com/douyin/user/post/";
    private DouyinAuthorResolver() { }

    static JSONObject resolve(String secUid, String cursor, int count) throws Exception {
        // The sec_uid is limited to 1 to 512 URL-safe characters, so it can be placed in the
        // request body and the author URL unchanged.
        if (secUid == null || !secUid.matches("[A-Za-z0-9_-]{1,512}")) {
            throw new MediaResolver.ParseException("无法识别抖音作者主页");
        }
        // For example, a count of 0 becomes 1 and a count of 200 becomes 50.
        int pageSize = Math.max(1, Math.min(50, count));
        long maxCursor = 0;
        // A null or blank cursor starts from 0. A non-numeric or negative cursor is rejected.
        if (cursor != null && !cursor.trim().isEmpty()) {
            try { maxCursor = Long.parseLong(cursor); }
            catch (NumberFormatException exception) {
                throw new MediaResolver.ParseException("作者分页游标无效");
            }
            if (maxCursor < 0) throw new MediaResolver.ParseException("作者分页游标无效");
        }
        HttpURLConnection connection = MediaResolver.openPost(ENDPOINT,
                new JSONObject().put("sec_id", secUid)
                        .put("max_cursor", maxCursor).put("count", pageSize).toString());
        try {
            if (connection.getResponseCode() != 200) {
                throw new MediaResolver.ParseException("抖音作者作品暂时无法获取");
            }
            // The previous cursor is passed in its normalised decimal form so that parsePage can
            // compare it with the next one.
            return parsePage(new JSONObject(MediaResolver.read(
                    connection.getInputStream(), 16 * 1024 * 1024)), secUid, Long.toString(maxCursor));
        } finally { connection.disconnect(); }
    }

    /** Converts a provider page into a duplicate-free page model. */
    static JSONObject parsePage(JSONObject root, String secUid, String previousCursor) throws Exception {
        // A missing code counts as success; only an explicit code other than 200 fails.
        if (root.has("code") && root.optInt("code", 200) != 200) {
            throw new MediaResolver.ParseException("抖音作者作品暂时无法获取");
        }
        JSONObject data = root.optJSONObject("data");
        if (data == null) throw new MediaResolver.ParseException("作者作品响应格式无效");

        JSONObject author = new JSONObject();
        JSONArray items = new JSONArray();
        Set<String> ids = new HashSet<>();
        JSONArray posts = data.optJSONArray("aweme_list");
        if (posts != null) {
            for (int index = 0; index < posts.length() && index < 100; index++) {
                JSONObject post = posts.optJSONObject(index);
                // Posts wrapped in aweme_detail are unwrapped; otherwise the entry itself is used.
                JSONObject detail = post == null ? null : post.optJSONObject("aweme_detail");
                if (detail != null) post = detail;
                if (post == null) continue;
                JSONObject postAuthor = post.optJSONObject("author");
                // Posts by any other author are skipped, so a mixed response cannot attribute
                // foreign posts to this author.
                if (postAuthor == null || !secUid.equals(postAuthor.optString("sec_uid", ""))) continue;
                // The page-level author comes from the first matching post.
                if (author.length() == 0 && postAuthor != null) author = authorOf(postAuthor);
                String id = post.optString("aweme_id", "");
                // The id must be 1 to 30 digits. ids.add returns false for a repeated id, so later
                // copies of an id are dropped.
                if (!id.matches("[0-9]{1,30}") || !ids.add(id)) continue;
                String source = post.optString("aweme_link", "");
                boolean validSource;
                try {
                    // The supplied link is kept only if it is on douyin.com and its work id equals
                    // this post's id. Any exception counts as invalid, and the canonical video URL
                    // is used instead.
                    validSource = MediaResolver.domain(
                            MediaResolver.validateShare(source).getHost(), "douyin.com")
                            && id.equals(MediaResolver.workId(source));
                } catch (Exception ignored) { validSource = false; }
                if (!validSource) source = "https://www.douyin.com/video/" + id;
                // The cover falls back to video.cover when the top-level cover yields an empty
                // string.
                String cover = MediaResolver.findUrl(post.opt("cover"));
                if (cover.isEmpty() && post.optJSONObject("video") != null) {
                    cover = MediaResolver.findUrl(post.optJSONObject("video").opt("cover"));
                }
                items.put(new JSONObject().put("id", id).put("source", source)
                        .put("title", post.optString("desc", post.optString("title", "")))
                        .put("cover", cover)
                        .put("author", postAuthor == null ? author : authorOf(postAuthor)));
            }
        }
        // If no post matched, a minimal author object is built from the requested sec_uid.
        if (author.length() == 0) {
            author = new JSONObject().put("secUid", secUid)
                    .put("authorUrl", "https://www.douyin.com/user/" + secUid);
        }
        String next = Long.toString(data.optLong("max_cursor", 0));
        // has_more is accepted as either boolean true or the integer 1. Paging stops if the next
        // cursor is 0 or equals the one just used, which prevents loops. For example, previous
        // "170" and next "170" gives false.
        boolean hasMore = (data.optBoolean("has_more", false) || data.optInt("has_more", 0) == 1)
                && !next.equals(previousCursor) && !next.equals("0");
        return new JSONObject().put("author", author).put("authorUrl", author.optString("authorUrl", ""))
                .put("items", items).put("cursor", next).put("hasMore", hasMore);
    }

    private static JSONObject authorOf(JSONObject source) throws Exception {
        String secUid = source.optString("sec_uid", "");
        String uniqueId = source.optString("uid", "");
        // authorUrl is an empty string when sec_uid is missing.
        String authorUrl = secUid.isEmpty() ? "" : "https://www.douyin.com/user/" + secUid;
        return new JSONObject().put("id", uniqueId).put("uid", uniqueId)
                .put("secUid", secUid).put("nickname", source.optString("nickname", ""))
                .put("avatar", MediaResolver.findUrl(source.opt("avatar_thumb")))
                .put("authorUrl", authorUrl);
    }
}
