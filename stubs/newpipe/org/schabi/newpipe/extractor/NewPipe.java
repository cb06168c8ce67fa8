/* Stand-in for the NewPipe Extractor type of this name (not served by the registries here): only what YoutubeResolver calls. */
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;

public final class NewPipe {
    private static Downloader downloader;

    private NewPipe() { }

    public static void init(Downloader value) { downloader = value; }

    public static Downloader getDownloader() { return downloader; }
}
