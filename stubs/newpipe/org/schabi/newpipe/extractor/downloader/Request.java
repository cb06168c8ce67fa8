/* Stand-in for the NewPipe Extractor type of this name (not served by the registries here): only what YoutubeResolver calls. */
package org.schabi.newpipe.extractor.downloader;

import java.util.List;
import java.util.Map;

public final class Request {
    private final String method, url;
    private final Map<String, List<String>> headers;
    private final byte[] data;

    public Request(String method, String url, Map<String, List<String>> headers, byte[] data) {
        this.method = method; this.url = url; this.headers = headers; this.data = data;
    }

    public String httpMethod() { return method; }

    public String url() { return url; }

    public Map<String, List<String>> headers() { return headers; }

    public byte[] dataToSend() { return data; }
}
