/*
 * Reads a track's tags in doInBackground with MediaMetadataRetriever and turns them into a
 * TrackInfo through TrackInfo.read. It hands that result, or null when the source can't be read,
 * to the listener in onPostExecute.
 */
package net.mivorio.dev715649.app1003173;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a file track, given its path or its http(s) URL. */
public class FileInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoTask.Listener listener;

    public FileInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            String uri = uris[0];
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // Network URIs go through the overload that takes headers, here an empty map,
                // while other strings are taken as local paths.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // A missing or unreadable file
            return null;
        } finally {
            // The retriever is released on every path, including when reading throws.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }

    /**
     * Catches the IOException that release() declares, so it can be called from a finally block
     * without another try.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
