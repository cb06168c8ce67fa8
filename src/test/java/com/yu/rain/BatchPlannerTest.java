package com.yu.rain;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class BatchPlannerTest {
    private static JSONObject work() throws Exception {
        return new JSONObject().put("assets", new JSONArray()
                .put(new JSONObject().put("kind", "video").put("url", "https://m/v.mp4").put("audioUrl", "https://m/a.m4a"))
                .put(new JSONObject().put("kind", "live").put("url", "https://m/p.jpg").put("motion", "https://m/p.mov"))
                .put(new JSONObject().put("kind", "audio").put("url", "https://m/music.m4a"))
                .put(new JSONObject().put("kind", "image").put("url", "")));
    }

    @Test public void originalSavesEveryAssetWithItsParts() throws Exception {
        JSONArray items = BatchPlanner.items(work(), "original");
        assertEquals(3, items.length());
        assertEquals("https://m/a.m4a", items.getJSONObject(0).getString("audioUrl"));
        assertEquals("https://m/p.mov", items.getJSONObject(1).getString("motion"));
        assertEquals("original", items.getJSONObject(2).getString("exportMode"));
        assertEquals(3, items.getJSONObject(2).getInt("group"));
    }

    @Test public void silentAndAudioTakeTheVideosOnly() throws Exception {
        for (String mode : new String[]{"silent", "audio"}) {
            JSONArray items = BatchPlanner.items(work(), mode);
            assertEquals(1, items.length());
            assertEquals("video", items.getJSONObject(0).getString("kind"));
            assertEquals(mode, items.getJSONObject(0).getString("exportMode"));
        }
        assertEquals(0, BatchPlanner.items(new JSONObject().put("assets", new JSONArray()
                .put(new JSONObject().put("kind", "image").put("url", "https://m/i.jpg"))), "silent").length());
        assertFalse(BatchPlanner.items(new JSONObject(), "original").length() > 0);
    }
}
