/*
 * Exercises MediaResolver's static helpers one at a time. They cover finding share links in pasted
 * text, extracting Douyin work ids, refusing private addresses and long redirect chains, locating
 * media URLs inside JSON, decoding HTML attributes and entities, and turning Douyin detail replies
 * into asset lists. Only open makes requests; the media.example paths under /hop/N/ reach
 * /media/photo.jpg through a chain of redirects.
 */
package com.yu.rain;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class MediaResolverTest {
    @Test public void shareLinksAreFoundInTextAndMustBePlainHttps() throws Exception {
        // Only the https link is returned, although an http link comes earlier, and the trailing
        // full-width comma is not part of it.
        assertEquals("https://v.douyin.com/iRNBho6u/",
                MediaResolver.validateShare("7.4 复制 http://a.cn/x https://v.douyin.com/iRNBho6u/，打开抖音").toString());
        // A full-width closing parenthesis also ends the link.
        assertEquals("https://x.com/a/status/1", MediaResolver.validateShare("看 https://x.com/a/status/1）").toString());
        // Plain http, a non-default port and user info in the authority are each refused with
        // ParseException.
        assertThrows(MediaResolver.ParseException.class, () -> MediaResolver.validateShare("http://x.com/a/status/1"));
        assertThrows(MediaResolver.ParseException.class, () -> MediaResolver.validateShare("https://x.com:8443/a"));
        assertThrows(MediaResolver.ParseException.class, () -> MediaResolver.validateShare("https://me@x.com/a"));
        // A subdomain of twitter.com maps to "twitter", while a host that merely ends in "x.com"
        // without a dot before it falls back to "web".
        assertEquals("twitter", MediaResolver.platform("mobile.twitter.com"));
        assertEquals("web", MediaResolver.platform("notx.com"));
    }

    @Test public void workIdsComeFromEveryDouyinPathForm() {
        // The id is read from /video/, /note/ and /share/video/ paths and from the modal_id query
        // parameter; a URL with none of these yields the empty string, not null or an exception.
        assertEquals("123", MediaResolver.workId("https://www.douyin.com/video/123?x=1"));
        assertEquals("456", MediaResolver.workId("https://www.douyin.com/note/456"));
        assertEquals("789", MediaResolver.workId("https://www.iesdouyin.com/share/video/789/"));
        assertEquals("42", MediaResolver.workId("https://www.douyin.com/jingxuan?modal_id=42"));
        assertEquals("", MediaResolver.workId("https://www.douyin.com/user/abc"));
    }

    @Test public void privateAndLoopbackAddressesAreRefused() throws Exception {
        // Loopback, 10/8, 192.168/16 and link-local 169.254/16 are each refused, and the address
        // is the failure message.
        for (String address : new String[]{"https://127.0.0.1/", "https://10.1.2.3/", "https://192.168.1.1/", "https://169.254.1.1/"})
            assertThrows(address, MediaResolver.ParseException.class, () -> MediaResolver.validateUrl(new URL(address)));
        MediaResolver.validateUrl(new URL("https://media.example/media/photo.jpg"));
        // open applies the same address check, refusing a private host with ParseException.
        assertThrows(MediaResolver.ParseException.class, () -> MediaResolver.open("https://10.0.0.8/a.mp4", ""));
    }

    @Test public void redirectsAreFollowedUpToTheLimit() throws Exception {
        // Five redirect hops are followed and the Range header still applies at the end, giving
        // 206 from the final URL.
        HttpURLConnection moved = MediaResolver.open("https://media.example/hop/5/photo.jpg", "", "bytes=0-9");
        assertEquals(206, moved.getResponseCode());
        assertEquals("https://media.example/media/photo.jpg", moved.getURL().toString());
        moved.disconnect();
        // A sixth hop is one too many and fails with the "跳转过多" message.
        assertTrue(assertThrows(MediaResolver.ParseException.class,
                () -> MediaResolver.open("https://media.example/hop/6/photo.jpg", "")).getMessage().contains("跳转过多"));
    }

    @Test public void findUrlLooksThroughStringsArraysAndUrlFields() throws Exception {
        // A URL is found inside free text, as the first URL string in an array skipping non-URL
        // entries, in a url_list where the https entry wins over an http one, and in a src field.
        assertEquals("https://a.example/1.jpg", MediaResolver.findUrl("cover: https://a.example/1.jpg"));
        assertEquals("https://b.example/2.mp4", MediaResolver.findUrl(new JSONArray().put("none").put(7).put("https://b.example/2.mp4")));
        assertEquals("https://c.example/3.mp4", MediaResolver.findUrl(new JSONObject().put("uri", "v0200")
                .put("url_list", new JSONArray().put("http://c.example/old").put("https://c.example/3.mp4"))));
        assertEquals("https://d.example/4", MediaResolver.findUrl(new JSONObject().put("src", "https://d.example/4")));
        // The value under "uri" is not read as a URL, even when it looks like one, so nothing is
        // found.
        assertEquals("", MediaResolver.findUrl(new JSONObject().put("uri", "https://e.example/not-a-url-field")));
    }

    @Test public void htmlAttributesEntitiesAndRelativeUrlsAreDecoded() {
        // Attribute names match regardless of case, and named, hex numeric and decimal numeric
        // entities are all decoded.
        assertEquals("A & B 中'", MediaResolver.attributes("<meta PROPERTY=\"og:title\" content=\"A &amp; B &#x4E2D;&#39;\">").get("content"));
        // Single-quoted and unquoted attribute values are read as well.
        assertEquals("og:image", MediaResolver.attributes("<meta property='og:image' content=x>").get("property"));
        // Relative references resolve against the page address; a javascript: reference yields the
        // empty string.
        assertEquals("https://a.example/z.jpg", MediaResolver.absolute("https://a.example/x/y", "../z.jpg"));
        assertEquals("", MediaResolver.absolute("https://a.example/", "javascript:alert(1)"));
        // An unknown entity is left as written, while known ones around it are still decoded.
        assertEquals("&unknown; <", MediaResolver.entities("&unknown; &lt;"));
    }

    /**
     * Builds the {"url_list": [url]} shape the Douyin replies use for each address.
     */
    private static JSONObject urls(String url) throws Exception { return new JSONObject().put("url_list", new JSONArray().put(url)); }

    @Test public void douyinRepliesBecomeVideoLiveImageAndAudioAssets() throws Exception {
        JSONObject video = new JSONObject().put("aweme_id", "11").put("desc", "雨")
                .put("author", new JSONObject().put("sec_uid", "S_1").put("nickname", "n").put("avatar_thumb", urls("https://m.example/a.jpg")))
                .put("video", new JSONObject().put("play_addr", urls("https://m.example/v.mp4")).put("cover", urls("https://m.example/c.jpg"))
                        .put("download_addr", urls("https://m.example/w.mp4"))
                        .put("bit_rate", new JSONArray().put(new JSONObject().put("gear_name", "720p").put("bit_rate", 9).put("play_addr", urls("https://m.example/720.mp4")))))
                .put("music", new JSONObject().put("title", "歌").put("play_url", urls("https://m.example/m.m4a")));
        // A code of 200 with the work under data.aweme_detail is accepted.
        JSONObject result = MediaResolver.parsePayload(new JSONObject().put("code", 200).put("data", new JSONObject().put("aweme_detail", video)), "x");
        // Both links are built from ids: the source from aweme_id and the author page from the
        // author's sec_uid.
        assertEquals("https://www.douyin.com/video/11", result.getString("source"));
        assertEquals("https://www.douyin.com/user/S_1", result.getString("authorUrl"));
        JSONObject clip = result.getJSONArray("assets").getJSONObject(0);
        // The clip's url comes from play_addr, watermarkUrl from download_addr and each variant's
        // label from a bit_rate entry's gear_name; the music becomes a second asset of kind audio.
        assertEquals("https://m.example/v.mp4", clip.getString("url"));
        assertEquals("https://m.example/w.mp4", clip.getString("watermarkUrl"));
        assertEquals("720p", clip.getJSONArray("variants").getJSONObject(0).getString("label"));
        assertEquals("audio", result.getJSONArray("assets").getJSONObject(1).getString("kind"));

        // A note with no code and the work directly under data: an image carrying its own video
        // becomes a live asset with that video as motion, and a plain image stays an image.
        JSONObject note = new JSONObject().put("aweme_id", "12").put("images", new JSONArray()
                .put(urls("https://m.example/1.jpg").put("video", new JSONObject().put("play_addr", urls("https://m.example/1.mov"))))
                .put(urls("https://m.example/2.jpg")));
        JSONArray assets = MediaResolver.parsePayload(new JSONObject().put("data", note), "x").getJSONArray("assets");
        assertEquals("live", assets.getJSONObject(0).getString("kind"));
        assertEquals("https://m.example/1.mov", assets.getJSONObject(0).getString("motion"));
        assertEquals("image", assets.getJSONObject(1).getString("kind"));

        // A code other than 200 fails, and so does a work with neither video nor images.
        assertThrows(MediaResolver.ParseException.class, () -> MediaResolver.parsePayload(new JSONObject().put("code", 404), "x"));
        assertThrows(MediaResolver.ParseException.class, () -> MediaResolver.parsePayload(new JSONObject().put("data", new JSONObject().put("aweme_id", "13")), "x"));
        // With no author in the reply, the result has no secUid key at all.
        assertFalse(MediaResolver.parsePayload(new JSONObject().put("data", note), "x").has("secUid"));
    }
}
