/* Stand-in for the NewPipe Extractor type of this name (not served by the registries here): only what YoutubeResolver calls. */
package org.schabi.newpipe.extractor.exceptions;

public class ReCaptchaException extends Exception {
    private final String url;

    public ReCaptchaException(String message, String url) { super(message); this.url = url; }

    public String getUrl() { return url; }
}
