/*
 * Hosts one WebView page and gives it a JavaScript bridge to parse share links, preview media
 * through a local preview server, and save single works or whole batches of an author's works. On
 * first launch it loads a stub page at a fixed origin, copies two localStorage entries from it
 * into preferences, and then switches to the preview server's index page. Parse results have their
 * remote media URLs swapped for preview handles, and save requests have them swapped back,
 * rejecting any URL the server never registered. Background results return through send, which
 * calls RainApp callbacks on the UI thread. Atomic flags allow only one parse, one save and one
 * author load at a time.
 */
package com.yu.rain;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The activity creates every collaborator in onCreate and closes them in onDestroy. work is a
 * single-thread executor, so parse, save, batch and author-list jobs run strictly one after
 * another, even though each has its own flag.
 */
public final class MainActivity extends Activity {
    /**
     * While migrationPending is set, this URL's content is built in-process by
     * shouldInterceptRequest, and its origin's localStorage is the one read during migration.
     */
    private static final String MIGRATION_URL = "https://app.yu.local/storage-migrate.html";
    private WebView web;
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    /**
     * Guards parse. It is cleared in the worker's finally block, so a second parse call made while
     * one is running is dropped with no reply.
     */
    private final AtomicBoolean parsing = new AtomicBoolean(false);
    /**
     * Shared by startSave and startBatch, so a single save and a batch can never overlap. The
     * worker's finally block clears it.
     */
    private final AtomicBoolean saving = new AtomicBoolean(false);
    /**
     * Guards authorWorks. It is released either on the early JSON failure or in the worker's
     * finally block.
     */
    private final AtomicBoolean authorLoading = new AtomicBoolean(false);
    /**
     * Holds the request while the storage permission dialog is open. It is only touched on the UI
     * thread, and a newer request overwrites an older one.
     */
    private String waitingSave;
    private boolean waitingBatch;
    /**
     * Volatile because shouldInterceptRequest reads it on a WebView background thread, while the
     * UI thread and the timeout clear it.
     */
    private volatile boolean migrationPending;
    private PreviewServer previews;
    private UsageReporter usage;
    private UpdateNotice updateNotice;
    private CloudLibrary cloudLibrary;
    // Context of the last parsed work, shared with the worker thread.
    private volatile String currentSecUid = "", currentAuthorUrl = "";
    /**
     * Whitelist of work sources listed by authorWorks since the last parse. startBatch refuses any
     * source that is not in it, and parse clears it.
     */
    private final Set<String> authorSources = Collections.synchronizedSet(new HashSet<>());
    /**
     * Title and source of the last parse. startSave compares its source with the request's to
     * decide whether the usage report gets the real totals and kind.
     */
    private volatile JSONObject currentRecord = new JSONObject();

    /**
     * The order matters. Collaborators and the preview server come first, and if the server cannot
     * be created the activity finishes before any UI exists. The WebView is fully configured
     * before the first loadUrl.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        updateNotice = new UpdateNotice(this, getPreferences(MODE_PRIVATE));
        cloudLibrary = new CloudLibrary(this, value -> send("cloudEvent", value));
        // The status callback can fire before web is assigned or after teardown, so it checks web
        // and the activity state on the UI thread before evaluating.
        usage = new UsageReporter(getPreferences(MODE_PRIVATE), status -> runOnUiThread(() -> {
            if (web != null && !isFinishing() && !isDestroyed())
                web.evaluateJavascript("window.RainUsage && RainUsage.nativeStatus(" + status.toString() + ")", null);
        }));
        try {
            // QuickTime motion files are remuxed to MP4 before preview.
            previews = new PreviewServer(name -> getAssets().open(name), MediaResolver::open,
                    (url, referer) -> {
                        // The download lands in a temporary file in the app cache, named by the
                        // given prefix and suffix.
                        File raw = File.createTempFile("rain-preview-motion-", ".media", getCacheDir());
                        File playable = null;
                        try {
                            // fetch returns a content type and is capped at 256L << 20 =
                            // 268,435,456 bytes. Only "video/quicktime" takes the remux branch;
                            // any other type returns the raw download unchanged.
                            if (MediaSaver.fetch(url, "video", referer, raw, 256L << 20).equals("video/quicktime")) {
                                playable = File.createTempFile("rain-preview-ready-", ".mp4", getCacheDir());
                                MediaRemux.mp4(raw, playable);
                                // Once remuxed, the raw download is no longer needed. Only the
                                // intermediate is deleted here, and the returned file is handed to
                                // the preview server.
                                raw.delete();
                                return playable;
                            }
                            return raw;
                        } catch (Throwable failed) {
                            raw.delete();
                            if (playable != null) playable.delete();
                            throw failed;
                        }
                    });
        } catch (IOException e) {
            // No page can load without the preview server, so the activity closes. Because web
            // stays null in that case, onDestroy and the usage callback both check it.
            finish();
            return;
        }
        // The bars use the same light gray as the WebView background. The light-bar flags below
        // switch their icons to dark.
        getWindow().setStatusBarColor(Color.rgb(245, 246, 247));
        getWindow().setNavigationBarColor(Color.rgb(245, 246, 247));
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        FrameLayout root = new LiquidTouchFrameLayout(this);
        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(245, 246, 247));
        WebSettings settings = web.getSettings();
        // JavaScript and DOM storage are what the page needs. File and content access are off,
        // mixed content is refused, and media waits for a user gesture.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(true);
        web.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        // Registered before any loadUrl, so RainNative is present on the first page the WebView
        // loads.
        web.addJavascriptInterface(new Bridge(), "RainNative");
        web.setWebViewClient(new WebViewClient() {
            // There are three cases. The migration URL while pending gets an empty HTML page
            // locked down by CSP. A preview-owned URL returns null, so the WebView loads it
            // normally. Anything else gets an empty text/plain body, so an external image URL, for
            // example, loads as nothing.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest r) {
                if (migrationPending && MIGRATION_URL.equals(r.getUrl().toString()))
                    return new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(
                            ("<!doctype html><meta charset=utf-8>"
                                    + "<meta http-equiv=Content-Security-Policy content=\"default-src 'none'\">"
                                    + "<title>雨</title>").getBytes(StandardCharsets.UTF_8)));
                return previews.owns(r.getUrl().toString()) ? null
                        : new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
            }
            // Returning false lets the WebView navigate. Only the pending migration URL and
            // preview-owned URLs are allowed; all other navigations are swallowed and nothing
            // external is opened.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest r) {
                if (migrationPending && MIGRATION_URL.equals(r.getUrl().toString())) return false;
                return !previews.owns(r.getUrl().toString());
            }
            @SuppressWarnings("deprecation")
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return !(migrationPending && MIGRATION_URL.equals(url)) && !previews.owns(url);
            }
            @Override public void onPageFinished(WebView view, String url) {
                // Every finished load of the preview index page runs a non-forced update check,
                // unlike checkUpdates on the bridge, which passes true.
                if (previews.owns(url) && url.endsWith("index.html")) updateNotice.check(false);
                // Everything below runs only for the migration page while migration is still
                // pending.
                if (!migrationPending || !MIGRATION_URL.equals(url)) return;
                // evaluateJavascript passes the script's result back JSON-encoded. The script
                // returns a string, so raw is a quoted JSON string: JSONTokener yields a String,
                // which is then parsed as the object. Keys whose stored value is null come back as
                // JSON null and are skipped by isNull.
                view.evaluateJavascript(
                        "JSON.stringify({'rain-history':localStorage.getItem('rain-history'),'rain-motion':localStorage.getItem('rain-motion')})",
                        raw -> {
                            // The three-second timeout may already have finished migration. This
                            // check stops a second storage write and a second reload.
                            if (!migrationPending) return;
                            try {
                                Object value = new JSONTokener(raw).nextValue();
                                if (value instanceof String) {
                                    JSONObject old = new JSONObject((String) value);
                                    for (String key : new String[]{"rain-history", "rain-motion"})
                                        if (!old.isNull(key)) writeStorage(key, old.getString(key));
                                }
                            } catch (Exception ignored) {
                            }
                            // Runs whether or not the copy succeeded, so a broken stub page still
                            // leads to the index page, and the done flag is set.
                            finishMigration();
                        });
            }
        });
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // Old data must migrate before the first WebStorage-backed page starts.
        if (getPreferences(MODE_PRIVATE).getBoolean("storage-migrated", false))
            web.loadUrl(previews.base() + "index.html");
        else {
            migrationPending = true;
            web.loadUrl(MIGRATION_URL);
            // Keep UI startup bounded if the migration page never finishes.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (migrationPending) finishMigration();
            }, 3_000);
        }
    }

    /**
     * The flag is cleared first so late callbacks and the timeout become no-ops. If the activity
     * is going away, the done flag is not stored and migration runs again on the next launch.
     */
    private void finishMigration() {
        migrationPending = false;
        if (isFinishing() || isDestroyed()) return;
        getPreferences(MODE_PRIVATE).edit().putBoolean("storage-migrated", true).apply();
        web.loadUrl(previews.base() + "index.html");
    }

    /**
     * Allowlist shared by readStorage and writeStorage, so the page can only reach these three
     * keys. They are stored under the "ui:" prefix, away from the saved: and lastUri entries.
     */
    private static boolean storageKey(String key) {
        return "rain-history".equals(key) || "rain-motion".equals(key)
                || "rain-cloud-intro".equals(key);
    }

    private void writeStorage(String key, String value) {
        // Rejects keys off the allowlist, null values, and values longer than 256 * 1024 = 262,144
        // characters, all silently.
        if (!storageKey(key) || value == null || value.length() > 256 * 1024) return;
        try {
            if (key.equals("rain-history")) {
                // Reject malformed or inflated restored JS history before use.
                if (new JSONArray(value).length() > 100) return;
            } else if (key.equals("rain-cloud-intro") ? !value.equals("seen")
                    : !value.equals("on") && !value.equals("off")) return;
            getPreferences(MODE_PRIVATE).edit().putString("ui:" + key, value).apply();
        } catch (Exception ignored) {
        }
    }

    // Preserve JSON strings exactly while evaluating object payloads as JS.
    private void send(String method, Object value) {
        // Built on the calling thread, which is often the worker. A String becomes a quoted JS
        // string literal, so send("notice", "a\"b") evaluates RainApp.notice("a\"b"). JSON objects
        // and arrays print as JSON text, which is a valid JS literal.
        String arg = value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value);
        // The window.RainApp guard in the script makes the call a no-op if the page has not
        // defined RainApp yet.
        runOnUiThread(() -> {
            if (!isFinishing() && !isDestroyed())
                web.evaluateJavascript("window.RainApp && RainApp." + method + "(" + arg + ")", null);
        });
    }

    /**
     * Builds {"error": text}, the shape every failed callback sends to the page.
     */
    private JSONObject error(String text) {
        JSONObject value = new JSONObject();
        try { value.put("error", text); } catch (Exception ignored) {}
        return value;
    }

    /**
     * Request code 21 is used by both save and saveBatch. The waiting state is cleared before
     * dispatch, so a repeated result cannot replay the same request.
     */
    @Override public void onRequestPermissionsResult(int code, String[] names, int[] results) {
        super.onRequestPermissionsResult(code, names, results);
        if (code != 21) return;
        String request = waitingSave;
        waitingSave = null;
        boolean batch = waitingBatch;
        waitingBatch = false;
        // Only one permission was requested, so results[0] decides. A denial, or a result with no
        // stored request, sends the error through whichever callback, batchSaved or saved, matches
        // the request.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED && request != null) {
            if (batch) startBatch(request);
            else startSave(request);
        } else
            send(batch ? "batchSaved" : "saved", error("需要保存权限才能下载到相册，请允许后重试。"));
    }

    /**
     * Only URIs that a save recorded under a "saved:" key are opened. An empty or unknown URI gets
     * the same notice as a failure to start a viewer.
     */
    private void openSaved(String uriText) {
        if (uriText.isEmpty() || !getPreferences(MODE_PRIVATE).getBoolean("saved:" + uriText, false)) {
            send("notice", "请在相册或 Music/雨 中查看已保存文件。");
            return;
        }
        try {
            Uri uri = Uri.parse(uriText);
            // getType may return null, which leaves the intent typed by its data only. The read
            // grant lets the viewing app open the content URI.
            startActivity(new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, getContentResolver().getType(uri))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception ignored) {
            send("notice", "请在相册或 Music/雨 中查看已保存文件。");
        }
    }

    private void startSave(final String json) {
        // A second save while one or a batch is running returns silently, and the page gets no
        // saved callback for it.
        if (!saving.compareAndSet(false, true)) return;
        // The snapshot and currentRecord are captured on the UI thread before queuing, so a parse
        // that finishes in between cannot change which record this save reports.
        final String snapshot = usage.capture();
        final JSONObject record = currentRecord;
        work.execute(() -> {
            JSONObject result = new JSONObject();
            String kind = "mixed", uri = "";
            int savedFiles = 0, totalFiles = 0;
            try {
                JSONObject request = new JSONObject(json);
                JSONArray items = request.getJSONArray("items");
                // Mutates items in place, before the size check. A URL the preview server never
                // registered aborts the whole save with that URL-expired message.
                restoreMedia(items);
                // The referer falls back from "referer" to "source", then to the fixed default
                // site.
                String referer = request.optString("referer",
                        request.optString("source", "https://www.douyin.com/"));
                // Between 1 and 100 items are allowed. Zero or 101 items fail before any download.
                if (items.length() < 1 || items.length() > 100)
                    throw new MediaResolver.ParseException("请一次保存 1 至 100 个文件。");
                // Totals and kind are reported only when the request's source matches the last
                // parsed work. For example, three matching items give totalFiles 3; otherwise the
                // report carries 0 and "mixed".
                if (request.optString("source").equals(record.optString("source"))) {
                    totalFiles = items.length();
                    kind = recordKind(items);
                }
                for (int i = 0; i < items.length(); i++) {
                    final int current = i + 1;
                    final int files = items.length();
                    // Each item gets a fresh saver whose progress events carry a 1-based index and
                    // the file count. The second of three items, for example, reports index 2 and
                    // files 3.
                    MediaSaver saver = new MediaSaver(this, (loaded, size, phase) -> {
                        JSONObject event = new JSONObject();
                        try {
                            event.put("index", current);
                            event.put("files", files);
                            event.put("loaded", loaded);
                            event.put("size", size);
                            event.put("phase", phase);
                        } catch (Exception ignored) {
                        }
                        send("saveProgress", event);
                    });
                    Uri saved = saver.save(items.getJSONObject(i), referer, i);
                    // Marking each URI lets openSaved open it later, and lastUri is what
                    // openGallery shows.
                    getPreferences(MODE_PRIVATE).edit()
                            .putBoolean("saved:" + saved, true)
                            .putString("lastUri", saved.toString())
                            .apply();
                    // The reported uri is the first saved file, not the last.
                    if (savedFiles == 0) uri = saved.toString();
                    savedFiles++;
                    final int done = savedFiles, selected = items.length();
                    // After each finished file the page gets done/selected, for example 2,3 after
                    // the second of three.
                    runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) web.evaluateJavascript("RainApp.progress(" + done + "," + selected + ")", null); });
                }
            } catch (MediaResolver.ParseException e) {
                try { result.put("error", e.getMessage()); } catch (Exception ignored) {}
            } catch (Exception ignored) {
                try { result.put("error", "保存未完成，请检查网络和剩余存储空间后重试。"); } catch (Exception ignoredAgain) {}
            } finally {
                try { result.put("count", savedFiles); result.put("uri", uri); } catch (Exception ignored) {}
                // The flag is cleared before "saved" is sent, so the page can start another save
                // as soon as it hears back.
                saving.set(false);
                send("saved", result);
                // Reported even on failure, with savedFiles possibly 0.
                usage.report(snapshot, record, kind, savedFiles, totalFiles);
            }
        });
    }

    /**
     * The request names up to 50 work sources from the author listing, plus an export mode of
     * original, silent or audio. Each work is resolved and saved in turn on the worker.
     */
    private void startBatch(final String json) {
        if (!saving.compareAndSet(false, true)) return;
        final String snapshot = usage.capture();
        work.execute(() -> {
            JSONObject result = new JSONObject();
            int files = 0, failed = 0;
            String uri = "";
            try {
                JSONObject request = new JSONObject(json);
                JSONArray selected = request.getJSONArray("sources");
                String mode = request.optString("exportMode", "original");
                if (selected.length() < 1 || selected.length() > 50
                        || !Arrays.asList("original", "silent", "audio").contains(mode))
                    throw new MediaResolver.ParseException("请一次选择 1 至 50 个作品。");
                // Every source must have been listed by authorWorks since the last parse and must
                // appear only once. One stale or duplicate entry rejects the batch before anything
                // is downloaded.
                Set<String> requestedSources = new HashSet<>();
                for (int i = 0; i < selected.length(); i++) {
                    String source = selected.getString(i);
                    if (!authorSources.contains(source) || !requestedSources.add(source))
                        throw new MediaResolver.ParseException("作品列表已失效，请重新获取作者作品。");
                }
                for (int i = 0; i < selected.length(); i++) {
                    // The 500-file cap covers the whole batch. Reaching it inside a work is caught
                    // by the inner catch and counts that work as failed. The check here, at the
                    // start of the next work, then sits outside the inner try, so it ends the
                    // batch with the cap message.
                    if (files >= 500) throw new MediaResolver.ParseException("本次已保存 500 个文件，请分批继续。");
                    // shutdownNow in onDestroy interrupts this thread. The resulting
                    // InterruptedIOException reaches the outer generic catch.
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Cancelled");
                    final int index = i + 1, total = selected.length();
                    // One progress object per work. It is extended below with the title and the
                    // saving phase once resolve succeeds.
                    JSONObject progress = new JSONObject().put("index", index).put("works", total).put("phase", "正在解析作品");
                    send("batchProgress", progress);
                    // A failed work is counted and the batch moves on to the next one.
                    JSONObject record = null;
                    String itemKind = "mixed";
                    int before = files, itemFiles = 0;
                    try {
                        JSONObject resolved = MediaResolver.resolve(selected.getString(i));
                        JSONArray mediaItems = BatchPlanner.items(resolved, mode);
                        String referer = resolved.optString("referer", "https://www.douyin.com/");
                        record = new JSONObject()
                                .put("source", resolved.optString("source", selected.getString(i)))
                                .put("title", resolved.optString("title"));
                        itemFiles = mediaItems.length();
                        itemKind = recordKind(mediaItems);
                        // An empty plan counts as a failed work. Because record is already set, it
                        // is still reported, with 0 files.
                        if (mediaItems.length() == 0) throw new MediaResolver.ParseException("作品没有可保存的内容。");
                        send("batchProgress", progress.put("title", resolved.optString("title")).put("phase", "正在保存作品"));
                        for (int j = 0; j < mediaItems.length(); j++) {
                            if (files >= 500) throw new MediaResolver.ParseException("本次已保存 500 个文件，请分批继续。");
                            MediaSaver saver = new MediaSaver(this, (loaded, size, phase) -> {
                                JSONObject event = new JSONObject();
                                try { event.put("index", index).put("files", total).put("loaded", loaded).put("size", size).put("phase", phase); } catch (Exception ignoredProgress) {}
                                send("saveProgress", event);
                            });
                            Uri saved = saver.save(mediaItems.getJSONObject(j), referer, j);
                            getPreferences(MODE_PRIVATE).edit().putBoolean("saved:" + saved, true).putString("lastUri", saved.toString()).apply();
                            // As in single saves, uri is the first file saved across the whole
                            // batch.
                            if (files == 0) uri = saved.toString();
                            files++;
                        }
                    } catch (Exception ignored) {
                        failed++;
                    } finally {
                        // Reports per work. For example, with before 10 and files 13 after three
                        // saves, the work reports 3 saved of itemFiles.
                        if (record != null) usage.report(snapshot, record, itemKind, files - before, itemFiles);
                    }
                }
                // Failed works produce a summary error, while count and uri still describe what
                // was saved.
                if (failed > 0) result.put("error", failed + " 个作品未完成，可重新选择重试。");
            } catch (MediaResolver.ParseException e) {
                try { result.put("error", e.getMessage()); } catch (Exception ignored) {}
            } catch (Exception ignored) {
                try { result.put("error", "批量保存未完成，请重新获取作品后重试。"); } catch (Exception ignoredAgain) {}
            } finally {
                // failedWorks lets the page tell partial success apart from total failure.
                try { result.put("count", files).put("uri", uri).put("failedWorks", failed); } catch (Exception ignored) {}
                saving.set(false);
                send("batchSaved", result);
            }
        });
    }

    /**
     * Returns the one kind shared by all items, otherwise "mixed". An audio exportMode overrides
     * kind, unknown kinds count as mixed, null entries are skipped, and an empty list gives
     * "mixed". For example, [video, video] gives video, [video, image] gives mixed, and
     * {exportMode:audio, kind:video} gives audio.
     */
    private static String recordKind(JSONArray items) {
        String result = "";
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            String current = item.optString("exportMode").equals("audio")
                    ? "audio" : item.optString("kind");
            if (!Arrays.asList("video", "image", "audio", "live").contains(current))
                current = "mixed";
            if (result.isEmpty()) result = current;
            else if (!result.equals(current)) return "mixed";
        }
        return result.isEmpty() ? "mixed" : result;
    }

    @Override protected void onResume() {
        super.onResume();
        // Checked against null because onCreate can finish early before these are created.
        if (usage != null) usage.resume();
        if (updateNotice != null) updateNotice.resume();
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // The picker request belongs to cloudLibrary, which gets the raw result code and intent.
        if (code == CloudLibrary.SAVE_FILE && cloudLibrary != null)
            cloudLibrary.saveResult(result, data);
    }

    /**
     * The single list of fields that localizeMedia replaces and restoreMedia reverses. A field
     * added here is covered in both directions.
     */
    private static final String[] MEDIA_FIELDS = {
            "url", "cover", "motion", "audioUrl", "previewUrl",
            "watermarkUrl", "avatar", "motionPreviewUrl"
    };

    // Replace remote media URLs with preview server handles.
    private void localizeMedia(JSONObject value, String referer) throws Exception {
        // The third register argument is true for motion and motionPreviewUrl, and for previewUrl
        // only when the item's kind is "live".
        for (String name : MEDIA_FIELDS) {
            String remote = value.optString(name);
            if (!remote.isEmpty()) value.put(name, previews.register(remote, referer,
                    name.equals("motion") || name.equals("motionPreviewUrl")
                            || (name.equals("previewUrl")
                            && value.optString("kind").equals("live"))));
        }
        // Recurses into assets and variants. A non-object entry makes getJSONObject throw, which
        // parse turns into its generic error.
        for (String name : new String[]{"assets", "variants"}) {
            JSONArray array = value.optJSONArray(name);
            if (array == null) continue;
            for (int i = 0; i < array.length(); i++) localizeMedia(array.getJSONObject(i), referer);
        }
    }

    // Turn preview handles back into remote URLs and reject URLs the preview server never registered.
    private void restoreMedia(JSONArray items) throws Exception {
        // An owned handle is turned back into its remote URL, and a registered raw URL is left as
        // it is. Anything else throws ParseException. Only the variants arrays are recursed into.
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            for (String name : MEDIA_FIELDS) {
                String value = item.optString(name);
                if (value.isEmpty()) continue;
                if (previews.owns(value)) item.put(name, previews.restore(value));
                else if (!previews.registered(value)) throw new MediaResolver.ParseException("下载地址已过期，请重新解析作品。");
            }
            JSONArray variants = item.optJSONArray("variants");
            if (variants != null) restoreMedia(variants);
        }
    }

    @Override protected void onDestroy() {
        // shutdownNow interrupts a running job before its collaborators close. The interface is
        // removed before the WebView is destroyed.
        work.shutdownNow();
        if (cloudLibrary != null) cloudLibrary.close();
        if (usage != null) usage.close();
        if (updateNotice != null) updateNotice.close();
        if (previews != null) previews.close();
        if (web != null) { web.removeJavascriptInterface("RainNative"); web.destroy(); }
        super.onDestroy();
    }

    // Exposed to the page as RainNative.
    private final class Bridge {
        @JavascriptInterface public void haptic(String weight) {
            if (isFinishing() || isDestroyed()) return;
            // A null weight means light. navigation gives 26 ms at amplitude 72, selection 18 ms
            // at 58, and anything else 10 ms at 38, on the 1–255 amplitude scale.
            String value = weight == null ? "light" : weight;
            long duration = "navigation".equals(value) ? 26
                    : "selection".equals(value) ? 18 : 10;
            int strength = "navigation".equals(value) ? 72
                    : "selection".equals(value) ? 58 : 38;
            try {
                // API 31 and later reach the vibrator through VibratorManager, and earlier
                // versions use VIBRATOR_SERVICE directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    VibratorManager manager = (VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                    Vibrator vibrator = manager.getDefaultVibrator();
                    if (vibrator.hasVibrator()) {
                        vibrator.vibrate(VibrationEffect.createOneShot(duration, strength));
                    }
                } else {
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    if (vibrator != null && vibrator.hasVibrator())
                        vibrator.vibrate(VibrationEffect.createOneShot(duration, strength));
                }
            } catch (RuntimeException ignored) {
                // Hardware/service failures only lose optional tactile feedback.
            }
        }

        @JavascriptInterface public String usageState() { return usage.state("").toString(); }
        @JavascriptInterface public void usageAction(String value) { usage.action(value); }
        @JavascriptInterface public void checkUpdates() { updateNotice.check(true); }
        /**
         * Returns "" for keys off the allowlist and for keys never stored.
         */
        @JavascriptInterface public String readStorage(String key) {
            return storageKey(key) ? getPreferences(MODE_PRIVATE).getString("ui:" + key, "") : "";
        }
        @JavascriptInterface public void store(String key, String value) { writeStorage(key, value); }
        /**
         * Registers a cover with the preview server only if a stored history entry has that exact
         * cover, using the entry's source as referer. No match, bad history or a null cover all
         * give "".
         */
        @JavascriptInterface public String historyPreview(String cover) {
            try {
                JSONArray history = new JSONArray(getPreferences(MODE_PRIVATE)
                        .getString("ui:rain-history", "[]"));
                for (int i = 0; i < history.length(); i++)
                    if (cover.equals(history.getJSONObject(i).optString("cover")))
                        return previews.register(cover, history.getJSONObject(i)
                                .optString("source", "https://www.douyin.com/"));
            } catch (Exception ignored) {
            }
            return "";
        }
        @JavascriptInterface public String previewOrigin() { return previews.base(); }
        @JavascriptInterface public void paste() {
            runOnUiThread(() -> {
                // The clipboard is read on the UI thread. Only the first item is used, coerced to
                // text, and null text is sent as "".
                ClipData clip = ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).getPrimaryClip();
                CharSequence text = "";
                if (clip != null && clip.getItemCount() > 0)
                    text = clip.getItemAt(0).coerceToText(MainActivity.this);
                send("pasted", text == null ? "" : text.toString());
            });
        }
        @JavascriptInterface public void parse(String url) {
            // A parse already in flight makes this call a silent no-op.
            if (!parsing.compareAndSet(false, true)) return;
            runOnUiThread(() -> {
                InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (input != null) input.hideSoftInputFromWindow(web.getWindowToken(), 0);
            });
            work.execute(() -> {
                try {
                    // Cloud links return early. They skip preview localization and leave the
                    // author context and whitelist untouched.
                    CloudLink cloudLink = CloudLink.parse(url);
                    if (cloudLink != null) {
                        JSONObject result = CloudDriveResolver.preview(cloudLink);
                        currentRecord = new JSONObject().put("title", result.optString("title"))
                                .put("source", url);
                        send("parsed", result);
                        return;
                    }
                    JSONObject result;
                    // PageProbe is tried only when the resolver fails and the host is classed as
                    // "web". A malformed URL here ends up as the generic connection message.
                    try {
                        result = MediaResolver.resolve(url);
                    } catch (MediaResolver.ParseException ordinary) {
                        if (MediaResolver.platform(new URL(url).getHost()).equals("web")) {
                            result = PageProbe.resolve(MainActivity.this, url);
                        } else throw ordinary;
                    }
                    // A new work replaces the author context and clears the whitelist, so
                    // selections from an earlier author listing stop validating.
                    currentSecUid = result.optString("secUid");
                    currentAuthorUrl = result.optString("authorUrl");
                    authorSources.clear();
                    currentRecord = new JSONObject().put("title", result.optString("title"))
                            .put("source", result.optString("source", url));
                    // Keeps the remote cover before localizeMedia swaps cover for a handle.
                    // historyPreview later matches stored history on this value.
                    result.put("historyCover", result.optString("cover"));
                    // Cleared before the new result's media is registered.
                    previews.reset();
                    localizeMedia(result, result.optString("referer", url));
                    send("parsed", result);
                } catch (MediaResolver.ParseException e) {
                    send("parsed", error(e.getMessage()));
                } catch (LinkageError ignored) {
                    send("parsed", error("媒体解析组件在这台设备上无法运行，请反馈手机型号和 Android 版本。"));
                } catch (Exception ignored) {
                    send("parsed", error("暂时无法连接解析服务，请检查网络后重试。"));
                } finally {
                    parsing.set(false);
                }
            });
        }
        @JavascriptInterface public void save(String json) {
            runOnUiThread(() -> {
                // Only API 28 and older ask for WRITE_EXTERNAL_STORAGE. The request waits in
                // waitingSave until onRequestPermissionsResult.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    waitingSave = json;
                    waitingBatch = false;
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 21);
                } else startSave(json);
            });
        }
        @JavascriptInterface public void openAuthor(String url) {
            // Only the author URL of the last parse may be opened. It must also be https on the
            // fixed host with a /user/<id> path and an optional trailing slash, so
            // "/user/abc_D-9/" passes and "/user/a/b" fails.
            if (!url.equals(currentAuthorUrl)) return;
            try {
                URL candidate = new URL(url);
                if (!candidate.getProtocol().equals("https")
                        || !candidate.getHost().equals("www.douyin.com")
                        || !candidate.getPath().matches("/user/[A-Za-z0-9_-]+/?")) return;
            } catch (Exception ignored) {
                return;
            }
            runOnUiThread(() -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception ignored) {
                    send("notice", "暂时无法打开作者主页。");
                }
            });
        }
        @JavascriptInterface public void authorWorks(String json) {
            // A second load while one is running is dropped silently.
            if (!authorLoading.compareAndSet(false, true)) return;
            // secUid is read up front so error replies can carry it.
            String secUid;
            try {
                secUid = new JSONObject(json).optString("secUid");
            } catch (Exception ignored) {
                // Malformed JSON releases the flag and returns without any reply to the page.
                authorLoading.set(false);
                return;
            }
            work.execute(() -> {
                try {
                    JSONObject request = new JSONObject(json);
                    String secUidRequest = request.optString("secUid");
                    // Only the author of the last parse may be listed. Pages hold 20 works, and
                    // the cursor defaults to "0".
                    if (secUidRequest.isEmpty() || !secUidRequest.equals(currentSecUid))
                        throw new MediaResolver.ParseException("请先解析这位作者的作品。");
                    JSONObject result = DouyinAuthorResolver.resolve(secUidRequest,
                            request.optString("cursor", "0"), 20);
                    result.put("secUid", secUidRequest);
                    JSONArray items = result.getJSONArray("items");
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        String source = item.optString("source");
                        // Sources accumulate across pages until the next parse, so a batch may mix
                        // works from every loaded page.
                        authorSources.add(source);
                        localizeMedia(item, "https://www.douyin.com/");
                    }
                    send("authorWorks", result);
                } catch (MediaResolver.ParseException e) {
                    JSONObject error = error(e.getMessage());
                    try { error.put("secUid", secUid); } catch (Exception ignored) {}
                    send("authorWorks", error);
                } catch (Exception ignored) {
                    JSONObject error = error("作者作品暂时无法获取，请稍后重试。");
                    try { error.put("secUid", secUid); } catch (Exception ignoredAgain) {}
                    send("authorWorks", error);
                } finally { authorLoading.set(false); }
            });
        }
        @JavascriptInterface public void saveBatch(String json) {
            runOnUiThread(() -> {
                // Same flow as save, with waitingBatch set so the permission result routes to
                // startBatch.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    waitingSave = json;
                    waitingBatch = true;
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 21);
                } else startBatch(json);
            });
        }
        @JavascriptInterface public void openGallery() {
            // Opens the last saved file through openSaved's recorded-URI check.
            runOnUiThread(() -> openSaved(getPreferences(MODE_PRIVATE).getString("lastUri", "")));
        }
        @JavascriptInterface public void cloudCatalog() { cloudLibrary.catalog(); }
        @JavascriptInterface public void cloudLogin(String providerId, String shareUrl) {
            cloudLibrary.login(providerId, shareUrl);
        }
        @JavascriptInterface public void cloudList(String providerId, String directoryId, int page) {
            cloudLibrary.list(providerId, directoryId, page);
        }
        @JavascriptInterface public void cloudSave(String providerId, String fileId) {
            cloudLibrary.save(providerId, fileId);
        }
        @JavascriptInterface public void cloudLogout(String providerId) {
            cloudLibrary.logout(providerId);
        }
        @JavascriptInterface public void openCloudLogin(String providerId) {
            // Calls login with an empty share URL, so the provider's home page opens.
            cloudLibrary.login(providerId, "");
        }
        @JavascriptInterface public void openSaved(String uriText) {
            // MainActivity.this is needed because this bridge method shares the activity method's
            // name.
            runOnUiThread(() -> MainActivity.this.openSaved(uriText));
        }
        @JavascriptInterface public void openProjectInfo() {
            // If no app can open the project page, the page shows a notice instead.
            runOnUiThread(() -> {
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-home.example/#project-info"))); }
                catch (Exception ignored) { send("notice", "ブラウザーで app-home.example を開き、ソースコードとライセンスをご確認ください。"); }
            });
        }
    }
}
