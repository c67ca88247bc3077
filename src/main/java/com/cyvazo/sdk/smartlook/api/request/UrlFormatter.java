package com.cyvazo.sdk.smartlook.api.request;

/**
 * The upload urls on a writer host that the check answer names.
 */
public final class UrlFormatter {

    public static final UrlFormatter INSTANCE = new UrlFormatter();

    public final String formatEventsUrl(String host) {
        return join(host, "rec/events/mobile/");
    }

    public final String formatRecordingUrl(String host) {
        return join(host, "rec/record/mobile/");
    }

    /**
     * Puts exactly one slash between host and path: hosts "h" and "h/" both give
     * "h/rec/record/mobile/".
     */
    private static String join(String host, String path) {
        return host.endsWith("/") ? host + path : host + "/" + path;
    }
}
