/* Stand-in for the NewPipe Extractor type of this name (not served by the registries here): only what YoutubeResolver calls. */
package org.schabi.newpipe.extractor;

public final class Image {
    private final String url;
    private final int height;

    public Image(String url, int height) { this.url = url; this.height = height; }

    public String getUrl() { return url; }

    public int getHeight() { return height; }
}
