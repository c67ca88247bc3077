package com.cyvazo.sdk.smartlook.api.client.model;

/**
 * A server's answer: its status code and body text.
 */
public final class HttpResponse {

    /**
     * Any status, error codes included.
     */
    public final int statusCode;
    /**
     * Empty when the server sent no body.
     */
    public final String body;

    public HttpResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public final int getStatusCode() {
        return statusCode;
    }

    public final String getBody() {
        return body;
    }
}
