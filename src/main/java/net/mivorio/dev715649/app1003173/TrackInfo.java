/*
 * Holds four tags read from a MediaMetadataRetriever whose data source the caller has already set.
 * read fills every field and turns the case where all are missing into null, so a caller tests one
 * reference instead of four fields.
 */
package net.mivorio.dev715649.app1003173;

import android.media.MediaMetadataRetriever;

/** The tags of a file or asset track. A tag the track lacks is null. */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;

    /** Reads the tags of the retriever's data source; null when it has none of them. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A track with only its year still counts as tagged. Null comes back only when all four
        // lookups return null.
        if ((info.title == null) && (info.artist == null) && (info.album == null) && (info.year == null)) {
            return null;
        }
        return info;
    }
}
