package com.cyvazo.sdk.smartlook.api.client.model.multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * A JSON text part.
 */
public final class RecordDataPart extends MultipartPart {

    public final String json;

    public RecordDataPart(String name, String json) {
        super(name);
        this.json = json;
    }

    @Override
    public String getContentType() {
        // No charset is named, although writeTo always sends UTF-8 bytes.
        return "application/json";
    }

    @Override
    public String getFileName() {
        // Without a filename, the part is sent as a plain form field.
        return null;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(json.getBytes(StandardCharsets.UTF_8));
    }
}
