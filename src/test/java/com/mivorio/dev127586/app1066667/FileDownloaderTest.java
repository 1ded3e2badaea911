/*
 * Tests FileDownloader, the IntentService that fetches a URL to a path and reports by local
 * broadcast, and the Downloader routine it uses, against a loopback HttpServer started for each
 * test. The static helpers serve fixed responses, record broadcasts and cut action names to their
 * suffix. They also run an IntentService to completion by idling its worker looper and then the
 * main looper, and AudioCacheServiceTest reuses them. accept keeps the Accept header of the last
 * request so a test can check what the downloader sent.
 */
package com.mivorio.dev127586.app1066667;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    static final String P = "com.mivorio.dev127586.app1066667.";
    /**
     * volatile because the server's handler threads write it and the test thread reads it.
     */
    static volatile String accept;
    final File dir = RuntimeEnvironment.getApplication().getCacheDir();
    HttpServer server;

    @Before
    public void setUp() throws IOException {
        freshBroadcastManager();
        server = startLoopbackServer();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** The support library's LocalBroadcastManager is a singleton: each test gets a fresh one. */
    static void freshBroadcastManager() {
        // Clearing the singleton's static field makes the next getInstance build a new manager,
        // with no receivers from earlier tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    static HttpServer startLoopbackServer() throws IOException {
        // Port 0 lets the system pick a free port, which serve reads back from the server's
        // address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The thread pool lets the server answer while another exchange, such as the held-open
        // long download, is still running.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    static String serve(HttpServer server, String path, int status, String type, byte[] body) {
        // Each context answers with the fixed status, type and body, with the content length set
        // to the body's length, and records the Accept header. The returned URL uses the port the
        // server actually bound.
        server.createContext(path, exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Collects the local broadcasts of the given actions. */
    static List<Intent> record(String... actions) {
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(P + action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> result = new ArrayList<>();
        for (Intent intent : intents) {
            // Keeps the text after the last dot, so P + "FileDownloader.broadcast.ERROR" becomes
            // ERROR.
            result.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return result;
    }

    /** Waits until the IntentService's worker has handled its queue, then delivers the broadcasts. */
    static void finish(IntentService service) {
        // Runs the queue of the IntentService's private worker looper, where its intents are
        // handled, then idles the main looper so the broadcasts sent meanwhile are delivered.
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts an IntentService as the host does and lets it finish. */
    static void run(Intent intent) throws ClassNotFoundException {
        // Finds the service class from the intent's component, so any IntentService the app
        // started can be run this way.
        Class<? extends IntentService> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        finish(Robolectric.buildService(type, intent).create().startCommand(0, 1).get());
    }

    static void runStartedService() throws ClassNotFoundException {
        // Takes the next service intent Robolectric recorded from startService and runs it.
        run(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    static Intent request(String url, File target) {
        return new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, url)
                .putExtra(FileDownloader.EXTRA_TO_PATH, target.getPath())
                .putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*")
                .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(asList("text/html")));
    }

    @Test
    public void requestWritesTheFileAndBroadcastsStartProgressAndDoneOrTheError() throws Exception {
        byte[] body = "0123456789".getBytes();
        File target = new File(dir, "a.mp3");
        List<Intent> received = record("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.ERROR");
        // A ten-byte body gives one progress broadcast reading 10 of 10 bytes.
        run(request(serve(server, "/a.mp3", 200, "audio/mpeg", body), target));
        assertArrayEquals(body, Files.readAllBytes(target.toPath()));
        assertEquals("audio/*", accept);
        assertEquals(asList("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions(received));
        assertEquals(10, received.get(1).getLongExtra(FileDownloader.EXTRA_PROGRESS_BYTES, 0));
        assertEquals(10, received.get(1).getLongExtra(FileDownloader.EXTRA_TOTAL_BYTES, 0));
        assertEquals(target.getPath(), received.get(2).getStringExtra(FileDownloader.EXTRA_TO_PATH));

        received.clear();
        // A 404 gives only DOWNLOADING and then ERROR, with the status in the message, and leaves
        // no file.
        run(request(serve(server, "/gone.mp3", 404, "text/plain", body), new File(dir, "gone.mp3")));
        assertEquals(asList("DOWNLOADING", "ERROR"), actions(received));
        assertTrue(received.get(1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("404"));
        assertFalse(new File(dir, "gone.mp3").exists());
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        CountDownLatch halfSent = new CountDownLatch(1);
        CountDownLatch cancelSent = new CountDownLatch(1);
        server.createContext("/long.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Announces 6 << 20 bytes (6 MiB) but flushes only the first 3 << 20 and holds the
            // rest until the cancel has been sent, so the download is still running when the
            // cancel comes.
            exchange.sendResponseHeaders(200, 6 << 20);
            OutputStream out = exchange.getResponseBody();
            try {
                out.write(new byte[3 << 20]);
                out.flush();
                halfSent.countDown();
                cancelSent.await();
                out.write(new byte[3 << 20]);
            } catch (IOException | InterruptedException e) {
                // the downloader hung up
            }
            exchange.close();
        });
        File target = new File(dir, "long.mp3");
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/long.mp3";
        List<Intent> received = record("FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.CANCELLED",
                "FileDownloader.broadcast.ERROR");
        ServiceController<FileDownloader> controller =
                Robolectric.buildService(FileDownloader.class, request(url, target)).create().startCommand(0, 1);
        // Waits for the first half to be flushed before sending ACTION_CANCEL for that URL as a
        // second start, then releases the handler.
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        controller.withIntent(new Intent(FileDownloader.ACTION_CANCEL).putExtra(FileDownloader.EXTRA_FROM_URI, url))
                .startCommand(0, 2);
        cancelSent.countDown();
        finish(controller.get());
        // Every broadcast after the cancel must be CANCELLED, and the partial file is removed.
        assertFalse(received.isEmpty());
        for (String action : actions(received)) {
            assertEquals("CANCELLED", action);
        }
        assertFalse(target.exists());

        // A cancel of every download, sent with the action alone, is answered the same way.
        received.clear();
        // A cancel without a URL applies to every download; with none running it still answers
        // with one CANCELLED.
        controller.withIntent(new Intent(FileDownloader.ACTION_CANCEL)).startCommand(0, 3);
        finish(controller.get());
        assertEquals(asList("CANCELLED"), actions(received));
    }

    @Test
    public void downloaderRefusesUnacceptableMimeTypesAndStopsWhenProgressSaysSo() throws Exception {
        File target = new File(dir, "t");
        List<Long> progress = new ArrayList<>();
        long[] total = {-1};
        Downloader.DownloadListener listener = new Downloader.DownloadListener() {
            // With a chunk size of 10000 bytes, onProgress returning true stops the download,
            // which happens at the first report of 20000 bytes or more.
            @Override
            public int getChunkSize() {
                return 10000;
            }

            @Override
            public boolean onProgress(long downloadedBytes) {
                progress.add(downloadedBytes);
                return downloadedBytes >= 20000;
            }

            @Override
            public void setTotalBytes(long totalBytes) {
                total[0] = totalBytes;
            }
        };
        // A text/html type is refused even with a charset parameter. The IOException names the
        // type, no progress is reported and no file is left.
        try {
            Downloader.download(serve(server, "/page", 200, "text/html; charset=utf-8", new byte[10]), target, null,
                    asList("text/html"), listener);
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("text/html"));
        }
        assertFalse(target.exists());
        assertTrue(progress.isEmpty());

        // The 100000-byte body sets the total to 100000. The first report comes at 10000 bytes or
        // more and the second at least 10000 later, so the second is past 20000 and stops the
        // download short of the end, and the stopped download leaves no file.
        Downloader.download(serve(server, "/data", 200, "audio/mpeg", new byte[100000]), target, null,
                asList("text/html"), listener);
        assertEquals(100000, total[0]);
        assertEquals(2, progress.size());
        assertTrue(progress.get(0) >= 10000 && progress.get(1) - progress.get(0) >= 10000 && progress.get(1) < 100000);
        assertFalse(target.exists());
    }
}
