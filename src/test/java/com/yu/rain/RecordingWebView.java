/*
 * Stand-in for the WebView engine, which Robolectric does not have: a WebView shadow that keeps
 * every page load and every evaluateJavascript call, in order, for RainHost to act on.
 */
package com.yu.rain;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /** One page load (callback null, script null) or one script evaluation. */
    static final class Event {
        final WebView view; final String url, script; final ValueCallback<String> callback;
        Event(WebView view, String url, String script, ValueCallback<String> callback) {
            this.view = view; this.url = url; this.script = script; this.callback = callback;
        }
    }

    static final List<Event> events = new ArrayList<>();
    @RealObject private WebView view;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        synchronized (events) { events.add(new Event(view, url, null, null)); }
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        synchronized (events) { events.add(new Event(view, null, script, callback)); }
    }
}
