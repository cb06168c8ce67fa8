/*
 * Plans the files a batch save writes for one resolved work: every asset in original mode, or
 * only the videos, each with the silent or audio export mode, in the shape MediaSaver.save reads.
 */
package com.yu.rain;

import org.json.JSONArray;
import org.json.JSONObject;

final class BatchPlanner {
    private BatchPlanner() { }

    static JSONArray items(JSONObject resolved, String exportMode) throws Exception {
        JSONArray assets = resolved.optJSONArray("assets"), items = new JSONArray();
        if (assets == null) return items;
        for (int i = 0; i < assets.length(); i++) {
            JSONObject asset = assets.optJSONObject(i);
            if (asset == null || asset.optString("url").isEmpty()) continue;
            String kind = asset.optString("kind");
            if (!exportMode.equals("original") && !kind.equals("video")) continue;
            JSONObject item = new JSONObject().put("kind", kind).put("url", asset.getString("url"))
                    .put("exportMode", exportMode).put("group", items.length() + 1);
            for (String name : new String[]{"audioUrl", "motion"})
                if (!asset.optString(name).isEmpty()) item.put(name, asset.getString(name));
            items.put(item);
        }
        return items;
    }
}
