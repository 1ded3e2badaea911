/*
 * Streams one HTTP resource into a file with an optional Accept header, and rejects any non-200
 * response or listed MIME type before writing a byte. The listener gets the total length first,
 * then onProgress at least every getChunkSize() bytes; answering true ends the transfer. The
 * connection is always disconnected, both streams are closed, and the target is deleted unless the
 * whole body was read.
 */
package com.mivorio.dev127586.app1066667;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

public class Downloader {
    public interface DownloadListener {
        int getChunkSize();

        /**
         * @return true to stop the download
         */
        boolean onProgress(long downloadedBytes);

        /**
         * 0 when the server does not send the length.
         */
        void setTotalBytes(long totalBytes);
    }

    /**
     * Fetches url into target. Progress is reported each time another chunk has arrived and once
     * at the end. A download stopped by the listener or broken off leaves no file behind.
     */
    public static void download(String url, File target, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String type = connection.getContentType();
            // Parameters after ';' and letter case are dropped before the check, e.g. "Audio/MPEG;
            // charset=x" becomes "audio/mpeg".
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                throw new IOException("Unacceptable MIME type " + mimeType + ": " + url);
            }
            // getContentLength() gives -1 when the length is unknown, and max turns that into the
            // listener's 0.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(target);
            boolean complete = false;
            try {
                byte[] buffer = new byte[8192];
                long downloaded = 0;
                long reported = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    downloaded += count;
                    // Fires once at least a chunk has arrived since the last report. Example with
                    // 8192-byte reads and chunk size 20000: reports at 24576 and 49152 bytes. A
                    // chunk size of 0 or less reports after every read.
                    if (downloaded - reported >= listener.getChunkSize()) {
                        reported = downloaded;
                        if (listener.onProgress(downloaded)) {
                            // Returning here leaves complete false, so the finally block deletes
                            // the partial file; the caller sees a normal return, not an exception.
                            return;
                        }
                    }
                }
                complete = true;
                // Reports the tail that did not fill a chunk, e.g. a 30000-byte body last reported
                // at 24576 gets a final 30000; its stop answer is ignored because the file is
                // already whole.
                if (downloaded > reported) {
                    listener.onProgress(downloaded);
                }
            } finally {
                out.close();
                in.close();
                // Also reached when read or write throws, so a broken transfer leaves no file.
                if (!complete) {
                    target.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
