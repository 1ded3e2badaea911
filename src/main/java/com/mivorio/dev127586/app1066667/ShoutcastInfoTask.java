/*
 * Builds the status page URL from the stream's protocol, host and port, reads a bounded reply and
 * splits its body into six numbers and a song title. A failure, a non-200 reply or a malformed
 * body all end as null from doInBackground. onPostExecute turns that null into the error callback
 * plus empty stats. doInBackground writes streamUrl and responseCode on the background thread, and
 * onPostExecute reads them afterwards.
 */
package com.mivorio.dev127586.app1066667;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a stream's listener figures from /7.html on the stream's own server (Shoutcast v1:
 * "current,status,peak,max,unique,bitrate,song" in the page's body). The callbacks run on the UI
 * thread unless the task is cancelled: onTrackResolved with the figures, or, when the server gives
 * none, onResolveError followed by onTrackResolved with ListenerStats.empty(), so that the track's
 * details still show.
 */
public class ShoutcastInfoTask extends TrackInfoLoader<String, ListenerStats> {

    public interface ResolveCallback {
        void onTrackResolved(ListenerStats stats);

        /** streamUrl: the stream URL as given; responseCode: the HTTP response code, or -1. */
        void onResolveError(String streamUrl, int responseCode);
    }

    /**
     * Applies both to connecting and to each read.
     */
    private static final int TIMEOUT_MS = 10000;
    /**
     * Reading stops once this much has arrived, so the total can exceed it by up to one 4096-byte
     * buffer.
     */
    private static final int MAX_BODY = 16384;
    /**
     * DOTALL lets the body span lines; the greedy group runs to the last closing tag.
     */
    private static final Pattern BODY =
            Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final ResolveCallback callback;
    private String streamUrl;
    /**
     * Stays -1 unless the server answered with a non-200 code; an exception before the response
     * leaves it at -1.
     */
    private int responseCode = -1;

    public ShoutcastInfoTask(ResolveCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ListenerStats doInBackground(String... params) {
        streamUrl = params[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrl);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // A Shoutcast v1 server sends the page only to a browser; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                responseCode = code;
                return null;
            }
            return parse(readBody(connection.getInputStream()));
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ListenerStats stats) {
        if (stats != null) {
            callback.onTrackResolved(stats);
        } else {
            callback.onResolveError(streamUrl, responseCode);
            // Error first, then empty stats, so a receiver's failure handling runs before the
            // details show.
            callback.onTrackResolved(ListenerStats.empty());
        }
    }

    private static String readBody(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while (out.size() < MAX_BODY && (n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // A multibyte character cut off at the size limit decodes as a replacement character.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The seven fields of the page's body (the song may hold commas), or null. */
    private static ListenerStats parse(String html) {
        Matcher body = BODY.matcher(html);
        if (!body.find()) {
            return null;
        }
        // Limit 7 keeps commas inside the song: "3,1,10,50,2,128,A, B" gives song "A, B".
        String[] fields = body.group(1).split(",", 7);
        // Fewer than six commas means a page of another kind.
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // trim allows spaces around numbers; any non-integer field rejects the whole page.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new ListenerStats(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields[6].trim());
    }
}
