/* Stand-in for the NewPipe Extractor type of this name (not served by the registries here): only what YoutubeResolver calls. */
package org.schabi.newpipe.extractor.services;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.schabi.newpipe.extractor.stream.StreamExtractor;

public final class YoutubeService {
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{11}");

    /** Takes the video id from a watch, youtu.be or shorts link. */
    public StreamExtractor getStreamExtractor(String url) {
        URI uri = URI.create(url);
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(), path = uri.getPath(), id = "";
        if (host.equals("youtu.be")) id = path.substring(1);
        else if (path.startsWith("/shorts/")) id = path.substring(8);
        else if (path.equals("/watch") && uri.getRawQuery() != null)
            for (String part : uri.getRawQuery().split("&")) if (part.startsWith("v=")) id = part.substring(2);
        id = id.replaceAll("/.*", "");
        Matcher matcher = ID.matcher(id);
        if (!(host.equals("youtu.be") || host.equals("youtube.com") || host.endsWith(".youtube.com")) || !matcher.matches())
            throw new IllegalArgumentException("Not a YouTube video link: " + url);
        return new StreamExtractor(id);
    }
}
