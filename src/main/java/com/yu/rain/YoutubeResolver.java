/*
 * Turns a YouTube video link into a JSON description of saveable MP4 video and M4A audio, using
 * the NewPipe extractor. resolve registers the nested downloader with NewPipe once, then fetches
 * the page. It rejects age-limited and non-video streams and takes the last thumbnail as the
 * cover. It then hands the stream lists to streams, which filters and ranks them into variants and
 * assets. Any failure other than a ParseException becomes one generic ParseException. The
 * downloader performs NewPipe's HTTP requests itself, following up to seven redirects and
 * reporting status 429 as a ReCaptchaException.
 */
package com.yu.rain;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.AudioTrackType;
import org.schabi.newpipe.extractor.stream.DeliveryMethod;
import org.schabi.newpipe.extractor.stream.StreamExtractor;
import org.schabi.newpipe.extractor.stream.StreamType;
import org.schabi.newpipe.extractor.stream.VideoStream;

final class YoutubeResolver {
    /**
     * Read and written only inside the synchronized init, so the class lock guards it.
     */
    private static boolean initialized;

    /**
     * Being synchronized means concurrent first calls register exactly one downloader with
     * NewPipe, and every later call returns at once.
     */
    private static synchronized void init() {
        if (!initialized) {
            NewPipe.init(new PublicDownloader());
            initialized = true;
        }
    }

    static JSONObject resolve(String url) throws Exception {
        init();
        try {
            StreamExtractor extractor = ServiceList.YouTube.getStreamExtractor(url);
            extractor.fetchPage();
            if (extractor.getAgeLimit() > 0) {
                throw new MediaResolver.ParseException("暂不支持需要年龄验证的 YouTube 作品。");
            }
            if (extractor.getStreamType() != StreamType.VIDEO_STREAM) {
                throw new MediaResolver.ParseException("暂不支持 YouTube 直播，请使用普通视频链接。");
            }
            List<Image> thumbnails = extractor.getThumbnails();
            // Uses the last entry of the extractor's thumbnail list; an empty list yields an empty
            // cover string rather than an error.
            String cover = thumbnails.isEmpty() ? "" : MediaResolver.findUrl(thumbnails.get(thumbnails.size() - 1).getUrl());
            return streams(url, extractor.getName(), extractor.getUploaderName(), cover, extractor.getVideoStreams(), extractor.getVideoOnlyStreams(), extractor.getAudioStreams());
        } catch (MediaResolver.ParseException exception) {
            throw exception;
        } catch (Exception exception) {
            throw new MediaResolver.ParseException("YouTube 暂时无法解析。请确认网络可访问该网站、链接为公开单条视频；登录验证或平台接口变化也可能导致失败。");
        }
    }

    /**
     * Package-private and usable with ready-made lists. Muxed streams are handled before
     * video-only ones, and each list is sorted tallest first, so variant 0 is the tallest kept
     * muxed stream if any survives the filters.
     */
    static JSONObject streams(String url, String title, String author, String cover, List<VideoStream> videoStreams, List<VideoStream> videoOnlyStreams, List<AudioStream> audioStreams) throws Exception {
        JSONObject result = MediaResolver.base(url, title, "youtube").put("author", author).put("cover", cover).put("referer", "https://www.youtube.com/");
        List<AudioStream> audios = new ArrayList<>();
        for (AudioStream audio : audioStreams) {
            // Only direct-URL, progressively delivered M4A audio with a non-empty URL is kept.
            if (audio.isUrl() && audio.getFormat() == MediaFormat.M4A && audio.getDeliveryMethod() == DeliveryMethod.PROGRESSIVE_HTTP && !MediaResolver.findUrl(audio.getContent()).isEmpty()) {
                audios.add(audio);
            }
        }
        // Original audio track first, then highest bitrate
        audios.sort((left, right) -> {
            int leftOriginal = left.getAudioTrackType() == AudioTrackType.ORIGINAL ? 1 : 0;
            int rightOriginal = right.getAudioTrackType() == AudioTrackType.ORIGINAL ? 1 : 0;
            // Example: an original track at 128 and a dubbed one at 160 puts the original first;
            // two originals at 128 and 160 put the 160 one first.
            return leftOriginal != rightOriginal ? Integer.compare(rightOriginal, leftOriginal) : Integer.compare(right.getAverageBitrate(), left.getAverageBitrate());
        });
        JSONArray variants = new JSONArray();
        Set<String> seen = new HashSet<>();
        // Because muxed streams go first and share the seen set, a URL that appears in both lists
        // is kept as the muxed variant.
        for (List<VideoStream> sourceStreams : Arrays.asList(videoStreams, videoOnlyStreams)) {
            List<VideoStream> sorted = new ArrayList<>(sourceStreams);
            sorted.sort((left, right) -> Integer.compare(right.getHeight(), left.getHeight()));
            for (VideoStream stream : sorted) {
                String mediaUrl = MediaResolver.findUrl(stream.getContent());
                // seen.add returns false for a URL already kept, which drops duplicates. A stream
                // is also skipped unless it is a direct-URL progressive MPEG-4 stream with a
                // non-empty URL.
                if (!stream.isUrl() || stream.getFormat() != MediaFormat.MPEG_4 || stream.getDeliveryMethod() != DeliveryMethod.PROGRESSIVE_HTTP || mediaUrl.isEmpty() || !seen.add(mediaUrl)) {
                    continue;
                }
                // A video-only stream has no audio to pair with when no audio survived the filter,
                // so it is skipped.
                if (stream.isVideoOnly() && audios.isEmpty()) {
                    continue;
                }
                String codec = stream.getCodec();
                // A null or empty codec passes; otherwise only avc or h264 prefixes pass, so a
                // codec string starting with av01 is skipped.
                if (codec != null && !codec.isEmpty() && !codec.startsWith("avc") && !codec.startsWith("h264")) {
                    continue;
                }
                JSONObject variant = new JSONObject().put("label", stream.getResolution()).put("url", mediaUrl);
                if (stream.isVideoOnly()) {
                    // Each video-only variant is paired with the top-ranked audio track from the
                    // sort above.
                    variant.put("audioUrl", audios.get(0).getContent());
                }
                variants.put(variant);
            }
        }

        // Relies on the object from base holding an assets array; org.json's getJSONArray throws
        // if the key is absent.
        JSONArray assets = result.getJSONArray("assets");
        if (variants.length() > 0) {
            JSONObject first = variants.getJSONObject(0);
            // The main asset points at variant 0 and carries the whole variant list, so callers
            // can switch resolutions.
            JSONObject asset = MediaResolver.asset("video", "视频", first.getString("url")).put("cover", cover).put("variants", variants);
            if (first.has("audioUrl")) {
                asset.put("audioUrl", first.getString("audioUrl"));
            }
            assets.put(asset);
        }
        if (!audios.isEmpty()) {
            // With a top track averaging 128, the label reads "原声 · 128 kbps".
            assets.put(MediaResolver.asset("audio", "原声 · " + audios.get(0).getAverageBitrate() + " kbps", audios.get(0).getContent()).put("cover", cover));
        }
        // Reached only when no variant and no audio passed the filters.
        if (assets.length() == 0) {
            throw new MediaResolver.ParseException("这个 YouTube 作品没有可保存的 MP4 或 M4A 格式。");
        }
        return result;
    }

    private static final class PublicDownloader extends Downloader {
        @Override
        public Response execute(Request request) throws IOException, ReCaptchaException {
            HttpURLConnection connection = null;
            try {
                URL current = new URL(request.url());
                String method = request.httpMethod();
                byte[] body = request.dataToSend();
                // At most seven requests, counting each redirect hop; after that the loop ends and
                // an IOException is thrown.
                for (int redirect = 0; redirect < 7; redirect++) {
                    // Called for the first URL and again for every redirect target, before any
                    // connection to it is opened.
                    MediaResolver.publicAddress(current);
                    connection = (HttpURLConnection) current.openConnection();
                    MediaResolver.setup(connection, "https://www.youtube.com/");
                    connection.setRequestMethod(method);
                    for (Map.Entry<String, List<String>> header : request.headers().entrySet()) {
                        // Skips headers that HttpURLConnection manages itself; a header with
                        // several values is sent joined by ", ".
                        if (Arrays.asList("host", "content-length", "connection").contains(header.getKey().toLowerCase(Locale.ROOT))) {
                            continue;
                        }
                        connection.setRequestProperty(header.getKey(), String.join(", ", header.getValue()));
                    }
                    // Data is written only for POST; a request with data under another method is
                    // sent without it.
                    if (body != null && method.equals("POST")) {
                        connection.setDoOutput(true);
                        connection.setFixedLengthStreamingMode(body.length);
                        try (OutputStream output = connection.getOutputStream()) {
                            output.write(body);
                        }
                    }
                    int status = connection.getResponseCode();
                    if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
                        String location = connection.getHeaderField("Location");
                        // Each redirected connection is closed here, because the finally block
                        // only disconnects the last one.
                        connection.disconnect();
                        if (location == null) {
                            throw new IOException("Invalid redirect");
                        }
                        current = new URL(current, location);
                        // 301/302/303 continue as a plain GET without a body
                        if (status == 303 || status == 301 || status == 302) {
                            method = "GET";
                            body = null;
                        }
                        continue;
                    }
                    if (status == 429) {
                        // The catch below rethrows this unchanged, so NewPipe receives a
                        // verification error instead of a plain IOException.
                        throw new ReCaptchaException("YouTube requests verification", current.toString());
                    }
                    // Error statuses are read from the error stream, and a null stream gives an
                    // empty body. MediaResolver.read is given a 12 MiB figure.
                    InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
                    String html = stream == null ? "" : MediaResolver.read(stream, 12 * 1024 * 1024);
                    // Reports the connection's final URL together with the status, headers and
                    // body.
                    return new Response(status, connection.getResponseMessage(), connection.getHeaderFields(), html, connection.getURL().toString());
                }
                throw new IOException("Too many redirects");
            } catch (ReCaptchaException exception) {
                throw exception;
            } catch (Exception exception) {
                // Every other failure, including the redirect-limit IOException, is wrapped with
                // its cause.
                throw new IOException("Unable to fetch public YouTube page", exception);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
