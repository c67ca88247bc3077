package com.cyvazo.sdk.smartlook.interceptors.parser;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Reads what the SDK records of one request of the app from its connection: the url, the method
 * and the status code the server answered (-1 when no answer came).
 */
public final class RequestParser {

    private final HttpURLConnection connection;

    public RequestParser(HttpURLConnection connection) {
        this.connection = connection;
    }

    public final String getUrl() {
        return connection.getURL().toString();
    }

    public final String getMethod() {
        return connection.getRequestMethod();
    }

    /**
     * Any I/O failure while reading the answer, such as a refused connection or a timeout, comes
     * back as -1 rather than an exception.
     */
    public final int getStatusCode() {
        try {
            return connection.getResponseCode();
        } catch (IOException e) {
            return -1;
        }
    }
}
