/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Load reads a stored playlist and checks its age,
 * expand rebuilds the shared static current playlist from string-array resources, and save writes
 * the current playlist to a file. Load and expand replace the current playlist on success, so
 * expand and save depend on an earlier load or setCurrentPlaylist call. Each step records a
 * PlaylistStatus both in a volatile field and in shared preferences, which the static is… helpers
 * read from other components. A cancel request is caught in onStartCommand on the main thread, so
 * it reaches work already running instead of waiting in the queue.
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

public class Audio562146_PlaylistManager extends IntentService
{

	private static final String ACTION_LOAD = "net.mivorio.dev715649.app1003173.Audio562146.PlaylistManager.action.LOAD";

	private static final String ACTION_EXPAND = "net.mivorio.dev715649.app1003173.Audio562146.PlaylistManager.action.EXPAND";

	private static final String ACTION_SAVE = "net.mivorio.dev715649.app1003173.Audio562146.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL = "net.mivorio.dev715649.app1003173.Audio562146.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions share the getActionPrefix prefix; the extras below use a different prefix.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev715649.app1003173.Audio562146.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev715649.app1003173.Audio562146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev715649.app1003173.Audio562146.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev715649.app1003173.Audio562146.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = "net.mivorio.dev715649.app1003173.Audio562146.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "net.mivorio.dev715649.app1003173.PlaylistManager.extra.FILENAME";

	private static final String EXTRA_MAX_AGE_MILLISECONDS = "net.mivorio.dev715649.app1003173.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev715649.app1003173.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_STATUS = "net.mivorio.dev715649.app1003173.PlaylistManager.extra.STATUS";

	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev715649.app1003173.PlaylistManager.extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev715649.app1003173.PlaylistManager.extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev715649.app1003173.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev715649.app1003173.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev715649.app1003173.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preference file holding the last status under KEY_STATUS, read back by readStatus.
	 */
	private static final String PLAYLIST_PREFERENCES_NAME = "net.mivorio.dev715649.app1003173.Audio562146.PlaylistManager";

	private static final String KEY_STATUS = "STATUS";

	/**
	 * Reused for both loading and saving, since savePlaylist stores its own loader here; onDestroy
	 * checks status to tell the two apart.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set from the main thread by ACTION_CANCEL and read on the worker thread; nothing here resets
	 * it to false.
	 */
	private volatile boolean cancelRequested;

	private LocalBroadcastManager broadcastManager;

	/**
	 * broadcastError copies this value into its intent, so callers must set the status before
	 * broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static so it outlives a single service instance, letting later expand and save intents work
	 * on what an earlier load produced.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	public Audio562146_PlaylistManager()
	{
		super("Audio562146_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels in-flight work on destroy, but leaves the loader alone while SAVING because the
	 * field then holds a save loader.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.PlaylistStorageState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel can mark the loader and
	 * expander cancelled while onHandleIntent is still busy with an earlier intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelRequested = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.PlaylistStorageState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit, while createLoadIntent passes 0, which
				// turns the age check off.
				long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, AlarmManager.INTERVAL_DAY);
				if (playlistFilename == null || "".equals(playlistFilename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(playlistFilename, maxAgeMilliseconds);
					// Any cancel flag, or a cancelled loader or expander still held from earlier
					// work, reports CANCELLED_LOADING even if a playlist was read.
					if (cancelRequested || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
					else
					{
						// A null result carries the status set by loadPlaylist, such as STALE,
						// NOT_FOUND or ERROR_LOADING, so receivers can tell why.
						if (playlist == null)
						{
							// broadcast playlist not loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						else if (playlist != null)
						{
							// broadcast playlist loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only on a successful load, before
							// the broadcast goes out.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works from whatever load or setCurrentPlaylist left here.
				Playlist playlistToBeExpanded = currentPlaylist;
				if (playlistToBeExpanded != null)
				{
					String playlistId = playlistToBeExpanded.id;
					int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so with the flag set savePlaylist later
					// reports ERROR_SAVING.
					boolean shouldSaveAfterExpanding = !"".equals(playlistFilename) &&
																intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					// Checked before any resources are read, so a cancel sent earlier skips the
					// expansion entirely.
					if (cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToBeExpanded.id);
						return;
					}
					else
					{
						expandedPlaylist = expand(playlistToBeExpanded, filesResourceId,
								titlesResourceId, descriptionsResourceId, trackTypesResourceId);
					}
					// Cancellation wins over a built result: a cancelled expander reports
					// CANCELLED_EXPANDING and the expanded playlist is dropped.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the expanded playlist, not the source.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							// broadcast playlist expanded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes current, so a later ACTION_SAVE writes
							// the expanded version.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// The save runs after the EXPANDED broadcast, so receivers see EXPANDED,
						// then SAVED or ERROR.
						if (shouldSaveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, playlistFilename);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever is current; if nothing was loaded or expanded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, playlistFilename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// do nothing
			}
		}
	}

	/**
	 * Loads the playlist from the file specified
	 *
	 * @param playlistFilename file to load the playlist from
	 * @param maxAgeMilliseconds maximum age of the stored playlist, or 0 for no limit
	 * @return the loaded playlist, or null if it is stale, missing, cancelled or could not be read
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before loading, so the time spent reading the file does not count toward
				// the age.
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				// A cancelled load returns null and leaves the status as LOADING; a failed one
				// sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long ageMilliseconds = currentTimeMillis - loader.timestamp;
					// With a limit of 3000 and a stored timestamp of 1000 read at 5000, the age is
					// 4000 and the playlist is STALE; a negative age, a timestamp in the future,
					// is also stale.
					if (maxAgeMilliseconds > 0L && (ageMilliseconds < 0L || ageMilliseconds > maxAgeMilliseconds))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.getPlaylist(this);
						// getPlaylist can still fail, so the failure flag is checked again after
						// it.
						setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Builds a new playlist that keeps the source's id, title, description, author, image and
	 * extras and takes its tracks from the four string-array resources.
	 */
	private Playlist expand(Playlist srcPlaylist, int fileUrlResId, int titlesResId, int descriptionsResId, int trackTypesResId)
	{
		Playlist expandedPlaylist = null;
		Resources res;
		if (srcPlaylist != null && (res = getResources()) != null)
		{
			// Stored in the field so onStartCommand and onDestroy can cancel it while it runs.
			expander = new Playlist.PlaylistExpander(srcPlaylist.id, srcPlaylist.title);
			if (expander != null)
			{
				String[] fileUrls = res.getStringArray(fileUrlResId);
				String[] titles = res.getStringArray(titlesResId);
				String[] descriptions = res.getStringArray(descriptionsResId);
				String[] trackTypes = res.getStringArray(trackTypesResId);
				expander.description = srcPlaylist.description;
				expander.author = srcPlaylist.author;
				expander.imageUrl = srcPlaylist.imageUrl;
				expander.extras = srcPlaylist.extras;
				// The four arrays are passed in parallel, one entry per track.
				expandedPlaylist = expander.addTracks(fileUrls, titles, descriptions, trackTypes).build();
			}
		}
		return expandedPlaylist;
	}

	/**
	 * Saves the playlist to the file specified
	 *
	 * @param playlist playlist to save
	 * @param playlistFilename file to save the playlist to
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename)
	{
		// A null or empty filename, or no playlist, fails at once with ERROR_SAVING and an error
		// broadcast carrying that filename.
		if (playlist == null || playlistFilename == null || "".equals(playlistFilename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces any load loader in the field, which is why onDestroy skips cancelling while
			// SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, playlistFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(playlistFilename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFilename, null);
				}
			}
		}
	}

	/**
	 * Updates the in-memory field and the stored copy together, so other components reading
	 * readStatus see the same step.
	 */
	private void setStatus(PlaylistStatus playlistStatus)
	{
		status = playlistStatus;
		persistStatus(KEY_STATUS, playlistStatus);
	}

	private void persistStatus(String key, PlaylistStatus playlistStatus)
	{
		SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null)
			{
				sharedPreferencesEditor.putString(key, playlistStatus.name());
				// commit writes synchronously, which is acceptable here because setStatus is only
				// called on the worker thread.
				sharedPreferencesEditor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PLAYLIST_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains(KEY_STATUS))
		{
			// The stored text must be a PlaylistStatus name, since valueOf throws for any other
			// string.
			playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Sets the maximum age to 0 so the loaded playlist is never rejected as stale.
	 */
	static Intent createLoadIntent(Context context, String playlistName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio562146_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
		return intent;
	}

	private void broadcastPlaylistSaved(String playlistName)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, playlistName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Adds filename and playlist id only when not null, so receivers must treat both extras as
	 * optional.
	 */
	private void broadcastError(String playlistName, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistName != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, playlistName);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Matches the start of every ACTION_ and BROADCAST_ string above, but not the EXTRA_ keys.
	 */
	public static String getActionPrefix()
	{
		return "net.mivorio.dev715649.app1003173.Audio562146.PlaylistManager.";
	}
}
