/*
 * Runs a PreviewServer against a local HttpServer that serves a fixed 1000-byte body. Three
 * collaborators are injected: an asset loader that knows only index.html, a connection opener that
 * sends every media request to that upstream with the Range it was given, and a motion preparer
 * that counts its calls and writes the body to a temporary file. Raw sockets control the Host
 * header and exact path; HttpURLConnection covers proxied media.
 */
package com.yu.rain;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class PreviewServerTest {
    private HttpServer upstream;
    private PreviewServer previews;
    /**
     * Tests change these mid-run so the upstream answers with another Content-Type or with a fixed
     * partial reply.
     */
    private String upstreamType = "video/mp4", upstreamRange;
    /**
     * Counts motion preparations, so a test can prove a clip is prepared only once.
     */
    private final AtomicInteger prepared = new AtomicInteger();
    private final byte[] media = new byte[1000];

    @Before public void start() throws Exception {
        // Byte i holds i modulo 256, so different ranges of the body differ.
        for (int i = 0; i < media.length; i++) media[i] = (byte) i;
        // Port 0 lets the system pick a free port, read back from getAddress.
        upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upstream.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", upstreamType);
            exchange.getResponseHeaders().set("ETag", "\"m\"");
            // With upstreamRange set, the upstream ignores the request's Range and always sends
            // bytes 0 to 9 under that Content-Range, letting tests check how the preview server
            // treats a reply that does or does not match what was asked.
            if (upstreamRange != null) {
                exchange.getResponseHeaders().set("Content-Range", upstreamRange);
                exchange.sendResponseHeaders(206, 10);
                try (OutputStream out = exchange.getResponseBody()) { out.write(media, 0, 10); }
                return;
            }
            exchange.sendResponseHeaders(200, media.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(media); }
        });
        upstream.start();
        File motion = Files.createTempFile("motion", ".mp4").toFile();
        previews = new PreviewServer(name -> {
            if (!name.equals("index.html")) throw new IOException("no asset");
            return new ByteArrayInputStream("<!doctype html>".getBytes(StandardCharsets.UTF_8));
        }, (url, referer, range, validator) -> {
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + upstream.getAddress().getPort() + "/").openConnection();
            if (range != null) connection.setRequestProperty("Range", range);
            return connection;
        }, (url, referer) -> {
            prepared.incrementAndGet();
            Files.write(motion.toPath(), media);
            return motion;
        });
    }

    @After public void stop() { previews.close(); upstream.stop(0); }

    private String raw(String request) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", new URL(previews.origin()).getPort())) {
            socket.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
            InputStream input = socket.getInputStream();
            // readAllBytes waits until the server closes the connection; ISO-8859-1 maps each byte
            // to one char, and only the status line is kept.
            return new String(input.readAllBytes(), StandardCharsets.ISO_8859_1).split("\r\n")[0];
        }
    }

    private String get(String path, String... headers) throws IOException {
        // The request is written by hand so the Host header and the path reach the server exactly
        // as given.
        StringBuilder request = new StringBuilder("GET " + path + " HTTP/1.1\r\n");
        for (String header : headers) request.append(header).append("\r\n");
        return raw(request.append("\r\n").toString());
    }

    @Test public void onlyLocalSameOriginRequestsForTheSessionPathAreServed() throws Exception {
        String path = new URL(previews.base()).getPath(), host = "Host: 127.0.0.1:" + new URL(previews.origin()).getPort();
        // Only the session path with the server's own Host is served; a foreign Host, a foreign
        // Origin or a cross-site fetch gets 403, and a POST gets 405.
        assertEquals("HTTP/1.1 200 OK", get(path + "index.html", host));
        assertEquals("HTTP/1.1 403 Error", get(path + "index.html", "Host: evil.example"));
        assertEquals("HTTP/1.1 403 Error", get(path + "index.html", host, "Origin: https://evil.example"));
        assertEquals("HTTP/1.1 403 Error", get(path + "index.html", host, "Sec-Fetch-Site: cross-site"));
        assertEquals("HTTP/1.1 405 Error", raw("POST " + path + "index.html HTTP/1.1\r\n" + host + "\r\n\r\n"));
        // Another session, dot segments, a query string, percent-encoding, an unknown media id and
        // an unknown asset all get 404.
        for (String bad : new String[]{"/s/other/index.html", path + "../index.html", path + "index.html?x", path + "%69ndex.html", path + "media/unknown", path + "missing.js"})
            assertEquals(bad, "HTTP/1.1 404 Error", get(bad, host));
    }

    @Test public void registeredMediaIsProxiedWithCheckedRanges() throws Exception {
        // Plain http media is refused at registration.
        assertThrows(Exception.class, () -> previews.register("http://media.example/a.mp4", ""));
        String preview = previews.register("https://media.example/a.mp4", "https://ref.example/");
        // Registering the same URL again, even with another referer, returns the same preview
        // address, and restore maps it back.
        assertEquals(preview, previews.register("https://media.example/a.mp4", ""));
        assertEquals("https://media.example/a.mp4", previews.restore(preview));
        HttpURLConnection whole = (HttpURLConnection) new URL(preview).openConnection();
        assertEquals(1000, whole.getInputStream().readAllBytes().length);
        // The upstream now always sends bytes 0 to 9: a request for exactly those gets 206, a
        // request for 10 to 19 gets 502 because the reply does not match, and a multi-range
        // request gets 416.
        upstreamRange = "bytes 0-9/1000";
        HttpURLConnection part = (HttpURLConnection) new URL(preview).openConnection();
        part.setRequestProperty("Range", "bytes=0-9");
        assertEquals(206, part.getResponseCode());
        HttpURLConnection wrong = (HttpURLConnection) new URL(preview).openConnection();
        wrong.setRequestProperty("Range", "bytes=10-19");
        assertEquals(502, wrong.getResponseCode());
        HttpURLConnection multi = (HttpURLConnection) new URL(preview).openConnection();
        multi.setRequestProperty("Range", "bytes=0-1,5-6");
        assertEquals(416, multi.getResponseCode());
        upstreamRange = null;
        // A full reply typed as HTML rather than media is rejected with 502.
        upstreamType = "text/html";
        assertEquals(502, ((HttpURLConnection) new URL(preview).openConnection()).getResponseCode());
        // reset forgets every registration, so restoring an old preview address fails with an
        // "expired" message.
        previews.reset();
        assertTrue(assertThrows(IOException.class, () -> previews.restore(preview)).getMessage().contains("expired"));
    }

    @Test public void motionClipsArePreparedOnceAndServedFromTheFile() throws Exception {
        // The third argument marks a motion clip, served from the prepared file instead of being
        // proxied.
        String motion = previews.register("https://media.example/a.mov", "", true);
        HttpURLConnection first = (HttpURLConnection) new URL(motion).openConnection();
        // A suffix range of 100 over the 1000-byte file is 1000 - 100 = 900 up to 999.
        first.setRequestProperty("Range", "bytes=-100");
        assertEquals(206, first.getResponseCode());
        assertEquals("bytes 900-999/1000", first.getHeaderField("Content-Range"));
        assertEquals(100, first.getInputStream().readAllBytes().length);
        HttpURLConnection again = (HttpURLConnection) new URL(motion).openConnection();
        // A start past the end gets 416; the file from the first request is reused, so the
        // preparer ran once.
        again.setRequestProperty("Range", "bytes=2000-");
        assertEquals(416, again.getResponseCode());
        assertEquals(1, prepared.get());
    }
}
