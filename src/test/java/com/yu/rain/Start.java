/*
 * The start: launches MainActivity under Robolectric as Android would, through RainHost, then runs
 * a page script (the file named by -Drain.page) in Rhino in place of the page. The script sees
 * RainNative with the bridge's @JavascriptInterface methods only, as a WebView exposes them, and
 * a few host actions: waitFor(name) returns the argument of the next RainApp.<name>(…) call;
 * copy(text), press(label), signIn(provider), download(address) on the open official page,
 * pick(name), started(), allowInstall(), idle(ms), print(value). Every RainApp / RainUsage call
 * the activity makes is printed as it comes.
 * Run: stubs/up; mvn -q test -Dtest=Start -Drain.page=examples/launch.js; stubs/down
 */
package com.yu.rain;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RecordingWebView.class, ArchiveInfoShadow.class})
public class Start {
    interface Action { Object run(Object[] args) throws Exception; }

    @Test public void run() throws Exception {
        String page = System.getProperty("rain.page", "examples/launch.js");
        RainHost host = new RainHost();
        // The old origin's localStorage, as a phone updated from an earlier version holds it.
        host.oldStorage = System.getProperty("rain.oldStorage", "{\"rain-history\":\"[{\\\"title\\\":\\\"旧记录\\\","
                + "\\\"source\\\":\\\"https://www.douyin.com/video/7400000000000000001\\\"}]\",\"rain-motion\":\"off\"}");
        try (Context cx = Context.enter()) {
            cx.setInterpretedMode(true);
            ScriptableObject scope = cx.initStandardObjects();
            define(scope, "print", args -> { System.out.println(Context.toString(args[0])); return null; });
            define(scope, "waitFor", args -> json(cx, scope, host.waitFor(Context.toString(args[0]))));
            define(scope, "copy", args -> { host.copy(Context.toString(args[0])); return null; });
            define(scope, "press", args -> host.press(Context.toString(args[0])));
            define(scope, "dialogText", args -> host.dialogText());
            define(scope, "signIn", args -> { host.signIn(Context.toString(args[0])); return null; });
            define(scope, "pick", args -> host.pick(Context.toString(args[0])).getPath());
            define(scope, "download", args -> { host.download(Context.toString(args[0])); return null; });
            define(scope, "started", args -> { Intent next = host.started(); return next == null ? null : next.toUri(0); });
            define(scope, "allowInstall", args -> { host.allowInstallAndReturn(); return null; });
            define(scope, "idle", args -> { host.idle((long) Context.toNumber(args[0])); return null; });
            define(scope, "gallery", args -> String.join("\n", listing(host.gallery)));
            host.launch();
            NativeObject bridge = new NativeObject();
            Object target = shadowOf(host.web()).getJavascriptInterface("RainNative");
            for (Method method : target.getClass().getDeclaredMethods()) {
                if (!method.isAnnotationPresent(JavascriptInterface.class)) continue;
                define(bridge, method.getName(), args -> {
                    Object[] values = new Object[args.length];
                    for (int i = 0; i < args.length; i++)
                        values[i] = args[i] instanceof Number ? args[i] : Context.toString(args[i]);
                    return host.call(method.getName(), values);
                });
            }
            scope.put("RainNative", scope, bridge);
            cx.evaluateString(scope, new String(Files.readAllBytes(Paths.get(page)), StandardCharsets.UTF_8), page, 1, null);
        } finally {
            host.destroy();
        }
    }

    private static Object json(Context cx, Scriptable scope, Object value) {
        return value == null ? null : NativeJSON.parse(cx, scope, value instanceof String
                ? org.json.JSONObject.quote((String) value) : value.toString(), (c, s, t, a) -> a[1]);
    }

    private static java.util.List<String> listing(java.io.File folder) throws Exception {
        java.util.List<String> names = new java.util.ArrayList<>();
        if (folder.exists()) try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(folder.toPath())) {
            files.filter(Files::isRegularFile).forEach(p -> names.add(folder.toPath().relativize(p) + " (" + p.toFile().length() + " bytes)"));
        }
        return names;
    }

    private static void define(ScriptableObject scope, String name, Action action) {
        scope.put(name, scope, new BaseFunction() {
            @Override public Object call(Context cx, Scriptable s, Scriptable self, Object[] args) {
                try {
                    return Context.javaToJS(action.run(args), s);
                } catch (Exception failure) {
                    throw Context.throwAsScriptRuntimeEx(failure);
                }
            }
        });
    }
}
