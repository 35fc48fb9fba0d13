package net.mivorio.dev715649.app1003173;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This service is used to download, cache and monitor files containing
 * Uris/URLs that may be referenced at a later time.
 * <p>
 * The cache is persisted to a named file so it can be saved on disk
 * and reloaded as needed.
 */

public class AudioCacheService extends Service implements PendingTask
{

    /**
     * Broadcast action: Reports the completion of a download request.
     */
    public final static String BROADCAST_DOWNLOADED = "net.mivorio.dev715649.app1003173.AudioCache.broadcast.DOWNLOADED";

    /**
     * Broadcast action: Reports the request URL is already in the cache.
     */
    public final static String BROADCAST_ALREADY_CACHED = "net.mivorio.dev715649.app1003173.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Broadcast action: Reports the start of a download request.
     */
    public final static String BROADCAST_DOWNLOADING = "net.mivorio.dev715649.app1003173.AudioCache.broadcast.DOWNLOADING";

    /**
     * Broadcast action: Reports the completion of a load request.
     */
    public final static String BROADCAST_LOADED = "net.mivorio.dev715649.app1003173.AudioCache.broadcast.LOADED";

    /**
     * Broadcast action: Reports the completion of a save request.
     */
    public final static String BROADCAST_SAVED = "net.mivorio.dev715649.app1003173.AudioCache.broadcast.SAVED";

    /**
     * Broadcast action: Reports a cancellation of a pending request.
     */
    public final static String BROADCAST_CANCELLED = "net.mivorio.dev715649.app1003173.AudioCache.broadcast.CANCELLED";

    /**
     * Broadcast action: Report that a cached file has been deleted.
     */
    public final static String BROADCAST_DELETED = "net.mivorio.dev715649.app1003173.AudioCache.broadcast.DELETED";

    /**
     * Broadcast action: Reports that the status of a cache item has changed.
     */
    public final static String BROADCAST_STATUS_CHANGE = "net.mivorio.dev715649.app1003173.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Broadcast action: Reports a general error.
     */
    public final static String BROADCAST_ERROR = "net.mivorio.dev715649.app1003173.AudioCache.broadcast.ERROR";

    /**
     * Action sent to service: Start the service.
     */
    public final static String ACTION_START = "net.mivorio.dev715649.app1003173.AudioCache.action.START";

    /**
     * Action sent to service: Add or update a cache entry.
     */
    public final static String ACTION_SET_ITEM = "net.mivorio.dev715649.app1003173.AudioCache.action.SET_ITEM";

    /**
     * Action sent to service: Request to download file.
     */
    public final static String ACTION_DOWNLOAD = "net.mivorio.dev715649.app1003173.AudioCache.action.DOWNLOAD";

    /**
     * Action sent to service: Request load of a cache file.
     */
    public final static String ACTION_LOAD = "net.mivorio.dev715649.app1003173.AudioCache.action.LOAD_CACHE";

    /**
     * Action sent to service: Request save of a cache file.
     */
    public final static String ACTION_SAVE = "net.mivorio.dev715649.app1003173.AudioCache.action.SAVE_CACHE";

    /**
     * Action sent to service: Delete a downloaded file.
     */
    public final static String ACTION_DELETE = "net.mivorio.dev715649.app1003173.AudioCache.action.DELETE";

    /**
     * Intent extra: The URI or filename being requested by the service.
     */
    public static final String EXTRA_FILE = "net.mivorio.dev715649.app1003173.extra.FILE";

    /**
     * Intent extra: The full URI being requested for download.
     */
    public static final String EXTRA_FROM_URI = "net.mivorio.dev715649.app1003173.extra.FROM_URI";

    /**
     * Intent extra: The destination file path being requested for download.
     */
    public static final String EXTRA_TO_PATH = "net.mivorio.dev715649.app1003173.extra.TO_PATH";

    /**
     * Intent extra: The status name being reported by the service.
     */
    public static final String EXTRA_STATUS = "net.mivorio.dev715649.app1003173.extra.STATUS";

    /**
     * Intent extra: A specific error message, reported instead of a general
     * error message, when provided.
     */
    public static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev715649.app1003173.extra.ERROR_MESSAGE";

    /**
     * Intent extra: The name of the cacheMap/file being referenced, typically
     * in a broadcast to identify which cacheMap/file this applies to.
     */
    public static final String EXTRA_FILENAME = "net.mivorio.dev715649.app1003173.extra.FILENAME";

    /**
     * Intent extra: Indicates an overwrite even in an existent file should
     * be permitted.
     */
    public static final String EXTRA_OVERWRITE = "net.mivorio.dev715649.app1003173.extra.OVERWRITE";

    /**
     * Intent extra: Indicates to save the cacheMap only if there
     * are pending changes to save.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "net.mivorio.dev715649.app1003173.extra.ONLY_IF_CHANGED";


    /**
     * Intent extra: The cacheMap file to associate with a download,
     * so that when a download is completed, the correct (current)
     * cache can be updated.
     */
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "net.mivorio.dev715649.app1003173.extra.AUDIO_CACHE_FILENAME";


    /**
     * Intent extra: Indicates the loaded cacheMap file is to be merged with
     * the current cacheMap, after which the file is deleted.
     */
    public static final String EXTRA_MERGE_AND_DELETE = "net.mivorio.dev715649.app1003173.extra.MERGE_AND_DELETE";


    /**
     * Intent extra: The timestamp recording when a download was requested.
     */
    public static final String EXTRA_TIMESTAMP = "net.mivorio.dev715649.app1003173.extra.TIMESTAMP";

    /**
     * Intent extra: The key of a cache entry.
     */
    public static final String EXTRA_KEY = "net.mivorio.dev715649.app1003173.extra.KEY";

    /**
     * Intent extra: The local path of a cache entry.
     */
    public static final String EXTRA_PATH = "net.mivorio.dev715649.app1003173.extra.PATH";

    /**
     * Intent extra: Indicates the file should be played once downloaded.
     */
    public static final String EXTRA_AUTOPLAY = "net.mivorio.dev715649.app1003173.extra.AUTOPLAY";

    /**
     * Intent extra: The pending intent sent to start playback.
     */
    public static final String EXTRA_AUTOPLAY_INTENT = "net.mivorio.dev715649.app1003173.extra.AUTOPLAY_INTENT";

    /**
     * Intent extra: The accept header used for a download.
     */
    public static final String EXTRA_ACCEPT_HEADER = "net.mivorio.dev715649.app1003173.extra.ACCEPT_HEADER";

    /**
     * Intent extra: MIME types which are rejected for a download.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.mivorio.dev715649.app1003173.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Intent extra: The number of bytes downloaded so far.
     */
    public static final String EXTRA_PROGRESS_BYTES = "net.mivorio.dev715649.app1003173.extra.PROGRESS_BYTES";

    /**
     * Intent extra: The total number of bytes to download.
     */
    public static final String EXTRA_TOTAL_BYTES = "net.mivorio.dev715649.app1003173.extra.TOTAL_BYTES";

    /**
     * This receiver is notified of completed save tasks, and performs
     * broadcast notifications back to the caller.
     */

    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        // Class inherits intent filter, information, methods, etc
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev715649.app1003173.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                // Broadcasts for any file other than the one this service is currently saving are
                // ignored, including results of saves it has since replaced.
                if (file != null && file.equals(pendingSaveFile)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, file);
                    localBroadcast.sendBroadcast(broadcastIntent);
                    // Clearing the name lets startSaver accept this file again, and lastSaveTime
                    // above makes hasPendingChanges false until the next change.
                    pendingSaveFile = "";
                    // A load queued behind the save starts only once the save has finished, been
                    // cancelled or failed. Each branch below follows the same order.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("net.mivorio.dev715649.app1003173.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(pendingSaveFile)) {
                    broadcastCancelled(file);
                    pendingSaveFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("net.mivorio.dev715649.app1003173.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(pendingSaveFile)) {
                    // TODO: Add extra with error message, as available
                    broadcastError();
                    pendingSaveFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * This receiver is notified of completed load tasks, and performs
     * broadcast notifications back to the caller.
     */

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {

        // Class inherits intent filter, information, methods, etc
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev715649.app1003173.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.length() > 0) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        if (file != null && file.length() > 0 && !file.equals(currentFile)) {
                            AudioCacheMap fileMap = getRegisteredMap(file);
                            if (fileMap != null) {
                                fileMap.deleteListener = mapListener;
                                fileMap.statusListener = itemListener;
                                // The entries gathered in the current map are merged into the map
                                // just loaded from file, and that map then replaces it.
                                if (fileMap != cacheMap && cacheMap != null)
                                    fileMap.merge(cacheMap);
                                cacheMap = fileMap;
                                // The merged map is registered under currentFile, not under file.
                                // The name file is then dropped from cacheMaps and its stream file
                                // is deleted.
                                registerMap(currentFile, cacheMap);

                                // getFileStreamPath resolves the name inside this app's private
                                // files directory, where the cache files are kept. The delete
                                // result is ignored.
                                File oldCacheFile = getFileStreamPath(file);
                                String oldCachePath = oldCacheFile.getAbsolutePath();
                                if (oldCacheFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Listener() {
                                        public void onDeletedTask(boolean deleted) {}
                                    });
                                    task.execute(oldCachePath);
                                }

                                // Remember that we've deleted for the future
                                setNotFound(AudioCacheService.this, file);

                                // Delete the cache from the cache list
                                if (file.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(file);

                                // The merge counts as an unsaved change, so the next saveIfChanged
                                // writes the merged map out under currentFile.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(file);
                            }
                        }
                    }
                    else {
                        // A plain load is applied only if its file is still current. A result for
                        // a file the service has since switched away from is dropped, and
                        // loadingFile is left as it is.
                        if (file.equals(currentFile)) {
                            // The map registered for file becomes current. Entries collected in
                            // the placeholder map while loading are merged into it.
                            selectMap(file, true);
                            if (file.equals(queuedFile))
                                queuedFile = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                            loadingFile = "";
                        }
                    }
                }
            }
            else if ("net.mivorio.dev715649.app1003173.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            }
            else if ("net.mivorio.dev715649.app1003173.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                // A missing file during a merge is recorded so mergeAndDeleteCache never asks for
                // it again. It is not reported as an error.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    setNotFound(AudioCacheService.this, file);
                }
                else if (file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("net.mivorio.dev715649.app1003173.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra(EXTRA_FILENAME);
                // Failures of a merge-and-delete load are silent. Only a failure of the file being
                // loaded is broadcast.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (file != null && file.equals(loadingFile)) {
                        // TODO: Add extra with error message, as available
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * This receiver is notified of completed update tasks, and performs
     * broadcast notifications back to the caller.
     */

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        // Class inherits intent filter, information, methods, etc
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // TODO: In the comparisons, are we comparing to the correct filename?
            if ("net.mivorio.dev715649.app1003173.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra(EXTRA_PATH);
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent pending = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pending != null) {
                            try {
                                pending.send();
                            }
                            catch (PendingIntent.CanceledException ignored) {}
                        }
                    }
                    // When FileDownloaderReceiver handled this URI first, it already removed it
                    // from pendingUris. In that case only the else branch runs and the counter is
                    // left alone.
                    if (isPendingUri(uri)) {
                        if (pendingUris != null) {
                            pendingUris.remove(uri);
                            if (pendingUris.isEmpty())
                                pendingUris = null;
                        }

                        broadcastDownloaded(uri, path);
                        // The counter is clamped at zero so surplus completions cannot drive it
                        // negative. Reaching zero saves any pending changes and drops the
                        // foreground notification.
                        if (--activeDownloads <= 0){
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(uri, path);
                    }
                }
            }
            else if ("net.mivorio.dev715649.app1003173.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri != null && uri.length() > 0 && isPendingUri(uri)) {
                    if (pendingUris != null) {
                        pendingUris.remove(uri);
                        if (pendingUris.isEmpty())
                            pendingUris = null;

                    }
                    if (--activeDownloads <= 0){
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("net.mivorio.dev715649.app1003173.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_KEY);
                if (uri != null && uri.length() > 0 && isPendingUri(uri)) {
                    if (pendingUris != null) {
                        pendingUris.remove(uri);
                        if (pendingUris.isEmpty())
                            pendingUris = null;
                    }
                    if (--activeDownloads <= 0){
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                // TODO: Add extra with error message, as available
            }
        }
    }


    // Times of the last change and the last save, in milliseconds
    private long lastChangeTime;
    private long lastSaveTime;

    // The file currently loaded into cacheMap
    private String currentFile = "";

    // The file currently being saved
    private String pendingSaveFile;

    // If a loading file is pending, this will cue it up
    private String queuedFile = "";

    // The file currently loading into cacheMap
    private String loadingFile;

    /**
     * Set of URIs to be downloaded asynchronously. This list is searched when
     * a download/autoplay has completed.
     */
    private Set<String> pendingUris;

    // A cacheMap of metadata maps--note that a map is redundant with its entry in the list, don't persist
    private static Map<String, AudioCacheMap> cacheMaps;
    private PendingTask.StatusListener listener;

    // Receivers listening for local broadcasts
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    LocalBroadcastManager localBroadcast;

    /** Link to the notification manager */
    private NotificationManager notificationManager;

    /** Link to compatibility-based notification builder, saves rebuilding progress values */
    private NotificationCompat.Builder notificationBuilder;

    /** Counts up every time a new download, etc is queued */
    private int activeDownloads;

    /**
     * A null map removes the entry, and a null or empty name does nothing. ConcurrentHashMap
     * rejects null keys and values, so both checks are needed. The registry is static and is
     * shared by every instance in the process.
     */
    private static void registerMap(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null)
                    cacheMaps.put(file, map);
                else
                    cacheMaps.remove(file);
            }
        }
    }
    public static AudioCacheMap getRegisteredMap(String file) {
        AudioCacheMap fileMap = null;
        if (file != null && file.length() > 0) {
            if (cacheMaps != null)
                fileMap = cacheMaps.get(file);
        }
        return fileMap;
    }
    /**
     * file must not be null. Nothing is requested for a file already recorded as not found, or for
     * the current file. As for startLoad, a map is registered under file for the loader to read
     * into. The result arrives at AudioCacheLoaderReceiver with EXTRA_MERGE_AND_DELETE set.
     */
    public final void mergeAndDeleteCache(String file) {
        if (file.length() > 0 && !isNotFound(this, file) && !file.equals(currentFile)) {
            if (getRegisteredMap(file) == null)
                registerMap(file, new AudioCacheMap(getDefaultCapacity(), mapListener));
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra(EXTRA_FILENAME, file);
            loader.putExtra(EXTRA_MERGE_AND_DELETE, true);
            startService(loader);
        }
    }

    /**
     * Registering first lets a later selectMap of this file reuse the in-memory map instead of
     * reloading it from disk.
     */
    private void saveCurrentMap() {
        registerMap(currentFile, cacheMap);
        saveFile(currentFile);
    }

    /**
     * Makes file current, reusing its registered map when there is one. With merging true, entries
     * in the outgoing map are copied into the chosen map.
     */
    private void selectMap(String file, boolean merging) {
        AudioCacheMap fileMap = getRegisteredMap(file);

        // If no map is registered for file, a new map (with the outgoing entries when merging) is
        // registered and made current at once, and a load is requested. The LOADED broadcast then
        // calls back into selectMap.
        if (fileMap == null) {
            AudioCacheMap outgoing = cacheMap;
            cacheMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
            cacheMap.statusListener = itemListener;
            if (merging && outgoing != null)
                cacheMap.merge(outgoing);
            registerMap(file, cacheMap);
            startLoad(file);
        }
        else {
            fileMap.deleteListener = mapListener;
            fileMap.statusListener = itemListener;
            if (merging && cacheMap != null && fileMap != cacheMap)
                fileMap.merge(cacheMap);
            cacheMap = fileMap;
        }

        // This is set last because the steps above still need the previous cacheMap.
        currentFile = file;
    }

    /**
     * Sets the current cacheMap, typically for loading previously persisted
     * entries.
     *
     * @param file the cacheMap filename
     */
    public final void setCurrentFile(String file) {
        // file must not be null. An empty name is ignored.
        if (file.length() > 0) {
            // Load immediately if no cacheMap previously selected
            if (cacheMap == null) {
                selectMap(file, false);
            }
            // Ignore if no change
            else if (file.equals(currentFile)) {
                return;
            }
            // Merge the current entries into the new cacheMap if no current filename set
            else if (currentFile == null || currentFile.length() <= 0) {
                // Entries gathered before any file was named are kept by merging them into the
                // selected map.
                selectMap(file, true);
            }
            // Save current to disk, then select the new cacheMap
            else {
                // This must run before selectMap, which overwrites currentFile and cacheMap, so
                // the old entries are saved under the old name.
                saveCurrentMap();
                selectMap(file, false);
            }
        }

    }

    /**
     * Millisecond resolution applies. A change at 1000 ms and a save at 1000 ms counts as saved,
     * while a change at 1001 ms counts as pending.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    // Save if there are pending changes since last save
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaver(currentFile, cacheMap);
        }
    }

    private void saveFile(String file) {
        startSaver(file, cacheMap);
    }

    /**
     * Only one save per file name is in flight. A repeat request for the file already being saved
     * is dropped, not queued. Saving a different file replaces pendingSaveFile, so the first
     * save's completion broadcast no longer matches and is ignored by the saver receiver.
     */
    private void startSaver(String file, AudioCacheMap fileMap) {
        if (file != null && file.length() > 0 && fileMap != null && !file.equals(pendingSaveFile)) {
            Intent saver = new Intent(this, AudioCacheSaver.class);
            registerMap(file, fileMap);
            saver.putExtra(EXTRA_FILENAME, file);
            pendingSaveFile = file;
            // A service started this way must call startForeground itself soon after starting, or
            // the platform stops it on Android 8.0 and later.
            ContextCompat.startForegroundService(this, saver);
        }
    }

    /**
     * A repeat request for the file already loading is dropped. loadingFile is cleared only by the
     * loader receiver.
     */
    final void startLoad(String file) {
        if (file != null && file.length() > 0 && !file.equals(loadingFile)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra(EXTRA_FILENAME, file);
            loadingFile = file;
            startService(loader);
            if (file.equals(queuedFile))
                queuedFile = "";
        }
    }


    /**
     * The set is created lazily, and callers reset it to null when it empties. A duplicate URI is
     * stored once.
     */
    private void addPendingUri(String uri) {
        if (pendingUris == null)
            pendingUris = new ArraySet<>();
        pendingUris.add(uri);
    }

    final boolean isPendingUri(String uri) {
        return pendingUris != null && uri != null && pendingUris.contains(uri);
    }

    /**
     * Listens for status changes of cache items.
     */
    private PendingTask.StatusListener itemListener = new PendingTask.StatusListener()
    {

        // Every item status change marks the cache as changed, so the next saveIfChanged writes
        // it. In this class most download events reach here through cacheMap.setStatus.
        @Override
        public void onStatusChange(String id, CacheItem.Status status) {
            // TODO: Update broadcasts to use/check for two extras: the ID and status

            lastChangeTime = System.currentTimeMillis();

            // Broadcast the change back to the caller
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_STATUS_CHANGE);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Send both the ID and status
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            // EXTRA_STATUS carries the enum name, and EXTRA_FILE carries the item id rather than a
            // file name.
            broadcastIntent.putExtra(EXTRA_FILE, id);
            localBroadcast.sendBroadcast(broadcastIntent);
            if (listener != null)
                listener.onStatusChange(id, status);
        }

    };

    /**
     * Listens for deletions of cached files.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
    {
        // This listener must stay declared above the cacheMap field, because that field's
        // initializer passes it in. Java runs field initializers in textual order, so moving it
        // below would hand the map a null listener.
        @Override
        public void onDeletedCache(String uri, String path, boolean deleted) {
            if (deleted)
                broadcastDeleted(uri, path);
            else
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
        }

    };

    // The currently active cache map, setup and tracked by this service
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), mapListener);

    /**
     * Use compatibility library to create a notification builder.
     * @return a notification builder, initialized with audio manager notification channel.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id must match the channel created in onCreate. The builder is cached, so
            // the content text and progress from the last update carry over until they are set
            // again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Change the service into a foreground process which must place a persistent notification.
     * @param notification to be registered as the foreground notification.
     */
    private void showForegroundNotification(Notification notification) {
        // Every call counts one more active download, so only a request really queued calls it.
        // Only the completion, cancel and error handlers decrement the counter.
        activeDownloads++;
        // Uses the same id as the progress updates, so each progress notify replaces this
        // foreground notification rather than adding another.
        startForeground(R.id.audio_download_notification, notification);
    }

    // Listens for cache messages back from downloader, adds finished files for persistence
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        // Class inherits intent filter, information, methods, etc
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String extraFile = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // True only when the download was requested while the same cache file was current.
            // queueDownload stamps EXTRA_AUDIO_CACHE_FILENAME with currentFile.
            boolean current = extraFile != null && extraFile.equals(currentFile);

            // TODO: In the comparisons, are we comparing to the correct filename?
            if ("net.mivorio.dev715649.app1003173.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                // Each event is applied to the active map only if it belongs to the current file
                // or the URI already has an entry there. Other events are ignored, apart from the
                // forwarding of DOWNLOADED below.
                if (uri != null && uri.length() > 0) {
                    // Only persist information if we're working with the
                    // current cacheMap file, or a queued cacheMap file
                    if (current || cacheMap.hasEntry(uri)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADING);
                        addPendingUri(uri);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
                        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
                        localBroadcast.sendBroadcast(broadcastIntent);
                    }
                }
            }

            if ("net.mivorio.dev715649.app1003173.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    // Only persist information if we're working with the
                    // current cacheMap file, or a queued cacheMap file
                    if (current || cacheMap.hasEntry(uri)) {
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        // The flag is set before the status. The status change notifies
                        // itemListener, which marks the map as changed.
                        cacheMap.setFlag(uri, true);
                        cacheMap.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent pending = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pending != null) {
                                try {
                                    pending.send();
                                }
                                catch (PendingIntent.CanceledException ignored) {}
                            }
                        }
                        // The counter is decremented only for downloads this instance is tracking.
                        // A URI that is neither current nor pending leaves it alone.
                        boolean notifyActivity = false;
                        if (current) // Notify UI if in current map
                            notifyActivity = true;
                        else if (isPendingUri(uri)) // or is a pending URI
                            notifyActivity = true;

                        // The URI is removed before broadcasting, so a later AudioCacheUpdater
                        // result for it is not counted a second time.
                        if (pendingUris != null) {
                            pendingUris.remove(uri);
                            if (pendingUris.isEmpty())
                                pendingUris = null;
                        }

                        broadcastDownloaded(uri, path);
                        if (notifyActivity) {
                            if (--activeDownloads <= 0){
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file is recorded in that file by
                    // AudioCacheUpdater without loading it here. This runs even when the block
                    // above also updated the active map.
                    if (!current) {
                        // Update the pending file, asynchronously
                        String path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (extraFile != null && !extraFile.isEmpty() &&
                                uri != null && !uri.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            // All incoming extras are copied first, then the cache name, key and
                            // path are set explicitly.
                            Intent update = new Intent(
                                    "net.mivorio.dev715649.app1003173.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                update.putExtras(intent.getExtras());
                            }
                            update.putExtra(EXTRA_AUDIO_CACHE_FILENAME, extraFile);
                            update.putExtra(EXTRA_KEY, uri);
                            update.putExtra(EXTRA_PATH, path);
                            ContextCompat.startForegroundService(AudioCacheService.this, update);
                        }
                    }
                }
            }
            else if ("net.mivorio.dev715649.app1003173.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (current || cacheMap.hasEntry(uri)) {
                        long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long max = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);

                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // This keeps only the name after the last separator, for example
                        // "/cache/a.mp3" becomes "a.mp3". A path with no separator is used whole.
                        String shortFilename = "";
                        if (toPath != null) {
                            int pos = toPath.lastIndexOf('/');
                            if (pos < 0)
                                pos = toPath.lastIndexOf('\\');
                            if (pos >= 0)
                                shortFilename = toPath.substring(pos + 1);
                            else
                                shortFilename = toPath;
                        }
                        NotificationCompat.Builder builder = getNotificationBuilder();
                        // Byte counts are cast to int. A total above 2147483647 wraps, so
                        // 3000000000 bytes becomes a negative max.
                        Notification progressNotification = builder.setContentText(shortFilename)
                                .setProgress((int)max, (int)progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, progressNotification);
                    }
                }
            }
            else if ("net.mivorio.dev715649.app1003173.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (current || cacheMap.hasEntry(uri)) {
                        cacheMap.setStatus(uri, CacheItem.Status.CANCELLED);
                        boolean notifyActivity = false;
                        if (current) // Notify UI if in current map
                            notifyActivity = true;
                        else if (isPendingUri(uri)) // or is a pending URI
                            notifyActivity = true;

                        if (pendingUris != null) {
                            pendingUris.remove(uri);
                            if (pendingUris.isEmpty())
                                pendingUris = null;
                        }

                        if (notifyActivity) {
                            if (--activeDownloads <= 0){
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("net.mivorio.dev715649.app1003173.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    if (current || cacheMap.hasEntry(uri)) {
                        cacheMap.setStatus(uri, CacheItem.Status.ERROR);
                        // The message travels in EXTRA_ERROR_MESSAGE, as in broadcastErrorMessage.
                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_ERROR);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            localBroadcast.sendBroadcast(broadcastIntent);
                        }
                        else
                            broadcastError();

                        boolean notifyActivity = false;
                        if (current) // Notify UI if in current map
                            notifyActivity = true;
                        else if (isPendingUri(uri)) // or is a pending URI
                            notifyActivity = true;

                        if (pendingUris != null) {
                            pendingUris.remove(uri);
                            if (pendingUris.isEmpty())
                                pendingUris = null;
                        }

                        if (notifyActivity) {
                            if (--activeDownloads <= 0){
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    public AudioCacheService()
    {
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0. Earlier versions ignore the channel
        // id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // The channel has low importance, is hidden from the lock screen, and shows no badge,
            // lights or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer created the map, but only here does it get its status listener. A
        // map equal to AudioCacheMap.EMPTY is replaced.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
        cacheMap.statusListener = itemListener;


        // Register a broadcast receiver to receive update broadcasts
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev715649.app1003173.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("net.mivorio.dev715649.app1003173.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("net.mivorio.dev715649.app1003173.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("net.mivorio.dev715649.app1003173.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev715649.app1003173.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcast.registerReceiver(downloaderReceiver, intentFilter);
        }

        // Register a broadcast receiver to receive update broadcasts
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("net.mivorio.dev715649.app1003173.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("net.mivorio.dev715649.app1003173.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("net.mivorio.dev715649.app1003173.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, saverFilter);
                // The two receiver-state fields have no initial value, so they start as null and
                // are set to "" here.
                pendingSaveFile = "";
            }
        }

        // Register a broadcast receiver to receive update broadcasts
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("net.mivorio.dev715649.app1003173.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("net.mivorio.dev715649.app1003173.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("net.mivorio.dev715649.app1003173.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("net.mivorio.dev715649.app1003173.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }

        // Register a broadcast receiver to receive update broadcasts
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("net.mivorio.dev715649.app1003173.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("net.mivorio.dev715649.app1003173.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("net.mivorio.dev715649.app1003173.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        // Every start intent must carry an action, otherwise action.equals throws.
        String action = intent.getAction();

        // Start the service
        if (action.equals(ACTION_START)) {
        }

        // Save a cache file
        else if (action.equals(ACTION_SAVE)) {

            String file = intent.getStringExtra(EXTRA_FILENAME);

            // With no file name given, the current file is used. If neither is set, startSaver
            // ignores the request.
            if ((file == null || file.length() == 0) &&
                    (currentFile != null && currentFile.length() > 0))
                file = currentFile;

            // With EXTRA_ONLY_IF_CHANGED unset, the file is saved whether or not anything changed.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasPendingChanges())
                saveFile(file);

        }

        // Load a cache file
        else if (action.equals(ACTION_LOAD)) {

            String file = intent.getStringExtra(EXTRA_FILENAME);

            if ((file == null || file.length() == 0) &&
                    (currentFile != null && currentFile.length() > 0))
                file = currentFile;

            // With no current file yet, the named file becomes current, so its entries are applied
            // when loaded instead of being dropped as another file's.
            if (file != null && (currentFile == null || currentFile.length() == 0))
                setCurrentFile(file);
            else
                startLoad(file);

        }

        // Set a cache item
        else if (action.equals(ACTION_SET_ITEM)) {
        }

        // Start a download
        else if (action.equals(ACTION_DOWNLOAD)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean replace = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            queueDownload(uri, replace, autoplay, autoplayIntent);
        }

        // Delete a cache entry
        else if (action.equals(ACTION_DELETE)) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteCachedFile(uri);
        }

        // The service is not recreated after the process is killed. Callers must start it again.
        return Service.START_NOT_STICKY;
    }

    /**
     * Returns a binder giving access to this service.
     * @param intent Intent that initiated the bind.
     * @return a binder for this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true means later binds get onRebind instead of onBind.
        return true;
    }

    public final boolean startDownload(String uri) {
        return queueDownload(uri, false,  false, null);
    }

    public final boolean queueDownload(String uri, boolean replace, boolean autoplay, PendingIntent pending) {
        // A URI already pending returns true with no other effect. Only a request that is
        // queued below shows the foreground notification and increments activeDownloads.
        if (isPendingUri(uri)) {
            // Assume download in progress, immediately successful
            return true;
        }

        // If in cacheMap, report completion
        if (cacheMap != null && uri != null && uri.length() > 0) {
            // A cached entry counts only while its file still exists on disk. Otherwise it is
            // downloaded again. With replace true the check is skipped.
            if (!replace && cacheMap.isInCache(uri)) {
                String localPath = cacheMap.getItemPath(uri);
                File cacheFile = new File(localPath);
                if (cacheFile.exists()) {
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyCached(uri, localPath);
                    return true;
                }
            }

            // If caching enabled...
            if (CachePreferences.isCacheAllowed()) {

                // QUEUED is set before the request is sent, so cancelDownload accepts this URI
                // immediately.
                cacheMap.setStatus(uri, CacheItem.Status.QUEUED);

                // Create directory
                File mediaDir = new File(cacheMap.getDirectory());
                // The mkdirs result is ignored, because the directory may already exist.
                mediaDir.mkdirs();

                // The filename is stored in the entry first, and the path sent to the downloader
                // is then read back from that entry.
                String path = cacheMap.createFilename(uri);
                cacheMap.setFilename(uri, path);

                // Request download of file
                Intent download = new Intent(this, FileDownloader.class);
                download.putExtra(EXTRA_FROM_URI, uri);
                download.putExtra(EXTRA_TO_PATH, cacheMap.getItemPath(uri));
                download.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
                download.putExtra(EXTRA_AUTOPLAY, autoplay);
                // This tags the request with the file current now, so the result can be routed
                // even if the current file changes before it finishes.
                download.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                download.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                if (pending != null)
                    download.putExtra(EXTRA_AUTOPLAY_INTENT, pending);

                // Do not overwrite an existing file
                download.putExtra(EXTRA_OVERWRITE, false);

                // Avoid downloading text files
                ArrayList<String> illegalTypes = new ArrayList<>();
                // Responses of type text/html are rejected by the downloader.
                illegalTypes.add("text/html");
                download.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, illegalTypes);

                // Make sure service reports the progress
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(download);

                // Marks the URI as in flight, so repeat calls to queueDownload return early until
                // a completion or cancel removes it.
                addPendingUri(uri);
                return true;

            }
        }
        // This is reached when uri is empty or caching is disabled.
        return false;

    }

    /**
     * Request cancellation of a queued or active download request.
     *
     * @param url the requested URL to be cancelled
     */
    public final void cancelDownload(String url) {
        // Cancel service download/queue
        if (cacheMap != null && url != null && url.length() > 0) {
            // Only QUEUED or DOWNLOADING items are sent a cancel. The counters are updated when
            // the CANCELLED broadcast comes back.
            CacheItem.Status status = cacheMap.getStatus(url);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent cancelIntent = new Intent("net.mivorio.dev715649.app1003173.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                        cancelIntent.putExtra(EXTRA_FROM_URI, url);
                        cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                        cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Delete a downloaded file from the cache.
     *
     * @param url the requested URL whose file is to be deleted
     *
     * @return true if a request to delete has been initiated, false otherwise
     */
    public final boolean deleteCachedFile(String url) {
        if (cacheMap != null && url != null && url.length() > 0) {

            // Only when caching is enabled
            if (CachePreferences.isCacheAllowed()) {

                if (cacheMap.isInCache(url)) {

                    final String path = cacheMap.getItemPath(url);
                    if (path != null && path.length() > 0) {
                        File cacheFile = new File(path);
                        // Deletion runs asynchronously. The entry is reset and the broadcast is
                        // sent from the callback.
                        if (cacheFile.exists()) {

                            // Delete previous active file
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Listener() {
                                public void onDeletedTask(boolean deleted) {
                                    if (deleted) {
                                        cacheMap.setFlag(url, false);
                                        cacheMap.setStatus(url, CacheItem.Status.READY);
                                        broadcastDeleted(url, path);
                                    } else {
                                        broadcastErrorMessage(url,
                                                getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        }
                        else {
                            // Not deleted, but not present
                            cacheMap.setFlag(url, false);
                            cacheMap.setStatus(url, CacheItem.Status.READY);
                        }
                    }

                    // Returns true once the URL is in the cache, even when its path is empty and
                    // nothing is deleted.
                    return true;
                }
            }
        }
        return false;
    }

    public final String getCacheDirectory() {
        if (cacheMap != null)
            return cacheMap.getDirectory();
        return "";
    }

    public final CacheItem getItem(String key) {
        if (cacheMap != null)
            return cacheMap.getItem(key);
        return CacheItem.empty();
    }

    public final boolean hasEntry(String key) {
        if (cacheMap != null)
            return cacheMap.hasEntry(key);
        return false;
    }

    public final boolean isInCache(String key) {
        if (cacheMap != null)
            return cacheMap.isInCache(key);
        return false;
    }

    public final void setItemFlag(String key, boolean state) {
        if (cacheMap != null)
            cacheMap.setFlag(key, state);
    }

    public final void setItemValue(String key, int value) {
        if (cacheMap != null)
            cacheMap.setValue(key, value);
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    public final void setItemStatusAt(String key, int position, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setStatusAt(key, position, status);
    }

    public final String getItemPath(String key) {
        if (cacheMap != null)
            return cacheMap.getItemPath(key);
        return "";
    }

    public final String getItemFile(String key) {
        if (cacheMap != null)
            return cacheMap.getItemFile(key);
        return "";
    }

    @Override
    public void onDestroy() {
        // Unregister cacheMap receivers
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after the receivers are unregistered and pendingSaveFile is cleared. The cleared
        // name lets startSaver accept currentFile even if a save of it was still outstanding. The
        // save's result broadcast no longer reaches this instance, so lastSaveTime is not updated.
        saveIfChanged();
        if (cacheMap != null) {
            // The map can outlive this service in the static cacheMaps registry, so its callbacks
            // into this instance are detached here.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

	@Override
    public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
    public void onLowMemory() {
		super.onLowMemory();
	}

    /**
     * Get the number of entries to be saved in the cacheMap, used as the max size
     * @return the number of entries to be saved
     */
    static int getDefaultCapacity() {
        // This is the maximum number of entries a cache map holds.
        return 1024;
    }

    /**
     * Reports a successful download.
     */
    final void broadcastDownloaded(String uri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    /**
     * Reports the requested URI is already cached.
     */
    private void broadcastAlreadyCached(String uri, String localPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ALREADY_CACHED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, localPath);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    /**
     * Reports a successful retrieval of cacheMap information.
     */
    final void broadcastLoaded(String file) {
        // Broadcast the success back to the caller
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, file);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    /**
     * Reports a cancelled request.
     */
    final void broadcastCancelled(String file) {
        // Broadcast the cancellation back to the caller
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, file);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    /**
     * Reports a file has been deleted.
     */
    final void broadcastDeleted(String uri, String path) {
        // Broadcast the success back to the caller
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, path);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    /**
     * Reports a general error.
     */
    final void broadcastError() {
        // Broadcast the error back to the caller
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // A general error carries an empty EXTRA_FILE and no EXTRA_ERROR_MESSAGE.
        broadcastIntent.putExtra(EXTRA_FILE, "");
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    /**
     * Reports an error with a message.
     */
    final void broadcastErrorMessage(String uri, String message) {
        // Broadcast the error back to the caller
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastIntent.putExtra(EXTRA_FILE, uri);
        localBroadcast.sendBroadcast(broadcastIntent);
    }

    /**
     * Records that a cacheMap file was not found or has been deleted.
     */
    private static void setNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // The flags live in the "AudioCacheService" preferences as "notfound_" plus the file
            // name.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // apply writes to disk asynchronously, but the value is visible to isNotFound
                    // at once. Nothing in this class clears the flag.
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A null or empty name is never reported as not found.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
                notFound = prefs.getBoolean("notfound_" + filename, false);
        }
        return notFound;
    }
}
