/*
 * Holds the cache entry of one track: the path it is keyed by, a pin flag and its Status, plus,
 * once downloaded, the file name and a stored number. empty() gives an entry with a null path for
 * callers that have no map.
 */
package net.mivorio.dev715649.app1003173;

/**
 * One entry of an AudioCacheMap: a track's key, its state and, once downloaded, its file.
 */
public class CacheItem {

    /**
     * The state of a track in the cache and in the player. The names are saved in cache files and
     * sent in broadcasts, so they must not be renamed.
     */
    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /** The entry's key: the URI of the track. */
    public String path;
    /** Set while the downloaded file is kept in the cache. */
    public boolean pinned;
    /**
     * Every new entry starts as NONE.
     */
    public Status status = Status.NONE;
    /** The name of the downloaded file in the map's directory, or null. */
    String filename;
    /** A number kept with the entry; the screens keep the playback position in it. */
    int value;

    CacheItem(String path) {
        this.path = path;
    }

    /** An entry for no track, returned where there is no map to ask. */
    static CacheItem empty() {
        return new CacheItem(null);
    }
}
