/*
 * Connects a JSON event channel to CloudApi for several cloud drives, reporting every result as a
 * JSONObject whose "type" field names the event. catalog reports which providers hold stored
 * credentials. list runs on the api pool and records each returned file in issued, and save
 * accepts only files recorded there. login opens a full-screen WebView on the main thread and
 * polls it for a cookie or token, which validateCredential checks and stores. save and the WebView
 * download listener fill the single pending slot and request a target document. The host routes
 * that result to saveResult, which queues download. close stops all of it.
 */
package com.yu.rain;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class CloudLibrary {
    /**
     * Receives every outgoing event; it is called from the main thread and from worker threads
     * alike.
     */
    interface Events { void send(JSONObject value); }

    /**
     * Request code for the create-document picker; the host must pass results with this code to
     * saveResult, the only place that consumes pendingFile.
     */
    static final int SAVE_FILE = 64;

    private final Activity activity;
    private final Events events;
    private final CloudAccountStore accounts;
    /**
     * Two threads serve listing and credential checks; downloads get their own single thread so
     * transfers run one at a time in queue order.
     */
    private final ExecutorService api = Executors.newFixedThreadPool(2);
    private final ExecutorService downloads = Executors.newSingleThreadExecutor();
    /**
     * Keys are "providerId:fileId" and entries come only from list responses, so save can only act
     * on a file a listing actually returned.
     */
    private final Map<String, JSONObject> issued = new ConcurrentHashMap<>();
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Keeps the poll timer and the done button from running overlapping checks; every exit path of
     * a check must reset it.
     */
    private final AtomicBoolean loginChecking = new AtomicBoolean();
    /**
     * Volatile because worker threads read it to drop late results after close.
     */
    private volatile boolean closed;
    private Dialog loginDialog;
    /**
     * Bumped on every dialog open and dismiss; callbacks compare it with the value they captured
     * and ignore results from an older dialog.
     */
    private volatile int loginGeneration;
    private WebView loginWeb;
    /**
     * The single outstanding save request; while pendingFile is non-null, a second save is
     * refused.
     */
    private String pendingProvider;
    private JSONObject pendingFile;

    CloudLibrary(Activity activity, Events events) {
        this.activity = activity;
        this.events = events;
        accounts = new CloudAccountStore(activity);
        // When CloudApi reports a fresh cookie for a credential, the merge is stored only if the
        // stored credential still equals the one that request used, so a late response after
        // logout or a new login cannot overwrite it.
        CloudApi.cookieSink = (id, old, setCookies) -> {
            if (!closed && old.equals(accounts.get(id))) {
                try { accounts.put(id, CloudApi.mergeCookies(old, setCookies)); } catch (Exception ignored) {}
            }
        };
    }

    /**
     * Writes "type" into the caller's payload itself before sending; after close, or if sending
     * throws, the event is silently dropped.
     */
    private void emit(String type, JSONObject payload) {
        if (closed) return;
        try { payload.put("type", type); events.send(payload); } catch (Exception ignored) {}
    }

    private void error(String message) {
        try { emit("error", new JSONObject().put("message", message)); } catch (Exception ignored) {}
    }

    /**
     * loggedIn means a non-empty stored credential; used and total come from the last stored
     * account info, and optLong yields 0 when they are missing. mode tells the UI whether list is
     * allowed ("library") or only the official page is.
     */
    void catalog() {
        try {
            JSONArray providers = new JSONArray();
            for (CloudApi.Provider provider : CloudApi.PROVIDERS) {
                boolean loggedIn = !accounts.get(provider.id).isEmpty();
                JSONObject reported = accounts.info(provider.id);
                providers.put(new JSONObject()
                        .put("id", provider.id)
                        .put("name", provider.name)
                        .put("loggedIn", loggedIn)
                        .put("account", accounts.name(provider.id))
                        .put("used", reported.optLong("used"))
                        .put("total", reported.optLong("total"))
                        .put("mode", provider.nativeLibrary ? "library" : "official")
                        .put("root", provider.root()));
            }
            emit("catalog", new JSONObject().put("providers", providers));
        } catch (Exception error) { error("暂时无法读取网盘账号"); }
    }

    /**
     * The page is clamped to 1..1000, so 0 becomes 1 and 5000 becomes 1000. Providers that are
     * not native libraries are rejected before any request is made.
     */
    void list(String providerId, String directoryId, int page) {
        api.execute(() -> {
            try {
                CloudApi.Provider provider = CloudApi.provider(providerId);
                if (!provider.nativeLibrary) throw new IOException("请在官方页面中查看此网盘");
                JSONObject result = CloudApi.list(provider, accounts.get(provider.id),
                        directoryId, Math.max(1, Math.min(1000, page)));
                JSONArray files = result.getJSONArray("files");
                // Directories are recorded too; save rejects them later by their "dir" flag.
                for (int index = 0; index < files.length(); index++) {
                    JSONObject file = files.getJSONObject(index);
                    issued.put(providerId + ":" + file.getString("id"), file);
                }
                emit("files", result);
            } catch (Exception failure) { error(safe(failure)); }
        });
    }

    /**
     * Shows the confirmation on the main thread. Confirming clears the stored credential, this
     * provider's issued entries and its WebView cookies and storage, then re-sends the catalog.
     */
    void logout(String providerId) {
        ui.post(() -> {
            try {
                CloudApi.Provider provider = CloudApi.provider(providerId);
                new AlertDialog.Builder(activity)
                        .setTitle("退出" + provider.name)
                        .setMessage("移除此网盘在雨中保存的账号凭证？不会删除网盘里的文件。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("退出账号", (dialog, which) -> {
                            // The colon in the prefix keeps provider "12" from removing "123:"
                            // entries.
                            accounts.clear(providerId); issued.keySet().removeIf(key -> key.startsWith(providerId + ":"));
                            clearProviderCookies(provider); catalog();
                        }).show();
            } catch (Exception failure) { error(safe(failure)); }
        });
    }

    /**
     * For both the home and api roots, deletes the origin's web storage and expires every cookie
     * the WebView returns for that root; flush persists the changes.
     */
    private void clearProviderCookies(CloudApi.Provider provider) {
        CookieManager manager = CookieManager.getInstance();
        for (String root : new String[]{provider.home, provider.api}) {
            if (root.isEmpty()) continue;
            Uri uri = Uri.parse(root);
            // The origin is always built with https, whatever scheme the root has.
            WebStorage.getInstance().deleteOrigin("https://" + uri.getHost());
            String cookies = manager.getCookie(root);
            if (cookies == null) continue;
            String host = uri.getHost();
            for (String item : cookies.split(";")) {
                // Only the cookie name is kept: " a=b=c" gives "a".
                String key = item.trim().split("=", 2)[0];
                // Expire the cookie under every domain scope it may have been set with.
                for (String domain : new String[]{"", "; Domain=" + host, "; Domain=." + host,
                        "; Domain=." + baseDomain(host)}) {
                    manager.setCookie(root, key + "=; Max-Age=0; Path=/" + domain);
                }
            }
        }
        manager.flush();
    }

    /**
     * Keeps the last two labels, so "x.y.z" gives "y.z"; a single-label host comes back unchanged.
     */
    private static String baseDomain(String host) {
        String[] parts = host.split("\\.");
        return parts.length >= 2 ? parts[parts.length - 2] + "." + parts[parts.length - 1] : host;
    }

    /**
     * Posted because the dialog and WebView must be built on the main thread.
     */
    void login(String providerId, String shareUrl) {
        ui.post(() -> openLogin(providerId, shareUrl));
    }

    private void openLogin(String providerId, String shareUrl) {
        // Only one login dialog exists at a time; calls made while one is open are ignored.
        if (closed || activity.isFinishing() || loginDialog != null) return;
        try {
            CloudApi.Provider provider = CloudApi.provider(providerId);
            String start = provider.home;
            // A share URL must parse and belong to the same provider id; the page then starts
            // there instead of at the provider home.
            if (shareUrl != null && !shareUrl.isEmpty()) {
                CloudLink link = CloudLink.parse(shareUrl);
                if (link == null || !providerId.equals(link.id())) throw new IOException("网盘分享地址不匹配");
                start = link.url;
            }
            Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
            // The generation captured here lets polling and validation recognise that this dialog
            // has gone once the dismiss listener bumps the counter.
            loginDialog = dialog; final int generation = ++loginGeneration;
            final boolean shareLogin = shareUrl != null && !shareUrl.isEmpty();
            LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL);
            LinearLayout header = new LinearLayout(activity);
            header.setPadding(12, 8, 12, 8); header.setGravity(Gravity.CENTER_VERTICAL);
            Button back = new Button(activity); back.setText("返回");
            back.setOnClickListener(view -> dialog.dismiss());
            TextView title = new TextView(activity);
            title.setText(provider.name + " · 官方页面"); title.setTextSize(15);
            Button done = new Button(activity); done.setText(provider.nativeLibrary ? "完成登录" : "完成");
            header.addView(back);
            header.addView(title, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            header.addView(done);
            root.addView(header);
            TextView hint = new TextView(activity);
            hint.setText("账号、密码和验证均在官方页面完成；扫码入口由平台提供。");
            hint.setPadding(20, 8, 20, 12); root.addView(hint);

            WebView web = new WebView(activity); loginWeb = web;
            WebSettings settings = web.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setSafeBrowsingEnabled(true);
            settings.setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) "
                    + "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0.0.0 Safari/537.36");
            settings.setUseWideViewPort(true); settings.setLoadWithOverviewMode(true);
            settings.setSupportZoom(true);
            settings.setBuiltInZoomControls(true); settings.setDisplayZoomControls(false);
            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
            // Any navigation whose scheme is not https is swallowed, so http links and app or
            // intent schemes never load; https pages load in place.
            web.setWebViewClient(new WebViewClient() {
                @Override public boolean shouldOverrideUrlLoading(
                        WebView view, WebResourceRequest request) {
                    return !"https".equals(request.getUrl().getScheme());
                }
                @SuppressWarnings("deprecation")
                @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return !url.startsWith("https://");
                }
            });
            // Accepts only https addresses without user info, captures the WebView cookies for
            // that address together with its exact host, and then follows the same pending-slot
            // and picker flow as save. Closing the dialog afterwards also stops its polling.
            web.setDownloadListener((address, userAgent, disposition, mime, length) -> {
                try {
                    URL url = new URL(address);
                    if (!url.getProtocol().equals("https") || url.getUserInfo() != null)
                        throw new IOException("这个网页没有提供可直接保存的 HTTPS 文件，请使用该网盘的官方客户端。");
                    if (pendingFile != null) {
                        Toast.makeText(activity, "请先完成当前的保存位置选择", Toast.LENGTH_LONG).show(); return;
                    }
                    CookieManager manager = CookieManager.getInstance();
                    String cookie = manager.getCookie(address);
                    JSONObject file = new JSONObject()
                            .put("name", URLUtil.guessFileName(address, disposition, mime))
                            .put("direct", true).put("address", address)
                            .put("cookie", cookie != null ? cookie : "")
                            .put("cookieHost", url.getHost()).put("id", UUID.randomUUID().toString());
                    pendingProvider = provider.id; pendingFile = file;
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE).setType("application/octet-stream")
                            .putExtra(Intent.EXTRA_TITLE, safeName(file.getString("name")));
                    activity.startActivityForResult(intent, SAVE_FILE);
                    dialog.dismiss();
                } catch (Exception failure) {
                    pendingFile = null; Toast.makeText(activity, safe(failure), Toast.LENGTH_LONG).show();
                }
            });
            root.addView(web, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            dialog.setContentView(root);
            // Bumps the generation so in-flight checks become stale, removes every callback posted
            // with the dialog as token (the poll loop), destroys the WebView and refreshes the
            // catalog.
            dialog.setOnDismissListener(value -> {
                loginGeneration++; ui.removeCallbacksAndMessages(dialog); loginDialog = null; loginWeb = null;
                web.stopLoading(); web.destroy(); catalog();
            });
            // For native providers the button runs a check that shows errors and closes on
            // success; other providers just close.
            done.setOnClickListener(view -> {
                if (provider.nativeLibrary) checkLogin(provider, web, generation, true, true);
                else dialog.dismiss();
            });
            dialog.show(); dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            web.loadUrl(start);
            // Poll the page for a completed login while this dialog generation is current.
            if (provider.nativeLibrary) ui.postAtTime(new Runnable() {
                @Override public void run() {
                    if (closed || loginGeneration != generation) return;
                    checkLogin(provider, web, generation, false, !shareLogin); ui.postAtTime(this, dialog, SystemClock.uptimeMillis() + 4000);
                }
            }, dialog, SystemClock.uptimeMillis() + 3000);
        } catch (Exception failure) {
            // Closes a half-built dialog so a later login call is not blocked by a stale
            // loginDialog.
            if (loginDialog != null) { loginDialog.dismiss(); loginDialog = null; }
            error(safe(failure));
        }
    }

    private void checkLogin(CloudApi.Provider provider, WebView web, int generation,
            boolean showError, boolean closeOnSuccess) {
        // If another check is already running, this one returns at once; the flag is cleared on
        // each early return or in validateCredential's finally block.
        if (!loginChecking.compareAndSet(false, true)) return;
        // Provider "123" uses a token from the page's localStorage instead of cookies, and the
        // token is read only while the page is on the expected host.
        if (provider.id.equals("123")) {
            String host = web.getUrl() != null ? Uri.parse(web.getUrl()).getHost() : "";
            if (!"yun.123pan.cn".equals(host)) { loginChecking.set(false); return; }
            web.evaluateJavascript("localStorage.getItem('authorToken')", value -> {
                try {
                    // evaluateJavascript returns a JSON-encoded value; decoding a JSON null or a
                    // non-string yields "". A "Bearer " prefix is stripped, and only three
                    // dot-separated URL-safe segments count as a token.
                    Object decoded = new JSONTokener(value).nextValue();
                    String token = decoded instanceof String ? (String) decoded : "";
                    if (token.startsWith("Bearer ")) token = token.substring(7);
                    if (!token.matches("[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+")) {
                        loginChecking.set(false); return;
                    }
                    validateCredential(provider, token, generation, showError, closeOnSuccess);
                } catch (Exception ignored) { loginChecking.set(false); }
            });
            return;
        }
        // Other providers use the full cookie header of the home page. It is ready only when it
        // holds BDUSS for "baidu", or both __pus and __puus for the rest.
        String cookie = CookieManager.getInstance().getCookie(provider.home);
        if (cookie == null) cookie = "";
        boolean ready = provider.id.equals("baidu") ? cookie.contains("BDUSS=")
                : cookie.contains("__pus=") && cookie.contains("__puus=");
        if (!ready) {
            loginChecking.set(false);
            if (showError) Toast.makeText(activity, "请先在官方页面完成登录", Toast.LENGTH_SHORT).show();
            return;
        }
        validateCredential(provider, cookie, generation, showError, closeOnSuccess);
    }

    /**
     * The account request runs off the main thread. The credential is stored only if the dialog
     * generation is unchanged and the library is open, so a login finishing after dismiss or after
     * a newer dialog opened is discarded.
     */
    private void validateCredential(CloudApi.Provider provider, String credential,
            int generation, boolean showError, boolean closeOnSuccess) {
        api.execute(() -> {
            try {
                JSONObject account = CloudApi.account(provider, credential);
                if (generation != loginGeneration || closed) return;
                // The name falls back to the provider name plus a suffix when the account reports
                // none.
                accounts.put(provider.id, credential);
                accounts.name(provider.id, account.optString("name", provider.name + "用户"));
                accounts.info(provider.id, account);
                emit("account", account.put("provider", provider.id));
                ui.post(() -> {
                    // The dismissal is rechecked on the main thread, because the dialog may have
                    // closed while the request ran.
                    if (closeOnSuccess && generation == loginGeneration && loginDialog != null)
                        loginDialog.dismiss();
                });
            } catch (Exception failure) {
                // Failures from background polls stay silent; only checks started by the button
                // show a toast.
                if (showError) ui.post(() -> Toast.makeText(activity,
                        safe(failure), Toast.LENGTH_LONG).show());
            } finally { loginChecking.set(false); }
        });
    }

    void save(String providerId, String fileId) {
        ui.post(() -> {
            try {
                // The returned provider is unused; the lookup runs before any pending state is
                // touched.
                CloudApi.provider(providerId);
                JSONObject file = issued.get(providerId + ":" + fileId);
                if (file == null || file.optBoolean("dir")) throw new IOException("请先在文件列表中选择文件");
                if (pendingFile != null) { error("请先完成当前的保存位置选择"); return; }
                pendingProvider = providerId; pendingFile = file;
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("application/octet-stream")
                        .putExtra(Intent.EXTRA_TITLE, safeName(file.optString("name")));
                activity.startActivityForResult(intent, SAVE_FILE);
            } catch (Exception failure) { pendingFile = null; error(safe(failure)); }
        });
    }

    /**
     * pendingFile is cleared before the checks, so a cancelled picker or a missing URI still frees
     * the slot for the next save.
     */
    void saveResult(int result, Intent data) {
        final String providerId = pendingProvider; final JSONObject file = pendingFile;
        pendingFile = null;
        if (result != Activity.RESULT_OK || data == null || data.getData() == null || file == null) return;
        final Uri target = data.getData();
        downloads.execute(() -> download(providerId, file, target));
    }

    /**
     * Emits phases queued, download, saving, then complete or failed under a random id.
     * Intermediate events send copies made through a toString round trip, because emit writes
     * "type" into the object it is given; the final event sends progress itself.
     */
    private void download(String providerId, JSONObject reference, Uri target) {
        String id = UUID.randomUUID().toString();
        File temporary = null;
        try {
            CloudApi.Provider provider = CloudApi.provider(providerId);
            boolean direct = reference.optBoolean("direct");
            // Direct downloads use the cookie snapshot from the WebView. Library files use the
            // stored credential and ask CloudApi for a ticket.
            String credential = direct ? reference.optString("cookie") : accounts.get(providerId);
            JSONObject progress = new JSONObject().put("id", id)
                    .put("name", reference.getString("name")).put("phase", "queued");
            emit("progress", new JSONObject(progress.toString()));
            CloudApi.DownloadTicket ticket = direct
                    ? new CloudApi.DownloadTicket(reference.getString("address"), credential)
                    : CloudApi.downloadTicket(provider, credential, reference);
            String address = ticket.address;
            // Data goes to a cache temp file first and is copied to the chosen document only after
            // the transfer finishes; finally deletes the temp file on every path.
            temporary = File.createTempFile("rain-cloud-", ".part", activity.getCacheDir());
            progress.put("phase", "download");
            // downloadCloud receives an opener that openDownload serves with optional Range and
            // If-Range headers, a type resolver that always answers application/octet-stream, the
            // temp file and a progress callback.
            MediaDownload.downloadCloud((range, ifRange) -> openDownload(
                    provider, address, ticket.credential,
                    direct ? reference.optString("cookieHost") : null,
                    range, ifRange), (type, length, disposition) -> "application/octet-stream",
                    temporary, (loaded, length) -> {
                try { emit("progress", new JSONObject(progress.toString())
                        .put("loaded", loaded).put("total", length)); } catch (Exception ignored) {}
            });
            // close interrupts this thread through shutdownNow; checking here keeps a cancelled
            // transfer from being written to the target.
            if (Thread.currentThread().isInterrupted() || closed) throw new InterruptedIOException();
            progress.put("phase", "saving"); emit("progress", new JSONObject(progress.toString()));
            // "wt" truncates the document, so older bytes cannot remain past the new end. The
            // 262144-byte buffer is 256 KiB.
            try (InputStream input = new FileInputStream(temporary);
                 OutputStream output = activity.getContentResolver().openOutputStream(target, "wt")) {
                if (output == null) throw new IOException("无法打开保存位置");
                byte[] buffer = new byte[262144]; int count;
                while ((count = input.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                    output.write(buffer, 0, count);
                }
            }
            emit("progress", progress.put("phase", "complete")
                    .put("loaded", temporary.length()).put("total", temporary.length()));
        } catch (Exception failure) {
            // Any failure deletes the created document so no partial or empty file remains; if
            // deletion is unsupported, the exception is ignored.
            try { DocumentsContract.deleteDocument(activity.getContentResolver(), target); } catch (Exception ignored) {}
            try { emit("progress", new JSONObject().put("id", id).put("name", reference.optString("name"))
                    .put("phase", "failed").put("message", safe(failure))); } catch (Exception ignored) {}
        } finally { if (temporary != null) temporary.delete(); }
    }

    /**
     * Follows at most six hops. On each hop the URL must be https with no user info and port 443
     * or the default, and every address the host resolves to must not be any-local, loopback,
     * site-local, link-local or multicast. Only 301, 302, 303, 307 and 308 are followed; any other
     * code, errors included, returns the open connection.
     */
    private HttpURLConnection openDownload(CloudApi.Provider provider, String address,
            String credential, String cookieHost, String range, String ifRange)
            throws Exception {
        URL current = new URL(address);
        // Follow redirects manually so every hop is checked for HTTPS and a public host.
        for (int hop = 0; hop < 6; hop++) {
            if (!"https".equals(current.getProtocol()) || current.getUserInfo() != null
                    || (current.getPort() != -1 && current.getPort() != 443))
                throw new IOException("下载地址无效");
            for (InetAddress host : InetAddress.getAllByName(current.getHost())) {
                if (host.isAnyLocalAddress() || host.isLoopbackAddress()
                        || host.isSiteLocalAddress() || host.isLinkLocalAddress()
                        || host.isMulticastAddress())
                    throw new IOException("下载地址无效");
            }
            HttpURLConnection connection = (HttpURLConnection) current.openConnection();
            connection.setConnectTimeout(15000); connection.setReadTimeout(25000);
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", CloudApi.userAgent(provider));
            connection.setRequestProperty("Referer", provider.home);
            connection.setRequestProperty("Accept-Encoding", "identity");
            // Direct downloads send the cookie only to the exact captured host. Otherwise provider
            // "123" never gets a Cookie header, since its credential is a token. Other providers
            // send it to the home host or to any host ending in "." plus the base domain: with
            // home "x.y.z", "w.y.z" receives it and "w.z" does not.
            String lowerHost = current.getHost().toLowerCase(Locale.ROOT);
            String providerHost = new URL(provider.home).getHost();
            // Only send the credential to the host it belongs to.
            boolean shouldSend = cookieHost != null
                    ? lowerHost.equals(cookieHost)
                    : !provider.id.equals("123") && (lowerHost.equals(providerHost)
                    || lowerHost.endsWith("." + baseDomain(providerHost)));
            if (shouldSend) connection.setRequestProperty("Cookie", credential);
            if (range != null) connection.setRequestProperty("Range", range);
            if (ifRange != null) connection.setRequestProperty("If-Range", ifRange);
            int code = connection.getResponseCode();
            if (code != 301 && code != 302 && code != 303 && code != 307 && code != 308) return connection;
            String next = connection.getHeaderField("Location");
            connection.disconnect();
            if (next == null) throw new IOException("下载跳转无效");
            // Location is resolved against the current URL, so relative redirects work.
            current = new URL(current, next);
        }
        throw new IOException("下载跳转过多");
    }

    /**
     * Path separators, reserved characters and control characters become "_", so "a/b:c" gives
     * "a_b_c". An empty result falls back to a default name, and longer names are cut to 180
     * characters.
     */
    private static String safeName(String name) {
        String result = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        return result.isEmpty() ? "网盘文件" : result.substring(0, Math.min(180, result.length()));
    }

    /**
     * Only IOException messages, which carry the user-facing text thrown in this class, reach the
     * user; anything else gets a generic retry message.
     */
    private static String safe(Exception failure) {
        return failure instanceof IOException && failure.getMessage() != null
                ? failure.getMessage() : "网盘服务暂时不可用，请重试或重新登录。";
    }

    /**
     * closed is set first so emits and the cookie sink stop. Dismissing the dialog runs its
     * listener, which ends polling, and shutdownNow interrupts running lists, checks and the
     * download copy loop.
     */
    void close() {
        closed = true; CloudApi.cookieSink = null; if (loginDialog != null) loginDialog.dismiss();
        api.shutdownNow(); downloads.shutdownNow();
    }
}
