/* Stand-in for the NewPipe Extractor type of this name (not served by the registries here): only what YoutubeResolver calls. */
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

public abstract class Stream {
    private final String content;
    private final MediaFormat format;

    Stream(String content, MediaFormat format) { this.content = content; this.format = format; }

    public String getContent() { return content; }

    public boolean isUrl() { return content.startsWith("https://") || content.startsWith("http://"); }

    public MediaFormat getFormat() { return format; }

    public DeliveryMethod getDeliveryMethod() { return DeliveryMethod.PROGRESSIVE_HTTP; }
}
