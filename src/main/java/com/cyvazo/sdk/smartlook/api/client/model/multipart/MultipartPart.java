package com.cyvazo.sdk.smartlook.api.client.model.multipart;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One named part of a multipart request.
 */
public abstract class MultipartPart {

    public final String name;

    public MultipartPart(String name) {
        this.name = name;
    }

    public abstract String getContentType();

    /**
     * Null leaves the filename out of the part's Content-Disposition header.
     */
    public abstract String getFileName();

    /**
     * Writes the body only. HttpClient writes the headers and the trailing CRLF around it.
     */
    public abstract void writeTo(OutputStream out) throws IOException;
}
