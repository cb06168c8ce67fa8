/* Stand-in for the NewPipe Extractor type of this name (not served by the registries here): only what YoutubeResolver calls. */
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;
import org.schabi.newpipe.extractor.exceptions.ReCaptchaException;

/** Reads the player description that the watch page embeds as ytInitialPlayerResponse. */
public final class StreamExtractor {
    private static final Pattern PLAYER = Pattern.compile(
            "ytInitialPlayerResponse\\s*=\\s*(\\{.*?\\})\\s*;\\s*</script>", Pattern.DOTALL);
    private final String id;
    private JSONObject player;

    /**
     * The library's StreamExtractor is abstract and comes from a service; this stub is one
     * concrete class that holds only the video id and reads the watch page itself.
     */
    public StreamExtractor(String id) { this.id = id; }

    public void fetchPage() throws IOException, ReCaptchaException {
        Response response = NewPipe.getDownloader().execute(new Request("GET",
                "https://www.youtube.com/watch?v=" + id, Collections.emptyMap(), null));
        if (response.responseCode() != 200) throw new IOException("Watch page HTTP " + response.responseCode());
        Matcher matcher = PLAYER.matcher(response.responseBody());
        if (!matcher.find()) throw new IOException("No player response in the watch page");
        try {
            player = new JSONObject(matcher.group(1));
        } catch (Exception broken) {
            throw new IOException("Unreadable player response", broken);
        }
        if (!"OK".equals(player.optJSONObject("playabilityStatus") == null ? "OK"
                : player.optJSONObject("playabilityStatus").optString("status", "OK")))
            throw new IOException("Video unavailable");
    }

    private JSONObject details() { return player.optJSONObject("videoDetails") == null ? new JSONObject() : player.optJSONObject("videoDetails"); }

    public String getName() { return details().optString("title"); }

    public String getUploaderName() { return details().optString("author"); }

    public int getAgeLimit() {
        JSONObject micro = player.optJSONObject("microformat");
        JSONObject renderer = micro == null ? null : micro.optJSONObject("playerMicroformatRenderer");
        return renderer != null && !renderer.optBoolean("isFamilySafe", true) ? 18 : 0;
    }

    public StreamType getStreamType() {
        return details().optBoolean("isLiveContent") ? StreamType.LIVE_STREAM : StreamType.VIDEO_STREAM;
    }

    public List<Image> getThumbnails() {
        List<Image> images = new ArrayList<>();
        JSONObject thumbnail = details().optJSONObject("thumbnail");
        JSONArray list = thumbnail == null ? null : thumbnail.optJSONArray("thumbnails");
        if (list != null) for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null) images.add(new Image(item.optString("url"), item.optInt("height")));
        }
        return images;
    }

    private JSONArray formats(String name) {
        JSONObject data = player.optJSONObject("streamingData");
        JSONArray list = data == null ? null : data.optJSONArray(name);
        return list == null ? new JSONArray() : list;
    }

    private static String codec(String mimeType) {
        Matcher matcher = Pattern.compile("codecs=\"([^\",]*)").matcher(mimeType);
        return matcher.find() ? matcher.group(1).trim() : "";
    }

    private List<VideoStream> videos(String name, boolean videoOnly) {
        List<VideoStream> streams = new ArrayList<>();
        JSONArray list = formats(name);
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            String mime = item == null ? "" : item.optString("mimeType");
            // Formats that carry a signatureCipher instead of a url are skipped here, whereas the
            // library's YouTube extractor deciphers them into playable URLs.
            if (!mime.startsWith("video/") || item.optString("url").isEmpty()) continue;
            streams.add(new VideoStream(item.optString("url"), MediaFormat.of(mime), videoOnly, codec(mime),
                    item.optString("qualityLabel", item.optInt("height") + "p"), item.optInt("height")));
        }
        return streams;
    }

    public List<VideoStream> getVideoStreams() { return videos("formats", false); }

    public List<VideoStream> getVideoOnlyStreams() { return videos("adaptiveFormats", true); }

    public List<AudioStream> getAudioStreams() {
        List<AudioStream> streams = new ArrayList<>();
        JSONArray list = formats("adaptiveFormats");
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            String mime = item == null ? "" : item.optString("mimeType");
            if (!mime.startsWith("audio/") || item.optString("url").isEmpty()) continue;
            JSONObject track = item.optJSONObject("audioTrack");
            streams.add(new AudioStream(item.optString("url"), MediaFormat.of(mime),
                    item.optInt("averageBitrate") / 1000, track == null || track.optBoolean("audioIsDefault")
                            ? AudioTrackType.ORIGINAL : AudioTrackType.DUBBED));
        }
        return streams;
    }
}
