package com.cyvazo.sdk.smartlook.api.client.model.multipart;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * A video file part: the recording as the SDK renders it here (the frames zipped with their list).
 */
public final class VideoDataPart extends MultipartPart {

    public final File file;

    public VideoDataPart(String name, File file) {
        super(name);
        this.file = file;
    }

    @Override
    public String getContentType() {
        return "application/zip";
    }

    @Override
    public String getFileName() {
        // The file's own name is sent as the part's filename.
        return file.getName();
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // Streamed straight from disk without loading the whole file. A missing file throws
        // IOException, which ends up in onError.
        Files.copy(file.toPath(), out);
    }
}
