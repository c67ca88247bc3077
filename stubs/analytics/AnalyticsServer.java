/*
 * Stand-in for the analytics server that the analytics SDK (com.cyvazo.sdk.smartlook) talks to:
 * an HTTP server on 127.0.0.1 that answers the handshake (check, init, identify, update) as the
 * SDK's models read them, takes the events uploads and the recordings' multipart uploads, and keeps
 * every request that arrives, in order, so that it can be listed (GET /received, or received()).
 * Each recording is kept with its event data (recordings()): the session record, the record data,
 * and the frames and frame list of its video file (a zip of JPEG frames, see the README).
 * Point the SDK at it with the setting analytics.host = url().
 */
package analytics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AnalyticsServer {

    /** One request that arrived: its path, query parameters and body. */
    public static class Received {
        public final String path;
        public final Map<String, String> query;
        public final String body;

        Received(String path, Map<String, String> query, String body) {
            this.path = path;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return "POST /" + path + " " + query + " " + body;
        }
    }

    /** One recording that arrived: its query, event data (the session record), record data, and its video's frames. */
    public static class Recording {
        public final Map<String, String> query;
        public final String eventData;
        public final String recordData;
        /** The frame list, then each frame's JPEG bytes by file name. */
        public String frameList;
        public final Map<String, byte[]> frames = new LinkedHashMap<>();

        Recording(Map<String, String> query, String eventData, String recordData) {
            this.query = query;
            this.eventData = eventData;
            this.recordData = recordData;
        }

        @Override
        public String toString() {
            return "recording " + query + " record_data " + recordData + ", " + frames.size() + " frames, event_data " + eventData;
        }
    }

    public final List<Received> received = new ArrayList<>();
    public final List<Recording> recordings = new ArrayList<>();
    /** What the check answer gives as the recordings' longest length, in ms. */
    public volatile int maxRecordDuration = 600000;
    /** When false, every answer says "ok": false. */
    public volatile boolean ok = true;
    /** The recordNetwork option that check answers with: whether the SDK records the app's requests. */
    public volatile boolean recordNetwork;
    public boolean print;
    private final HttpServer server;

    public AnalyticsServer() throws IOException {
        this(0);
    }

    /** On a given port (0: any free one). */
    public AnalyticsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public synchronized List<Received> received() {
        return new ArrayList<>(received);
    }

    /** The requests that arrived on a path, e.g. "rec/events/mobile/". */
    public synchronized List<Received> received(String path) {
        List<Received> result = new ArrayList<>();
        for (Received r : received) if (r.path.equals(path)) result.add(r);
        return result;
    }

    public synchronized List<Recording> recordings() {
        return new ArrayList<>(recordings);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String answer;
        if (exchange.getRequestMethod().equals("GET")) {
            StringBuilder list = new StringBuilder();
            for (Received r : received()) list.append(r).append('\n');
            answer = list.toString();
        } else {
            Map<String, String> query = new LinkedHashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            byte[] bytes = exchange.getRequestBody().readAllBytes();
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            String body;
            if (contentType != null && contentType.startsWith("multipart/form-data; boundary=")) {
                Map<String, byte[]> parts = multipart(bytes, contentType.substring(contentType.indexOf('=') + 1));
                Recording recording = new Recording(query, text(parts.get("event_data")), text(parts.get("record_data")));
                if (parts.containsKey("video_data")) {
                    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(parts.get("video_data")))) {
                        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                            if (entry.getName().equals("frames.txt")) recording.frameList = text(zip.readAllBytes());
                            else recording.frames.put(entry.getName(), zip.readAllBytes());
                        }
                    }
                }
                synchronized (this) {
                    recordings.add(recording);
                }
                if (print) System.out.println("analytics server: " + recording);
                body = recording.eventData;
            } else {
                body = new String(bytes, StandardCharsets.UTF_8);
            }
            Received r = new Received(path, query, body);
            synchronized (this) {
                received.add(r);
            }
            if (print) System.out.println("analytics server: " + r);
            answer = answer(path, query, body);
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String text(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /** The parts of a multipart/form-data body by name. */
    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary;
        for (String part : all.split(Pattern.quote(delimiter))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            int nameStart = part.indexOf("name=\"");
            if (headerEnd < 0 || nameStart < 0 || nameStart > headerEnd) continue;
            String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
            String content = part.substring(headerEnd + 4, part.length() - 2);
            parts.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private String answer(String path, Map<String, String> query, String body) {
        String ok = "\"ok\":" + this.ok;
        switch (path) {
            case "rec/check/mobile/":
                // a returning visitor keeps the id that its request carries
                Matcher vid = Pattern.compile("\"vid\":\"([^\"]+)\"").matcher(body);
                return "{" + ok + ",\"vid\":\"" + (vid.find() ? vid.group(1) : UUID.randomUUID()) + "\","
                        + "\"recording\":{\"ok\":true,\"writerHost\":\"" + url() + "\",\"sensitive\":false},"
                        + "\"analytics\":{\"ok\":true,\"writerHost\":\"" + url() + "\"},"
                        + "\"options\":{\"storeGroup\":\"default\",\"mobileFramerate\":2,\"mobileBitrate\":100000,"
                        + "\"mobileTargetHeight\":720,\"maxRecordDuration\":" + maxRecordDuration + ",\"mobileData\":true,\"recordNetwork\":" + recordNetwork + "},"
                        + "\"consent\":{\"ip\":true,\"api\":true,\"forms\":true}}";
            case "rec/init/mobile/":
                String sid = query.getOrDefault("sid", "");
                return "{" + ok + ",\"sid\":\"" + (sid.isEmpty() ? UUID.randomUUID() : sid) + "\",\"rid\":\""
                        + UUID.randomUUID() + "\",\"playUrl\":\"" + url() + "play\"}";
            case "rec/identify/":
            case "rec/update/":
            case "rec/events/mobile/":
            case "rec/record/mobile/":
                return "{" + ok + "}";
            default:
                return null;
        }
    }
}
