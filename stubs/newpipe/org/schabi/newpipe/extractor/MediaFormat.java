/* Stand-in for the NewPipe Extractor type of this name (not served by the registries here): only what YoutubeResolver calls. */
package org.schabi.newpipe.extractor;

public enum MediaFormat {
    MPEG_4, WEBM, M4A, WEBMA, UNKNOWN;

    /** The format of a mime type such as video/mp4; codecs="avc1.4d401e". */
    public static MediaFormat of(String mimeType) {
        String type = mimeType.split(";", 2)[0].trim();
        switch (type) {
            case "video/mp4": return MPEG_4;
            case "video/webm": return WEBM;
            case "audio/mp4": return M4A;
            case "audio/webm": return WEBMA;
            default: return UNKNOWN;
        }
    }
}
