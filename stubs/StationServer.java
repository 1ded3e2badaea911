// StationServer: a stand-in for the radio stations and file hosts the app talks to.
// It is a test stub, not part of the app. Run it with no build step:
//     java stubs/StationServer.java 8000
// Station paths (/stream1 to /stream6) stream silent MP3 frames, /7.html reports the
// listener counts in Shoutcast v1 form, and any other path serves a file from
// stubs/station-files/ (or from the folder given as an optional second argument).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class StationServer {

    /** Listener counts of one station. */
    static class Station {
        final String title;
        int current;
        int peak;
        final Set<String> uniqueAddresses = ConcurrentHashMap.newKeySet();

        Station(String title) {
            this.title = title;
        }

        synchronized void connect(String address) {
            current++;
            peak = Math.max(peak, current);
            uniqueAddresses.add(address);
        }

        synchronized void disconnect() {
            current--;
        }
    }

    static final int MAX_LISTENERS = 100;
    static final int BITRATE_KBPS = 128;

    // One silent MPEG-1 Layer III frame: 128 kbps, 44.1 kHz, 417 bytes, 1152 samples (~26 ms).
    static final byte[] SILENT_FRAME = new byte[417];
    static final long FRAME_MILLIS = 26;

    static {
        SILENT_FRAME[0] = (byte) 0xFF;
        SILENT_FRAME[1] = (byte) 0xFB;
        SILENT_FRAME[2] = (byte) 0x90;
        SILENT_FRAME[3] = (byte) 0x64;
    }

    static final Map<String, Station> STATIONS = new LinkedHashMap<>();

    static {
        STATIONS.put("/stream1", new Station("Stub Artist - First Song"));
        STATIONS.put("/stream2", new Station("Stub Artist - Second Song"));
        STATIONS.put("/stream3", new Station("Stub Artist - Third Song"));
        STATIONS.put("/stream4", new Station("Stub Artist - Fourth Song"));
        STATIONS.put("/stream5", new Station("Stub Artist - Fifth Song"));
        STATIONS.put("/stream6", new Station("Stub Artist - Sixth Song"));
    }

    static Path filesDir;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        if (args.length > 1) {
            filesDir = Path.of(args[1]).toAbsolutePath().normalize();
        } else {
            String source = System.getProperty("jdk.launcher.sourcefile", "stubs/StationServer.java");
            filesDir = Path.of(source).toAbsolutePath().getParent().resolve("station-files").normalize();
        }

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", StationServer::handle);
        server.start();
        System.out.println("StationServer listening on http://127.0.0.1:" + port);
    }

    static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            Station station = STATIONS.get(path);
            if (station != null) {
                stream(exchange, station);
            } else if (path.equals("/7.html")) {
                sendText(exchange, 200, "text/html", shoutcastStatus());
            } else {
                serveFile(exchange, path);
            }
        }
    }

    /** Streams silent frames at about the bitrate's pace until the listener disconnects. */
    static void stream(HttpExchange exchange, Station station) {
        station.connect(exchange.getRemoteAddress().getAddress().getHostAddress());
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", station.title);
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
            // A length of 0 makes the JDK server send chunked transfer encoding. No icy-metaint
            // header is sent and an Icy-MetaData request is ignored. A Shoutcast server sends the
            // stream raw and, when asked, mixes song titles into it.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (true) {
                out.write(SILENT_FRAME);
                out.flush();
                Thread.sleep(FRAME_MILLIS);
            }
        } catch (IOException | InterruptedException listenerGone) {
            // The listener disconnected (or the server is stopping): this stream ends.
        } finally {
            station.disconnect();
        }
    }

    /** Shoutcast v1: current,1,peak,max,unique,bitrate,song summed over all stations. */
    static String shoutcastStatus() {
        // A Shoutcast v1 server reports its single stream, but these counts are summed over all
        // six stations. An address listening to two stations is counted as unique twice.
        int current = 0, peak = 0, unique = 0;
        String song = null;
        for (Station station : STATIONS.values()) {
            synchronized (station) {
                current += station.current;
                peak += station.peak;
                unique += station.uniqueAddresses.size();
                if (song == null && station.current > 0) {
                    song = station.title;
                }
            }
        }
        if (song == null) {
            song = STATIONS.values().iterator().next().title;
        }
        // The second field is always 1 here, while a Shoutcast server reports 0 when no source is
        // connected.
        return "<html><body>" + current + ",1," + peak + "," + MAX_LISTENERS + "," + unique + ","
                + BITRATE_KBPS + "," + song + "</body></html>";
    }

    static void serveFile(HttpExchange exchange, String path) throws IOException {
        Path file = filesDir.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(filesDir) || !Files.isRegularFile(file)) {
            sendText(exchange, 404, "text/plain", "Not found: " + path + "\n");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".m3u")) return "audio/x-mpegurl";
        if (lower.endsWith(".pls")) return "audio/x-scpls";
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".wav")) return "audio/wav";
        return "application/octet-stream";
    }

    static void sendText(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
