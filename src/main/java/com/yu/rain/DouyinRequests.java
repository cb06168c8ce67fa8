/*
 * Turns a pasted share link into a numeric work id, then posts that id to a parse service and
 * returns MediaResolver.parsePayload's result. workId tries the id embedded in the link, then a
 * small time-limited cache, then follows up to six redirects, re-checking each hop's host, and
 * finally scrapes an "aweme_id" value from the page HTML. resolve sends the id as JSON and retries
 * once on gateway errors or I/O failure if the first try failed within six seconds of starting.
 * The id cache is shared across calls and guarded by the instance monitor.
 */
package com.yu.rain;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class DouyinRequests {
  /**
   * A retry happens only if the first failure came within this many milliseconds of the start of
   * resolve's loop.
   */
  private static final long RETRY_WINDOW = 6_000L;
  /**
   * Ten minutes, in milliseconds as returned by clock.
   */
  private static final long ID_TTL = 10L * 60_000L;
  private final Connections connections;
  private final Clock clock;
  /**
   * Access order (third argument true) moves every looked-up key to the end, so the iterator's
   * first key is the least recently used one, which remember evicts.
   */
  private final LinkedHashMap<String, Entry> ids =
      new LinkedHashMap<String, Entry>(64, 0.75f, true);

  interface Connections { HttpURLConnection open(URL url) throws Exception; }
  interface Clock { long millis(); }

  DouyinRequests() {
    // The default opener runs MediaResolver.publicAddress on every URL before opening it, redirect
    // hops included. The clock is based on nanoTime, so TTL checks ignore wall-clock changes.
    this(url -> {
      MediaResolver.publicAddress(url);
      return (HttpURLConnection) url.openConnection();
    }, () -> System.nanoTime() / 1_000_000L);
  }
  DouyinRequests(Connections connections, Clock clock) {
    this.connections = connections;
    this.clock = clock;
  }

  /**
   * Runs for the pasted link and again for every redirect target, so a hop to a host outside these
   * two domains ends the chain with an error.
   */
  private URL share(String input) throws Exception {
    URL url = MediaResolver.validateShare(input);
    String host = url.getHost().toLowerCase(Locale.ROOT);
    if (!MediaResolver.domain(host, "douyin.com") &&
        !MediaResolver.domain(host, "iesdouyin.com"))
      throw new MediaResolver.ParseException("抖音分享链接跳转异常，已停止请求。");
    return url;
  }
  private String identifier(URL url) {
    String id = MediaResolver.workId(url.toString());
    // Ids longer than 30 characters count as not found, the same bound the HTML pattern applies.
    return id.length() <= 30 ? id : "";
  }
  synchronized String cached(String input) {
    Entry entry = ids.get(input);
    if (entry == null) return "";
    // Expiry is lazy: an entry stamped at 0 is still returned at 599999 ms but is removed and
    // treated as missing at 600000.
    if (clock.millis() - entry.at < ID_TTL) return entry.id;
    ids.remove(input); return "";
  }
  synchronized void remember(String input, String id) {
    ids.put(input, new Entry(id, clock.millis()));
    while (ids.size() > 64) {
      Iterator<String> it = ids.keySet().iterator(); it.next(); it.remove();
    }
  }

  String workId(String input) throws Exception {
    URL url = share(input);
    String id = identifier(url);
    if (!id.isEmpty()) return id;
    String cached = cached(input);
    if (!cached.isEmpty()) return cached;
    // At most six requests; if the sixth still answers with a redirect whose target has no id, the
    // loop ends in the error below.
    for (int step = 0; step < 6; step++) {
      HttpURLConnection connection = connections.open(url);
      MediaResolver.setup(connection, input);
      connection.setConnectTimeout(12_000); connection.setReadTimeout(15_000);
      connection.setRequestProperty("Accept-Encoding", "identity");
      try {
        int code = connection.getResponseCode();
        if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP ||
            code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
          String location = connection.getHeaderField("Location");
          if (location == null) throw new MediaResolver.ParseException("来源没有返回有效地址。");
          // A relative Location is resolved against the current hop before being validated.
          url = share(new URL(url, location).toString());
          id = identifier(url);
          // The id is cached under the original pasted text, so a later call with the same text
          // skips the network.
          if (!id.isEmpty()) { remember(input, id); return id; }
          continue;
        }
        if (code != HttpURLConnection.HTTP_OK)
          throw new MediaResolver.ParseException(code == 429 ?
              "抖音分享页请求较频繁，请稍后重试。" :
              "抖音分享页暂时不可访问，请稍后重试。");
        String html = MediaResolver.read(connection.getInputStream(), 4 * 1024 * 1024);
        Matcher match = Pattern.compile("\"aweme_id\"\\s*:\\s*\"(\\d{1,30})\"").matcher(html);
        if (!match.find()) throw new MediaResolver.ParseException("无法识别抖音作品，请重新复制作品分享链接。");
        id = match.group(1); remember(input, id); return id;
      } finally { connection.disconnect(); }
    }
    throw new MediaResolver.ParseException("分享链接跳转过多，请重新复制。");
  }

  JSONObject resolve(String input) throws Exception {
    // started is taken after workId, so time spent following redirects does not use up the retry
    // window.
    String id = workId(input); long started = clock.millis();
    for (int attempt = 0; ; attempt++) {
      HttpURLConnection connection = null;
      try {
        connection = connections.open(new URL("https://api.example/douyin/video/"));
        MediaResolver.setup(connection, "https://www.douyin.com/");
        connection.setConnectTimeout(12_000); connection.setReadTimeout(25_000);
        connection.setRequestMethod("POST"); connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Accept", "application/json");
        byte[] body = new JSONObject().put("aweme_id", id)
            .toString().getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(body.length);
        try (OutputStream output = connection.getOutputStream()) { output.write(body); }
        int code = connection.getResponseCode();
        // Rate limiting is never retried, unlike the gateway codes below.
        if (code == 429) throw new MediaResolver.ParseException("抖音解析请求较频繁，请稍后再试。");
        if (code == 502 || code == 503 || code == 504) {
          // Only attempt 0 may retry, so there are at most two requests: a 503 two seconds in
          // triggers one more try, and a second 503 throws.
          if (attempt == 0 && clock.millis() - started < RETRY_WINDOW) continue;
          throw new MediaResolver.ParseException("抖音解析服务暂时繁忙，请稍后重试。");
        }
        if (code != HttpURLConnection.HTTP_OK)
          throw new MediaResolver.ParseException("抖音解析服务暂时不可用（" + code + "），请稍后重试。");
        JSONObject json;
        try { json = new JSONObject(MediaResolver.read(connection.getInputStream(), 8 * 1024 * 1024)); }
        catch (JSONException error) { throw new MediaResolver.ParseException("解析服务返回异常，请稍后重试。"); }
        return MediaResolver.parsePayload(json, input);
      } catch (IOException error) {
        // Timeouts and dropped connections follow the same single-retry rule as gateway errors.
        if (attempt == 0 && clock.millis() - started < RETRY_WINDOW) continue;
        throw new MediaResolver.ParseException("连接抖音解析服务超时或中断，请检查网络后重试。");
      } finally { if (connection != null) connection.disconnect(); }
    }
  }
  /**
   * Pairs a cached id with the clock time it was stored.
   */
  private static final class Entry { final String id; final long at; Entry(String id, long at) { this.id = id; this.at = at; } }
}
