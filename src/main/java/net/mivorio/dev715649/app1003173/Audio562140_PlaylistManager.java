/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * records each step's status in shared preferences and reports outcomes through local broadcasts.
 * A load reads a stored playlist with a Playlist.PlaylistLoader, checks its age and passes it to
 * AudioService. An expand rebuilds the current playlist from four string-array resources with a
 * Playlist.PlaylistExpander, passes it to AudioService and can then save it. The static
 * currentPlaylist is the playlist that expand and save read, and successful load and expand
 * broadcasts replace it. Cancel requests are caught in onStartCommand on the main thread, which
 * sets the volatile flags and stops the loader and expander the worker thread is using.
 */
package net.mivorio.dev715649.app1003173;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio562140_PlaylistManager extends IntentService {
    /**
     * Actions handled by onHandleIntent; ACTION_CANCEL is also acted on in onStartCommand. These
     * and the BROADCAST_ strings begin with the prefix getActionPrefix returns, while the extra
     * keys below do not.
     */
    private static final String ACTION_LOAD = "net.mivorio.dev715649.app1003173.Audio562140.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev715649.app1003173.Audio562140.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev715649.app1003173.Audio562140.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev715649.app1003173.Audio562140.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev715649.app1003173.Audio562140.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev715649.app1003173.Audio562140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev715649.app1003173.Audio562140.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev715649.app1003173.Audio562140.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev715649.app1003173.Audio562140.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "net.mivorio.dev715649.app1003173.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev715649.app1003173.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev715649.app1003173.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries a PlaylistStatus name on not-loaded and error broadcasts.
     */
    private static final String EXTRA_STATUS = "net.mivorio.dev715649.app1003173.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev715649.app1003173.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev715649.app1003173.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev715649.app1003173.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev715649.app1003173.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev715649.app1003173.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * SharedPreferences file holding the last status, stored under STATUS_KEY as an enum constant
     * name.
     */
    private static final String PREFERENCES_NAME = "net.mivorio.dev715649.app1003173.Audio562140.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    /**
     * 24 * 60 * 60 * 1000; the maximum playlist age used when a load intent has no age extra.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    /**
     * Static, so it outlives each service instance and is visible to other classes through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; storage is replaced by both loads and saves.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Mirrors the value last stored by setStatus; onDestroy checks it, and the not-loaded and
     * error broadcasts copy its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel request and never cleared here, so it stays true for the rest of this
     * service instance and makes any later load or expand report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public Audio562140_PlaylistManager() {
        // The name is used for the IntentService worker thread.
        super("Audio562140_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because every broadcast helper sends through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While the status is SAVING the loader is not marked cancelled; otherwise a pending or
     * running loader is, and a pending or running expander is cancelled in every case.
     */
    @Override public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (storage != null && (storage.isPending() || storage.isRunning())) {
                storage.state = Playlist.PlaylistLoader.PlaylistStorageState.CANCELLED;
            }
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread for each start request, before the intent is queued for
     * onHandleIntent.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction(); // a cancel request takes effect here, before it reaches the work queue
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.PlaylistStorageState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // stopSelf() with no start id asks for a stop regardless of other start requests;
                // onDestroy then deals with anything still working.
                this.stopSelf();
            }
        }
        // The cancel intent is still handed on, so it also reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on the worker thread, one intent at a time; each branch sets a status first so
     * readStatus shows the work in progress.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // createLoadIntent puts 0 here, which turns off the age check in loadPlaylist.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
            // A missing or empty filename fails at once with ERROR_LOADING; a null one leaves the
            // filename extra out of the error broadcast.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            final Playlist item = loadPlaylist(filename, maxAge);
            // Cancellation takes precedence over any result, even one loadPlaylist has already
            // handed to AudioService; an expander left from an earlier expand is checked too.
            if (cancelled || (storage != null && storage.isCancelled()) || (builder != null && builder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (item != null) {
                // broadcastPlaylistLoaded also makes the playlist current.
                broadcastPlaylistLoaded(item, filename);
            } else {
                // Covers stale, not-found and failed loads; the status extra tells them apart.
                broadcastPlaylistNotLoaded(filename);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist source = null;
            String playlistId = null;
            // Read once so the whole expand works on one playlist even if currentPlaylist is
            // replaced meanwhile.
            Playlist snapshot = currentPlaylist;
            Playlist expanded = null;
            if (snapshot != null) {
                playlistId = snapshot.id;
                // Each id must name a string-array resource; getStringArray throws
                // Resources.NotFoundException otherwise, including for the default 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off here, while a null one leaves it on if the
                // flag is set, and savePlaylist then reports ERROR_SAVING.
                final boolean saveResult = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel seen before the expander exists ends the expand here, with the snapshot
                // id in the error broadcast.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, snapshot.id);
                    return;
                } else if (snapshot != null) {
                    Resources r = getResources();
                    if (r != null) {
                        source = snapshot;
                        // Assigned to the field before the tracks are built, so a cancel arriving
                        // during the build can reach it; id, title, author, image, description and
                        // shuffle mode come from the snapshot, only the tracks from the resources.
                        builder = new Playlist.PlaylistExpander(snapshot.id, snapshot.title);
                        if (builder != null) {
                            final String[] files = r.getStringArray(filesResId);
                            final String[] titles = r.getStringArray(titlesResId);
                            final String[] descriptions = r.getStringArray(descriptionsResId);
                            final String[] types = r.getStringArray(typesResId);
                            builder.author = source.author;
                            builder.imageUrl = source.imageUrl;
                            builder.description = source.description;
                            builder.shuffleMode = source.shuffleMode;
                            expanded = builder.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                }
                // Checked before the result, so a playlist built before the cancel took effect is
                // dropped.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist. The next call makes it current
                    // before any save.
                    AudioService.onPlaylistExpanded(expanded);
                    broadcastPlaylistExpanded(expanded);
                    // Saves the expanded playlist directly rather than currentPlaylist; status
                    // then moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
                    if (saveResult) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // No current playlist means nothing to expand, so the error broadcast has neither
                // filename nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever is current now; a null playlist or filename ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * Returns null when cancelled, stale, not found, failing or reporting an error. If the loader
     * reports an error, the status is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // Stored in the field before loading so onStartCommand and onDestroy can cancel this
        // loader.
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // Taken before load(), so time spent loading does not count toward the playlist's
                // age.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (storage.isCancelled()) {
                    return result; // cancelled before loading playlist data
                }
                if (!storage.hasFailed()) {
                    final long age = now - storage.timestamp;
                    // A max age of 0 or less turns the check off, and a timestamp later than now
                    // also counts as stale. Example: max age 86400000 and a timestamp 90000000 ms
                    // before now give age 90000000 > 86400000, so STALE and null.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return result;
                    }
                    result = storage.getPlaylist(this);
                    // getPlaylist can fail too, so hasFailed is checked again; AudioService is
                    // told about the result either way, even when it is null.
                    setStatus(storage.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Only a missing file gives NOT_FOUND; other IOExceptions give ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * A null or empty argument or an IOException falls through to ERROR_SAVING and an error
     * broadcast; only a completed save returns early with SAVED.
     */
    private void savePlaylist(Playlist item, String filename) {
        if (item != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so onDestroy, which skips the loader while the status is
            // SAVING, leaves this save running, but a cancel request still marks it cancelled.
            storage = new Playlist.PlaylistLoader(item);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Every status change is also persisted, so other components see it through readStatus.
        storeStatus(STATUS_KEY, status);
    }

    private void storeStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException if the
     * stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = wrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS_KEY)) {
                result = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        // Both true while a request is being worked on, since these statuses are set at the start
        // of the load and expand branches.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check, so only a missing file or a failure keeps the
     * playlist from loading.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent result = new Intent(ACTION_LOAD, null, context, Audio562140_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist item, String filename) {
        if (item != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so a receiver calling getCurrentPlaylist sees the loaded
            // playlist.
            currentPlaylist = item;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, item.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Read at send time, so it carries the outcome loadPlaylist set, such as STALE or
        // NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist item) {
        if (item != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending for the same reason as in broadcastPlaylistLoaded.
            currentPlaylist = item;
            intent.putExtra(EXTRA_PLAYLIST_ID, item.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        // A null filename or id leaves that extra out, so receivers must handle its absence.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ string.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev715649.app1003173.Audio562140.PlaylistManager.";
    }
}
