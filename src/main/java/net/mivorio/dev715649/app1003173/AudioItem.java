/*
 * Holds one playlist track (its source uri, its TrackType and its display tags) and travels
 * between components as a Parcelable. Two items are the same track when their uris are equal and
 * non-null and their types match; the title and tags play no part. The parcel carries every field
 * in a fixed order, and createFromParcel reads them back in that order.
 */
package net.mivorio.dev715649.app1003173;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an app asset, a file or URL, or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from, as named in a list's track types array. A PLAYLIST entry is a
     * remote .m3u or .pls list of streams that is only known at run time: expanding the playlist
     * puts the streams it lists in its place.
     */
    public enum TrackType {
        ASSET, FILE, STREAM, PLAYLIST;

        /**
         * Only STREAM counts as live, so only a stream is refused seeking by AudioService's
         * MediaControl.
         */
        public boolean isLive() {
            return this == STREAM;
        }

        /** Reads a track types array entry ("asset", "file", "stream" or "playlist"). */
        public static TrackType fromName(String name) {
            for (TrackType type : values()) {
                // Matching trims and ignores case: " Stream " gives STREAM, while null, "" or an
                // unknown name gives FILE.
                if (type.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                    return type;
                }
            }
            return FILE;
        }
    }

    /**
     * Its null uri makes matches false against every item, so only the identity check in isSame
     * makes it equal to itself.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

    public String title;
    public String description;
    public String uri;
    public TrackType type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The "no item" value; it matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        // Two nulls are the same; a null and an item are not.
        return a == b || (a != null && a.matches(b));
    }

    public boolean matches(AudioItem other) {
        // An item with a null uri matches nothing, not even an equal copy of itself.
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    public boolean hasSource() {
        return uri != null && uri.length() > 0;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Files, URLs and streams can be shared by their uri; an asset's name means nothing outside. */
    public boolean isShowUri() {
        return hasSource() && !isAsset();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // type must be non-null here; it travels as its enum name, which valueOf reads back.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the uri, title, description and type
            // strings come off the parcel in the order writeToParcel put them.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
