package com.yu.rain;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class DouyinAuthorResolverTest {
    private static JSONObject post(String id, String secUid, String link) throws Exception {
        return new JSONObject().put("aweme_id", id).put("desc", "作品" + id).put("aweme_link", link)
                .put("author", new JSONObject().put("sec_uid", secUid).put("nickname", "雨"));
    }

    private static JSONObject page(JSONArray posts, long cursor, Object hasMore) throws Exception {
        return new JSONObject().put("code", 200).put("data", new JSONObject().put("aweme_list", posts)
                .put("max_cursor", cursor).put("has_more", hasMore));
    }

    @Test public void pageKeepsOnlyTheAuthorsDistinctWellFormedPosts() throws Exception {
        JSONArray posts = new JSONArray()
                .put(post("1", "me", "https://www.douyin.com/video/1"))
                .put(post("2", "someone-else", "https://www.douyin.com/video/2"))
                .put(post("1", "me", "https://www.douyin.com/video/1"))
                .put(post("x3", "me", ""))
                .put(new JSONObject().put("aweme_detail", post("4", "me", "https://evil.example/video/4")))
                .put(post("5", "me", "https://www.douyin.com/video/6"));
        JSONObject result = DouyinAuthorResolver.parsePage(page(posts, 170, 1), "me", "0");
        JSONArray items = result.getJSONArray("items");
        assertEquals(3, items.length());
        assertEquals("https://www.douyin.com/video/1", items.getJSONObject(0).getString("source"));
        assertEquals("https://www.douyin.com/video/4", items.getJSONObject(1).getString("source"));
        assertEquals("https://www.douyin.com/video/5", items.getJSONObject(2).getString("source"));
        assertEquals("https://www.douyin.com/user/me", result.getString("authorUrl"));
        assertTrue(result.getBoolean("hasMore"));
        assertEquals("170", result.getString("cursor"));
    }

    @Test public void pagingStopsOnARepeatedOrZeroCursorAndFailsOnErrors() throws Exception {
        assertFalse(DouyinAuthorResolver.parsePage(page(new JSONArray(), 170, true), "me", "170").getBoolean("hasMore"));
        assertFalse(DouyinAuthorResolver.parsePage(page(new JSONArray(), 0, true), "me", "170").getBoolean("hasMore"));
        assertThrows(MediaResolver.ParseException.class, () -> DouyinAuthorResolver.parsePage(new JSONObject().put("code", 500), "me", "0"));
        assertThrows(MediaResolver.ParseException.class, () -> DouyinAuthorResolver.resolve("bad uid!", "0", 20));
        assertThrows(MediaResolver.ParseException.class, () -> DouyinAuthorResolver.resolve("me", "-5", 20));
    }

    @Test public void authorPagesAreFetchedFromTheService() throws Exception {
        JSONObject first = DouyinAuthorResolver.resolve("MS4wLjABAAAArain_author", "0", 2);
        assertEquals(2, first.getJSONArray("items").length());
        assertTrue(first.getBoolean("hasMore"));
        JSONObject second = DouyinAuthorResolver.resolve("MS4wLjABAAAArain_author", first.getString("cursor"), 2);
        assertEquals("无声的海", second.getJSONArray("items").getJSONObject(0).getString("title"));
        assertFalse(second.getBoolean("hasMore"));
    }
}
