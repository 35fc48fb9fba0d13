/*
 * Keeps one cache file's entries in insertion order, creates an entry on the first write to a key,
 * and evicts the oldest entry once the count passes capacity, deleting its downloaded file.
 * Getters never create entries, but every setter does, and setStatus and setStatusAt also tell the
 * status listener. write and read move the entries to and from a stream in one fixed field order.
 * merge and read add entries under the same eviction rule.
 */
package net.mivorio.dev715649.app1003173;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The cache entries of one cache file, keyed by track URI. Setting anything on a missing key makes
 * its entry. Past its capacity the map drops its eldest entry and deletes that entry's file. The
 * methods are synchronized, as the services and the screens' tasks use a map from their own
 * threads.
 */
public class AudioCacheMap {

    /**
     * Told when the map has deleted the file of an entry it dropped.
     */
    public interface DeleteListener {
        void onDeletedCache(String uri, String path, boolean deleted);
    }

    /** Stands for "no map"; it is compared by identity. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called inside the map's lock, on the thread whose insertion caused the eviction.
     */
    public DeleteListener deleteListener;
    /**
     * Told of every setStatus and setStatusAt, from inside the map's lock.
     */
    public PendingTask.StatusListener statusListener;

    private final int capacity;
    /**
     * Kept in insertion order, not access order: writing to an existing entry doesn't make it
     * newer, so eviction drops the earliest-added key still present.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The directory downloaded files are kept in: "audio" in the app's cache directory, which
     * Android names in java.io.tmpdir when it starts the app.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /** A file name for uri's download, from the URL's name and a hash of the whole URI. */
    public String createFilename(String uri) {
        // The hash keeps two URIs with the same file name apart unless their hashes collide. For
        // example, a hashCode of 255 gives "ff_" before the guessed name, and -1 gives
        // "ffffffff_".
        return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
    }

    /**
     * Gets or makes uri's entry, and a new one goes last and can push the first one out. With
     * capacity 2 holding A and B, entry(C) adds C and evicts A.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
            if (items.size() > capacity)
                dropEldest();
        }
        return item;
    }

    private void dropEldest() {
        Iterator<CacheItem> iterator = items.values().iterator();
        // Called only right after a put made the size exceed capacity, so the map is not empty
        // here.
        CacheItem eldest = iterator.next();
        iterator.remove();
        String path = pathOf(eldest);
        // The file is deleted only when the entry names one that exists, and only then is the
        // listener told, along with delete()'s result.
        if (path.length() > 0 && new File(path).exists()) {
            boolean deleted = new File(path).delete();
            if (deleteListener != null)
                deleteListener.onDeletedCache(eldest.path, path, deleted);
        }
    }

    private String pathOf(CacheItem item) {
        // "" rather than null stands for no file, which callers test by its length.
        return item.filename != null ? new File(getDirectory(), item.filename).getPath() : "";
    }

    private void changed(String uri, CacheItem.Status status) {
        if (statusListener != null)
            statusListener.onStatusChange(uri, status);
    }

    /** Copies the entries of other into this map, replacing entries under the same keys. */
    public void merge(AudioCacheMap other) {
        // Copies other's entries while holding only other's lock, then inserts them holding only
        // this lock. The two locks are never held together, so two maps merging into each other
        // can't deadlock.
        List<CacheItem> copies = new ArrayList<>();
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                CacheItem copy = new CacheItem(item.path);
                copy.pinned = item.pinned;
                copy.status = item.status;
                copy.filename = item.filename;
                copy.value = item.value;
                copies.add(copy);
            }
        }
        synchronized (this) {
            for (CacheItem copy : copies) {
                // Removing first moves a replaced key to the newest place; a plain put would keep
                // its old place in the order.
                items.remove(copy.path);
                items.put(copy.path, copy);
                if (items.size() > capacity)
                    dropEldest();
            }
        }
    }

    public synchronized boolean hasEntry(String uri) {
        return items.containsKey(uri);
    }

    /** True while uri's downloaded file is kept: its entry is pinned and names a file. */
    public synchronized boolean isInCache(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.pinned && item.filename != null;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A missing uri gets CacheItem.empty() rather than null, and no entry is made.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public synchronized void setStatus(String uri, CacheItem.Status status) {
        entry(uri).status = status;
        changed(uri, status);
    }

    /** Sets the status together with the position it applies at. */
    public synchronized void setStatusAt(String uri, int position, CacheItem.Status status) {
        // Position and status change under one lock, so the listener and other readers see them
        // together.
        CacheItem item = entry(uri);
        item.value = position;
        item.status = status;
        changed(uri, status);
    }

    public synchronized void setFlag(String uri, boolean pinned) {
        entry(uri).pinned = pinned;
    }

    public synchronized void setValue(String uri, int value) {
        entry(uri).value = value;
    }

    public synchronized void setFilename(String uri, String filename) {
        entry(uri).filename = filename;
    }

    /** The file name of uri's download, or "" when it has none. */
    public synchronized String getItemFile(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.filename != null ? item.filename : "";
    }

    /** The full path of uri's download, or "" when it has none. */
    public synchronized String getItemPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? pathOf(item) : "";
    }

    /** Writes the entries for read to take back. */
    synchronized void write(DataOutputStream out) throws IOException {
        // The format is the entry count, then for each entry in insertion order: the uri, the file
        // name ("" for none), the pinned flag, the status's enum name and the value; read must
        // take them in the same order. writeUTF fails on a string longer than 65535 encoded bytes.
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.path);
            out.writeUTF(item.filename != null ? item.filename : "");
            out.writeBoolean(item.pinned);
            out.writeUTF(item.status.name());
            out.writeInt(item.value);
        }
    }

    /**
     * Reads entries written by write. An entry this map already holds is newer than the file's, so
     * it is kept as it is.
     */
    void read(DataInputStream in) throws IOException {
        // The stream is parsed before the lock is taken, so a slow read doesn't hold up the map's
        // other callers.
        int count = in.readInt();
        List<CacheItem> read = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem(in.readUTF());
            String filename = in.readUTF();
            // Turns the "" that write stores for no file back into null.
            item.filename = filename.length() > 0 ? filename : null;
            item.pinned = in.readBoolean();
            // The status is stored by name, so renaming or removing a Status constant makes older
            // files fail here with IllegalArgumentException.
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.value = in.readInt();
            read.add(item);
        }
        synchronized (this) {
            for (CacheItem item : read) {
                // Example: the map holds B and the file has A and B. Only A is added, after the
                // current entries, and it may evict the map's oldest entry if that passes
                // capacity.
                if (!items.containsKey(item.path)) {
                    items.put(item.path, item);
                    if (items.size() > capacity)
                        dropEldest();
                }
            }
        }
    }
}
