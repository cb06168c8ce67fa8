/*
 * Builds a preview object for a parsed cloud-drive share link and always marks it as requiring
 * login. Only PAN123 links get a file listing. list123 builds a share-listing query, getJson
 * fetches it over HTTPS from one fixed host, and read caps the body size. Any failure along that
 * path leaves the list empty instead of failing the preview. The message depends on whether any
 * files were found.
 */
package com.yu.rain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class CloudDriveResolver {
    static JSONObject preview(CloudLink link) throws Exception {
        JSONObject result = new JSONObject()
                .put("platform", "cloud").put("provider", CloudApi.provider(link.id()).name)
                .put("providerId", link.id()).put("source", link.url)
                .put("shareKey", link.shareKey).put("requiresLogin", true)
                .put("title", "网盘分享");
        JSONArray files = new JSONArray();
        if (link.provider == CloudLink.Provider.PAN123) {
            // Listing errors are swallowed so that network or format failures still yield a
            // preview. Entries appended before a failure stay in files.
            try { list123(link, files); } catch (Exception ignored) { }
        }
        // For example, three listed files select the first message and zero files select the
        // second.
        result.put("files", files).put("message", files.length() > 0
                ? "已读取公开文件列表；获取官方直链需要在对应网盘完成登录授权。"
                : "已识别网盘分享链接；获取文件列表或下载直链需要在对应网盘完成登录授权。");
        return result;
    }

    private static void list123(CloudLink link, JSONArray files) throws Exception {
        // Only the root folder (ParentFileId=0) and the first page of at most 100 entries are
        // requested. The share key is URL-encoded so that reserved characters cannot change the
        // query.
        String url = "https://yun.123pan.cn/b/api/share/get?limit=100&next=&orderBy=file_name"
                + "&orderDirection=asc&shareKey=" + URLEncoder.encode(link.shareKey, "UTF-8")
                + "&ParentFileId=0&Page=1";
        // An empty password leaves out the SharePwd parameter entirely.
        if (!link.password.isEmpty()) {
            url += "&SharePwd=" + URLEncoder.encode(link.password, "UTF-8");
        }
        JSONObject root = getJson(url);
        JSONObject data = root.optJSONObject("data");
        if (data == null) return;
        JSONArray list = data.optJSONArray("InfoList");
        // The array is accepted under several key names, tried in this order, and the first one
        // present wins.
        if (list == null) list = data.optJSONArray("infoList");
        if (list == null) list = data.optJSONArray("FileList");
        if (list == null) return;
        // The cap of 100 matches the requested limit even if the server returns more entries.
        for (int i = 0; i < list.length() && i < 100; i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null) continue;
            // Each field tries the capitalised key, then the lowercase key, then a default. For
            // example, when both size keys are missing the size is 0.
            files.put(new JSONObject()
                    .put("kind", "cloud")
                    .put("label", item.optString("FileName", item.optString("fileName", "文件")))
                    .put("size", item.optLong("Size", item.optLong("size", 0)))
                    .put("fileId", item.optString("FileId", item.optString("fileId", ""))));
        }
    }

    private static JSONObject getJson(String address) throws Exception {
        URL url = new URL(address);
        // Requests are confined to https on this single host, whatever URL is passed in.
        if (!"https".equalsIgnoreCase(url.getProtocol())
                || !"yun.123pan.cn".equalsIgnoreCase(url.getHost())) {
            throw new IOException("不安全的网盘地址");
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(18000);
        connection.setRequestProperty("User-Agent", "Rain/1.4");
        try {
            if (connection.getResponseCode() != 200) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // The cap of 2 * 1024 * 1024 = 2,097,152 bytes bounds the memory used for one
            // response.
            return new JSONObject(read(connection.getInputStream(), 2 * 1024 * 1024));
        } finally {
            // The connection is disconnected on both the success path and the error path.
            connection.disconnect();
        }
    }

    private static String read(InputStream stream, int maxBytes) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] data = new byte[8192];
        int count;
        while ((count = stream.read(data)) != -1) {
            // The check runs before writing, so the buffer never exceeds maxBytes. A body of
            // exactly maxBytes is accepted, and one byte more throws.
            if (buffer.size() + count > maxBytes) throw new IOException("响应过大");
            buffer.write(data, 0, count);
        }
        // Decoding once at the end avoids splitting a multi-byte UTF-8 character across read
        // chunks.
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
