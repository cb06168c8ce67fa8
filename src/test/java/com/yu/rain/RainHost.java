/*
 * Plays, under Robolectric, the parts of Android that MainActivity's jobs need and Robolectric
 * lacks, each a plain stand-in: the WebView (page loads, the migration page's localStorage,
 * RainNative calls from the page, every RainApp / RainUsage call the activity evaluates; for a
 * view in no window, PageProbe's, HtmlUnit plays the engine), the MediaStore (GalleryProvider),
 * the document picker, a user pressing dialog buttons, the cloud providers' sign-in pages, a
 * download started on an official page, the install-permission page and the package manager's
 * view of the installed app. Used by Start and by JobsTest.
 */
package com.yu.rain;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.htmlunit.BrowserVersion;
import org.htmlunit.Page;
import org.htmlunit.WebClient;
import org.htmlunit.WebRequest;
import org.htmlunit.WebResponse;
import org.htmlunit.WebResponseData;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.util.NameValuePair;
import org.htmlunit.util.WebConnectionWrapper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

final class RainHost {
    /** One RainApp.<name>(…) or RainUsage.nativeStatus(…) call; args parsed as JSON values. */
    static final class Call {
        final String name; final JSONArray args;
        Call(String name, JSONArray args) { this.name = name; this.args = args; }
        @Override public String toString() { return name + args; }
    }

    static final File STUBS = new File(System.getProperty("rain.stubs", "stubs"));
    private static final Pattern CALL = Pattern.compile("(?:RainApp|RainUsage)\\.(\\w+)\\((.*)\\)\\s*$", Pattern.DOTALL);

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final List<Call> calls = new ArrayList<>();
    final List<String> loads = new ArrayList<>();
    final File gallery, documents;
    /** What the old origin's localStorage holds for the migration page. */
    String oldStorage = "{\"rain-history\":null,\"rain-motion\":null}";
    private final Map<WebView, String> tokens = new HashMap<>();
    /** The headless browser playing the engine for each view in no window. */
    private final Map<WebView, WebClient> engines = new HashMap<>();
    private int consumed;
    boolean verbose = true;

    RainHost() throws Exception {
        File root = Files.createTempDirectory("rain-host").toFile();
        gallery = new File(root, "gallery"); documents = new File(root, "documents");
        documents.mkdirs();
        GalleryProvider.folder = gallery;
        Robolectric.setupContentProvider(GalleryProvider.class, "media");
        synchronized (RecordingWebView.events) { RecordingWebView.events.clear(); }
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = controller.get();
        installedSigner();
    }

    /** The installed app as the package manager sees it: version 1, signed by the release key. */
    private void installedSigner() throws Exception {
        PackageInfo self = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        try (InputStream pem = new FileInputStream(new File(STUBS, "data/updates/signer.pem"))) {
            Signature signer = new Signature(CertificateFactory.getInstance("X.509").generateCertificate(pem).getEncoded());
            self.signatures = new Signature[]{signer};
            self.signingInfo = new SigningInfo();
            shadowOf(self.signingInfo).setSignatures(self.signatures);
        }
    }

    RainHost launch() {
        controller.setup();
        pump();
        return this;
    }

    /** Runs what is due on the main thread, plays every page load and script, and lets time pass. */
    void pump() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            List<RecordingWebView.Event> due;
            synchronized (RecordingWebView.events) {
                due = new ArrayList<>(RecordingWebView.events);
                RecordingWebView.events.clear();
            }
            if (due.isEmpty()) return;
            for (RecordingWebView.Event event : due) {
                if (event.url != null) load(event.view, event.url);
                else script(event);
            }
        }
    }

    private void load(WebView view, String url) {
        if (verbose) System.out.println("[page] load " + url);
        loads.add(url);
        android.webkit.WebViewClient client = shadowOf(view).getWebViewClient();
        if (client == null) return;
        if (view.getParent() == null) { browse(view, client, url); return; }
        if (view == web()) {
            WebResourceResponse response = client.shouldInterceptRequest(view, request(url));
            if (response == null) {
                try {
                    HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
                    int length = page.getInputStream().readAllBytes().length;
                    if (verbose) System.out.println("[page] " + page.getResponseCode() + " " + length + " bytes from the preview server");
                } catch (Exception failed) {
                    System.out.println("[page] failed: " + failed);
                }
            }
        }
        client.onPageFinished(view, url);
    }

    /**
     * What HtmlUnit leaves out of the media elements and a browser gives: a source's src and a
     * video's poster as absolute URLs, and a media element's currentSrc, the resource it chose
     * (its src, else its first source with a src).
     */
    private static final String MEDIA_SOURCES = "(function () {"
            + " function absolute(element, name) { var value = element.getAttribute(name); return value == null ? '' : new URL(value, document.baseURI).href; }"
            + " function define(type, name, get) { Object.defineProperty(type.prototype, name, {get: get, configurable: true}); }"
            + " define(HTMLSourceElement, 'src', function () { return absolute(this, 'src'); });"
            + " define(HTMLVideoElement, 'poster', function () { return absolute(this, 'poster'); });"
            + " define(HTMLMediaElement, 'currentSrc', function () { var chosen = this.hasAttribute('src') ? this : this.querySelector('source[src]'); return chosen ? absolute(chosen, 'src') : ''; });"
            + " })()";

    /**
     * The engine's part for a view in no window: HtmlUnit loads the page, each of its requests
     * going through the view's shouldInterceptRequest (a null answer is fetched directly); then
     * the page is finished, and it answers the view's scripts.
     */
    private void browse(WebView view, android.webkit.WebViewClient client, String url) {
        WebClient browser = new WebClient(BrowserVersion.CHROME);
        browser.getOptions().setCssEnabled(false);
        browser.getOptions().setThrowExceptionOnScriptError(false);
        browser.getOptions().setThrowExceptionOnFailingStatusCode(false);
        browser.setWebConnection(new WebConnectionWrapper(browser) {
            @Override public WebResponse getResponse(WebRequest asked) throws IOException {
                String address = asked.getUrl().toString();
                WebResourceResponse answer = client.shouldInterceptRequest(view,
                        request(address, asked.getHttpMethod().name(), asked.getAdditionalHeaders(), address.equals(url)));
                if (answer == null) return super.getResponse(asked);
                List<NameValuePair> headers = new ArrayList<>();
                if (answer.getResponseHeaders() != null) answer.getResponseHeaders().forEach((name, value) -> headers.add(new NameValuePair(name, value)));
                headers.add(new NameValuePair("Content-Type", answer.getMimeType() + (answer.getEncoding() == null ? "" : "; charset=" + answer.getEncoding())));
                byte[] body;
                try (InputStream data = answer.getData()) { body = data == null ? new byte[0] : data.readAllBytes(); }
                // The engine reads a response made without a status as 200 OK.
                int code = answer.getStatusCode() == 0 ? 200 : answer.getStatusCode();
                return new WebResponse(new WebResponseData(body, code, answer.getReasonPhrase() == null ? "OK" : answer.getReasonPhrase(), headers), asked, 0);
            }
        });
        engines.put(view, browser);
        try {
            Page page = browser.getPage(url);
            if (page instanceof HtmlPage) ((HtmlPage) page).executeJavaScript(MEDIA_SOURCES);
            if (verbose) System.out.println("[page] " + page.getWebResponse().getStatusCode() + " " + page.getWebResponse().getContentType() + " in the headless browser");
        } catch (Exception failed) {
            System.out.println("[page] failed: " + failed);
        }
        client.onPageFinished(view, url);
    }

    private void script(RecordingWebView.Event event) {
        String script = event.script;
        Matcher call = CALL.matcher(script);
        if (engines.containsKey(event.view)) {
            // The engine hands back the JSON encoding of the script's result, null for undefined.
            Page page = engines.get(event.view).getCurrentWindow().getEnclosedPage();
            Object value = page instanceof HtmlPage ? ((HtmlPage) page)
                    .executeJavaScript("JSON.stringify(eval(" + JSONObject.quote(script) + "))").getJavaScriptResult() : null;
            if (event.callback != null) event.callback.onReceiveValue(value instanceof CharSequence ? value.toString() : "null");
        } else if (script.contains("localStorage.getItem('rain-history')")) {
            if (event.callback != null) event.callback.onReceiveValue(JSONObject.quote(oldStorage));
        } else if (script.contains("localStorage.getItem('authorToken')")) {
            String token = tokens.get(event.view);
            if (event.callback != null) event.callback.onReceiveValue(token == null ? "null" : JSONObject.quote(token));
        } else if (call.find()) {
            try {
                Call value = new Call(call.group(1), new JSONArray("[" + call.group(2) + "]"));
                synchronized (calls) { calls.add(value); }
                if (verbose) System.out.println("RainApp." + value.name + "(" + call.group(2) + ")");
            } catch (Exception unreadable) {
                System.out.println("[page] unreadable call: " + script);
            }
        } else if (event.callback != null) {
            event.callback.onReceiveValue("null");
        }
    }

    WebView web() {
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return root instanceof ViewGroup && ((ViewGroup) root).getChildAt(0) instanceof WebView
                ? (WebView) ((ViewGroup) root).getChildAt(0) : null;
    }

    static WebResourceRequest request(String url) {
        return request(url, "GET", Collections.emptyMap(), true);
    }

    static WebResourceRequest request(String url, String method, Map<String, String> headers, boolean main) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return main; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /** Calls a RainNative method as the page would; only @JavascriptInterface methods are reachable. */
    Object call(String method, Object... args) throws Exception {
        Object bridge = shadowOf(web()).getJavascriptInterface("RainNative");
        for (Method candidate : bridge.getClass().getDeclaredMethods()) {
            if (!candidate.getName().equals(method) || candidate.getParameterCount() != args.length
                    || !candidate.isAnnotationPresent(JavascriptInterface.class)) continue;
            candidate.setAccessible(true);
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++)
                values[i] = candidate.getParameterTypes()[i] == int.class ? ((Number) args[i]).intValue()
                        : args[i] == null ? null : String.valueOf(args[i]);
            Object result = candidate.invoke(bridge, values);
            pump();
            return result;
        }
        throw new NoSuchMethodException("RainNative." + method);
    }

    /** Waits for the next RainApp.<name>(…) call and returns its first argument. */
    Object waitFor(String name) { return waitForCall(name, 60_000).args.opt(0); }

    JSONObject waitForObject(String name) { return (JSONObject) waitFor(name); }

    Call waitForCall(String name, long timeout) {
        long end = System.currentTimeMillis() + timeout;
        while (System.currentTimeMillis() < end) {
            pump();
            synchronized (calls) {
                for (int i = consumed; i < calls.size(); i++) {
                    if (calls.get(i).name.equals(name)) { consumed = i + 1; return calls.get(i); }
                }
            }
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("no RainApp." + name + " call; calls so far: " + calls);
    }

    /** Lets time pass on the main thread and in the background. */
    void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            pump();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** A user copying text before pressing paste. */
    void copy(String text) {
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("link", text));
    }

    /** A user pressing the button with this label in the newest showing dialog that has it. */
    boolean press(String label) {
        pump();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (!dialog.isShowing() || dialog.getWindow() == null) continue;
            View button = null;
            for (View view : views(dialog.getWindow().getDecorView()))
                if (button == null && view instanceof TextView && view.isShown() && label.contentEquals(((TextView) view).getText())) button = view;
            if (button != null) {
                if (verbose) System.out.println("[host] pressed " + label);
                button.performClick();
                pump();
                return true;
            }
        }
        return false;
    }

    /** A view and all views below it, parents first. */
    private static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        for (int i = 0; i < all.size(); i++)
            if (all.get(i) instanceof ViewGroup)
                for (int j = 0; j < ((ViewGroup) all.get(i)).getChildCount(); j++) all.add(((ViewGroup) all.get(i)).getChildAt(j));
        return all;
    }

    /** Text of the newest showing dialog, for dialogs that only tell something. */
    String dialogText() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i).isShowing()) {
                StringBuilder out = new StringBuilder();
                for (View view : views(dialogs.get(i).getWindow().getDecorView()))
                    if (view instanceof TextView && view.isShown()) out.append(((TextView) view).getText()).append('\n');
                return out.toString();
            }
        return "";
    }

    /**
     * The provider's official page, signed in: it sets the session cookies (quark, uc, baidu) or
     * keeps 123's token in its localStorage, as a signed-in user's page would.
     */
    void signIn(String providerId) throws Exception {
        CloudApi.Provider provider = CloudApi.provider(providerId);
        HttpURLConnection login = (HttpURLConnection) new URL(provider.home + "login").openConnection();
        login.setRequestMethod("POST");
        login.setDoOutput(true);
        login.getOutputStream().write("user=rain".getBytes());
        String body = new String(login.getInputStream().readAllBytes(), "UTF-8");
        WebView page = officialPage();
        if (providerId.equals("123")) {
            tokens.put(page, new JSONObject(body).getString("authorToken"));
            if (page != null && !Uri.parse(String.valueOf(page.getUrl())).getHost().equals("yun.123pan.cn")) page.loadUrl(provider.home);
        } else {
            List<String> cookies = login.getHeaderFields().get("Set-Cookie");
            for (String cookie : cookies) CookieManager.getInstance().setCookie(provider.home, cookie);
        }
        if (verbose) System.out.println("[host] signed in on " + provider.home);
        pump();
    }

    /** The WebView of the official page that is showing, or null. */
    private static WebView officialPage() {
        WebView page = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
                for (View view : views(dialog.getWindow().getDecorView())) if (view instanceof WebView) page = (WebView) view;
        return page;
    }

    /**
     * A link on the open official page leads to this file: as the engine does with a response it
     * will not render, the page's DownloadListener gets the address, the user agent, a disposition
     * naming the file and the response's type and length (unknown when it can't be reached).
     */
    void download(String address) {
        WebView page = officialPage();
        String agent = page.getSettings().getUserAgentString(), mime = "application/octet-stream";
        String disposition = "attachment; filename=\"" + Uri.parse(address).getLastPathSegment() + "\"";
        long length = -1;
        try {
            HttpURLConnection response = (HttpURLConnection) new URL(address).openConnection();
            response.setRequestProperty("User-Agent", agent);
            String cookie = CookieManager.getInstance().getCookie(address);
            if (cookie != null) response.setRequestProperty("Cookie", cookie);
            if (response.getResponseCode() == 200) {
                if (response.getHeaderField("Content-Disposition") != null) disposition = response.getHeaderField("Content-Disposition");
                if (response.getContentType() != null) mime = response.getContentType();
                length = response.getContentLengthLong();
            }
            response.disconnect();
        } catch (IOException unreachable) {
            if (verbose) System.out.println("[page] " + unreachable);
        }
        if (verbose) System.out.println("[page] download " + address + " (" + mime + ", " + length + " bytes)");
        shadowOf(page).getDownloadListener().onDownloadStart(address, agent, disposition, mime, length);
        pump();
    }

    /** The document picker: the user picks a new file of this name in the documents folder. */
    File pick(String name) {
        pump();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (!Intent.ACTION_CREATE_DOCUMENT.equals(request.getAction())) throw new AssertionError("no picker: " + request);
        File target = new File(documents, name);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        if (verbose) System.out.println("[host] picked " + target);
        pump();
        return target;
    }

    /** The next activity the app started (viewer, installer, settings page), or null. */
    Intent started() {
        pump();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The user allows installing apps on the settings page, then comes back to the app. */
    void allowInstallAndReturn() {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().stop().restart().start().resume();
        pump();
    }

    void destroy() {
        for (WebClient browser : engines.values()) browser.close();
        controller.pause().stop().destroy();
    }
}
