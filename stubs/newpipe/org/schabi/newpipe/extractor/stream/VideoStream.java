/* Stand-in for the NewPipe Extractor type of this name (not served by the registries here): only what YoutubeResolver calls. */
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

public final class VideoStream extends Stream {
    private final boolean videoOnly;
    private final String codec, resolution;
    private final int height;

    public VideoStream(String url, MediaFormat format, boolean videoOnly, String codec, String resolution, int height) {
        super(url, format);
        this.videoOnly = videoOnly; this.codec = codec; this.resolution = resolution; this.height = height;
    }

    public boolean isVideoOnly() { return videoOnly; }

    public String getCodec() { return codec; }

    public String getResolution() { return resolution; }

    public int getHeight() { return height; }
}
