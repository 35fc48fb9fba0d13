/*
 * Groups background request handlers; its only member is the StatusListener callback, which gets
 * an item's id and its new CacheItem.Status.
 */
package net.mivorio.dev715649.app1003173;

/**
 * Something that works through requests in the background for its callers, such as the downloads
 * of AudioCacheService.
 */
public interface PendingTask {

    /**
     * Told each time the status of an item changes.
     */
    interface StatusListener {
        void onStatusChange(String id, CacheItem.Status status);
    }
}
