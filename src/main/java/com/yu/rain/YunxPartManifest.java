/*
 * Keeps bookkeeping files beside an output file for work split into chunks. A ".plan" properties
 * file holds the total length, chunk count and chunk size, and a ".done" log is appended with one
 * line per finished chunk. writePlan writes through a temp file and a rename, while readPlan
 * returns null for a plan that is missing, unreadable or holds a non-positive value. readDone and
 * appendDone are synchronized on the class so that lines from concurrent callers do not
 * interleave, hash supplies the digests, and clear removes both files.
 */
package com.yu.rain;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

final class YunxPartManifest {
    static final class Plan {
        final long total; final int chunks; final long chunkSize;
        Plan(long total, int chunks, long chunkSize) { this.total = total; this.chunks = chunks; this.chunkSize = chunkSize; }
    }
    private static File plan(File output) { return new File(output.getPath() + ".plan"); }
    private static File done(File output) { return new File(output.getPath() + ".done"); }
    static boolean writePlan(File output, Plan value) {
        File tmp = new File(output.getPath() + ".plan.tmp");
        try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
            w.write("total=" + value.total + "\nchunks=" + value.chunks + "\nchunkSize=" + value.chunkSize + "\n");
        } catch (IOException e) { return false; }
        // Writing a temp file and then renaming it means readers never see a half-written plan. If
        // the old plan cannot be deleted, the method returns false and leaves the temp file
        // behind.
        return replace(tmp, plan(output));
    }
    static Plan readPlan(File output) {
        File file = plan(output); if (!file.isFile()) return null; Properties p = new Properties();
        try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) { p.load(r); } catch (IOException e) { return null; }
        try {
            long total = Long.parseLong(p.getProperty("total", "-1")); int chunks = Integer.parseInt(p.getProperty("chunks", "0")); long size = Long.parseLong(p.getProperty("chunkSize", "0"));
            // A missing key falls back to -1 or 0, so it yields null just like any value that is
            // zero or negative.
            return total > 0 && chunks > 0 && size > 0 ? new Plan(total, chunks, size) : null;
        } catch (NumberFormatException e) { return null; }
    }
    // each line of the done file is "<chunk index> <sha-256 hex>"
    static synchronized Map<Integer, String> readDone(File output) {
        Map<Integer, String> values = new HashMap<>(); File file = done(output); if (!file.isFile()) return values;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line; while ((line = r.readLine()) != null) {
                // Malformed lines, such as a partial last line from an interrupted append, are
                // skipped. When an index appears twice, the later line overwrites the earlier one.
                String[] parts = line.trim().split("\\s+", 2); if (parts.length != 2 || !parts[1].matches("[0-9a-fA-F]{64}")) continue;
                try { values.put(Integer.parseInt(parts[0]), parts[1].toLowerCase(Locale.ROOT)); } catch (NumberFormatException ignored) { }
            }
        } catch (IOException ignored) { }
        return values;
    }
    static synchronized void appendDone(File output, int index, String sha256) {
        // Only 64-hex digests are written, in lowercase, so every stored line passes readDone's
        // check and compares equal to hash output.
        if (sha256 == null || !sha256.matches("[0-9a-fA-F]{64}")) return;
        File file = done(output);
        try (Writer w = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) { w.write(index + " " + sha256.toLowerCase(Locale.ROOT) + "\n"); w.flush(); }
        catch (IOException ignored) { }
    }
    static String hash(File file) {
        // The file is read through a 1 MiB buffer. Any failure, including a missing file, returns
        // an empty string, which can never equal a digest stored by readDone.
        try { MessageDigest d = MessageDigest.getInstance("SHA-256"); try (InputStream in = new BufferedInputStream(new FileInputStream(file))) { byte[] b = new byte[1 << 20]; for (int n; (n = in.read(b)) != -1; ) d.update(b, 0, n); } return hex(d.digest()); }
        catch (Exception e) { return ""; }
    }
    /**
     * Each byte is masked to 0..255 and printed as two lowercase hex digits, so for example -1
     * becomes "ff".
     */
    static String hex(byte[] value) { StringBuilder s = new StringBuilder(value.length * 2); for (byte b : value) s.append(String.format(Locale.ROOT, "%02x", b & 255)); return s.toString(); }
    static void clear(File output) { plan(output).delete(); done(output).delete(); }
    /**
     * The target is deleted before the rename, so a reader can briefly find no file at all between
     * the two steps.
     */
    private static boolean replace(File source, File target) { if (target.exists() && !target.delete()) return false; return source.renameTo(target); }
}
