/*
 * Loads a page URL in a hidden WebView on the main thread and gathers direct audio and video links
 * from it, returning them as JSON to a caller waiting on another thread. Each GET the page makes
 * is fetched through MediaResolver.open. Responses that look like media are recorded in a shared
 * set and replaced by an empty body; all other responses are streamed back to the page. A script
 * then reads the DOM's media elements, and these are merged with the recorded URLs into an asset
 * list. A latch joins the two threads, so calling resolve on the main thread would block the
 * posted work until the 13-second wait expires.
 */
package com.yu.rain;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.FilterInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class PageProbe {
static JSONObject resolve(Activity activity, final String source) throws Exception {
    final CountDownLatch latch = new CountDownLatch(1);
    final JSONObject[] result = new JSONObject[1];
    // Written from shouldInterceptRequest, which runs off the UI thread, hence the synchronized
    // wrapper; insertion order decides the numbering of the network-found assets.
    final Set<String> media = Collections.synchronizedSet(new LinkedHashSet<String>());
    // finish is scheduled by onPageFinished, which can fire more than once, and by the 9-second
    // fallback; this flag lets only the first run probe the page.
    final AtomicBoolean done = new AtomicBoolean(false);
    final Handler ui = new Handler(Looper.getMainLooper());
    ui.post(() -> {
        // Releasing the latch here makes the caller fail at once instead of waiting out the
        // timeout.
        if (activity.isFinishing() || activity.isDestroyed()) { latch.countDown(); return; }
        final WebView view = new WebView(activity);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(false);
        settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true); settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setUserAgentString("Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/131.0.0.0 Mobile Safari/537.36");
        view.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onJsAlert(WebView v, String u, String m, JsResult r) { r.cancel(); return true; }
            @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
        });
        Runnable finish = () -> {
            if (!done.compareAndSet(false, true)) return;
            view.evaluateJavascript("JSON.stringify({title:document.title,cover:(document.querySelector('meta[property=\"og:image\"]')||{}).content||'',items:Array.from(document.querySelectorAll('video,audio,video source,audio source')).map(e=>({kind:e.tagName==='AUDIO'||(e.parentElement&&e.parentElement.tagName==='AUDIO')?'audio':'video',url:e.currentSrc||e.src||'',cover:e.poster||''}))})",
                json -> {
                    try {
                        // evaluateJavascript hands back the script's value as JSON text, so the
                        // stringified object arrives quoted; this first parse unwraps it, and any
                        // non-string value such as null leaves the result unset.
                        Object value = new JSONTokener(json == null ? "null" : json).nextValue();
                        if (!(value instanceof String)) return;
                        JSONObject data = new JSONObject((String) value);
                        JSONObject out = MediaResolver.base(source, data.optString("title", "网页媒体"), "web").put("referer", source).put("cover", MediaResolver.absolute(source, data.optString("cover")));
                        JSONArray assets = out.getJSONArray("assets"); JSONArray items = data.optJSONArray("items"); Set<String> seen = new HashSet<>();
                        // Both this loop and the network merge stop at 100 assets.
                        if (items != null) for (int i = 0; i < items.length() && assets.length() < 100; i++) {
                            JSONObject item = items.optJSONObject(i); if (item == null) continue;
                            String url = MediaResolver.absolute(source, item.optString("url"));
                            // HLS and DASH manifests are skipped, e.g. ".../a.m3u8?x=1". The seen
                            // set removes duplicates, including URLs later found by the network
                            // merge.
                            if (url.isEmpty() || url.matches("(?i).*\\.(m3u8|mpd)(\\?.*)?") || !seen.add(url)) continue;
                            assets.put(MediaResolver.asset(item.optString("kind", "video"), "网页媒体 " + (assets.length() + 1), url).put("cover", MediaResolver.absolute(source, item.optString("cover"))));
                        }
                        // The kind is guessed from the extension: ".../song.m4a?t=3" becomes
                        // audio, and anything else is video.
                        synchronized (media) { for (String url : media) if (assets.length() < 100 && seen.add(url)) assets.put(MediaResolver.asset(url.matches("(?i).*\\.(mp3|m4a|aac|ogg|wav)(\\?.*)?") ? "audio" : "video", "网页媒体 " + (assets.length() + 1), url)); }
                        // With no assets result stays null, and the caller throws ParseException.
                        if (assets.length() > 0) result[0] = out;
                    } catch (Exception ignored) { } finally { view.stopLoading(); view.destroy(); latch.countDown(); }
                });
            // If the script callback has not arrived within 2.5 seconds, this tears the view down.
            // The count check avoids a second destroy, because both run on the UI thread.
            ui.postDelayed(() -> { if (latch.getCount() > 0) { view.stopLoading(); view.destroy(); latch.countDown(); } }, 2500);
        };
        view.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest request) {
                try {
                    // Non-GET requests get an empty response and are never sent.
                    String url = request.getUrl().toString(); if (!request.getMethod().equals("GET")) return new WebResourceResponse("text/plain", "UTF-8", null);
                    // The page's Range header is forwarded so partial requests still work.
                    HttpURLConnection connection = MediaResolver.open(url, source, request.getRequestHeaders().get("Range")); int code = connection.getResponseCode();
                    if (code != 200 && code != 206) { connection.disconnect(); return new WebResourceResponse("text/plain", "UTF-8", null); }
                    // The type before any ';' is kept, e.g. "text/html; charset=gbk" gives
                    // "text/html" and, on the next step, charset "gbk".
                    String raw = connection.getContentType(), mime = raw == null ? "application/octet-stream" : connection.getContentType().split(";")[0];
                    // The page's own charset is passed on; UTF-8 when the server names none.
                    String charset = raw != null && raw.matches("(?i).*;\\s*charset=.*") ? raw.replaceAll("(?i).*;\\s*charset=\"?([^;\"\\s]+).*", "$1") : "UTF-8";
                    // The final URL after redirects is recorded, except for mpegurl playlists. The
                    // page gets an empty body, and the media body is never read.
                    if (mime.startsWith("video/") || mime.startsWith("audio/") || url.matches("(?i).*\\.(mp4|mp3|m4a|aac|ogg|wav)(\\?.*)?")) { if (!mime.contains("mpegurl")) media.add(connection.getURL().toString()); connection.disconnect(); return new WebResourceResponse("text/plain", "UTF-8", null); }
                    // Only these response headers reach the page.
                    Map<String, String> headers = new HashMap<>(); String[] names = new String[]{"Access-Control-Allow-Origin", "Content-Length", "Content-Range", "Accept-Ranges", "Content-Security-Policy"};
                    for (String name : names) { String value = connection.getHeaderField(name); if (value != null) headers.put(name, value); }
                    // Overriding close ties the connection to the stream, so it is disconnected
                    // once WebView finishes reading the body.
                    return new WebResourceResponse(mime, charset, code, code == 206 ? "Partial Content" : "OK", headers, new FilterInputStream(connection.getInputStream()) { @Override public void close() throws IOException { try { super.close(); } finally { connection.disconnect(); } } });
                } catch (Exception e) { return new WebResourceResponse("text/plain", "UTF-8", null); }
            }
            // Navigation goes ahead only for URLs that validateUrl accepts; returning true cancels
            // the load.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) { try { MediaResolver.validateUrl(new URL(request.getUrl().toString())); return false; } catch (Exception e) { return true; } }
            // The delay gives page scripts time to insert media elements before the probe.
            @Override public void onPageFinished(WebView v, String url) { ui.postDelayed(finish, 3500); }
        });
        view.loadUrl(source); ui.postDelayed(finish, 9000);
    });
    // 13 seconds covers the 9-second fallback plus the 2.5-second cleanup.
    if (!latch.await(13, TimeUnit.SECONDS) || result[0] == null) throw new MediaResolver.ParseException("没有找到可直接保存的网页媒体。需要登录、手动播放或分段流媒体的页面暂不支持。");
    return result[0];
}
}
