/*
 * Background service that runs LOAD, EXPAND and SAVE requests for a playlist one at a time on the
 * IntentService worker thread, while a CANCEL request is caught earlier in onStartCommand on the
 * main thread. LOAD reads a file through a PlaylistLoader and accepts it only if it is young
 * enough. EXPAND builds a fuller playlist from the static current playlist plus four string-array
 * resources, and SAVE writes a playlist back out. A successful load or expand replaces the static
 * current playlist, which later EXPAND and SAVE requests read, so a playlist must be loaded or set
 * before them. Each step records its status both in a field and in shared preferences, where the
 * static query methods read it, and the outcome of each request is announced by a local broadcast.
 */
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

public class Audio562144_PlaylistManager extends IntentService {

	/**
	 * Last status set by setStatus; volatile because onDestroy reads it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Loader of the current load or save; replaced on each call to loadPlaylist or savePlaylist,
	 * and read from the main thread to cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL request; checked by LOAD after loading and by EXPAND before building.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Shared across service instances: set after a successful load or expand, or through
	 * setCurrentPlaylist, and read as the input of EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public Audio562144_PlaylistManager() {
		super("Audio562144_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast needs this, and onCreate runs before any intent is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left alone when the service is destroyed; only a loader that is
		// still running or pending is marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.PlaylistStorageState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here because onHandleIntent runs queued intents one at a time, so a
		// CANCEL waiting in the queue would only be seen after the running LOAD or EXPAND had
		// finished. Setting the flag and the loader and expander states lets the worker thread
		// notice it mid-run.
		if (intent != null 
				&& "net.mivorio.dev715649.app1003173.Audio562144.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.PlaylistStorageState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}
		
		// The CANCEL intent still goes on to the queue, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		
		if (intent != null) {
			Intent notification;
			
			final String action = intent.getAction();
			if ("net.mivorio.dev715649.app1003173.Audio562144.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("net.mivorio.dev715649.app1003173.PlaylistManager.extra.FILENAME");
				// Without this extra, a playlist older than one day counts as stale;
				// createLoadIntent passes 0, which turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra("net.mivorio.dev715649.app1003173.PlaylistManager.extra.MAX_AGE_MILLISECS", AlarmManager.INTERVAL_DAY);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation wins over any result: a loaded playlist is discarded and
				// currentPlaylist stays unchanged.
				if (cancelled 
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The status already holds the reason: NOT_FOUND, STALE or ERROR_LOADING.
				if (playlist == null) {
					notification = new Intent();
					notification.setAction("net.mivorio.dev715649.app1003173.Audio562144.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					notification.addCategory(Intent.CATEGORY_DEFAULT);
					notification.putExtra("net.mivorio.dev715649.app1003173.PlaylistManager.extra.STATUS", status.name());
					notification.putExtra("net.mivorio.dev715649.app1003173.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(notification);
				} else if (playlist != null) {
					notification = new Intent();
					notification.setAction("net.mivorio.dev715649.app1003173.Audio562144.PlaylistManager.broadcast.PLAYLIST_LOADED");
					notification.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before the broadcast so receivers that call getCurrentPlaylist see the
					// new playlist.
					currentPlaylist = playlist;
					notification.putExtra("net.mivorio.dev715649.app1003173.PlaylistManager.extra.FILENAME", filename);
					notification.putExtra("net.mivorio.dev715649.app1003173.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(notification);
				}
			} else if ("net.mivorio.dev715649.app1003173.Audio562144.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy, so a concurrent setCurrentPlaylist call cannot change the input
				// midway; null means nothing has been loaded or set yet.
				final Playlist unexpanded = currentPlaylist;
				if (unexpanded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept for the error broadcasts, which name the playlist that was to be expanded.
				final String originalPlaylistId = unexpanded.id;
				// All four array ids must be given; the default 0 is never a valid resource id,
				// and getStringArray throws for it.
				final int filesResId = intent.getIntExtra("net.mivorio.dev715649.app1003173.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("net.mivorio.dev715649.app1003173.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("net.mivorio.dev715649.app1003173.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("net.mivorio.dev715649.app1003173.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("net.mivorio.dev715649.app1003173.PlaylistManager.extra.FILENAME");
				// Saving needs the flag set and a filename other than the empty string; a missing
				// filename still passes here and is turned into ERROR_SAVING by savePlaylist.
				final boolean save = !("".equals(filename)) && intent.getBooleanExtra("net.mivorio.dev715649.app1003173.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpanded.id);
					return;
				}

				else if (unexpanded != null) {
					Resources r = getResources();
					if (r == null) {
						playlist = null;
					} else {
						// Stored in the field so onStartCommand or onDestroy can cancel it while
						// tracks are added; it keeps the original id and folder.
						expander = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.folder);
						if (expander != null) {
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descriptionsResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);
							Playlist.PlaylistExpander currentExpander = expander;
							// Title, author, description and image URL carry over from the
							// unexpanded playlist.
							currentExpander.title = unexpanded.title;
							currentExpander.author = unexpanded.author;
							currentExpander.description = unexpanded.description;
							currentExpander.imageUrl = unexpanded.imageUrl;
							playlist = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
						} else {
							playlist = null;
						}
					}
				}

				else {
					playlist = null;
				}
				// A cancelled expander discards its result even when build returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
					return;
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist before currentPlaylist is
					// replaced.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						notification = new Intent();
						notification.setAction("net.mivorio.dev715649.app1003173.Audio562144.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						notification.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						notification.putExtra("net.mivorio.dev715649.app1003173.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(notification);
					}
					// The save runs after the expanded broadcast, so listeners hear EXPANDED first
					// and then SAVED or ERROR.
					if (save) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			} else if ("net.mivorio.dev715649.app1003173.Audio562144.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("net.mivorio.dev715649.app1003173.PlaylistManager.extra.FILENAME");
				// Saves whatever currentPlaylist holds at this moment; a null playlist or a
				// missing filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("net.mivorio.dev715649.app1003173.Audio562144.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only if loading succeeded and its stored timestamp is recent enough;
	 * otherwise it returns null and the status says why. With a one-day limit, a timestamp two
	 * hours old gives an age of 7,200,000 ms, within 86,400,000, so FRESH; one from 25 hours
	 * before gives STALE, as does a timestamp later than now, whose age is negative.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the time spent reading does not count toward the
				// playlist's age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null without changing the status, leaving the
				// cancellation check in onHandleIntent to report it.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				long playlistAgeMillisecs = currentTime - loader.timestamp;
		    	if (maxAgeMillisecs <= 0 || (playlistAgeMillisecs >= 0 && playlistAgeMillisecs <= maxAgeMillisecs)) {
					playlist = loader.getPlaylist(this);
					setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
					// AudioService hears of the playlist before onHandleIntent stores it as
					// currentPlaylist.
					AudioService.onPlaylistLoaded(playlist);
		    	} else {
					setStatus(PlaylistStatus.STALE);
		    	}
				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Writes the playlist through a new loader built from it. Success gives SAVED and a
	 * PLAYLIST_SAVED broadcast, while a null playlist, a null or empty filename, or an IOException
	 * all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader while the status is SAVING keeps onDestroy from marking it
			// cancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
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
	
	/**
	 * Keeps the field and the stored copy in step; broadcastError reads the field, so the status
	 * must be set before each error broadcast.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev715649.app1003173.Audio562144.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * Reads the status from preferences rather than the field, so it works without a service
	 * instance and returns UNKNOWN if nothing was ever stored. The stored value is the last status
	 * written, even after the service has stopped.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences("net.mivorio.dev715649.app1003173.Audio562144.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = getStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("net.mivorio.dev715649.app1003173.Audio562144.PlaylistManager.action.LOAD", null, context, Audio562144_PlaylistManager.class);
		intent.putExtra("net.mivorio.dev715649.app1003173.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 accepts the file whatever its age.
		intent.putExtra("net.mivorio.dev715649.app1003173.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}
	
	private void broadcastSaved(String filename) {
		Intent notification = new Intent();
		notification.setAction("net.mivorio.dev715649.app1003173.Audio562144.PlaylistManager.broadcast.PLAYLIST_SAVED");
		notification.addCategory(Intent.CATEGORY_DEFAULT);
		notification.putExtra("net.mivorio.dev715649.app1003173.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(notification);
	}

	/**
	 * The status extra comes from the current field; the filename and id extras are added only
	 * when non-null, so LOAD errors carry the filename and EXPAND errors carry the playlist id.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent notification = new Intent();
		notification.setAction("net.mivorio.dev715649.app1003173.Audio562144.PlaylistManager.broadcast.ERROR");
		notification.addCategory(Intent.CATEGORY_DEFAULT);
		notification.putExtra("net.mivorio.dev715649.app1003173.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			notification.putExtra("net.mivorio.dev715649.app1003173.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			notification.putExtra("net.mivorio.dev715649.app1003173.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(notification);
		
	}

	/**
	 * Shared start of every action and broadcast name this service uses.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev715649.app1003173.Audio562144.PlaylistManager.";
	}
}
