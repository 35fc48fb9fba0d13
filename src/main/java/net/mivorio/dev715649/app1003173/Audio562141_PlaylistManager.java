package net.mivorio.dev715649.app1003173;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on a worker thread. Results go out as local
 * broadcasts, and each status is also stored in SharedPreferences so getStatus can read it from
 * outside the service.
 */
public class Audio562141_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "net.mivorio.dev715649.app1003173.Audio562141.PlaylistManager.";

	/**
	 * An action to load a playlist from local storage.
	 *
	 * @see #createLoadIntent(Context, String)
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * An action to expand a playlist.
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * An action to save a playlist to local storage.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/** An action to cancel the current operation. */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/** A Broadcast action to indicate that a Playlist was loaded successfully. */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/** A Broadcast action to indicate that a Playlist was not loaded. */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/** A Broadcast action to indicate that a playlist was saved successfully. */
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/** A Broadcast action to indicate that a playlist was expanded successfully. */
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * A Broadcast action to indicate that an error has occurred.
	 */
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_PREFIX = "net.mivorio.dev715649.app1003173.PlaylistManager.";

	/** An extra holding the filename of a local playlist. */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	/** An extra holding the ID of a playlist. */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/** An extra holding the name of the current status. */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/** An extra holding the ID of the resource containing a playlist's items. */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

	/** An extra holding the ID of the resource containing a playlist's item titles. */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

	/** An extra holding the ID of the resource containing a playlist's item descriptions. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	/** An extra holding the ID of the resource containing a playlist's track types. */
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/** An extra used to indicate whether a Playlist should be saved after being expanded. */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/** Status of this playlist. Saved in a SharedPreferences file. */
	private static final String PREF_STATUS = "STATUS";

	/** An extra holding the maximum age, in milliseconds, of a cached playlist. */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * Static so it outlives each service instance. A load or an expand sets it, and expand and
	 * save read it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * These fields are volatile because onStartCommand runs on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	public Audio562141_PlaylistManager() {
		super("Audio562141_PlaylistManager");
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While status is SAVING the loader is left alone, so a save still in progress is not marked
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.PlaylistStorageState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Cancel is handled here because IntentService queues intents, and onHandleIntent would only
	 * see it after the current job. The intent is still passed to super, so it also reaches
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.PlaylistStorageState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 86400000 ms, which is 24 hours. A value of 0 or less turns the
				// age check off.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancelled load is reported as CANCELLED_LOADING, not as a not-loaded result.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting so receivers calling getLoadedPlaylist see
							// the new playlist.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Report that no playlist was loaded
						final Intent broadcastIntent = new Intent();
						// The status tells the receiver why nothing loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the file was missing.
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion always starts from the loaded playlist. Without one, the error
				// broadcast carries no filename or ID.
				final Playlist source = loadedPlaylist;
				if (source != null) {
					final String playlistId = source.id;
					// All four IDs must be supplied. getStringArray throws
					// Resources.NotFoundException for an unknown ID, and nothing here catches it.
					final int playlistFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
					final int playlistTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					final int playlistDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
							0);
					final int playlistTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check, but savePlaylist then reports
					// ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(source.id, source.title);
							if (expander != null) {
								String[] files = resources.getStringArray(playlistFilesResId);
								String[] titles = resources.getStringArray(playlistTitlesResId);
								String[] descriptions = resources.getStringArray(playlistDescriptionsResId);
								String[] trackTypes = resources.getStringArray(playlistTrackTypesResId);
								// Copies the source's metadata so the expanded playlist keeps its
								// base URL, types and image.
								expander.baseUrl = source.baseUrl;
								expander.sourceType = source.sourceType;
								expander.mediaType = source.mediaType;
								expander.imageUrl = source.imageUrl;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							} else {
								playlist = null;
							}
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
					// Checked after the build so that a cancelled expansion never replaces
					// loadedPlaylist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist, not the source.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Runs after the expanded broadcast, so status moves from EXPANDED to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is loaded at this moment. A null playlist or filename
				// ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/** Load a saved playlist from a local file. */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Kept in a field so that cancel and onDestroy can mark this load cancelled.
		loader = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (loader != null) {
			try {
				// Taken before the file is opened, so opening time is not counted in the age.
				final long now = System.currentTimeMillis();
				// Open local file
				loader.load(this, filename);
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				} else if (loader.isMissing()) {
					return null;
				}
				// Check age of file
				long age = now - loader.timestamp;
				// With the 24-hour maximum, a file written 25 hours ago has age 90000000, which is
				// more than 86400000, so it is STALE. A negative age means the file time is in the
				// future, and that also counts as stale.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					// File is too old
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// Read in the file
				result = loader.getPlaylist(this);
				setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/** Save a playlist to a local file.
	 * @param playlist
	 * @param filename */
	private void savePlaylist(Playlist playlist, String filename) {
		// Starts as true so every path except a completed save ends in ERROR_SAVING plus an error
		// broadcast.
		boolean error = true;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the load loader. onDestroy leaves it alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				error = false;
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/** Update the status of this playlist. */
	private void setStatus(PlaylistStatus status) {
		// The field and the preference are updated together so the status is the same inside and
		// outside the service.
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	/** Save an attribute in a SharedPreferences file. */
	private void saveStatus(String attribute, PlaylistStatus status) {
		SharedPreferences sharedPref = getSharedPreferences(
				"net.mivorio.dev715649.app1003173.Audio562141.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString(attribute, status.name());
				// commit writes synchronously on the worker thread, so the stored status is
				// current when setStatus returns. The file name must match the one in getStatus.
				editor.commit();
			}
		}
	}

	/** Get the status of this playlist. */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPref = context.getSharedPreferences(
				"net.mivorio.dev715649.app1003173.Audio562141.PlaylistManager",
				Context.MODE_PRIVATE);
		// A missing key gives UNKNOWN. valueOf throws for any stored name that is not a
		// PlaylistStatus constant, so renaming constants breaks stored values.
		if (sharedPref != null && sharedPref.contains(PREF_STATUS)) {
			result = PlaylistStatus.valueOf(sharedPref.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Creates an intent that starts this service to perform a playlist load. If the service
	 * is already performing a task this action will be queued.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio562141_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 turns off the staleness check, so any existing file is loaded.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	private void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(Audio562141_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio562141_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status name is always included. The filename and playlist ID are added only when they
	 * are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Audio562141_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio562141_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(Audio562141_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio562141_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Lets receivers build the action names they register for.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
