/* Stand-in for the NewPipe Extractor type of this name (not served by the registries here): only what YoutubeResolver calls. */
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.services.YoutubeService;

public final class ServiceList {
    public static final YoutubeService YouTube = new YoutubeService();

    private ServiceList() { }
}
