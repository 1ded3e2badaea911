package com.mivorio.dev127586.app1066667;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The station server of the screens' arrays on 127.0.0.1:8000: a station list whose second entry
 * lives on a host that gives no stats, and Shoutcast stats at /7.html.
 */
final class StationsStub {
    /**
     * Read in field order, this means 3 current listeners, status 1, peak 5, max 100, 2 unique
     * listeners, 128 kbps, and the song "Stub Song".
     */
    static final String STATS = "<html><body>3,1,5,100,2,128,Stub Song</body></html>";

    static HttpServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        serve(server, "/stations.m3u", "#EXTM3U\n#EXTINF:-1,Listed One\nhttp://127.0.0.1:8000/stream3\n"
                + "#EXTINF:-1,Elsewhere\nhttp://127.0.0.1:8001/stream4\n");
        serve(server, "/7.html", STATS);
        server.start();
        return server;
    }

    private static void serve(HttpServer server, String path, String text) {
        server.createContext(path, exchange -> {
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }
}
