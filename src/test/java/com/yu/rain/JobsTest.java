/*
 * Drives the app end to end under Robolectric through RainHost: each test launches the activity,
 * calls a page bridge method by name with host.call, then blocks on the event the page would
 * receive and checks the reply, files written under host.gallery, started intents, dialogs or the
 * local preview server. parse and save wrap those call-and-wait pairs, saved finds a written file
 * by its name ending, and media reads the stub files that served and saved bytes must match
 * exactly. close destroys whatever host the test left in the field after every test. Tests that
 * need setup before launch build the host themselves and call launch.
 */
package com.yu.rain;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** One test for each thing the app does, each through MainActivity as the program joins it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, ArchiveInfoShadow.class})
public class JobsTest {
    // Stub media files; preview responses and saved gallery files are compared against these byte
    // for byte.
    static final File MEDIA = new File(RainHost.STUBS, "data/media");
    // The host of the running test; close destroys it, so a test that destroys its own host sets
    // this to null.
    private RainHost host;

    // Creates a host with verbose off, keeps it in the field for close, and returns what launch
    // returns so calls can be chained.
    private RainHost start() throws Exception {
        host = new RainHost();
        host.verbose = false;
        return host.launch();
    }

    @After public void close() { if (host != null) host.destroy(); }

    // Blocks for the "parsed" object, which carries either the work's fields or an "error" text;
    // tests check both shapes.
    private JSONObject parse(String link) throws Exception {
        host.call("parse", link);
        return host.waitForObject("parsed");
    }

    // source is read with getString, so a work without it throws here; referer uses optString and
    // becomes "" when absent.
    private JSONObject save(JSONObject work, JSONObject... items) throws Exception {
        host.call("save", new JSONObject().put("items", new JSONArray(items)).put("source", work.getString("source"))
                .put("referer", work.optString("referer")).toString());
        return host.waitForObject("saved");
    }

    // Searches Movies/雨, Music/雨 and Pictures/雨 in that order and keeps the last match, so when
    // several files end with the suffix the latest one seen wins; a missing folder adds nothing,
    // and no match fails the test.
    private File saved(String suffix) {
        File[] found = new File[1];
        for (File folder : new File[]{new File(host.gallery, "Movies/雨"), new File(host.gallery, "Music/雨"), new File(host.gallery, "Pictures/雨")})
            for (File file : folder.exists() ? folder.listFiles() : new File[0]) if (file.getName().endsWith(suffix)) found[0] = file;
        if (found[0] == null) throw new AssertionError("nothing saved as *" + suffix);
        return found[0];
    }

    private static byte[] media(String name) throws IOException { return Files.readAllBytes(new File(MEDIA, name).toPath()); }

    // A first launch with old storage must load the migration page before the index and carry both
    // keys over; a second host then loads only the index, showing migration runs once, and after
    // destroy the index URL must stop answering.
    @Test public void launchMigratesOnceThenLoadsTheIndexAndTearsDown() throws Exception {
        host = new RainHost();
        host.verbose = false;
        // A JSON object whose rain-history value is itself JSON text, hence the doubled escaping;
        // readStorage must give back the inner text.
        host.oldStorage = "{\"rain-history\":\"[{\\\"title\\\":\\\"旧\\\"}]\",\"rain-motion\":\"off\"}";
        host.launch();
        assertTrue(host.loads.get(0).endsWith("storage-migrate.html"));
        assertTrue(host.loads.get(1).endsWith("/index.html"));
        assertEquals("off", host.call("readStorage", "rain-motion"));
        assertEquals("[{\"title\":\"旧\"}]", host.call("readStorage", "rain-history"));
        host.destroy();
        host = new RainHost();
        host.verbose = false;
        host.launch();
        // A single load, meaning no migration page this time.
        assertEquals(1, host.loads.size());
        String index = host.loads.get(0);
        assertTrue(index.endsWith("/index.html"));
        HttpURLConnection page = (HttpURLConnection) new URL(index).openConnection();
        // The index is fetched over real HTTP from the preview server; finding window.RainApp
        // shows the served page is the app's.
        assertTrue(new String(page.getInputStream().readAllBytes(), "UTF-8").contains("window.RainApp"));
        host.destroy();
        try {
            new URL(index).openStream().close();
            fail("the preview server still answers after onDestroy");
        } catch (IOException expected) {
        } finally { host = null; }
    }

    @Test public void pasteSendsTheClipboardText() throws Exception {
        start().copy("看看 https://v.douyin.com/iRNBho6u/");
        host.call("paste");
        // The whole clipboard text comes back unchanged, surrounding words included, not just the
        // link.
        assertEquals("看看 https://v.douyin.com/iRNBho6u/", host.waitFor("pasted"));
    }

    @Test public void douyinShareLinkParsesWithPreviewMedia() throws Exception {
        start();
        // A short share link must resolve to the canonical video URL and the author's secUid.
        JSONObject work = parse("https://v.douyin.com/iRNBho6u/");
        String origin = (String) host.call("previewOrigin");
        assertEquals("https://www.douyin.com/video/7400000000000000001", work.getString("source"));
        assertEquals("MS4wLjABAAAArain_author", work.getString("secUid"));
        JSONObject video = work.getJSONArray("assets").getJSONObject(0);
        assertEquals("video", video.getString("kind"));
        // The playable URL points at the preview origin's media/ path, while historyCover keeps
        // the upstream address.
        assertTrue(video.getString("url").startsWith(origin + "media/"));
        assertEquals(2, video.getJSONArray("variants").length());
        assertEquals("audio", work.getJSONArray("assets").getJSONObject(1).getString("kind"));
        assertEquals("https://media.example/media/photo.jpg", work.getString("historyCover"));
        // An unknown video id yields an error text rather than a work.
        assertTrue(parse("https://www.douyin.com/video/7400000000000000999").getString("error").contains("不存在"));
    }

    @Test public void xPostParsesThroughSyndicationAndFallbacks() throws Exception {
        start();
        JSONArray assets = parse("https://x.com/rain/status/1790000000000000001").getJSONArray("assets");
        assertEquals("image", assets.getJSONObject(0).getString("kind"));
        // The second asset of the first post has two variants; the second post is expected to be
        // found only through the fallback endpoint, checked by its title.
        assertEquals(2, assets.getJSONObject(1).getJSONArray("variants").length());
        assertEquals("只在备用接口上的作品", parse("https://x.com/rain/status/1790000000000000002").getString("title"));
        // twitter.com links are accepted alongside x.com.
        assertEquals("image", parse("https://twitter.com/r/status/1790000000000000003").getJSONArray("assets").getJSONObject(0).getString("kind"));
        assertTrue(parse("https://x.com/p/status/1790000000000000004").getString("error").contains("限制"));
    }

    @Test public void facebookVideoPageParses() throws Exception {
        start();
        JSONObject video = parse("https://www.facebook.com/rainpage/videos/1122334455/").getJSONArray("assets").getJSONObject(0);
        // Variants come with readable labels, the first carrying the label checked here.
        assertEquals("高清", video.getJSONArray("variants").getJSONObject(0).getString("label"));
        assertEquals(2, video.getJSONArray("variants").length());
        // fb.watch short links resolve to a work as well.
        assertEquals("Reel: drizzle", parse("https://fb.watch/AbCd1234/").getString("title"));
    }

    @Test public void youtubeVideoParsesThroughTheNewPipeStandIn() throws Exception {
        start();
        JSONObject work = parse("https://youtu.be/rainVideo01");
        JSONArray variants = work.getJSONArray("assets").getJSONObject(0).getJSONArray("variants");
        // Variants start at 120p; the second carries a separate audioUrl, so saving it must merge
        // two streams.
        assertEquals("120p", variants.getJSONObject(0).getString("label"));
        assertTrue(variants.getJSONObject(1).has("audioUrl"));
        assertEquals("原声 · 128 kbps", work.getJSONArray("assets").getJSONObject(1).getString("label"));
        // Live streams and age-restricted shorts are refused with their own error texts.
        assertTrue(parse("https://www.youtube.com/watch?v=rainLive001").getString("error").contains("直播"));
        assertTrue(parse("https://www.youtube.com/shorts/rainAdult01").getString("error").contains("年龄"));
    }

    // A page from a host with no dedicated parser is probed for media: title, one video and one
    // audio asset, each served through the preview server byte-identical to the stub, and a page
    // without media gives an error.
    @Test public void otherWebPagesAreProbedForTheirMedia() throws Exception {
        start();
        JSONObject work = parse("https://www.example.com/rain.html");
        assertEquals("web", work.getString("platform"));
        assertEquals("雨天网页", work.getString("title"));
        JSONArray assets = work.getJSONArray("assets");
        assertEquals(2, assets.length());
        assertEquals("video", assets.getJSONObject(0).getString("kind"));
        assertEquals("audio", assets.getJSONObject(1).getString("kind"));
        // Pairs of asset field name and the stub file its preview must match.
        String[][] served = {{"url", "video.mp4"}, {"cover", "cover.png"}};
        for (String[] pair : served) try (InputStream preview = new URL(assets.getJSONObject(0).getString(pair[0])).openStream()) {
            assertArrayEquals(media(pair[1]), preview.readAllBytes());
        }
        try (InputStream preview = new URL(assets.getJSONObject(1).getString("url")).openStream()) {
            assertArrayEquals(media("audio.m4a"), preview.readAllBytes());
        }
        assertTrue(parse("https://www.example.com/notes.html").getString("error").contains("没有找到可直接保存的网页媒体"));
    }

    @Test public void cloudShareLinksPreviewAndList123PublicFiles() throws Exception {
        start();
        // The extraction code is given after the link in the same pasted text.
        JSONObject share = parse("https://www.123pan.com/s/1RainShare 提取码: ab12");
        assertEquals("123", share.getString("providerId"));
        assertEquals(2, share.getJSONArray("files").length());
        // A wrong code yields an empty file list, not an error.
        assertEquals(0, parse("https://www.123pan.com/s/1RainShare 提取码: zz99").getJSONArray("files").length());
        assertEquals("夸克网盘", parse("https://pan.quark.cn/s/abcd1234").getString("provider"));
    }

    // The preview server honours byte ranges, rewraps motion clips as MP4, and the WebView only
    // fetches preview URLs itself while other media hosts get empty answers.
    @Test public void previewServesRangesRemuxesMotionClipsAndBlocksOtherUrls() throws Exception {
        start();
        JSONObject work = parse("https://www.douyin.com/video/7400000000000000002");
        JSONObject live = work.getJSONArray("assets").getJSONObject(0);
        HttpURLConnection photo = (HttpURLConnection) new URL(live.getString("url")).openConnection();
        photo.setRequestProperty("Range", "bytes=0-99");
        assertEquals(206, photo.getResponseCode());
        // Total after the slash is the full stub length, e.g. bytes 0-99/N for an N-byte photo.
        assertEquals("bytes 0-99/" + media("photo.jpg").length, photo.getHeaderField("Content-Range"));
        byte[] head = new byte[100];
        System.arraycopy(media("photo.jpg"), 0, head, 0, 100);
        assertArrayEquals(head, photo.getInputStream().readAllBytes());
        HttpURLConnection motion = (HttpURLConnection) new URL(live.getString("previewUrl")).openConnection();
        byte[] clip = motion.getInputStream().readAllBytes();
        assertEquals("video/mp4", motion.getContentType());
        // The clip must start with an ftyp box: a 4-byte size, then the "ftyp" type.
        assertEquals("ftyp", new String(clip, 4, 4, "US-ASCII"));
        // Bytes 8 to 11 are the major brand; anything but the QuickTime brand "qt  " shows the
        // clip was rewrapped.
        assertFalse(new String(clip, 8, 4, "US-ASCII").equals("qt  "));
        WebViewClient client = shadowOf(host.web()).getWebViewClient();
        // null tells the WebView to load the request itself, so preview URLs go through.
        assertNull(client.shouldInterceptRequest(host.web(), RainHost.request(live.getString("url"))));
        // Direct requests to the upstream media host get an empty body.
        assertEquals(0, client.shouldInterceptRequest(host.web(), RainHost.request("https://media.example/media/photo.jpg")).getData().available());
    }

    // Covers each save path: plain video, audio-only export, a live photo with its motion clip, a
    // YouTube variant merged with its separate audio, then opening the saved item and the gallery,
    // and refusing an unlisted URL.
    @Test public void saveWritesEachKindToTheGalleryAndOpensIt() throws Exception {
        start();
        JSONObject video = parse("https://v.douyin.com/iRNBho6u/");
        JSONObject clip = video.getJSONArray("assets").getJSONObject(0);
        JSONObject result = save(video, new JSONObject().put("kind", "video").put("url", clip.getString("url")));
        assertEquals(1, result.getInt("count"));
        assertArrayEquals(media("video.mp4"), Files.readAllBytes(saved("_001.mp4").toPath()));
        save(video, new JSONObject().put("kind", "video").put("url", clip.getString("url")).put("exportMode", "audio"));
        // The audio export holds exactly one track, a sound handler.
        assertEquals(List.of("soun"), MediaRemuxTest.handlers(saved("_原声.m4a")));
        JSONObject live = parse("https://www.douyin.com/video/7400000000000000002").getJSONArray("assets").getJSONObject(0);
        JSONObject last = save(video, new JSONObject().put("kind", "live").put("url", live.getString("url")).put("motion", live.getString("motion")),
                new JSONObject().put("kind", "video").put("url", live.getString("motion")).put("motion", live.getString("motion")).put("group", 2));
        byte[] photo = Files.readAllBytes(saved("_LIVE.jpg").toPath());
        // A JPEG starts with 0xFF, the first byte of its start-of-image marker.
        assertEquals((byte) 0xFF, photo[0]);
        // ISO-8859-1 maps each byte to one char, so the ASCII motion-photo tag can be found inside
        // binary data.
        assertTrue(new String(photo, "ISO-8859-1").contains("GCamera:MotionPhoto='1'"));
        // The motion clip is saved video-only.
        assertEquals(List.of("vide"), MediaRemuxTest.handlers(saved("_002.mp4")));
        JSONObject tube = parse("https://www.youtube.com/watch?v=rainVideo01");
        JSONObject tall = tube.getJSONArray("assets").getJSONObject(0).getJSONArray("variants").getJSONObject(1);
        save(tube, new JSONObject().put("kind", "video").put("url", tall.getString("url")).put("audioUrl", tall.getString("audioUrl")));
        // The merged save must hold both a video and a sound track.
        assertEquals(List.of("vide", "soun"), MediaRemuxTest.handlers(saved("_001.mp4")));
        // last is the reply of the live-photo save, so its uri points at a JPEG and the viewer
        // intent gets image/jpeg.
        host.call("openSaved", last.getString("uri"));
        Intent viewer = host.started();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/jpeg", viewer.getType());
        host.call("openGallery");
        assertEquals("video/mp4", host.started().getType());
        // A URL the parser never listed fails with the expected error text.
        assertTrue(save(tube, new JSONObject().put("kind", "video").put("url", "https://media.example/media/unlisted.mp4"))
                .getString("error").contains("过期"));
    }

    @Test public void authorWorksArePagedAndTheAuthorPageOpens() throws Exception {
        start();
        host.call("authorWorks", "{\"secUid\":\"MS4wLjABAAAArain_author\"}");
        // Asking for an author's works before any parse is refused, even with a valid secUid.
        assertTrue(host.waitForObject("authorWorks").getString("error").contains("请先解析"));
        JSONObject work = parse("https://v.douyin.com/iRNBho6u/");
        host.call("openAuthor", work.getString("authorUrl"));
        assertEquals("https://www.douyin.com/user/MS4wLjABAAAArain_author", host.started().getDataString());
        // Cursor "0" asks for the first page; this stub author has three works and no more pages.
        host.call("authorWorks", new JSONObject().put("secUid", work.getString("secUid")).put("cursor", "0").toString());
        JSONObject page = host.waitForObject("authorWorks");
        assertEquals(3, page.getJSONArray("items").length());
        assertFalse(page.getBoolean("hasMore"));
        assertEquals("雨后的街道", page.getJSONArray("items").getJSONObject(0).getString("title"));
    }

    // Parses first because author listings need a prior parse, then requests the first page
    // without a cursor and returns each work's source URL.
    private JSONArray listedSources() throws Exception {
        JSONObject work = parse("https://v.douyin.com/iRNBho6u/");
        host.call("authorWorks", new JSONObject().put("secUid", work.getString("secUid")).toString());
        JSONArray items = host.waitForObject("authorWorks").getJSONArray("items"), sources = new JSONArray();
        for (int i = 0; i < items.length(); i++) sources.put(items.getJSONObject(i).getString("source"));
        return sources;
    }

    @Test public void batchSavesChosenWorksInTheExportMode() throws Exception {
        start();
        JSONArray sources = listedSources();
        // Five files come from three works, since a work can yield more than one file.
        host.call("saveBatch", new JSONObject().put("sources", sources).put("exportMode", "original").toString());
        JSONObject original = host.waitForObject("batchSaved");
        assertEquals(5, original.getInt("count"));
        assertEquals(0, original.getInt("failedWorks"));
        host.call("saveBatch", new JSONObject().put("sources", sources).put("exportMode", "silent").toString());
        JSONObject silent = host.waitForObject("batchSaved");
        // Silent mode saves two files and counts one work as failed.
        assertEquals(2, silent.getInt("count"));
        assertEquals(1, silent.getInt("failedWorks"));
        // The silent export keeps only the video track.
        assertEquals(List.of("vide"), MediaRemuxTest.handlers(saved("_无声.mp4")));
        host.call("saveBatch", new JSONObject().put("sources", new JSONArray().put("https://www.douyin.com/video/1")).toString());
        // An unknown source fails the whole batch with an error text.
        assertTrue(host.waitForObject("batchSaved").getString("error").contains("失效"));
    }

    @Test public void pageStorageKeepsOnlyItsKeysAndPreviewsHistoryCovers() throws Exception {
        start();
        host.call("store", "rain-motion", "off");
        // A value outside what the key allows is dropped, so the earlier "off" stays.
        host.call("store", "rain-motion", "sideways");
        // Keys the page does not own are not stored and read back as "".
        host.call("store", "elsewhere", "x");
        host.call("store", "rain-cloud-intro", "seen");
        assertEquals("off", host.call("readStorage", "rain-motion"));
        assertEquals("", host.call("readStorage", "elsewhere"));
        assertEquals("seen", host.call("readStorage", "rain-cloud-intro"));
        JSONArray tooLong = new JSONArray();
        // 101 entries exceed the history limit, so the write is refused and nothing is stored.
        for (int i = 0; i < 101; i++) tooLong.put(new JSONObject());
        host.call("store", "rain-history", tooLong.toString());
        assertEquals("", host.call("readStorage", "rain-history"));
        host.call("store", "rain-history", "[{\"cover\":\"https://media.example/media/cover.png\",\"source\":\"https://x.com/a/status/1\"}]");
        // A cover URL found in stored history is mapped to a preview-origin URL that serves the
        // cover bytes.
        String preview = (String) host.call("historyPreview", "https://media.example/media/cover.png");
        assertTrue(preview.startsWith((String) host.call("previewOrigin")));
        assertArrayEquals(media("cover.png"), new URL(preview).openStream().readAllBytes());
        // A URL not present as any history cover gets "".
        assertEquals("", host.call("historyPreview", "https://media.example/media/photo.jpg"));
    }

    @Test public void hapticVibratesByWeight() throws Exception {
        start().call("haptic", "navigation");
        // The navigation weight is expected to vibrate for 26 ms.
        assertEquals(26, shadowOf((android.os.Vibrator) host.activity.getSystemService(android.content.Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test public void usageRecordsAreOptInUploadedAndDeleted() throws Exception {
        start();
        // Usage records start disabled.
        assertFalse(new JSONObject((String) host.call("usageState")).getBoolean("enabled"));
        host.call("usageAction", "enable");
        JSONObject enabled = host.waitForObject("nativeStatus");
        assertTrue(enabled.getBoolean("enabled"));
        // Enabling creates a device id starting with "dev-".
        assertTrue(enabled.getString("deviceId").startsWith("dev-"));
        JSONObject work = parse("https://v.douyin.com/iRNBho6u/");
        save(work, new JSONObject().put("kind", "audio").put("url", work.getJSONArray("assets").getJSONObject(1).getString("url")));
        SharedPreferences prefs = host.activity.getPreferences(android.content.Context.MODE_PRIVATE);
        // Polls up to 100 times, idling 50 ms each, until the save's record has been uploaded and
        // the queue reads "[]".
        for (int i = 0; i < 100 && !prefs.getString("usage-queue", "[]").equals("[]"); i++) host.idle(50);
        assertEquals("[]", prefs.getString("usage-queue", "[]"));
        host.call("usageAction", "delete");
        // Delete sends two status events; the first is skipped and the second must show no
        // credential and nothing pending.
        host.waitForObject("nativeStatus");
        JSONObject deleted = host.waitForObject("nativeStatus");
        assertFalse(deleted.getBoolean("hasCredential"));
        assertFalse(deleted.getBoolean("pendingDelete"));
    }

    // Polls up to 200 times, idling 50 ms between checks, and reports whether the dialog shows the
    // text by the end.
    private boolean dialogSays(String text) {
        for (int i = 0; i < 200 && !host.dialogText().contains(text); i++) host.idle(50);
        return host.dialogText().contains(text);
    }

    @Test public void updateIsOfferedVerifiedAndHandedToTheInstaller() throws Exception {
        start().call("checkUpdates");
        // The failure message carries the dialog text and installed versionCode to show why 1.5.0
        // was not offered.
        assertTrue(host.dialogText() + " v" + host.activity.getPackageManager().getPackageInfo("com.yu.rain", 0).versionCode, dialogSays("1.5.0"));
        assertTrue(host.press("下载更新"));
        assertTrue(dialogSays("更新已准备好"));
        assertTrue(host.press("允许安装并继续"));
        // Pressing allow opens the unknown-sources settings screen before any installer starts.
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", host.started().getAction());
        host.allowInstallAndReturn();
        Intent installer = host.started();
        // The installer gets the app's own provider URI, whose bytes must equal the stub APK.
        assertEquals(UpdateApkProvider.URI, installer.getData());
        try (InputStream apk = host.activity.getContentResolver().openInputStream(installer.getData())) {
            assertArrayEquals(Files.readAllBytes(new File(RainHost.STUBS, "data/updates/rain-1.5.0.apk").toPath()), apk.readAllBytes());
        }
    }

    @Test public void noticeIsShownOncePerRevision() throws Exception {
        host = new RainHost();
        host.verbose = false;
        // versionCode is set to 2 before launch so the notice for that revision is due.
        shadowOf(host.activity.getPackageManager()).getInternalMutablePackageInfo("com.yu.rain").versionCode = 2;
        host.launch();
        assertTrue(dialogSays("云盘功能已上线"));
        assertTrue(host.press("知道了"));
        // Reloading the last page after dismissal must show no dialog, so the notice appears once
        // per revision.
        host.web().loadUrl(host.loads.get(host.loads.size() - 1));
        host.idle(300);
        assertEquals("", host.dialogText());
    }

    // Takes cloudEvent objects until one has the wanted type, discarding others; an error event
    // fails the test unless "error" itself is wanted, since the type check comes first.
    private JSONObject cloud(String type) {
        for (;;) {
            JSONObject event = host.waitForObject("cloudEvent");
            if (event.optString("type").equals(type)) return event;
            if (event.optString("type").equals("error")) throw new AssertionError(event.toString());
        }
    }

    @Test public void cloudLibrarySignsInListsSavesAndLogsOut() throws Exception {
        start().call("openCloudLogin", "quark");
        host.signIn("quark");
        assertEquals("夸克雨友", cloud("account").getString("name"));
        // "0" is the root folder id and 1 the page number.
        host.call("cloudList", "quark", "0", 1);
        JSONArray root = cloud("files").getJSONArray("files");
        assertTrue(root.getJSONObject(0).getBoolean("dir"));
        host.call("cloudList", "quark", root.getJSONObject(0).getString("id"), 1);
        JSONObject file = cloud("files").getJSONArray("files").getJSONObject(1);
        host.call("cloudSave", "quark", file.getString("id"));
        // A second save while the first still waits for a save location must be refused.
        host.call("cloudSave", "quark", file.getString("id"));
        assertEquals("请先完成当前的保存位置选择", cloud("error").getString("message"));
        File target = host.pick("街道.mp4");
        JSONObject progress;
        // Skips intermediate progress events until phase is "complete".
        do progress = cloud("progress"); while (!progress.getString("phase").equals("complete"));
        assertArrayEquals(media("video.mp4"), Files.readAllBytes(target.toPath()));
        host.call("cloudLogout", "quark");
        assertTrue(host.press("退出账号"));
        // After confirming logout the catalog shows the first provider signed out.
        assertFalse(cloud("catalog").getJSONArray("providers").getJSONObject(0).getBoolean("loggedIn"));
        host.call("cloudLogin", "baidu", "https://pan.quark.cn/s/abcd1234");
        // A share link from a different provider than the one asked for is refused.
        assertEquals("网盘分享地址不匹配", cloud("error").getString("message"));
    }

    @Test public void officialPageDownloadsSaveThroughThePicker() throws Exception {
        start().call("openCloudLogin", "aliyun");
        // A download started from the provider's official page goes through the save picker like a
        // cloud save.
        host.download("https://www.alipan.com/drive/download/street.mp4");
        File target = host.pick("street.mp4");
        JSONObject progress;
        do progress = cloud("progress"); while (!progress.getString("phase").equals("complete"));
        assertArrayEquals(media("video.mp4"), Files.readAllBytes(target.toPath()));
        host.call("openCloudLogin", "aliyun");
        // A plain HTTP download is refused with a toast and no picker is started.
        host.download("http://www.alipan.com/drive/download/street.mp4");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("这个网页没有提供可直接保存的 HTTPS 文件"));
        assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
    }

    @Test public void projectInfoOpensTheProjectPage() throws Exception {
        start().call("openProjectInfo");
        assertEquals("https://app-home.example/#project-info", host.started().getDataString());
    }

    // A tap starts the water effect, the first drawn frame shades pixels, and 20 simulated seconds
    // of 100 ms frames let it settle and go inactive.
    @Test public void touchRipplesAndThenSettles() throws Exception {
        View root = (View) start().web().getParent();
        root.layout(0, 0, 480, 800);
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 300, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 200, 300, 0));
        // The effect and its pixel buffer are private, so they are read by reflection.
        Object water = org.robolectric.util.ReflectionHelpers.getField(root, "water");
        assertTrue((Boolean) org.robolectric.util.ReflectionHelpers.callInstanceMethod(water, "active"));
        // 48 ms lets the first ripple frame be drawn with shaded pixels.
        ShadowSystemClock.advanceBy(Duration.ofMillis(48));
        root.draw(canvas);
        int[] pixels = (int[]) org.robolectric.util.ReflectionHelpers.getField(water, "pixels");
        List<Integer> shaded = new ArrayList<>();
        for (int pixel : pixels) if (pixel != 0) shaded.add(pixel);
        assertFalse(shaded.isEmpty());
        for (int i = 0; i < 200; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            root.draw(canvas);
        }
        assertFalse((Boolean) org.robolectric.util.ReflectionHelpers.callInstanceMethod(water, "active"));
    }
}
