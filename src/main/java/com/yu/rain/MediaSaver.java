/*
 * Downloads one selected media item into the app cache, optionally converts it, and saves the
 * result to shared storage through MediaStore. save picks the download source, size limit and
 * progress text from the selection's kind and export mode. It then remuxes, merges, converts or
 * composes the working files, and hands the final file to publish. fetch wraps MediaDownload,
 * using detectMime to sniff content types and turning download failures into user-facing
 * ParseExceptions. Every save from one instance shares the same timestamped name prefix, and
 * save's finally block deletes all temporary files once publish has copied the data out.
 */
package com.yu.rain;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CancellationException;

import org.json.JSONObject;

final class MediaSaver {
    /**
     * Callers pass total 0 to mark a new phase whose size is not yet known, for example update(0,
     * 0, "正在合并原声") before a remux.
     */
    interface Progress { void update(long done, long total, String message); }

    /**
     * 8 GiB, which is 8589934592 bytes, the largest video download accepted.
     */
    static final long VIDEO_LIMIT = 8L * 1024 * 1024 * 1024;

    private final Context context;
    private final Progress progress;
    /**
     * Computed once, at construction, from the current time in ROOT locale. Several saves through
     * the same instance therefore share the prefix and differ only in their group suffix.
     */
    private final String prefix = "雨_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.ROOT).format(new Date());

    MediaSaver(Context context) { this(context, null); }

    MediaSaver(Context context, Progress progress) {
        this.context = context;
        this.progress = progress;
    }

    /**
     * Unchecked so it can be thrown from inside a Progress lambda, whose method declares no
     * exceptions. save converts it into a ParseException.
     */
    private static final class CapacityFailure extends RuntimeException {
        final long needed;
        CapacityFailure(long needed) { this.needed = needed; }
    }

    private Progress phase(String message) {
        // Every update is forwarded with the fixed phase message, discarding the message passed
        // in; fetch always passes "". With no listener this returns null, so callers must allow a
        // null Progress.
        return progress == null ? null : (done, total, ignored) -> progress.update(done, total, message);
    }

    // Fails early when the cache cannot hold the expected working copies plus a fixed reserve.
    private Progress checkedProgress(Progress next, int sourceCopies) {
        // A one-element array because the lambda can only capture effectively final locals; it
        // records whether a known total has been seen.
        boolean[] knownTotal = {false};
        return (done, total, message) -> {
            long reserve = 128L * 1024 * 1024;
            long needed = reserve;
            // Only the first update with a known total demands room for all working copies; later
            // updates only demand the reserve. For example, total 1 GiB with 3 copies needs 128
            // MiB plus 3 GiB, about 3.1 GB in the message.
            if (!knownTotal[0] && total > 0) needed = reserve + sourceCopies * total;
            if (total > 0) knownTotal[0] = true;
            if (context.getCacheDir().getUsableSpace() < needed) {
                // When the total is known, the reported amount is always the full estimate, even
                // if only the reserve check failed.
                throw new CapacityFailure(total > 0 ? reserve + sourceCopies * total : needed);
            }
            // The wrapped listener is told only after the space check passes.
            if (next != null) next.update(done, total, message);
        };
    }

    Uri save(JSONObject selection, String referer, int fallbackIndex) throws Exception {
        String kind = selection.getString("kind");
        String exportMode = selection.optString("exportMode", "original");
        // Zero-padded to at least three digits; without a group field, fallbackIndex 4 gives
        // "005".
        String group = String.format(Locale.ROOT, "%03d", selection.optInt("group", fallbackIndex + 1));
        String base = prefix + "_" + group;
        // Both checks run before any temp file is created, so a rejected selection leaves nothing
        // in the cache.
        if (!Arrays.asList("original", "silent", "audio").contains(exportMode)) {
            throw new MediaResolver.ParseException("无法识别导出方式，请重新选择。");
        }
        if (!kind.equals("video") && !exportMode.equals("original")) {
            throw new MediaResolver.ParseException("此导出方式仅支持视频。");
        }
        // Created before the try, so it always exists for the finally block. The other files start
        // as null and are deleted only if they were created.
        File media = File.createTempFile("rain-", ".media", context.getCacheDir());
        File clean = null;
        File audio = null;
        File photo = null;
        File jpeg = null;
        File video = null;
        File output = null;
        try {
            // For an audio export with its own audioUrl, only that stream is downloaded, but it
            // still goes through MediaRemux.audio below.
            boolean hasDedicatedAudio = kind.equals("video") && exportMode.equals("audio")
                    && !selection.optString("audioUrl").isEmpty();
            // Live items fetch their still image here with a 64 MiB cap, videos use VIDEO_LIMIT
            // and everything else 2 GiB. Three working copies are budgeted when a second file is
            // produced after the download (remux output or merged audio), otherwise two. Only this
            // first download is space-checked.
            String mime = fetch(hasDedicatedAudio
                            ? selection.getString("audioUrl") : selection.getString("url"),
                    hasDedicatedAudio ? "audio" : kind.equals("live") ? "image" : kind, referer,
                    media, kind.equals("live") ? 64L * 1024 * 1024 :
                            kind.equals("video") ? VIDEO_LIMIT : 2L * 1024 * 1024 * 1024,
                    checkedProgress(phase(hasDedicatedAudio || kind.equals("audio")
                            ? "正在下载音频" : kind.equals("image") || kind.equals("live")
                            ? "正在下载照片" : "正在下载视频"),
                            kind.equals("video") && (!exportMode.equals("original")
                                    || !selection.optString("audioUrl").isEmpty()) ? 3 : 2));
            if (kind.equals("video") && !exportMode.equals("original")) {
                output = File.createTempFile("rain-export-",
                        exportMode.equals("audio") ? ".m4a" : ".mp4", context.getCacheDir());
                if (progress != null) progress.update(0, 0, exportMode.equals("audio")
                        ? "正在提取视频原声" : "正在移除视频音轨");
                try {
                    if (exportMode.equals("audio")) MediaRemux.audio(media, output);
                    else MediaRemux.silent(media, output);
                } catch (Exception unsupported) {
                    throw new MediaResolver.ParseException(exportMode.equals("audio")
                            ? "此视频没有可导出的原声音轨，或音频编码不受支持；不会替换成背景音乐。"
                            : "此视频编码暂不支持无声导出，请选择原版视频。");
                }
                return publish(output, exportMode.equals("audio") ? "audio/mp4" : "video/mp4",
                        base + (exportMode.equals("audio") ? "_原声.m4a" : "_无声.mp4"),
                        exportMode.equals("audio") ? "audio" : "video");
            }
            if (kind.equals("video") && !selection.optString("audioUrl").isEmpty()) {
                audio = File.createTempFile("rain-audio-", ".m4a", context.getCacheDir());
                // The separate audio track is capped at 512 MiB and is not space-checked.
                fetch(selection.getString("audioUrl"), "audio", referer, audio,
                        512L * 1024 * 1024, phase("正在下载原声"));
                clean = File.createTempFile("rain-merged-", ".mp4", context.getCacheDir());
                if (progress != null) progress.update(0, 0, "正在合并原声");
                try {
                    MediaRemux.merge(media, audio, clean);
                } catch (Exception unsupported) {
                    throw new MediaResolver.ParseException("视频与原声合并失败，请重新解析并选择其他清晰度。");
                }
                return publish(clean, "video/mp4", base + ".mp4", kind);
            } else if (kind.equals("video") && mime.equals("video/quicktime")
                    && !selection.optString("motion").isEmpty()) {
                output = File.createTempFile("rain-short-video-", ".mp4", context.getCacheDir());
                if (progress != null) progress.update(0, 0, "正在整理动态视频");
                try { MediaRemux.mp4(media, output); }
                catch (Exception unsupported) {
                    throw new MediaResolver.ParseException("动态片段无法转为 MP4，请重新解析或选择其他作品。");
                }
                return publish(output, "video/mp4", base + ".mp4", "video");
            } else if (kind.equals("live")) {
                video = File.createTempFile("rain-motion-", ".mp4", context.getCacheDir());
                String motionMime = fetch(selection.getString("motion"), "video", referer, video,
                        256L * 1024 * 1024, phase("正在下载动态片段"));
                if (progress != null) progress.update(0, 0, "正在整理动态照片");
                File motion = video;
                if (motionMime.equals("video/quicktime")) {
                    clean = File.createTempFile("rain-remux-", ".mp4", context.getCacheDir());
                    try { MediaRemux.mp4(video, clean); }
                    catch (Exception unsupported) {
                        throw new MediaResolver.ParseException("这个动态片段无法转为动态照片，请选择照片＋短视频导出。");
                    }
                    motion = clean;
                }
                File photoSource = media;
                if (!mime.equals("image/jpeg")) {
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(media.getAbsolutePath(), bounds);
                    // The first decode only fills in dimensions. A failed read leaves non-positive
                    // sizes, and the long cast keeps the 9000 × 4000 = 36,000,000 pixel check from
                    // overflowing int.
                    if (bounds.outWidth <= 0 || bounds.outHeight <= 0
                            || (long) bounds.outWidth * bounds.outHeight > 9000L * 4000) {
                        throw new MediaResolver.ParseException("Live 图照片尺寸过大，请选择照片＋短视频导出。");
                    }
                    // The same options are reused with bounds-only turned off, so the second call
                    // allocates the full bitmap.
                    bounds.inJustDecodeBounds = false;
                    Bitmap decoded = BitmapFactory.decodeFile(media.getAbsolutePath(), bounds);
                    if (decoded == null) throw new MediaResolver.ParseException("Live 图照片无法转换，请选择照片＋短视频。");
                    jpeg = File.createTempFile("rain-photo-", ".jpg", context.getCacheDir());
                    try (OutputStream stream = new FileOutputStream(jpeg)) {
                        if (!decoded.compress(Bitmap.CompressFormat.JPEG, 96, stream)) {
                            throw new IOException("JPEG conversion failed");
                        }
                    } finally { decoded.recycle(); }
                    photoSource = jpeg;
                }
                photo = File.createTempFile("rain-live-", ".jpg", context.getCacheDir());
                // The JPEG still and the MP4 clip are both passed to MotionPhoto.compose, which
                // writes into photo; the result is saved as an image.
                MotionPhoto.compose(photoSource, motion, photo);
                return publish(photo, "image/jpeg", base + "_LIVE.jpg", "image");
            }
            // The plain case: the downloaded file is saved unchanged, and its extension comes from
            // the sniffed type. A kind other than image or audio lands in the video collection.
            return publish(media, mime, base + extension(mime), kind);
        } catch (CapacityFailure low) {
            throw new MediaResolver.ParseException("手机空间不足，保存此文件建议至少预留 "
                    + String.format(Locale.ROOT, "%.1f", low.needed / (1024.0 * 1024 * 1024))
                    + " GB 可用空间；可释放空间或选择其他清晰度。");
        } finally {
            // Runs after publish has already copied the data into MediaStore, so deleting every
            // working file does not affect the returned Uri.
            media.delete(); if (clean != null) clean.delete(); if (photo != null) photo.delete(); if (video != null) video.delete();
            if (jpeg != null) jpeg.delete();
            if (output != null) output.delete();
            if (audio != null) audio.delete();
        }
    }

    static String fetch(String url, String fallback, String referer, File target, long limit) throws Exception {
        return fetch(url, fallback, referer, target, limit, null);
    }

    static String fetch(String url, String fallback, String referer, File target,
                        long limit, Progress transferProgress) throws Exception {
        // This early call runs checkedProgress's reserve-only check before any bytes move and
        // shows the phase message at once.
        if (transferProgress != null) transferProgress.update(0, 0, "");
        try {
            return MediaDownload.download(
                    (start, end) -> {
                        // Checked before each range is opened, so an interrupted thread stops
                        // requesting more data.
                        if (Thread.currentThread().isInterrupted())
                            throw new InterruptedIOException("Download canceled");
                        return MediaResolver.open(url, referer, start, end);
                    },
                    MediaSaver::detectMime,
                    fallback,
                    target,
                    limit,
                    (done, total) -> {
                        // CancellationException is not an IOException, so none of the catches
                        // below handle it and the target is left for the caller to delete. A
                        // CapacityFailure from transferProgress passes through the same way.
                        if (Thread.currentThread().isInterrupted()) {
                            throw new CancellationException("Download canceled");
                        }
                        if (transferProgress != null)
                            transferProgress.update(done, total, "");
                    });
        } catch (MediaDownload.SizeFailure tooLarge) {
            // In each failure path below, the partial file is removed before the ParseException is
            // thrown.
            target.delete();
            throw new MediaResolver.ParseException("来源文件超过当前保存上限（" + String.format(
                    Locale.ROOT, "%.1f", tooLarge.limit / (1024.0 * 1024 * 1024))
                    + " GiB），请选择其他清晰度。");
        } catch (MediaDownload.SourceFailure bad) {
            target.delete();
            throw new MediaResolver.ParseException("来源下载请求失败（" + bad.status + "），请重新解析后重试。");
        } catch (IOException incomplete) {
            target.delete();
            throw new MediaResolver.ParseException("下载未完成，请重试或重新解析链接。");
        }
    }

    static String extension(String mime) {
        switch (mime) {
            case "image/png": return ".png";
            case "image/gif": return ".gif";
            case "image/webp": return ".webp";
            case "image/heic": return ".heic";
            case "image/avif": return ".avif";
            case "image/jpeg": return ".jpg";
            case "audio/mp4": return ".m4a";
            case "audio/mpeg": return ".mp3";
            case "audio/ogg": return ".ogg";
            case "audio/flac": return ".flac";
            case "audio/wav": return ".wav";
            case "audio/aac": return ".aac";
            case "video/quicktime": return ".mov";
            // Any type not listed, video/mp4 included, falls through to ".mp4".
            default: return ".mp4";
        }
    }

    static String ascii(byte[] data, int offset, int length) {
        // Bytes above 0x7F decode to a replacement character, so they never match the ASCII tags
        // compared in detectMime.
        return new String(data, offset, length, StandardCharsets.US_ASCII);
    }

    /**
     * Matches magic bytes only within the category named by fallback and returns null when nothing
     * matches. Each test checks length, not data.length, before reading.
     */
    static String detectMime(byte[] data, int length, String fallback) {
        if (fallback.equals("image")) {
            if (length >= 3 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8
                    && (data[2] & 0xFF) == 0xFF) return "image/jpeg";
            if (length >= 8 && (data[0] & 0xFF) == 0x89 && ascii(data, 1, 3).equals("PNG")
                    && data[4] == 0x0D && data[5] == 0x0A && data[6] == 0x1A && data[7] == 0x0A)
                return "image/png";
            if (length >= 12 && ascii(data, 0, 4).equals("RIFF") && ascii(data, 8, 4).equals("WEBP"))
                return "image/webp";
            if (length >= 6 && (ascii(data, 0, 6).equals("GIF87a") || ascii(data, 0, 6).equals("GIF89a")))
                return "image/gif";
            // In ISO base media files the box type "ftyp" sits at offset 4 and the major brand at
            // offset 8; image brands other than the AVIF and HEIF ones listed return null.
            if (length >= 16 && ascii(data, 4, 4).equals("ftyp")) {
                String brand = ascii(data, 8, 4);
                if (brand.equals("avif") || brand.equals("avis")) return "image/avif";
                if (brand.equals("heic") || brand.equals("heix") || brand.equals("mif1"))
                    return "image/heic";
            }
        } else if (fallback.equals("audio")) {
            if (length >= 3 && ascii(data, 0, 3).equals("ID3")) return "audio/mpeg";
            if (length >= 4 && ascii(data, 0, 4).equals("OggS")) return "audio/ogg";
            if (length >= 4 && ascii(data, 0, 4).equals("fLaC")) return "audio/flac";
            if (length >= 12 && ascii(data, 0, 4).equals("RIFF") && ascii(data, 8, 4).equals("WAVE"))
                return "audio/wav";
            if (length >= 12 && ascii(data, 4, 4).equals("ftyp")) return "audio/mp4";
            // ADTS sync with layer bits zero; it must be tested before the MPEG frame rule, whose
            // 11-bit sync it would also match.
            if (length >= 4 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xF6) == 0xF0)
                return "audio/aac";
            // MPEG audio frame: 11 sync bits, a non-zero layer, and a bitrate index other than all
            // ones.
            if (length >= 4 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xE0) == 0xE0
                    && (data[1] & 0x06) != 0 && (data[2] & 0xF0) != 0xF0) return "audio/mpeg";
        } else if (fallback.equals("video") && length >= 12 && ascii(data, 4, 4).equals("ftyp")) {
            String brand = ascii(data, 8, 4);
            if (brand.equals("qt  ")) return "video/quicktime";
            // Any other ftyp brand counts as MP4, but image brands are refused. Video without an
            // ftyp box at offset 4 gets null.
            if (!Arrays.asList("avif", "avis", "heic", "heix", "mif1")
                    .contains(brand)) return "video/mp4";
        }
        return null;
    }

    Uri publish(File source, String mime, String name, String kind)
            throws Exception {
        Uri uri = null;
        File plain = null;
        if (progress != null) progress.update(0, 0, "正在存入手机");
        boolean isImage = kind.equals("image");
        boolean isAudio = kind.equals("audio");
        String relative = isImage ? Environment.DIRECTORY_PICTURES
                : isAudio ? Environment.DIRECTORY_MUSIC
                : Environment.DIRECTORY_MOVIES;
        Uri collection = isImage ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : isAudio ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        try {
            // On API 29 and later the row is placed by relative path and kept pending, which hides
            // it until the copy completes. Older versions need a real file path under the public
            // directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relative + "/雨");
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            } else {
                plain = new File(Environment.getExternalStoragePublicDirectory(relative), "雨");
                if (!plain.exists() && !plain.mkdirs()) throw new IOException("Storage unavailable");
                plain = new File(plain, name);
                values.put(MediaStore.MediaColumns.DATA, plain.getAbsolutePath());
            }
            uri = context.getContentResolver().insert(collection, values);
            if (uri == null) throw new IOException("MediaStore unavailable");
            try (InputStream in = new FileInputStream(source);
                 OutputStream out = context.getContentResolver().openOutputStream(uri)) {
                if (out == null) throw new IOException("Storage unavailable");
                MotionPhoto.copy(in, out);
            }
            // Clearing the pending flag only after the full copy means an interrupted copy never
            // shows up as a finished item.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                context.getContentResolver().update(uri, done, null, null);
            }
            return uri;
        } catch (Throwable failure) {
            // Removes the half-written row, and on older versions the file, so a failed save
            // leaves no entry behind; the original failure is rethrown unchanged.
            if (uri != null) context.getContentResolver().delete(uri, null, null);
            if (plain != null) plain.delete();
            throw failure;
        }
    }
}
