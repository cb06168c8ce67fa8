/*
 * Runs MediaDownload.download against a local HTTP server that serves one shared body, honours a
 * single closed byte range only when asked to, and labels each ranged answer with an ETag picked
 * by its order. The counters ranged and whole record how many 206 and 200 answers went out, so
 * each test can tell whether the download used parallel ranges, fell back to one plain request, or
 * never asked for ranges. Open, as returned by host, sets Range and If-Range only when given.
 * Tests cover a stable ETag, a changed or weak one, a server ignoring ranges, and refusal of
 * oversize, wrong-type and failed sources.
 */
package com.yu.rain;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

public class MediaDownloadTest {
    private HttpServer server;
    /**
     * ranged also indexes the etag function; both are reset by hand when one test builds a second
     * server.
     */
    private final AtomicInteger ranged = new AtomicInteger(), whole = new AtomicInteger();
    /**
     * Served whole or sliced to every request; set before host is called.
     */
    private byte[] body;

    /** A media host: honours single ranges unless told not to; etag(n) gives the ETag of the n-th ranged answer. */
    private MediaDownload.Open host(String type, boolean ranges, java.util.function.IntFunction<String> etag) throws IOException {
        // Port 0 takes any free port; the Open lambda reads the real one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            exchange.getResponseHeaders().set("Content-Type", type);
            byte[] out = body;
            if (range != null && ranges) {
                // Expects the closed form "bytes=start-end": substring(6) drops "bytes=", e.g.
                // "bytes=0-99" gives bounds 0 and 99.
                String[] bounds = range.substring(6).split("-");
                // end is clipped to the last byte, e.g. bytes=0-1048575 on a 200,000-byte body
                // gives end 199999 and Content-Range bytes 0-199999/200000.
                int start = Integer.parseInt(bounds[0]), end = Math.min(body.length - 1, Integer.parseInt(bounds[1]));
                out = java.util.Arrays.copyOfRange(body, start, end + 1);
                // getAndIncrement makes the first ranged answer n = 0.
                exchange.getResponseHeaders().set("ETag", etag.apply(ranged.getAndIncrement()));
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
                exchange.sendResponseHeaders(206, out.length);
            } else {
                whole.incrementAndGet();
                exchange.sendResponseHeaders(200, out.length);
            }
            try (OutputStream stream = exchange.getResponseBody()) { stream.write(out); }
        });
        server.start();
        // Each call opens a new connection to /m; a null range or ifRange leaves that header
        // unset.
        return (range, ifRange) -> {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/m").openConnection();
            if (range != null) connection.setRequestProperty("Range", range);
            if (ifRange != null) connection.setRequestProperty("If-Range", ifRange);
            return connection;
        };
    }

    /**
     * Stops without delay; also called mid-test before a second server is built, and this hook
     * then stops the last one.
     */
    @After public void stop() { if (server != null) server.stop(0); }

    /**
     * A fixed seed keeps the body the same on every run; the first 12 bytes become an ftyp box
     * header, with size 24 (octal 030), type "ftyp" and brand "isom", so MIME detection sees MP4.
     */
    private static byte[] mp4(int size) {
        byte[] data = new byte[size];
        new Random(7).nextBytes(data);
        System.arraycopy("\0\0\0\030ftypisom".getBytes(), 0, data, 0, 12);
        return data;
    }

    private File target() throws IOException { File file = Files.createTempFile("download", ".mp4").toFile(); file.deleteOnExit(); return file; }

    @Test public void largeVideosWithAStrongEtagArriveInParallelRanges() throws Exception {
        // 5 << 20 is 5,242,880 bytes.
        body = mp4(5 << 20);
        File file = target();
        // Holds the last progress call: bytes received and total.
        long[] last = new long[2];
        String mime = MediaDownload.download(host("video/mp4", true, n -> "\"v1\""), MediaSaver::detectMime, "video", file,
                MediaSaver.VIDEO_LIMIT, (received, total) -> { last[0] = received; last[1] = total; });
        assertEquals("video/mp4", mime);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        // The test expects 33 ranged answers and no plain one for this body and strong ETag.
        assertEquals(33, ranged.get());
        assertEquals(0, whole.get());
        assertEquals(body.length, last[0]);
    }

    @Test public void aChangedEtagOrAWeakOneFallsBackToOnePlainRequest() throws Exception {
        body = mp4(5 << 20);
        File file = target();
        // Answers 0 to 2 carry "v1" and later ones "v2"; the change must force one plain request
        // that rewrites the whole file.
        MediaDownload.download(host("video/mp4", true, n -> n < 3 ? "\"v1\"" : "\"v2\""), MediaSaver::detectMime, "video", file, MediaSaver.VIDEO_LIMIT, null);
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals(1, whole.get());
        stop();
        whole.set(0); ranged.set(0);
        // A weak ETag (W/ prefix) stops ranging after the first answer, giving one ranged and one
        // plain answer.
        MediaDownload.download(host("video/mp4", true, n -> "W/\"weak\""), MediaSaver::detectMime, "video", file, MediaSaver.VIDEO_LIMIT, null);
        assertEquals(1, ranged.get());
        assertEquals(1, whole.get());
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }

    @Test public void serversIgnoringRangesAreReadAsTheyAre() throws Exception {
        body = mp4(200_000);
        File file = target();
        // Ranges off: the range request gets a 200 with the full body, read as is.
        assertEquals("video/mp4", MediaDownload.download(host("video/mp4", false, null), MediaSaver::detectMime, "video", file, MediaSaver.VIDEO_LIMIT, null));
        assertEquals(1, whole.get());
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
    }

    @Test public void oversizeWrongTypeAndFailedSourcesAreRefused() throws Exception {
        body = mp4(200_000);
        MediaDownload.Open open = host("video/mp4", true, n -> "\"v\"");
        // A 100,000-byte limit under a 200,000-byte body must raise SizeFailure.
        assertThrows(MediaDownload.SizeFailure.class, () -> MediaDownload.download(open, MediaSaver::detectMime, "video", target(), 100_000, null));
        stop();
        MediaDownload.Open page = host("text/html", false, null);
        // A text/html answer is refused whether a video or an image is expected.
        assertThrows(IOException.class, () -> MediaDownload.download(page, MediaSaver::detectMime, "video", target(), 1 << 20, null));
        assertThrows(IOException.class, () -> MediaDownload.download(page, MediaSaver::detectMime, "image", target(), 1 << 20, null));
        // Built before the handler is swapped; /none is matched by the "/" context.
        MediaDownload.Open missing = (range, ifRange) -> (HttpURLConnection) new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/none").openConnection();
        server.removeContext("/");
        // Length -1 sends no body, so every request gets a bare 404.
        server.createContext("/", exchange -> { exchange.sendResponseHeaders(404, -1); exchange.close(); });
        // The failure carries the HTTP status the source returned.
        assertEquals(404, assertThrows(MediaDownload.SourceFailure.class,
                () -> MediaDownload.download(missing, MediaSaver::detectMime, "image", target(), 1 << 20, null)).status);
    }
}
