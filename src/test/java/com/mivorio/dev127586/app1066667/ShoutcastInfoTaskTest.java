/*
 * Runs ShoutcastInfoTask against a loopback JDK HttpServer and records which ResolveCallback
 * methods fire and with what. Each test sets the reply's status and body before a run, and the
 * handler saves the requested path, so a test can see which page the task fetched for a stream
 * URL. These fields are volatile because the handler writes and reads them on the server's thread.
 * The run helper blocks on the task, then idles the main looper so that callbacks posted there
 * arrive before the assertions.
 */
package com.mivorio.dev127586.app1066667;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ShoutcastInfoTaskTest {
    private HttpServer server;
    private volatile int status;
    private volatile String body;
    private volatile String path;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which streamUrl reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            path = exchange.getRequestURI().getPath();
            // Status and body are read on each request, so one test can change the reply between
            // two runs.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void statsFromTheStreamHostsPageReachOnTrackResolved() throws Exception {
        status = 200;
        // Fields in order are current, status, peak, max, unique, bitrate and song. The title
        // itself contains a comma, so the song must be everything after the sixth comma: "Artist -
        // Song, Part 2", not "Artist - Song".
        body = "<html><body>3,1,7,32,5,128,Artist - Song, Part 2</body></html>";
        Result result = run(streamUrl());
        // The stream URL /live/stream.mp3 turns into a request for /7.html on the same host and
        // port.
        assertEquals("/7.html", path);
        ListenerStats stats = result.stats;
        assertEquals(3, stats.currentListeners);
        assertEquals(1, stats.status);
        assertEquals(7, stats.peakListeners);
        assertEquals(32, stats.maxListeners);
        assertEquals(5, stats.uniqueListeners);
        assertEquals(128, stats.bitrate);
        assertEquals("Artist - Song, Part 2", stats.getSongTitle());
        assertNull(result.element);
    }

    @Test
    public void anHttpErrorOrAPageWithoutStatsReachesOnResolveErrorThenEmptyStats() throws Exception {
        status = 404;
        body = "no";
        Result result = run(streamUrl());
        // A 404 reports the original stream URL together with the HTTP code.
        assertEquals(streamUrl(), result.element);
        assertEquals(404, result.error);
        // assertSame requires the shared empty instance, not an equal copy.
        assertSame(ListenerStats.empty(), result.stats);

        status = 200;
        body = "<html><body>Server is busy</body></html>";
        result = run(streamUrl());
        assertEquals(streamUrl(), result.element);
        // A 200 page that has no stats line reports -1 instead of a status code.
        assertEquals(-1, result.error);
        assertSame(ListenerStats.empty(), result.stats);
    }

    private String streamUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live/stream.mp3";
    }

    private static Result run(String url) throws Exception {
        Result result = new Result();
        ShoutcastInfoTask task = new ShoutcastInfoTask(result);
        task.execute(url);
        // get waits up to 20 seconds for the background part to finish. The idle that follows
        // delivers whatever was posted to the main looper.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // One call means only onTrackResolved ran. Two calls mean onResolveError came as well,
        // which is the error path.
        assertEquals(result.element == null ? 1 : 2, result.calls);
        return result;
    }

    private static final class Result implements ShoutcastInfoTask.ResolveCallback {
        int calls;
        ListenerStats stats;
        String element;
        int error;

        @Override
        public void onTrackResolved(ListenerStats stats) {
            calls++;
            this.stats = stats;
        }

        @Override
        public void onResolveError(String element, int error) {
            calls++;
            this.element = element;
            this.error = error;
        }
    }
}
