/*
 * Answers both cache switches with constants. Downloading into the cache and the automatic
 * download of entries left QUEUED are always on.
 */
package net.mivorio.dev715649.app1003173;

/**
 * The switches of the audio cache. This app lets tracks be downloaded into the cache.
 */
public final class CachePreferences {

    /** Whether tracks may be downloaded into the cache and kept there. */
    public static boolean isCacheAllowed() {
        return true;
    }

    /**
     * Whether an entry left QUEUED, a download asked for that never reported back, is downloaded
     * when a screen brings the cache in line with its list.
     */
    public static boolean isAutoDownloadAvailable() {
        return true;
    }
}
