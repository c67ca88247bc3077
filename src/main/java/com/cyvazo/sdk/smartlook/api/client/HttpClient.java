package com.cyvazo.sdk.smartlook.api.client;

import android.os.Handler;
import android.os.Looper;

import com.cyvazo.sdk.smartlook.api.Server;
import com.cyvazo.sdk.smartlook.api.client.model.HttpResponse;
import com.cyvazo.sdk.smartlook.api.client.model.QueryParam;
import com.cyvazo.sdk.smartlook.api.client.model.multipart.MultipartPart;
import com.cyvazo.sdk.smartlook.api.client.model.request.JsonRequest;
import com.cyvazo.sdk.smartlook.api.client.model.request.MultipartRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends requests over HTTP on a background thread and answers on the main thread. Relative urls
 * are resolved against the server's host.
 */
public final class HttpClient {

    public interface Callback2 {
        void onResponse(HttpResponse response);

        void onError(Exception exception);
    }

    private final Server server;
    /**
     * A single thread, so requests go out one at a time in the order sent.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Both callbacks always run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public HttpClient(Server server) {
        this.server = server;
    }

    public final void send(final JsonRequest request, final Callback2 callback) {
        final byte[] body = request.json.getBytes(StandardCharsets.UTF_8);
        execute(request.url, request.queries, "application/json; charset=utf-8", new BodyWriter() {
            @Override
            public void write(OutputStream out) throws IOException {
                out.write(body);
            }
        }, callback);
    }

    public final void send(final MultipartRequest request, final Callback2 callback) {
        // A fresh random boundary for every request, so it is unlikely to occur inside part data.
        final String boundary = UUID.randomUUID().toString();
        execute(request.url, request.queries, "multipart/form-data; boundary=" + boundary, new BodyWriter() {
            @Override
            public void write(OutputStream out) throws IOException {
                for (MultipartPart part : request.parts) {
                    // Each part is written as the delimiter line, its headers, a blank line, the
                    // body and a CRLF.
                    StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n")
                            .append("Content-Disposition: form-data; name=\"").append(part.name).append('"');
                    if (part.getFileName() != null) {
                        head.append("; filename=\"").append(part.getFileName()).append('"');
                    }
                    head.append("\r\nContent-Type: ").append(part.getContentType()).append("\r\n\r\n");
                    out.write(head.toString().getBytes(StandardCharsets.UTF_8));
                    part.writeTo(out);
                    out.write("\r\n".getBytes(StandardCharsets.UTF_8));
                }
                // The closing delimiter ends with two extra dashes.
                out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
        }, callback);
    }

    private interface BodyWriter {
        void write(OutputStream out) throws IOException;
    }

    private void execute(final String url, final List<QueryParam> queries, final String contentType, final BodyWriter writer, final Callback2 callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(buildUrl(url, queries)).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    // 10 s to connect, 30 s per read.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(30000);
                    connection.setRequestProperty("Content-Type", contentType);
                    OutputStream out = connection.getOutputStream();
                    writer.write(out);
                    // The body must be fully written and closed before the status is read.
                    out.close();
                    int code = connection.getResponseCode();
                    // Status 400 and above is read from the error stream. That stream may be null,
                    // which gives an empty body.
                    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    // Every status, 4xx and 5xx included, reaches onResponse. Only exceptions
                    // reach onError.
                    final HttpResponse response = new HttpResponse(code, in == null ? "" : read(in));
                    connection.disconnect();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(response);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e);
                        }
                    });
                }
            }
        });
    }

    private String buildUrl(String url, List<QueryParam> queries) throws IOException {
        StringBuilder result = new StringBuilder();
        if (url.startsWith("http://") || url.startsWith("https://")) {
            result.append(url);
        } else {
            String host = server.getHost();
            if (host == null) {
                throw new IOException("No analytics server host set (" + Server.HOST_SETTING + ")");
            }
            result.append(host.endsWith("/") ? host : host + "/").append(url);
        }
        // A url that already has a query gets '&' before the first added parameter, e.g. a?x=1
        // plus y=2 gives a?x=1&y=2.
        char separator = result.indexOf("?") < 0 ? '?' : '&';
        for (QueryParam query : queries) {
            // Names and values are form-encoded, so a space becomes '+'. A null value is sent as
            // an empty one.
            result.append(separator).append(URLEncoder.encode(query.getName(), "UTF-8"))
                    .append('=').append(URLEncoder.encode(query.getValue() == null ? "" : query.getValue(), "UTF-8"));
            separator = '&';
        }
        return result.toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        // Reads until the end of the stream.
        while ((count = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, count);
        }
        in.close();
        // Decoded as UTF-8, whatever charset the response declares.
        return bytes.toString("UTF-8");
    }
}
