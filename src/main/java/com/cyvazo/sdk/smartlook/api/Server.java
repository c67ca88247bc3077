package com.cyvazo.sdk.smartlook.api;

/**
 * The analytics server the SDK talks to. Its base URL comes from the setting analytics.host (a
 * system property, e.g. http://127.0.0.1:8090/); the handshake's relative paths are resolved
 * against it.
 */
public final class Server {

    public static final String HOST_SETTING = "analytics.host";

    public final String getHost() {
        // Null when the property is unset. Relative requests then fail in HttpClient.
        return System.getProperty(HOST_SETTING);
    }
}
