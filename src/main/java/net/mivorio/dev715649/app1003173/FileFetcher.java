/*
 * Downloads one URL to a file over HttpURLConnection. It checks the status code and the content
 * type, then reports the size and progress to a FetchListener block by block. The body goes into a
 * .part file beside the target, which is renamed into place only if the listener never asked to
 * stop. The connection and any leftover .part file are cleaned up however the fetch ends.
 */
package net.mivorio.dev715649.app1003173;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file with an HTTP GET.
 */
public final class FileFetcher {

    /**
     * Follows a fetch: setTotalBytes is told the response size (0 when unknown) before the body is
     * read, and onProgress the bytes read so far after each block of getChunkSize() bytes and at
     * the end. When onProgress returns true the fetch stops.
     */
    public interface FetchListener {
        int getChunkSize();

        void setTotalBytes(long total);

        boolean onProgress(long total);
    }

    /**
     * GETs url into toFile, asking for acceptHeader types. A failed request, or a response of a
     * MIME type in unacceptableMimeTypes, is an IOException. The body is written beside toFile and
     * only takes toFile's name once complete, so a failed or stopped fetch leaves no file there.
     */
    public static void download(String url, File toFile, String acceptHeader,
                                Collection<String> unacceptableMimeTypes, FetchListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The finally block always deletes this path; after a successful rename there is nothing
        // left there to delete.
        File partFile = new File(toFile.getPath() + ".part");
        try {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            // Only 2xx statuses pass; 404 or 500, for example, throw before any body is read.
            if (code < 200 || code > 299)
                throw new IOException("HTTP " + code + " for " + url);
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Keeps only the media type in lower case: "Text/HTML; charset=utf-8" becomes
                // "text/html", so the set must hold lower-case types.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable type " + mimeType + " for " + url);
            }
            // getContentLength gives -1 when the length is unknown, which is clamped to 0 here.
            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            byte[] buffer = new byte[8192];
            long total = 0;
            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                for (int read = 0; read >= 0 && !stopped; ) {
                    // Each outer pass reads up to one chunk. With a chunk size of 65536 and the
                    // 8192-byte buffer, at least eight reads fill it, then onProgress is told the
                    // running total.
                    long blockEnd = total + listener.getChunkSize();
                    // The read length is capped at what is left of the block, so total never
                    // passes blockEnd. read turns negative at the end of the stream, which ends
                    // both loops after one last onProgress.
                    while (total < blockEnd && (read = in.read(buffer, 0, (int) Math.min(buffer.length, blockEnd - total))) >= 0) {
                        out.write(buffer, 0, read);
                        total += read;
                    }
                    stopped = listener.onProgress(total);
                }
            }
            // A stopped fetch skips the rename and returns without an exception, leaving toFile as
            // it was.
            if (!stopped && !partFile.renameTo(toFile))
                throw new IOException("Unable to write " + toFile);
        } finally {
            connection.disconnect();
            partFile.delete();
        }
    }
}
