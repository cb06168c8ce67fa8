/* Stand-in for the NewPipe Extractor type of this name (not served by the registries here): only what YoutubeResolver calls. */
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

public final class AudioStream extends Stream {
    private final int averageBitrate;
    private final AudioTrackType trackType;

    public AudioStream(String url, MediaFormat format, int averageBitrate, AudioTrackType trackType) {
        super(url, format);
        this.averageBitrate = averageBitrate; this.trackType = trackType;
    }

    /** In kbps. */
    public int getAverageBitrate() { return averageBitrate; }

    public AudioTrackType getAudioTrackType() { return trackType; }
}
