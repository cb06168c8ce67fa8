/*
 * Runs UsageReporter against the app's usage SharedPreferences, collecting each state object it
 * hands out and using a fake sender that records the path and answers deviceId dev-1, or throws
 * IOException while offline is set. The tests pause 300 ms after each step before reading the
 * queue, a JSON array stored under usage-queue.
 */
package com.yu.rain;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UsageReporterTest {
    private final List<String> sent = new ArrayList<>();
    /**
     * Read inside the sender lambda, which the reporter may run off the test thread; volatile
     * makes the test's switch visible there.
     */
    private volatile boolean offline;
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("usage", Context.MODE_PRIVATE);

    private UsageReporter reporter(List<JSONObject> states) {
        return new UsageReporter(prefs, states::add, (path, token, body) -> {
            if (offline) throw new java.io.IOException("offline");
            sent.add(path);
            return new JSONObject().put("deviceId", "dev-1");
        });
    }

    private static void settle() throws InterruptedException { Thread.sleep(300); }

    private JSONArray queue() throws Exception { return new JSONArray(prefs.getString("usage-queue", "[]")); }

    private static JSONObject work(int i) throws Exception { return new JSONObject().put("source", "https://x.com/a/status/" + i).put("title", "t"); }

    @Test public void eventsQueueWhileOfflineKeepTheNewestFiftyAndFlushLater() throws Exception {
        List<JSONObject> states = new ArrayList<>();
        UsageReporter usage = reporter(states);
        usage.action("enable");
        settle();
        assertTrue(states.get(0).getBoolean("enabled"));
        offline = true;
        String token = usage.capture();
        for (int i = 0; i < 55; i++) usage.report(token, work(i), "video", 1, 1);
        usage.report(token, new JSONObject().put("source", "http://plain.example/"), "video", 1, 1);
        usage.report("stale-token", work(99), "video", 1, 1);
        settle();
        assertEquals(50, queue().length());
        // Reports of works 0 to 54 make 55 entries, and keeping the newest 50 drops 0 to 4, so the
        // head is status/5; had the plain-http or stale-token report been queued after them, the
        // head would have moved to status/6 or status/7.
        assertEquals("https://x.com/a/status/5", queue().getJSONObject(0).getString("source"));
        offline = false;
        usage.resume();
        settle();
        assertEquals(0, queue().length());
        // Counts every sender call in the test, including any made by enable before going offline.
        assertEquals(51, sent.size());
        usage.close();
    }

    @Test public void disablingEmptiesTheQueueAndAPendingDeleteBlocksEnabling() throws Exception {
        List<JSONObject> states = new ArrayList<>();
        UsageReporter usage = reporter(states);
        usage.action("enable");
        settle();
        offline = true;
        usage.report(usage.capture(), work(1), "image", 1, 2);
        assertEquals("native_partial", queue().getJSONObject(0).getString("status"));
        usage.action("disable");
        // Checked without settle, so disable must empty the queue before it returns.
        assertEquals(0, queue().length());
        usage.action("delete");
        settle();
        usage.action("enable");
        settle();
        JSONObject last = states.get(states.size() - 1);
        assertTrue(last.getBoolean("pendingDelete"));
        assertFalse(last.getBoolean("enabled"));
        offline = false;
        usage.resume();
        settle();
        // Once back online, resume lets the pending delete finish, and the reporter then reports
        // no credential.
        assertFalse(states.get(states.size() - 1).getBoolean("hasCredential"));
        usage.close();
    }
}
