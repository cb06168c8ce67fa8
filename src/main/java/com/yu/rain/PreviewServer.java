/*
 * Runs a small HTTP server on the loopback interface that serves bundled assets and streams media
 * from HTTPS URLs registered ahead of time. Callers register a source URL and get back a preview
 * URL under a random per-session path; a client that requests that path is served through `serve`.
 * Plain media is proxied through the `Opener`, and motion items are prepared once into a file and
 * served with byte ranges. The maps `media` and `urls` are shared between registering callers and
 * client threads. `reset` drops every registration, and `close` also stops the listener, the
 * sockets and the worker pool.
 */
package com.yu.rain;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import static java.nio.charset.StandardCharsets.US_ASCII;

/** Loopback-only media server: exact GET/HEAD, registered HTTPS URLs only, no request-controlled upstream authority. */
final class PreviewServer implements Closeable {
    /**
     * Opens a bundled asset by its path relative to the session path; any exception it throws
     * becomes a 404.
     */
    interface Assets { InputStream open(String path) throws Exception; }
    /**
     * Receives the client's raw Range and If-Range values, which `serve` has already checked, so
     * the upstream request can honour them.
     */
    interface Opener { HttpURLConnection open(String url, String referer, String range, String validator) throws Exception; }
    /**
     * Turns a registered source into a local file that `serveFile` then serves as `video/mp4`.
     */
    interface MotionCache { File prepare(String url, String referer) throws Exception; }
    private static final class Media {
        /**
         * `reset` clears `active` to cancel the item, interrupts `preparing` while a preparation
         * runs, and deletes `cached` once a file exists.
         */
        final String url, referer; final boolean motion; volatile boolean active = true; volatile File cached; volatile Thread preparing;
        Media(String url, String referer, boolean motion) { this.url = url; this.referer = referer; this.motion = motion; }
    }
    /**
     * `media` maps an id of the form `media/<token>` to its item, and `urls` maps a source URL
     * (with `#motion` appended for motion items) to the preview URL already issued, so
     * re-registering returns the same URL. `close` and `reset` use `sockets` and `upstreams` to
     * abort transfers in progress.
     */
    private final Assets assets; private final Opener opener; private final MotionCache motionCache; private final ServerSocket listener; private final String base; private final String origin; private final String path; private final Map<String, Media> media = new ConcurrentHashMap<>(); private final Map<String, String> urls = new ConcurrentHashMap<>(); private final Set<Socket> sockets = Collections.newSetFromMap(new ConcurrentHashMap<>()); private final Set<HttpURLConnection> upstreams = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * A SynchronousQueue never queues work, so at most 6 requests run at once and the next
     * `execute` is rejected at once; idle threads exit after 30 seconds.
     */
    private final ThreadPoolExecutor clients = new ThreadPoolExecutor(0, 6, 30L, TimeUnit.SECONDS, new SynchronousQueue<>(), runnable -> { Thread thread = new Thread(runnable, "rain-preview-stream"); thread.setDaemon(true); return thread; }); private volatile boolean closed;

    PreviewServer(Assets assets, Opener opener) throws IOException { this(assets, opener, null); }
    PreviewServer(Assets assets, Opener opener, MotionCache motionCache) throws IOException {
        this.assets = assets; this.opener = opener; this.motionCache = motionCache; listener = new ServerSocket(0, 12, InetAddress.getByName("127.0.0.1")); origin = "http://127.0.0.1:" + listener.getLocalPort(); path = "/s/" + token() + "/"; base = origin + path;
        // A request that arrives while all six workers are busy gets an immediate 503 with
        // `Retry-After: 1` on the listener thread instead of waiting. An accept failure after
        // `close` ends the loop; any other failure is ignored and accepting continues.
        Thread thread = new Thread(() -> { while (!closed) { try { Socket socket = listener.accept(); sockets.add(socket); try { clients.execute(() -> serve(socket)); } catch (RejectedExecutionException refused) { sockets.remove(socket); try { OutputStream output = socket.getOutputStream(); output.write(start(503, "text/plain").append("Retry-After: 1\r\nContent-Length: 0\r\n\r\n").toString().getBytes(US_ASCII)); output.flush(); } finally { socket.close(); } } } catch (IOException e) { if (closed) return; } } }, "rain-preview-listener");
        thread.setDaemon(true); thread.start();
    }
    /**
     * Turns 32 random bytes into 64 lowercase hex characters.
     */
    private static String token() { byte[] value = new byte[32]; new SecureRandom().nextBytes(value); StringBuilder text = new StringBuilder(); for (byte item : value) text.append(String.format(Locale.ROOT, "%02x", item & 255)); return text.toString(); }
    /**
     * `owns` is a plain prefix test, so any string starting with `base` passes, registered or not.
     */
    String base() { return base; } String origin() { return origin; } boolean owns(String url) { return url != null && url.startsWith(base); }
    synchronized String register(String url, String referer) throws Exception { return register(url, referer, false); }
    /**
     * Synchronized so that two callers registering the same URL cannot both miss the `urls` lookup
     * and issue two ids.
     */
    synchronized String register(String url, String referer, boolean motionPhoto) throws Exception {
        // An empty or null URL yields "" rather than an error.
        if (url == null || url.isEmpty()) return "";
        // Only https URLs with a host and no user-info are accepted.
        URI uri = new URI(url); if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null) throw new IOException("Invalid preview URL");
        // The `#motion` suffix keys motion and plain registrations of one URL apart, so each mode
        // gets its own id. The limit of 2000 counts every item since the last `reset`.
        String existing = urls.get(url + (motionPhoto ? "#motion" : "")); if (existing != null) return existing; if (media.size() >= 2000) throw new IOException("Too many preview items");
        String id = "media/" + token(); media.put(id, new Media(url, referer, motionPhoto)); String exact = base + id; urls.put(url + (motionPhoto ? "#motion" : ""), exact); return exact;
    }
    /**
     * Strips the session prefix to get the id; a well-formed URL whose id was cleared by `reset`
     * reports the session as expired.
     */
    String restore(String preview) throws IOException { if (!owns(preview)) throw new IOException("Media was not issued by this preview session"); Media item = media.get(preview.substring(base.length())); if (item == null) throw new IOException("Preview session expired"); return item.url; }
    /**
     * True if the URL is registered in either mode.
     */
    boolean registered(String url) { return urls.containsKey(url) || urls.containsKey(url + "#motion"); }
    /**
     * Marks items inactive before clearing the maps so a preparation that is still running sees
     * `!item.active` and discards its file. Disconnecting the upstreams ends proxied streams in
     * progress.
     */
    void reset() { for (Media item : media.values()) { item.active = false; Thread preparing = item.preparing; if (preparing != null) preparing.interrupt(); if (item.cached != null) item.cached.delete(); } media.clear(); urls.clear(); for (HttpURLConnection connection : upstreams) connection.disconnect(); }
    /**
     * Reads one CRLF-terminated line and returns it without the CR. `remaining` is a single
     * counter shared by the request line and all headers, so the whole head is capped at 16384
     * bytes. NUL and non-ASCII bytes are rejected, and end of stream before CRLF throws.
     */
    private static String line(InputStream input, int[] remaining) throws IOException { ByteArrayOutputStream output = new ByteArrayOutputStream(); int previous = -1; while (true) { int value = input.read(); if (value < 0) throw new EOFException(); if (--remaining[0] < 0) throw new IOException("Headers too large"); if (previous == '\r' && value == '\n') { byte[] bytes = output.toByteArray(); return new String(bytes, 0, bytes.length - 1, US_ASCII); } if (value == 0 || value > 127) throw new IOException("Invalid HTTP header"); output.write(value); previous = value; } }
    /**
     * Every exception is swallowed; if headers were already sent, the client just sees the
     * connection close.
     */
    private void serve(Socket socket) { HttpURLConnection connection = null; try (socket) {
        // The request line must split into exactly three parts, so extra spaces also produce 405.
        socket.setSoTimeout(15000); InputStream input = new BufferedInputStream(socket.getInputStream()); OutputStream output = new BufferedOutputStream(socket.getOutputStream()); int[] budget = {16384}; String[] request = line(input, budget).split(" "); if (request.length != 3 || (!request[0].equals("GET") && !request[0].equals("HEAD")) || !request[2].equals("HTTP/1.1")) { reply(output, 405, "text/plain", new byte[0], false); return; }
        // Header names are lower-cased, and a repeated name throws, closing the socket with no
        // response.
        Map<String, String> headers = new HashMap<>(); for (String line; !(line = line(input, budget)).isEmpty();) { int colon = line.indexOf(':'); if (colon <= 0) throw new IOException("Invalid header"); if (headers.put(line.substring(0, colon).toLowerCase(Locale.ROOT), line.substring(colon + 1).trim()) != null) throw new IOException("Repeated header"); }
        if (!("127.0.0.1:" + listener.getLocalPort()).equals(headers.get("host")) || (headers.containsKey("origin") && !origin.equals(headers.get("origin"))) || "cross-site".equals(headers.get("sec-fetch-site"))) { reply(output, 403, "text/plain", new byte[0], false); return; }
        // Rejecting `%` means no percent-decoding is ever needed, and rejecting `..`, `\` and `?`
        // keeps the asset path a plain relative name.
        String requestPath = request[1]; if (!requestPath.startsWith(path) || requestPath.contains("?") || requestPath.contains("%") || requestPath.contains("..") || requestPath.contains("\\")) { reply(output, 404, "text/plain", new byte[0], false); return; } boolean head = request[0].equals("HEAD"); String assetPath = requestPath.substring(path.length()); Media item = media.get(assetPath);
        // Unknown `media/` ids never reach `assets`. Other paths are read fully into memory, up to
        // 8,388,608 bytes, and any failure, including an oversize asset, becomes 404.
        if (item == null) { if (assetPath.startsWith("media/") || !assetPath.matches("[a-zA-Z0-9_./-]+")) { reply(output, 404, "text/plain", new byte[0], head); return; } try (InputStream asset = assets.open(assetPath); ByteArrayOutputStream buffered = new ByteArrayOutputStream()) { byte[] buffer = new byte[16384]; for (int read; (read = asset.read(buffer)) != -1;) { if (buffered.size() + read > 8_388_608) throw new IOException("Asset too large"); buffered.write(buffer, 0, read); } reply(output, 200, mime(assetPath), buffered.toByteArray(), head); } catch (Exception e) { reply(output, 404, "text/plain", new byte[0], head); } return; }
        // Accepts only a single range such as `bytes=0-99`, `bytes=100-` or `bytes=-500`;
        // multi-range or malformed values get 416.
        String range = headers.get("range"), validator = headers.get("if-range"); if (range != null && (!range.matches("bytes=(?:[0-9]{1,18}-[0-9]{0,18}|-[0-9]{1,18})") || range.equals("bytes=-"))) { reply(output, 416, "text/plain", new byte[0], head); return; } if (validator != null && (validator.length() > 512 || validator.indexOf('\r') >= 0 || validator.indexOf('\n') >= 0)) throw new IOException("Invalid validator");
        // Locking on the item makes concurrent requests for one motion item wait for a single
        // preparation. If the server closed or the item was reset meanwhile, the new file is
        // deleted instead of kept; it is stored before that check, so a reset running at the same
        // moment either deletes it itself or is seen here. With no `motionCache`, motion items
        // fall through to plain proxying.
        if (item.motion && motionCache != null) { synchronized (item) { if (!item.active) throw new IOException("Expired"); if (item.cached == null) { item.preparing = Thread.currentThread(); try { File prepared = motionCache.prepare(item.url, item.referer); item.cached = prepared; if (closed || !item.active) { prepared.delete(); throw new IOException("Expired"); } } finally { item.preparing = null; } } } serveFile(output, item.cached, range, head); return; }
        // The connection is tracked before the `closed` check, so a `close` that runs at the same
        // moment either sees it in `upstreams` or is seen here.
        connection = opener.open(item.url, item.referer, range, validator); upstreams.add(connection); if (closed) throw new IOException("Closed"); int code = connection.getResponseCode(); if (code != 200 && code != 206 && code != 416) { reply(output, 502, "text/plain", new byte[0], head); return; }
        // A 206 must cover exactly the requested range, and only image, audio, video or
        // octet-stream types pass; `mimeType` is the type without its parameters. Streaming
        // stops when the server closes, and more bytes than the declared Content-Length throw.
        String responseRange = connection.getHeaderField("Content-Range"); if (code == 206 && !validPartial(responseRange, connection.getContentLengthLong(), range)) { reply(output, 502, "text/plain", new byte[0], head); return; } String type = connection.getContentType(); if (type == null) type = "application/octet-stream"; String mimeType = type.split(";", 2)[0].trim().toLowerCase(Locale.ROOT); if (!(mimeType.startsWith("video/") || mimeType.startsWith("audio/") || Arrays.asList("image/jpeg", "image/png", "image/webp", "image/gif", "image/avif", "image/heic", "image/heif", "application/octet-stream").contains(mimeType))) { reply(output, 502, "text/plain", new byte[0], head); return; } long length = connection.getContentLengthLong(); StringBuilder response = start(code, type); if (length >= 0) response.append("Content-Length: ").append(length).append("\r\n"); for (String header : new String[]{"Content-Range", "Accept-Ranges", "ETag", "Last-Modified"}) { String value = connection.getHeaderField(header); if (value != null && value.length() < 1024 && !value.contains("\r") && !value.contains("\n")) response.append(header).append(": ").append(value).append("\r\n"); } output.write(response.append("\r\n").toString().getBytes(US_ASCII)); output.flush(); if (head || code == 416) return; try (InputStream upstream = connection.getInputStream()) { byte[] buffer = new byte[65536]; long sent = 0; for (int read; !closed && (read = upstream.read(buffer)) != -1;) { if (length >= 0 && sent + read > length) throw new IOException("Upstream size mismatch"); output.write(buffer, 0, read); output.flush(); sent += read; } }
    } catch (Exception ignored) { } finally { if (connection != null) { upstreams.remove(connection); connection.disconnect(); } sockets.remove(socket); } }
    /**
     * Checks the upstream Content-Range against what the client asked for. Example: request
     * `bytes=-500` with total 2000 gives wantedStart 1500 and wantedEnd 1999, so `bytes
     * 1500-1999/2000` with length 500 is accepted. An open end is clamped to total-1, and a parse
     * overflow returns false.
     */
    private static boolean validPartial(String value, long length, String requested) { if (value == null || requested == null || !value.matches("bytes [0-9]{1,19}-[0-9]{1,19}/[0-9]{1,19}")) return false; try { String[] parts = value.substring(6).split("[-/]"); long start = Long.parseLong(parts[0]), end = Long.parseLong(parts[1]), total = Long.parseLong(parts[2]); if (start < 0 || end < start || total <= end || (length >= 0 && length != end - start + 1)) return false; String[] asked = requested.substring(6).split("-", -1); long wantedStart, wantedEnd; if (asked[0].isEmpty()) { long suffix = Long.parseLong(asked[1]); if (suffix <= 0) return false; wantedStart = Math.max(0, total - suffix); wantedEnd = total - 1; } else { wantedStart = Long.parseLong(asked[0]); wantedEnd = asked[1].isEmpty() ? total - 1 : Math.min(total - 1, Long.parseLong(asked[1])); } return start == wantedStart && end == wantedEnd; } catch (RuntimeException ignored) { return false; } }
    private static void serveFile(OutputStream output, File file, String requested, boolean head) throws IOException { long total = file.length(); long start = 0, end = total - 1; int code = 200; if (requested != null) { String[] range = requested.substring(6).split("-", -1); try { if (range[0].isEmpty()) { long suffix = Long.parseLong(range[1]); if (suffix <= 0) throw new IOException("Invalid range"); start = Math.max(0, total - suffix); } else { start = Long.parseLong(range[0]); if (!range[1].isEmpty()) end = Math.min(end, Long.parseLong(range[1])); } if (start > end || start >= total) throw new IOException("Unsatisfiable range"); code = 206; } catch (Exception ignored) { output.write(start(416, "video/mp4").append("Content-Range: bytes */").append(total).append("\r\nContent-Length: 0\r\n\r\n").toString().getBytes(US_ASCII)); output.flush(); return; } } long remaining = end - start + 1; StringBuilder headers = start(code, "video/mp4").append("Accept-Ranges: bytes\r\nContent-Length: ").append(remaining).append("\r\n"); if (code == 206) headers.append("Content-Range: bytes ").append(start).append('-').append(end).append('/').append(total).append("\r\n"); output.write(headers.append("\r\n").toString().getBytes(US_ASCII)); if (!head) try (RandomAccessFile input = new RandomAccessFile(file, "r")) { input.seek(start); byte[] buffer = new byte[65536]; while (remaining > 0) { int read = input.read(buffer, 0, (int) Math.min(buffer.length, remaining)); if (read < 0) throw new EOFException(); output.write(buffer, 0, read); remaining -= read; } } output.flush(); }
    /**
     * Picks the type by suffix alone; anything unlisted is served as octet-stream, which nosniff
     * keeps from being reinterpreted.
     */
    private static String mime(String path) { return path.endsWith(".js") ? "application/javascript" : path.endsWith(".css") ? "text/css" : path.endsWith(".woff2") ? "font/woff2" : path.endsWith(".ttf") ? "font/ttf" : path.endsWith(".svg") ? "image/svg+xml" : path.endsWith(".png") ? "image/png" : path.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream"; }
    /**
     * Every response closes the connection, so each socket carries exactly one request. CR and LF
     * are stripped from the type so an upstream Content-Type cannot add header lines.
     */
    private static StringBuilder start(int code, String type) { return new StringBuilder("HTTP/1.1 ").append(code).append(code == 200 ? " OK" : code == 206 ? " Partial Content" : " Error").append("\r\nContent-Type: ").append(type.replace("\r", "").replace("\n", "")).append("\r\nCache-Control: no-store\r\nX-Content-Type-Options: nosniff\r\nCross-Origin-Resource-Policy: same-origin\r\nConnection: close\r\n"); }
    /**
     * HEAD still reports the body's length but sends no body.
     */
    private static void reply(OutputStream output, int code, String type, byte[] body, boolean head) throws IOException { output.write(start(code, type).append("Content-Length: ").append(body.length).append("\r\n\r\n").toString().getBytes(US_ASCII)); if (!head) output.write(body); output.flush(); }
    /**
     * `closed` is set first so the listener loop and streaming loops stop instead of treating the
     * closes below as errors. `shutdownNow` interrupts the workers, and `reset` then deletes
     * cached files.
     */
    @Override public void close() { closed = true; try { listener.close(); } catch (IOException ignored) { } for (Socket socket : sockets) try { socket.close(); } catch (IOException ignored) { } for (HttpURLConnection connection : upstreams) connection.disconnect(); clients.shutdownNow(); reset(); }
}
