/* Stand-in for the NewPipe Extractor type of this name (not served by the registries here): only what YoutubeResolver calls. */
package org.schabi.newpipe.extractor.downloader;

import java.util.List;
import java.util.Map;

public final class Response {
    private final int code;
    private final String body, latestUrl;

    public Response(int code, String message, Map<String, List<String>> headers, String body, String latestUrl) {
        this.code = code; this.body = body; this.latestUrl = latestUrl;
    }

    public int responseCode() { return code; }

    public String responseBody() { return body; }

    public String latestUrl() { return latestUrl; }
}
