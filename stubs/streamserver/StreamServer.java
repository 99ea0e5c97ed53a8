// Stand-in for the channels' stream server (not reachable here): a small HTTP server on this
// machine. /live/{ch} redirects to an HLS master playlist with two video variants (360p, 720p);
// their live media playlists slide with the clock and carry EXT-X-PROGRAM-DATE-TIME; /archive/{ch}
// gives a playlist that ends; /web/{ch} a plain page. Segments are the tiny H.264 TS files beside it.
package streamserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;

public class StreamServer {

    public static final int PORT = 18080;
    private static final int LIVE_SEGMENTS = 30;
    private static final int ARCHIVE_SEGMENTS = 2;
    private static HttpServer server;

    /**
     * Starts the server once per JVM; later calls return at once, also from another class loader,
     * which finds the port taken.
     */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (BindException e) {
            return;
        }
        server.createContext("/", StreamServer::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        String query = exchange.getRequestURI().getQuery();
        switch (path[0]) {
            case "live":
                exchange.getResponseHeaders().add("Location", "/hls/" + path[1] + "/master.m3u8");
                send(exchange, 302, "text/plain", new byte[0]);
                break;
            case "hls":
                send(exchange, 200, "application/vnd.apple.mpegurl", playlist(path[2]).getBytes(StandardCharsets.UTF_8));
                break;
            case "archive":
                long start = Long.parseLong(param(query, "start"));
                send(exchange, 200, "application/vnd.apple.mpegurl", media(start, "360", ARCHIVE_SEGMENTS, true).getBytes(StandardCharsets.UTF_8));
                break;
            case "seg":
                send(exchange, 200, "video/mp2t", Files.readAllBytes(Paths.get("stubs/streamserver", path[1])));
                break;
            case "web":
                send(exchange, 200, "text/html", ("<html><body>Channel " + path[1] + "</body></html>").getBytes(StandardCharsets.UTF_8));
                break;
            default:
                send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static String playlist(String name) {
        if (name.equals("master.m3u8")) {
            return "#EXTM3U\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=300000,RESOLUTION=640x360,CODECS=\"avc1.42c01e\"\n360.m3u8\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=900000,RESOLUTION=1280x720,CODECS=\"avc1.42c01f\"\n720.m3u8\n";
        }
        long now = System.currentTimeMillis() / 1000;
        return media(now - LIVE_SEGMENTS, name.replace(".m3u8", ""), LIVE_SEGMENTS, false);
    }

    /**
     * One-second segments numbered by their start second. Each follows a discontinuity, since every
     * segment repeats the same file and its timestamps.
     */
    private static String media(long first, String height, int count, boolean ended) {
        StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n")
                .append("#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n')
                .append("#EXT-X-DISCONTINUITY-SEQUENCE:").append(first).append('\n')
                .append(ended ? "#EXT-X-PLAYLIST-TYPE:VOD\n" : "")
                .append("#EXT-X-PROGRAM-DATE-TIME:").append(Instant.ofEpochSecond(first)).append('\n');
        for (int i = 0; i < count; i++) {
            sb.append(i > 0 ? "#EXT-X-DISCONTINUITY\n" : "").append("#EXTINF:1.0,\n/seg/").append(height).append(".ts\n");
        }
        return sb.append(ended ? "#EXT-X-ENDLIST\n" : "").toString();
    }

    private static String param(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "0";
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
