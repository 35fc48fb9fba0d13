/*
 * Builds a TrackInfo from an asset's descriptor in doInBackground and hands it to the listener in
 * onPostExecute, or null when the retriever can't read the data. The task owns the descriptor and
 * closes it after the read, whether or not the read worked.
 */
package net.mivorio.dev715649.app1003173;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset track from its opened descriptor, and closes it. */
public class AssetDescriptorTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoTask.Listener listener;

    public AssetDescriptorTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is read; any others are ignored.
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length pick out the asset's bytes inside the larger file that
            // the descriptor points into.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // Not a media file the retriever can read
            return null;
        } finally {
            // Runs on success and failure alike, so the retriever is always released and the
            // descriptor always closed.
            FileInfoTask.release(retriever);
            try {
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
