/* Stand-in for the NewPipe Extractor type of this name (not served by the registries here): only what YoutubeResolver calls. */
package org.schabi.newpipe.extractor.stream;

public enum StreamType { VIDEO_STREAM, LIVE_STREAM }
