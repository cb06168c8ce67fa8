/*
 * Downloads one media resource over HTTP into a file and returns the MIME type that the supplied
 * Detect derives from its first bytes. For videos, a first 64 KiB range request learns the total
 * size and ETag. Large files with a strong ETag are then fetched as concurrent byte ranges written
 * into a pre-sized file. Any range failure, and for videos any IOException other than SizeFailure,
 * restarts as one plain request streamed in order. Content-type, encoding and size checks apply on
 * every path, and progress reports are throttled to one per 120 ms.
 */
package com.yu.rain;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MediaDownload {
    interface Detect {
        /**
         * Returning null rejects the content, and every caller turns that into an "Invalid media
         * file" IOException; length may be less than 64 but never more.
         */
        String mime(byte[] bytes, int length, String type);
    }

    interface Open {
        /**
         * Called here with both arguments null for a whole-file request, or with a
         * "bytes=first-last" string and for parallel parts with the probe's ETag as ifRange.
         */
        HttpURLConnection open(String range, String ifRange) throws Exception;
    }

    interface Progress {
        /**
         * On the single-stream path total is the Content-Length, which is -1 when the server sent
         * none.
         */
        void update(long received, long total);
    }

    /**
     * Thrown by single for any status other than 200 or 206, so status holds the rejected HTTP
     * code.
     */
    static final class SourceFailure extends IOException {
        final int status;

        SourceFailure(int value) {
            super("Media source HTTP " + value);
            status = value;
        }
    }

    /**
     * Never triggers the plain-request fallback in downloadConfigured, because a retry would fail
     * the same limit.
     */
    static final class SizeFailure extends IOException {
        final long size;
        final long limit;

        SizeFailure(long total, long maxBytes) {
            super("Media exceeds size limit");
            size = total;
            limit = maxBytes;
        }
    }

    /**
     * Size of the video probe; it matches the hard-coded "bytes=0-65535" request in attempt.
     */
    private static final int BLOCK = 65536;
    private static final int MAX_WORKERS = 32;

    private static final Pattern RANGE = Pattern
            .compile("bytes (\\d+)-(\\d+)/(\\d+)");
    /**
     * 4 MiB; smaller videos are never split into ranges.
     */
    private static final long PARALLEL_MIN = 4L << 20;

    static String download(Open open, Detect detector, String type, File file,
                           long maxBytes, Progress progress) throws Exception {
        // Ordinary downloads keep the caller's size limit and use at most 32 parts on 32 threads.
        return downloadConfigured(open, detector, type, file, maxBytes, progress,
                32, MAX_WORKERS);
    }

    static String downloadCloud(Open open, Detect detector, File file, Progress progress) throws Exception {
        // Always treated as video with no size limit, split into at most 512 parts on at most 64
        // threads.
        return downloadConfigured(open, detector, "video", file, Long.MAX_VALUE, progress,
                512, 64);
    }

    private static String downloadConfigured(Open open, Detect detector,
                                             String type, File file, long maxBytes, Progress progress,
                                             int configuredParts, int configuredWorkers) throws Exception {
        try {
            return attempt(open, detector, type, file, maxBytes, progress, configuredParts, configuredWorkers);
        } catch (IOException ordinary) {
            // Size failures, non-video types and an interrupted thread rethrow at once; every
            // other IOException from a video attempt falls through to one plain request.
            if (ordinary instanceof SizeFailure
                    || !type.equals("video")
                    || Thread.currentThread().isInterrupted()) throw ordinary;
        }
        // Removes whatever the failed attempt wrote, including a file already stretched to its
        // full length, before streaming from the start.
        file.delete();
        HttpURLConnection fallback = open.open(null, null);
        try {
            return single(fallback, detector, type, file, maxBytes, progress);
        } finally {
            fallback.disconnect();
        }
    }

    private static String attempt(Open open, Detect detector, String type,
                                  File file, long maxBytes, Progress progress, int configuredParts, int configuredWorkers) throws Exception {
        // Videos are probed with a first block request to learn the total size and ETag
        HttpURLConnection first = open.open(
                type.equals("video") ? "bytes=0-65535" : null, null);
        try {
            // The server ignored the Range header and sent the whole body, so this response is
            // streamed as it is.
            if (first.getResponseCode() == HttpURLConnection.HTTP_OK)
                return single(first, detector, type, file, maxBytes, progress);
            // For a non-video type or a status other than 206, a fresh whole-file request lets
            // single accept 200 or report the status as SourceFailure.
            if (first.getResponseCode() != 206 || !type.equals("video")) {
                first.disconnect();
                first = open.open(null, null);
                return single(first, detector, type, file, maxBytes, progress);
            }
            long[] bounds = range(first);
            long total = bounds[2];
            if (total > maxBytes) throw new SizeFailure(total, maxBytes);
            if (progress != null) progress.update(0, total);
            // The probe must start at 0 and end at min(65536, total) - 1; for a 10,000-byte file
            // the last byte must be 9,999.
            if (bounds[0] != 0 || bounds[1] != Math.min(BLOCK, total) - 1) {
                throw new IOException("Invalid media range");
            }
            String etag = first.getHeaderField("ETag");
            // Parallel ranges only for large files with a strong, well-formed ETag
            if (total < PARALLEL_MIN || etag == null
                    || !etag.startsWith("\"") || !etag.endsWith("\"")
                    || etag.indexOf('\r') >= 0 || etag.indexOf('\n') >= 0) {
                first.disconnect();
                first = open.open(null, null);
                return single(first, detector, type, file, maxBytes, progress);
            }
            checkType(first);
            // Total is at least PARALLEL_MIN here, so the prefix is always the full 65,536-byte
            // block.
            byte[] prefix = new byte[(int) (bounds[1] + 1)];
            try (InputStream input = first.getInputStream()) {
                // readExact also fails if the body runs past the block, so an over-long probe is
                // rejected.
                readExact(input, prefix);
            }
            String mime = detector.mime(prefix,
                    Math.min(prefix.length, 64), type);
            if (mime == null) throw new IOException("Invalid media file");
            first.disconnect();
            // Pre-sizing lets every worker seek straight to its own offset; the probe bytes fill
            // offsets 0 to 65,535.
            try (RandomAccessFile output = new RandomAccessFile(file, "rw")) {
                output.setLength(total);
                output.write(prefix);
            }
            try {
                parallel(open, file, total, prefix.length, etag,
                        progress, configuredParts, configuredWorkers);
            } catch (RangeFailure ranged) {
                first = open.open(null, null);
                return single(first, detector, type, file, maxBytes, progress);
            }
            return mime;
        } finally {
            first.disconnect();
        }
    }

    private static String single(HttpURLConnection response, Detect detector,
                                 String type, File file, long maxBytes, Progress progress) throws Exception {
        // A 206 is accepted only when it covers the whole file, e.g. "bytes 0-999/1000".
        int code = response.getResponseCode();
        if (code == 206) {
            long[] full = range(response);
            if (full[0] != 0 || full[1] != full[2] - 1) {
                throw new IOException("Source returned only part of the full file");
            }
        } else if (code != HttpURLConnection.HTTP_OK) {
            throw new SourceFailure(code);
        }
        checkType(response);
        // -1 when unknown, in which case only maxBytes bounds the stream.
        long expected = response.getContentLengthLong();
        if (expected > maxBytes) throw new SizeFailure(expected, maxBytes);
        if (progress != null) progress.update(0, expected);
        try (InputStream input = response.getInputStream();
             OutputStream output = new BufferedOutputStream(
                     new FileOutputStream(file), 256 * 1024)) {
            byte[] prefix = new byte[64];
            int first = 0;
            // Fills up to 64 bytes for the detector, looping because one read may return fewer.
            while (first < prefix.length) {
                int read = input.read(prefix, first, prefix.length - first);
                if (read == -1) break;
                if (read > 0) first += read;
            }
            String mime = detector.mime(prefix, first, type);
            // With maxBytes below 64, e.g. 10, a longer prefix is rejected here before anything is
            // written.
            if (mime == null || first > maxBytes) {
                throw new IOException("Invalid media file");
            }
            output.write(prefix, 0, first);
            long received = first;
            if (progress != null) progress.update(received, expected);
            byte[] buffer = new byte[256 * 1024];
            long lastRefresh = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                received += read;
                if (received > maxBytes) throw new SizeFailure(received, maxBytes);
                if (expected >= 0 && received > expected) {
                    throw new IOException("Media exceeds expected size");
                }
                output.write(buffer, 0, read);
                // Milliseconds from the monotonic clock, used to send at most one progress update
                // per 120 ms.
                long now = System.nanoTime() / 1_000_000;
                if (progress != null && now - lastRefresh >= 120) {
                    progress.update(received, expected);
                    lastRefresh = now;
                }
            }
            // A body that ends early against a known Content-Length fails instead of leaving a
            // short file.
            if (expected >= 0 && received != expected) {
                throw new IOException("Incomplete response");
            }
            output.flush();
            if (progress != null) progress.update(received, expected);
            return mime;
        }
    }

    private static void checkType(HttpURLConnection response) throws IOException {
        // Rejects playlists, DASH manifests, HTML and JSON; a missing Content-Type becomes the
        // text "null" and passes.
        String content = String.valueOf(response.getContentType())
                .toLowerCase(Locale.ROOT);
        if (content.contains("mpegurl") || content.contains("dash+xml")
                || content.contains("html") || content.contains("json")) {
            throw new IOException("Source did not return media");
        }
        String encoded = response.getHeaderField("Content-Encoding");
        // Any encoding other than identity would make byte offsets and lengths disagree with the
        // file written.
        if (encoded != null && !encoded.equalsIgnoreCase("identity")) {
            throw new IOException("Unexpected media encoding");
        }
    }

    /**
     * Returns {first, last, total} from Content-Range, e.g. "bytes 0-65535/10000000", and, when
     * Content-Length is known, requires it to equal last - first + 1 (65,536 there).
     */
    private static long[] range(HttpURLConnection response) throws IOException {
        Matcher found = RANGE.matcher(String.valueOf(
                response.getHeaderField("Content-Range")));
        if (!found.matches()) throw new IOException("Invalid media range");
        try {
            long first = Long.parseLong(found.group(1));
            long last = Long.parseLong(found.group(2));
            long total = Long.parseLong(found.group(3));
            if (first < 0 || last < first || last >= total || total <= 0) {
                throw new IOException("Invalid media range");
            }
            long length = response.getContentLengthLong();
            if (length >= 0 && length != last - first + 1) {
                throw new IOException("Invalid media length");
            }
            return new long[]{first, last, total};
        } catch (NumberFormatException invalid) {
            throw new IOException("Invalid media range");
        }
    }

    /**
     * Fills the whole array and then requires end of stream, so both a short and a long body fail.
     */
    private static void readExact(InputStream input, byte[] output)
            throws IOException {
        int total = 0;
        while (total < output.length) {
            int read = input.read(output, total, output.length - total);
            if (read == -1) break;
            if (read > 0) total += read;
        }
        if (total != output.length || input.read() != -1) {
            throw new IOException("Incomplete media range");
        }
    }

    /**
     * Uses at most 512 parts, the configured count, or one part per remaining byte, and never
     * fewer than 1; 100 remaining bytes with 512 configured give 100 parts.
     */
    private static int partCount(long total, long start, int configuredParts) {
        long remaining = Math.max(0, total - start);
        return (int) Math.max(1, Math.min(Math.min(512, configuredParts), remaining));
    }

    private static void parallel(Open open, File file, long total,
                                 long start, String etag, Progress progress, int configuredParts, int configuredWorkers) throws Exception {
        int parts = partCount(total, start, configuredParts);
        ExecutorService pool = Executors.newFixedThreadPool(
                Math.min(parts, configuredWorkers));
        CompletionService<Void> done = new ExecutorCompletionService<>(pool);
        // Holds the live part connections so the cleanup can disconnect them and unblock workers
        // stuck in a read.
        Set<HttpURLConnection> liveConnections = Collections.synchronizedSet(new HashSet<>());
        List<Future<Void>> pending = new ArrayList<>();
        // Counting starts at start because the probe prefix is already on disk.
        Counter counter = new Counter(start, total, progress);
        if (progress != null) progress.update(start, total);
        long remaining = total - start;
        try {
            for (int part = 0; part < parts; part++) {
                // Split the remaining bytes evenly, spreading the remainder across parts
                final long first = start + remaining / parts * part
                        + (remaining % parts) * part / parts;
                final long last = start + remaining / parts * (part + 1)
                        + (remaining % parts) * (part + 1) / parts - 1;
                if (first > last) break;
                pending.add(done.submit(() -> {
                    HttpURLConnection conn = open.open("bytes=" + first + "-" + last, etag);
                    liveConnections.add(conn);
                    try {
                        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                        // Each part must be a 206 carrying the same ETag as the probe; anything
                        // else means the file changed or the range was ignored.
                        if (conn.getResponseCode() != 206
                                || !etag.equals(conn.getHeaderField("ETag"))) {
                            throw new IOException("Source changed or ignored range");
                        }
                        checkType(conn);
                        long[] bounds = range(conn);
                        if (bounds[0] != first || bounds[1] != last
                                || bounds[2] != total) {
                            throw new IOException("Source range mismatch");
                        }
                        try (InputStream input = conn.getInputStream();
                             RandomAccessFile output = new RandomAccessFile(file, "rw")) {
                            output.seek(first);
                            byte[] buffer = new byte[256 * 1024];
                            int read;
                            long rangeTotal = 0;
                            while ((read = input.read(buffer)) != -1) {
                                // Lets cancel(true) in the cleanup stop a worker between reads.
                                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                                rangeTotal += read;
                                if (rangeTotal > last - first + 1) {
                                    throw new IOException("Media range too long");
                                }
                                output.write(buffer, 0, read);
                                counter.add(read);
                            }
                            if (rangeTotal != last - first + 1) {
                                throw new IOException("Incomplete media range");
                            }
                        }
                    } finally {
                        liveConnections.remove(conn);
                        conn.disconnect();
                    }
                    return null;
                }));
            }
            // Takes results in completion order; the first failed part throws and ends the wait.
            for (int i = 0; i < pending.size(); i++) done.take().get();
        } catch (ExecutionException failure) {
            // Turns a part failure into RangeFailure so attempt restarts with a plain request;
            // interruption of this thread propagates unchanged.
            throw new RangeFailure();
        } finally {
            // Cancels unfinished parts, disconnects live connections, then waits up to 40 s so
            // that no worker can still be writing when the file is deleted or reused.
            for (Future<Void> future : pending) {
                if (!future.isDone()) future.cancel(true);
            }
            synchronized (liveConnections) {
                for (HttpURLConnection conn : liveConnections) conn.disconnect();
            }
            pool.shutdownNow();
            if (!pool.awaitTermination(40, TimeUnit.SECONDS)) {
                throw new IOException("Download workers did not stop");
            }
        }
        if (progress != null) progress.update(total, total);
    }

    /**
     * Private signal from parallel to attempt that a range download failed and a plain request
     * should replace it.
     */
    private static final class RangeFailure extends IOException {
        RangeFailure() {
            super("Range download failed");
        }
    }

    /**
     * Shared by all range workers; add is synchronized, so received and the throttle time are only
     * changed under the lock.
     */
    static final class Counter {
        long received;
        final long total;
        final Progress progress;
        /**
         * Millisecond time of the last report, used to keep updates at least 120 ms apart across
         * all workers.
         */
        long last;

        Counter(long current, long total, Progress progress) {
            received = current;
            this.total = total;
            this.progress = progress;
        }

        synchronized void add(long count) {
            received += count;
            long now = System.nanoTime() / 1_000_000;
            if (progress != null && now - last >= 120) {
                last = now;
                progress.update(received, total);
            }
        }
    }
}
