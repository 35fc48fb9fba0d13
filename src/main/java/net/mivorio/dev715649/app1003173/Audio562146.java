/*
 * Drives a music-player screen: a RecyclerView of playlist tracks above a bar of playback
 * controls, backed by a bound AudioService that receives play, pause, stop, skip and rewind
 * actions and reports state and position. User actions go out as start-service intents to the
 * audio service, the playlist manager service, the cache service and the ringtone service. Results
 * come back as local broadcasts to inner receivers that redraw the list, seek bar, title and
 * buttons. The playlist is either built at once from array resources or, when expandable, loaded,
 * expanded and saved through Audio562146_PlaylistManager, whose static current playlist is the
 * hand-off point in both directions. Binding and receiver registration happen in onStart and are
 * undone in onStop, so service-dependent code checks audioService for null and uses
 * isPlayingThisPlaylist to ignore state that belongs to another list.
 */
package net.mivorio.dev715649.app1003173;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the item-click and context-menu
 * listener the PlaylistAdapter calls, so list taps and long-presses land in onItemSelected,
 * onCreateItemContextMenu and onContextItemSelected below.
 */
public class Audio562146 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Sentinel meaning "no palette color": onToolbarSwatchReady skips the background change for
     * it, and applyToolbarColors then takes primaryColor from the theme instead of from the
     * argument.
     */
    private static final int PALETTE_COLOR_NONE = -1;

    /**
     * Managed-dialog ids for showDialog, onCreateDialog and onPrepareDialog; the progress dialog
     * is shown while track metadata is fetched and is replaced by the info dialog when the result
     * arrives.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume a
     * pending ringtone, notification or alarm action.
     */
    private static final int REQUEST_WRITE_SETTINGS_CODE = 50;

    // Context menu groups
    private static final int CTXMENU_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm group ids are also passed to requestPermissions as
     * request codes and matched again in onRequestPermissionsResult, so their values must not
     * collide with request codes the base class handles there.
     */
    private static final int CTXMENU_NOTIFICATION = 2;
    private static final int CTXMENU_ALARM = 3;
    private static final int CTXMENU_SHARE = 4;
    private static final int CTXMENU_TRACK_INFO = 6;
    /**
     * In onContextItemSelected the group id picks the action and the item id carries the playlist
     * position; every group handled there needs a distinct value here.
     */
    private static final int CTXMENU_DOWNLOAD_UNLESS_LONGCLICK = 11;
    private static final int CTXMENU_DOWNLOAD_ALWAYS = 12;
    private static final int CTXMENU_CANCEL_DOWNLOAD = 13;
    private static final int CTXMENU_TRACK_PLAY = 14;
    private static final int CTXMENU_TRACK_RESUME = 15;
    private static final int CTXMENU_TRACK_PAUSE = 16;
    private static final int CTXMENU_TRACK_STOP = 17;
    private static final int CTXMENU_TRACK_REWIND = 18;
    private static final int CTXMENU_DELETE_CACHE = 19;

    private static boolean firstRun = true;
    /**
     * One checker shared by every instance of this screen; isParentReachable asks it with the
     * current instance as context.
     */
    private static MivorioActivity.ParentActivityChecker parentChecker = new MivorioActivity.ParentActivityChecker();

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio562146_activity_title);
    }

    /**
     * Lower-cases the literal and appends the suffix, so the result is "audio_event".
     */
    private static String eventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The body is empty and does not call the base class version, so nothing runs when the user
     * leaves the screen through the home key.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Stays -1 until onCreate asks AppIdProvider; the share paths use it to name the app when no
     * track text is available.
     */
    int appSourceId = -1;
    /**
     * The context action (a CTXMENU_ value) and playlist position waiting on a permission or on
     * the settings screen; -1 means nothing is pending, and every outcome path resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingItemId = -1;

    /**
     * Null until built from resources or delivered by the playlist manager; it may be swapped for
     * the service's own instance when both describe the same playlist, so rows and service then
     * share one object.
     */
    private Playlist playlist;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy; nearly every
     * action checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Filled by cacheServiceConnection; when it is null, the download and delete actions fall back
     * to sending intents to the cache service.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop so its background loop stops reading the playlist and
     * services.
     */
    private CacheSyncTask cacheSyncTask;

    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Re-read from preferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the toast already on
     * screen instead of queueing another.
     */
    private Toast toast = null;

    // Theme based colors
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Both start as white with alpha 0xDF until applyToolbarColors runs; primaryColor tints the
     * main buttons, times and title plus any active shuffle or repeat indicator, secondaryColor
     * the inactive indicators.
     */
    private int secondaryColor = 0xDFFFFFFF;
    // Swatch color, used as the music controls background
    private int swatchColor;

    /**
     * serviceBound turns true in onServiceConnected; bindRequested turns true as soon as
     * bindService is called, so onStart does not bind twice while a connection is pending. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Gate both the context-menu entries and their handlers; all start true and are not reassigned
     * in this class.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    // Blink the current time text view when the player is paused
    private boolean timeBlinkOn = false;

    // Track info popup
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view, saved in onSaveInstanceState and
     * applied by a posted scrollTo when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Created with the looper of the constructing thread, the main thread for an activity, so
     * lookup results posted through it run their dialog and view work on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Content shown by the info dialog; filled just before showDialog(DIALOG_TRACK_INFO) and
     * carried through the saved state so a recreated dialog shows the same text.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose metadata is being fetched; non-null means the progress dialog is, or should be,
     * active, and it is stored as a Parcelable so a recreated screen restarts the lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task, kept so cancelling the progress dialog or destroying the screen can
     * cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Compared by isNewHtml against a live-stream uri; a live lookup starts only when they differ.
     * It is read and written through the saved state and marked volatile for cross-thread
     * visibility.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog should be visible; cleared by the dialog's OK and cancel
     * handlers.
     */
    boolean showingTrackInfo;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * playlistExpandable marks a list served by the playlist manager; needRefreshAction keeps the
     * refresh menu entry; startProgressWhenReady defers the refresh animation until the menu
     * exists; all three survive recreation through the saved state.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    private boolean autoPlayPending;
    // Set while the activity is being recreated for a configuration change
    private boolean configChanging;
    // Track index requested by the launching intent
    private int pendingAutoPlayIndex = -1;
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Dropped when the cache service disconnects.
     */
    private PendingTask pendingRequest;

    @Override
    protected void setContentView()
    {
        // Supplies the layout for the base class's setContentView() hook.
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen: inflates the controls, wires buttons, sets up the list, restores saved
     * dialog and status state, reads any requested track from the intent, then obtains the
     * playlist either by asking the manager to load it or by building it from resources, and
     * finally sets volume routing, the banner and the default colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio562146_activity_title);

        // The stub is replaced by the controls layout; NO_ID lets the inflated view keep the id
        // its own layout gives it rather than one from the stub. A missing stub is skipped, so
        // later lookups of control views may return null and are checked.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
        // them; both places fill the fields lazily, so either may run first.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        // The remaining buttons are not cached; onClick tells them apart by view id.
        ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
        if (btnPrev != null)
        {
            btnPrev.setOnClickListener(this);
        }
        ImageButton btnNext = (ImageButton) findViewById(R.id.next);
        if (btnNext != null)
        {
            btnNext.setOnClickListener(this);
        }
        ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null)
        {
            btnShuffle.setOnClickListener(this);
        }
        ImageButton btnRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btnRepeat != null)
        {
            btnRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView its own size does not depend on the adapter contents, so data-set
        // changes do not relayout the view itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Looked up once per instance; a value other than -1 is kept.
        if (appSourceId == -1)
        {
            appSourceId = AppIdProvider.getAppId(this);
        }

        // Restore track info popup state
        boolean showingInfo = false;
        // A saved pendingTrackItem means a lookup was under way, which counts as showing info for
        // the playlist age check below even when ShowingTrackInfo was false.
        if (savedInstanceState != null)
        {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored status text is pushed straight to the title view so the player bar
            // shows it before the service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See if the activity has been launched with a request to play a specific track
        Intent i = getIntent();
        if (i != null)
        {
            // -1 means no track was requested. The index is consumed once, either when the service
            // connects or when the list refreshes; a screen re-created from saved state takes none.
            pendingAutoPlayIndex = (savedInstanceState == null) ? i.getIntExtra("AutoPlayTrack", -1) : -1;
            i.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Don't try any of the playlist stuff if a load or expand is already in progress
        if (Audio562146_PlaylistManager.isLoadingOrExpanding(this))
        {
            // While the manager is already loading or expanding, no new request is sent and
            // playlist stays null until its LOADED or EXPANDED broadcast arrives; a fresh start
            // re-derives the expandable flags, while a recreated screen keeps the restored ones.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio562146_track_types,
                        R.array.Audio562146_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expand gets the refresh animation; a load runs without it.
            if (Audio562146_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // Expandability is decided from the track types and files arrays; an expandable list
            // goes through the manager, any other list is built here in one step.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio562146_track_types,
                    R.array.Audio562146_track_files);
            if (playlistExpandable)
            {
                // Show the refresh button
                needRefreshAction = true;

                // Load the saved playlist unless it is older than a day
                long maxAge = DateUtils.DAY_IN_MILLIS;
                // maxAge travels to the manager as MAX_AGE_MILLISECS; normally 86,400,000 ms, so a
                // saved list older than one day is not accepted.
                if (showingTrackInfo || showingInfo)
                {
                    // Accept any age while track info is being shown
                    maxAge = 0;
                }
                requestPlaylistLoad(maxAge);
            }
            else
            {
                // Build the playlist from the array resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // This file name is the one the built playlist carries; the manager's load and
                // save requests use the separate JSON file name.
                expander.fileName = "Audio562146/playlist_4";
                expander = expander.withResources(this, R.array.Audio562146_track_files,
                        R.array.Audio562146_track_titles,
                        R.array.Audio562146_track_descriptions,
                        R.array.Audio562146_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Shuffle and repeat come from the saved preferences first, so the list starts in
                // the modes the user last chose.
                expander.shuffleMode = currentShuffleMode();
                expander.repeatMode = currentRepeatMode();
                expander.id = this.getClass().getName();
                playlist = expander.build();
                // Creates the adapter for the new list and scrolls to the saved position.
                refreshList();
            }
        }

        // Make sure the volume is adjusted correctly already
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Places a banner into contentAdLayout; onDelayedAdLoad repeats this call later.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, layout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // Theme colors are applied now and replaced when onToolbarSwatchReady supplies palette
        // colors.
        applyToolbarColors(PALETTE_COLOR_NONE);
    }

    /**
     * swatchRgb becomes the controls' background unless it is the sentinel; swatchTitleRgb is
     * passed on to applyToolbarColors in every case, where the sentinel means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleRgb)
    {
        if (swatchRgb != PALETTE_COLOR_NONE)
        {
            swatchColor = swatchRgb;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(swatchTitleRgb);
    }

    /**
     * paletteColor is either PALETTE_COLOR_NONE or an ARGB color. Opaque white is also -1 and is
     * therefore taken as "none".
     */
    private void applyToolbarColors(int paletteColor)
    {
        // Without a palette color, primary comes from the theme resolved through the toolbar_theme
        // attribute; if that attribute resolves to 0, primaryColor keeps its previous value,
        // initially 0xDFFFFFFF.
        if (paletteColor == PALETTE_COLOR_NONE)
        {
            // Set the default color
            int defTitleColorId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (defTitleColorId != 0)
            {
                primaryColor = ThemeUtils.themeColor(ThemeUtils.resolveTheme(this, defTitleColorId));
            }
        }
        else
        {
            // Set the swatch color
            primaryColor = paletteColor;
        }
        // Override color for secondary indicators
        secondaryColor = primaryColor;
        // The same attribute is resolved again for the indicators; themeColorOr returns
        // primaryColor when the theme gives no color, so secondary equals primary in that case.
        int secondaryColorId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (secondaryColorId != 0)
        {

            secondaryColor = ThemeUtils.themeColorOr(ThemeUtils.resolveTheme(this, secondaryColorId), primaryColor);
        }

        // SRC_IN keeps each icon's alpha shape and replaces its color; views absent from the
        // inflated controls are skipped.
        ImageView btnPlay = (ImageView) findViewById(R.id.play);
        if (btnPlay != null)
        {
            btnPlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView btnPause = (ImageView) findViewById(R.id.pause);
        if (btnPause != null)
        {
            btnPause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tvTitle = (TextView) findViewById(R.id.track_title);
        if (tvTitle != null)
        {
            tvTitle.setTextColor(primaryColor);
        }
        TextView tvTimeCurrent = (TextView) findViewById(R.id.time_current);
        if (tvTimeCurrent != null)
        {
            tvTimeCurrent.setTextColor(primaryColor);
        }

        ImageView btnPrev = (ImageView) findViewById(R.id.prev);
        if (btnPrev != null)
        {
            btnPrev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView btnNext = (ImageView) findViewById(R.id.next);
        if (btnNext != null)
        {
            btnNext.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView btnShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null)
        {
            btnShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView btnRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (btnRepeat != null)
        {
            btnRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tvTimeTotal = (TextView) findViewById(R.id.time_total);
        if (tvTimeTotal != null)
        {
            tvTimeTotal.setTextColor(primaryColor);
        }
    }

    /**
     * Connection to AudioService, bound in onStart and in playTrackAt and unbound in onStop.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        // Runs on the main thread once the bind completes. The service reference and flag are set
        // before refreshPlayerState, which reads them; the service then gets this playlist when it
        // holds none, or this screen adopts the service's instance when both describe the same
        // list; last, any requested auto-play runs.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // We've bound to the service, cast the IBinder and get the service instance
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            refreshPlayerState();
            // Reconnecting to a service paused on this list restarts the blinking current time,
            // which the paused state shows.
            if ((audioService != null) && isPlayingThisPlaylist() &&
                    (audioService.getState() == AudioService.PlayerState.Paused))
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this playlist with auto-play off, so binding alone does
                // not start playback.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    // Update our reference if needed
                    playlist = servicePlaylist;
                    // Update the track index
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);

                    // The adapter is pointed at the service's instance so row states follow what
                    // the service changes.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track requested by the launching intent is played now and cleared, because
                // onStart binds again after every stop and would otherwise replay it.
                if (pendingAutoPlayIndex >= 0)
                {
                    playTrackAt(pendingAutoPlayIndex);
                    pendingAutoPlayIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Redraws both indicators from the current modes once the service state is known.
            updateShuffleIndicator(currentShuffleMode());
            updateRepeatIndicator(currentRepeatMode());
        }

        // Called when the service's process dies, not on unbindService; audioService keeps its old
        // reference.
        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * On connect, sets the cache service's current data file and calls mergeAndDeleteCache with
     * this screen's cache file name; on disconnect the pending request is dropped.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio562146_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            pendingRequest = null;
        }
    };

    /**
     * Binds the audio service and registers the three local receivers; onStop undoes each step,
     * which is why each is guarded by a flag or null check here.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);
        // bindRequested blocks a second bindService when onStart runs again before the first
        // connection arrives.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            // The START action and PLAYER_TYPE 0 ride on the bind intent; BIND_AUTO_CREATE creates
            // the service if needed, but binding does not deliver the intent to onStartCommand.
            Intent startIntent = new Intent("net.mivorio.dev715649.app1003173.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("net.mivorio.dev715649.app1003173.extra.PLAYER_TYPE", 0);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            // Local broadcasts from the audio service: state, now-playing text, position, track
            // change and error.
            IntentFilter filter = new IntentFilter("net.mivorio.dev715649.app1003173.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev715649.app1003173.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev715649.app1003173.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev715649.app1003173.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev715649.app1003173.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            // Outcome of SetRingtoneService, started by setRingtone.
            IntentFilter filter = new IntentFilter("net.mivorio.dev715649.app1003173.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev715649.app1003173.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            // Outcomes of the playlist manager's load, save and expand requests, plus its error
            // status.
            IntentFilter filter = new IntentFilter("net.mivorio.dev715649.app1003173.Audio562146.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev715649.app1003173.Audio562146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev715649.app1003173.Audio562146.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev715649.app1003173.Audio562146.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev715649.app1003173.Audio562146.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Syncs the controls now; until a service reference exists, this shows the no-track state,
        // and onServiceConnected refreshes again.
        refreshPlayerState();
    }

    /**
     * Runs only when the screen returns from being stopped, before onStart. For a manager-backed
     * list it reads the manager's stored status: EXPANDED triggers a new expand, SAVED reloads the
     * saved list if under a day old, any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus status = Audio562146_PlaylistManager.readStatus(this);
            // Check to see if the play list has been expanded yet
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAge = DateUtils.DAY_IN_MILLIS;
                requestPlaylistLoad(maxAge);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onPause()
    {
        // Stores the list scroll position and the player state, which restoreListPosition reads on
        // the next refreshList.
        super.onPause();
        // Save the current position
        savePlaybackState();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.showBanner(this, layout);
    }

    /**
     * Tears down what onStart set up: saves a manager-backed list when the manager is idle,
     * cancels the cache sync, unbinds, unregisters the receivers, drops cached views and stops the
     * refresh animation.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // savePlaylist replaces the manager's current playlist through setCurrentPlaylist
            // before starting SAVE, so it is not called while a save or expand is using that
            // playlist.
            if (Audio562146_PlaylistManager.isSavingOrExpanding(this))
            {
                // A save or expand is in progress; leave the playlist to it
            }
            else
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // unbindService also releases a bind that was requested but has not yet connected, because
        // the connection is registered when bindService is called.
        if (serviceBound || bindRequested)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // titleView and seekBar are looked up again by setTrackTitle and refreshPlayerState; a
        // null titleView also lets refreshPlayerState rewrite the status text once.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    public void onDestroy()
    {
        // Cancelling the lookup keeps its result from posting dialogs for a destroyed screen.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    // -------------------------------------------- //
    // --- Keep track of orientation change state -- //
    // -------------------------------------------- //

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Called only while the activity is torn down for a configuration change, between onStop
        // and onDestroy, so configChanging turns true only on an instance that is about to be
        // replaced.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // ------------------------------------------- //
    // --- Store current list position and mode -- //
    // ------------------------------------------- //

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Every value written here is read back in onCreate under the same keys; a key renamed in
        // one place and not the other silently restores defaults.
        super.onSaveInstanceState(outState);

        // Written only when non-null; onCreate then reads null, meaning no lookup was in progress.
        if (pendingTrackItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Track info state
        if (showingTrackInfo && (trackInfoView != null))
        {
            // The scroll offset is captured only while the dialog shows; otherwise no offset is
            // written and onCreate reads the default 0.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Hang on to this in case track info is reloaded
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Store this state information (orientation changes, etc.)
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // Restored by onCreate and pushed to the title view at once.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // All restoring is done in onCreate from the same bundle; this only calls the base class.
        super.onRestoreInstanceState(savedInstanceState);
    }

    // ---------------------------- //
    // --- Auto downloads stuff --- //
    // ---------------------------- //

    // Fetch a new playlist.
    private void expandPlaylist()
    {
        // Asks the manager service to rebuild the list from the array resources. A template
        // playlist with the current modes and this class's name as id is stored through
        // setCurrentPlaylist before startService; the result comes back as PLAYLIST_EXPANDED or
        // ERROR to PlaylistManagerReceiver, which stops the animation started here.
        Intent intent = new Intent("net.mivorio.dev715649.app1003173.Audio562146.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio562146_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.fileName = "Audio562146/playlist_4";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.id = this.getClass().getName();
        Audio562146_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev715649.app1003173.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio562146_track_files);
        intent.putExtra("net.mivorio.dev715649.app1003173.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio562146_track_titles);
        intent.putExtra("net.mivorio.dev715649.app1003173.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio562146_track_descriptions);
        intent.putExtra("net.mivorio.dev715649.app1003173.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio562146_track_types);
        // The same JSON file name is used by requestPlaylistLoad and savePlaylist, so the expanded
        // list becomes the one loaded next time.
        intent.putExtra("net.mivorio.dev715649.app1003173.PlaylistManager.extra.FILENAME", "Audio562146_playlist.json");
        // Save the list when complete, so we'll have something to show next time
        intent.putExtra("net.mivorio.dev715649.app1003173.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // This is an asynchronous call, so animate the refresh button
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Binds the current playlist to the list, creating the adapter on first use, scrolls back to
     * the saved position, then runs a pending auto-play when a service and playlist exist. A
     * requested index plays only when the service is stopped, or paused on another list; example:
     * AutoPlayTrack 3 while the service is paused on this same list leaves it paused and just
     * clears the request.
     */
    private void refreshList()
    {
        // Null before onCreate has looked the view up.
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            // This screen serves as the adapter's item-click and context-menu listener as well as
            // its context.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio562146));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null))
        {
            if (pendingAutoPlayIndex >= 0)
            {
                boolean isPlaylistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistSame))
                {
                    playTrackAt(pendingAutoPlayIndex);
                }
                // Cleared whether or not the track played, so a later refresh does not try again.
                pendingAutoPlayIndex = -1;
            }
            else
            {
                if (!autoPlayPending)
                {
                    return;
                }
                boolean isPlaylistSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistSame))
                {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

// ------------------------------------------------- //
// --- Handle UI List Item selection -------------- //
// ------------------------------------------------- //

    @Override
    public final void onItemSelected(int position)
    {
        // Negative positions such as -1 are ignored.
        if (position < 0)
        {
            return;
        }
        playTrackAt(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the position current in the local list, hands the whole list to the service and starts
     * its play action with TRACK_INDEX set to the position. The adapter lookup only guards the
     * position: a null item or a missing service ends the call after the index has already been
     * set.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item == null)
        {
            return;
        }

        if (audioService == null)
        {
            return;
        }

        // The service always receives the complete list; the start intent only picks the track.
        audioService.setPlaylist(playlist);
        audioService.trackIndex = 0;
        audioService.setAutoPlay(false);

        // The intent names the bound service's own class and play action, so it reaches the
        // running instance through onStartCommand.
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("net.mivorio.dev715649.app1003173.extra.TRACK_INDEX", position);
        startService(intent);
        // Dropping titleView lets refreshPlayerState write the new track's title even though a
        // status text is set.
        titleView = null;

        // When the connection is not up yet, the intent is reused for binding and
        // onServiceConnected refreshes the controls later.
        if (!serviceBound)
        {
            bindRequested = true;
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else
        {
            refreshPlayerState();
        }
    }

// ----------------------------------------- //
// --- Repeat and shuffle options ---------- //
// ----------------------------------------- //

    private SharedPreferences getPrefs()
    {
        // Shuffle and repeat live in this named private file, separate from getPreferences, which
        // holds the list position.
        return getSharedPreferences("net.mivorio.dev715649.app1003173.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the local list, redraws the indicator, stores the enum
     * name under REPEAT_MODE and shows message when non-empty; savedRepeatMode reads the name back
     * with valueOf, so renaming an enum constant makes stored values unreadable.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes to disk synchronously on the calling thread before returning.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the local list and on the service's list, shuffling each when turning
     * shuffle on, then redraws, stores the name under PLAYLIST_MODE and shows message when
     * non-empty.
     */
    private void setShuffleMode(Playlist.PlaylistMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.PlaylistMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when there is no local list or isSameTracks
            // reports the two differ, so a list shared with the service is not shuffled a second
            // time.
            if ((shuffleMode == Playlist.PlaylistMode.SHUFFLE) &&
                    ((playlist == null) || (!servicePlaylist.isSameTracks(playlist))))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Preference first, then the local list, then the service, then OFF. Since savedRepeatMode
     * substitutes OFF for a missing key, it yields null only when no preferences object is
     * returned, and only then are the list and service consulted.
     */
    private Playlist.RepeatMode currentRepeatMode()
    {
        Playlist.RepeatMode repeatMode = savedRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as currentRepeatMode with SEQUENTIAL as the default; the stored preference wins
     * whenever a preferences object exists.
     */
    private Playlist.PlaylistMode currentShuffleMode()
    {
        Playlist.PlaylistMode shuffleMode = savedShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getPlaylistMode();
            }
            else
            {
                shuffleMode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode savedRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
            // constant name.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    private Playlist.PlaylistMode savedShuffleMode()
    {
        Playlist.PlaylistMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // valueOf throws IllegalArgumentException if the stored string is not a PlaylistMode
            // constant name.
            shuffleMode = Playlist.PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

// -------------------------------------------------- //
// --- Restore current list scroll position ------- -- //
// -------------------------------------------------- //

    private void restoreListPosition()
    {
        // getPreferences is the activity's own private file; listIndex comes from
        // savePlaybackState, and a missing key scrolls to row 0.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, so a partly scrolled-off top row is not the restore
     * target; NO_POSITION (-1), as with an empty list, is stored as 0. The player state name and
     * current index are written only when a playlist exists.
     */
    private void savePlaybackState()
    {
        // Store the first completely visible list position and the playlist state
        if (layoutManager != null)
        {
            SharedPreferences.Editor editor;
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

// --------------------------------- //
// --- Custom Options Menu stuff --- //
// --------------------------------- //

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the menu, then trims it: share stays as an always-visible action only when
        // shareActionEnabled, and refresh stays only when needRefreshAction, with its MenuItem
        // kept for the animation. A refresh started before the menu existed begins here.
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs before each display of the menu; the shuffle sub-menu checks the off entry for
        // SEQUENTIAL and the on entry for any other mode.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem defItem;
                defItem = (currentShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL) ?
                        subMenu.findItem(R.id.shuffle_mode_off) : subMenu.findItem(R.id.shuffle_mode_on);
                if (defItem != null)
                {
                    defItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem defItem;
                // ONE_TRACK and ALL_TRACKS have their own entries; OFF and any other value check
                // the off entry.
                Playlist.RepeatMode rm = currentRepeatMode();
                switch (rm)
                {
                    case ONE_TRACK:
                        defItem = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        defItem = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        defItem = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (defItem != null)
                {
                    defItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled stays false for both shuffle entries and for repeat entries when there is no
        // playlist, so those also reach the base class.
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.refresh:
                // The scroll position is stored before the expand replaces the list.
                savePlaybackState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                // Share text: the service's now-playing text unless empty or the no-track string,
                // then the current item's uri after a space when it should be shown; without a
                // service track, the local current item's description; with nothing, the
                // listening_to text naming the app.
                String title = "";
                if ((audioService != null) && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                            !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        title = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isShowUri())
                    {
                        if (title.length() > 0)
                        {
                            title = title + " ";
                        }
                        title = title + currentItem.uri;
                    }
                }
                else
                {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        title = describeNowPlaying(playlist.getCurrentItem());
                    }
                }
                if (title.length() == 0)
                {
                    title = getString(R.string.listening_to, AppIdProvider.getAppName(this, appSourceId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.goto_current_track:
                // Scrolls to the current row only when the service plays this list and an index is
                // set; otherwise a toast says there is no current track.
                if (isPlayingThisPlaylist() && (playlist.getCurrentIndex() != -1))
                {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                }
                else
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                // The stop action is sent to the service whichever list it is playing.
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        if (handled)
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * True only when service and list both exist and isSamePlaylist matches the service's list;
     * receivers, buttons and refreshPlayerState use it to ignore state from another list.
     */
    private boolean isPlayingThisPlaylist()
    {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

// ------------------------------- //
// --- Custom Context Menu stuff -- //
// ------------------------------- //

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Entries use the action as group id and the row position as item id, so
        // onContextItemSelected can recover both. An invalid position adds nothing; a null item
        // gets a generic header and no track-info entry.
        if ((playlist == null) || !playlist.isValidIndex(position))
        {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(CTXMENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add context menu options based on config
        if (ringtoneEnabled && hasTelephony())
        {
            menu.add(CTXMENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled)
        {
            menu.add(CTXMENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            menu.add(CTXMENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled)
        {
            menu.add(CTXMENU_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // An item id of -1 carries no position and goes straight to the base class.
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            // Stores the item and shows the progress dialog; onPrepareDialog then starts the
            // actual lookup.
            case CTXMENU_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem ai = playlist.getItem(itemId);
                    if (ai != null)
                    {
                        pendingTrackItem = ai;
                        showDialog(DIALOG_TRACK_PROGRESS);
                    }
                }
                break;

            // Ringtone, notification and alarm first need the write-settings grant (Android 6.0
            // and later); with it, requestPermissionFor checks storage permission next, without it
            // the user is sent to the settings screen and onActivityResult resumes the flow.
            case CTXMENU_RINGTONE:
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestPermissionFor(CTXMENU_RINGTONE, itemId);
                    }
                    else
                    {
                        requestWriteSettings(CTXMENU_RINGTONE, itemId);
                    }
                }
                break;

            case CTXMENU_NOTIFICATION:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestPermissionFor(CTXMENU_NOTIFICATION, itemId);
                    }
                    else
                    {
                        requestWriteSettings(CTXMENU_NOTIFICATION, itemId);
                    }
                }
                break;

            case CTXMENU_ALARM:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestPermissionFor(CTXMENU_ALARM, itemId);
                    }
                    else
                    {
                        requestWriteSettings(CTXMENU_ALARM, itemId);
                    }
                }
                break;

            // Shares the selected row's description, not the playing track's; empty text falls
            // back to the listening_to text with the app name.
            case CTXMENU_SHARE:
                if (shareEnabled)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem shareItem = playlist.getItem(itemId);
                        if (shareItem != null)
                        {
                            String messageText = describeNowPlaying(shareItem);
                            if (messageText.length() == 0)
                            {
                                messageText = getString(R.string.listening_to, AppIdProvider.getAppName(this, appSourceId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Queues a download for a non-live item with a source, together with a PendingIntent
            // that, when sent, starts AudioService's PLAY action for this index, playlist and
            // title, nested with a second PendingIntent that asks the manager to load the saved
            // list. A bound cache service takes the request directly; otherwise a DOWNLOAD intent
            // carries it.
            case CTXMENU_DOWNLOAD_UNLESS_LONGCLICK:
                if (playlist != null)
                {
                    AudioItem playItem = playlist.getItem(itemId);
                    if ((playItem != null) && playItem.hasSource() && !playItem.type.isLive())
                    {
                        // Each PendingIntent gets its own request code from PendingRequestIds, so
                        // the play intent and the playlist-load intent do not match and replace
                        // each other.
                        int requestCode = PendingRequestIds.next();
                        String title = playItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev715649.app1003173.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev715649.app1003173.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("net.mivorio.dev715649.app1003173.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                        {
                            playIntent.putExtra("net.mivorio.dev715649.app1003173.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev715649.app1003173.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio562146_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty())
                        {
                            playIntent.putExtra("net.mivorio.dev715649.app1003173.extra.TITLE", title);
                        }
                        Intent loadPlaylistIntent = Audio562146_PlaylistManager.createLoadIntent(this,
                                "Audio562146_playlist.json");
                        playIntent.putExtra("net.mivorio.dev715649.app1003173.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        PendingRequestIds.next(),
                                        loadPlaylistIntent,
                                        0));

                        PendingIntent autoplayPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayPendingIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.queueDownload(playItem.uri, false, true, autoplayPendingIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent(
                                        "net.mivorio.dev715649.app1003173.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev715649.app1003173.extra.FROM_URI",
                                        playItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev715649.app1003173.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev715649.app1003173.extra.AUTOPLAY_INTENT",
                                        autoplayPendingIntent);
                                startService(downloadIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;

            // Downloads without any auto-play; live items and items without a source are skipped.
            case CTXMENU_DOWNLOAD_ALWAYS:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.hasSource() && !audioItem.type.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(audioItem.uri);
                        }
                        else
                        {
                            Intent startServiceIntent = new Intent(
                                    "net.mivorio.dev715649.app1003173.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            startServiceIntent.putExtra("net.mivorio.dev715649.app1003173.extra.FROM_URI", audioItem.uri);
                            startServiceIntent.putExtra("net.mivorio.dev715649.app1003173.extra.AUTOPLAY", false);
                            startService(startServiceIntent);
                        }

                    }
                }
                break;

            case CTXMENU_CANCEL_DOWNLOAD:
                // Cancelling works only through a bound cache service; without one nothing
                // happens.
                if ((playlist != null) && (audioCacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Deletes the cached copy directly through the bound cache service or, failing that,
            // through a DELETE intent.
            case CTXMENU_DELETE_CACHE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent startServiceIntent = new Intent(
                                    "net.mivorio.dev715649.app1003173.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            startServiceIntent.putExtra("net.mivorio.dev715649.app1003173.extra.FROM_URI", audioItem.uri);
                            startService(startServiceIntent);
                        }
                    }
                }
                break;

            // Play and resume both restart the track at that position through playTrackAt.
            case CTXMENU_TRACK_PLAY:
                playTrackAt(itemId);
                eventName();
                getActivityTitleForAnalytics();
                break;

            case CTXMENU_TRACK_RESUME:
                playTrackAt(itemId);
                eventName();
                getActivityTitleForAnalytics();
                break;

            // Stops only when that row is the current track of the list the service is playing;
            // other rows do nothing.
            case CTXMENU_TRACK_STOP:
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrent(itemId))
                {
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case CTXMENU_TRACK_PAUSE:
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrent(itemId))
                {
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            // Resets a track to its start: the current track of the service's list is also seeked
            // to 0; with a bound cache service the stored value for the row's uri is set to 0 in
            // either case, and the rows are redrawn when anything changed.
            case CTXMENU_TRACK_REWIND:
                if ((audioService != null) && (playlist != null))
                {
                    boolean refreshNeeded = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(itemId))
                    {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemValue(playlist.getItemUri(itemId), 0);
                        }
                        refreshNeeded = true;
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemValue(playlist.getItemUri(itemId), 0);
                            refreshNeeded = true;
                        }
                    }
                    if (refreshNeeded)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above reports the item as consumed.
        return true;
    }

    /**
     * Runs the ringtone action for type once the storage permission is held. The pending fields
     * are filled first because the rationale dialog and onRequestPermissionsResult finish the job
     * later and need the type and position; they are cleared after immediate use, on decline or
     * cancel, and after any permission result. type doubles as the request code.
     */
    private void requestPermissionFor(int type, int index)
    {
        pendingPermissionType = type;
        pendingItemId = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)
        {
            // Permission already granted, use it
            switch (type)
            {
                case CTXMENU_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CTXMENU_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CTXMENU_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingItemId = -1;
        }
        else
        {
            // The rationale is offered after an earlier denial; confirming requests the permission
            // with the stored type as request code, declining clears the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dlg, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio562146.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener,
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                            }
                        });
            }
            else
            {
                // Without rationale the system dialog is shown at once and the answer returns to
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; the cancel
     * listener covers closing the dialog with back or an outside tap.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // An empty grantResults array means the request was interrupted and counts as denied;
        // codes other than the three ringtone types go to the base class, and the pending fields
        // are reset in every case.
        switch (requestCode)
        {
            case CTXMENU_RINGTONE:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CTXMENU_NOTIFICATION:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CTXMENU_ALARM:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingItemId = -1;
    }

    /**
     * Explains the need and, on OK, opens the system screen that grants write settings for this
     * package; the result returns with REQUEST_WRITE_SETTINGS_CODE, and onActivityResult re-checks
     * canWriteSettings instead of reading resultCode.
     */
    private void requestWriteSettings(int type, int itemId)
    {
        pendingPermissionType = type;
        pendingItemId = itemId;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dlg, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev715649.app1003173"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_CODE);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener,
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingItemId = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // After the settings screen closes, a granted write permission continues the pending
        // action into the storage permission check; a missing grant drops it.
        if (requestCode == REQUEST_WRITE_SETTINGS_CODE)
        {
            if (canWriteSettings())
            {
                if ((pendingPermissionType != -1) && (pendingItemId != -1))
                {
                    requestPermissionFor(pendingPermissionType, pendingItemId);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android 6.0 the write-settings permission is granted at install, so no check is
     * needed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private boolean hasTelephony()
    {
        boolean hasTelephony = true; // Default to yes
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            // No phone radio indicates a telephony-less device
            hasTelephony = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasTelephony;
    }

// ----------------------------- //
// --- Set Ringtone Functions -- //
// ----------------------------- //

    private void setRingtone(int index, int ringtoneType)
    {
        if (!isExternalStorageMounted())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(index))
        {
            item = playlist.getItem(index);
        }
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLive())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent.putExtra("net.mivorio.dev715649.app1003173.SetRingtoneService.AUDIO_ITEM", item);
        ringtoneIntent.putExtra("net.mivorio.dev715649.app1003173.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneIntent.putExtra("net.mivorio.dev715649.app1003173.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(ringtoneIntent);
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Names the sound type for the error toasts; callers here pass only the three RingtoneManager
     * types, and any other value throws.
     */
    private String ringtoneTypeLabel(int ringtoneType)
    {
        String label;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

// -------------------- //
// --- Share Intent --- //
// -------------------- //

    private String describeNowPlaying(AudioItem item)
    {
        // Example: title "Song", album "A", no artist, year "1999" gives "Song (A, 1999)". With no
        // title, the uri alone is used. The result is wrapped in the listening_to string, or empty
        // when there is nothing to name, so callers fall back to the app name.
        String currentText = "";

        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Commas separate only the parts present, so a missing album moves the artist to
                // the front; example: artist "X" with no album or year gives "Song (X)".
                if (hasAlbum || hasArtist || hasYear)
                {
                    // Format: title (album, artist, year)
                    title = title + " (";
                    if (hasAlbum)
                    {
                        title = title + album;
                        if (hasArtist)
                        {
                            title = title + ", " + artist;
                        }
                        if (hasYear)
                        {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title = title + artist;
                        if (hasYear)
                        {
                            title = title + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title = title + year;
                    }
                    title = title + ")";
                }

                // The uri follows the formatted title after one space.
                if (item.isShowUri())
                {
                    // Append the stream uri
                    if (title.length() > 0)
                    {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                currentText = title;
            }
            else
            {
                // Display the current uri (if available)
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                {
                    currentText = item.uri;
                }
            }
        }

        return (currentText.length() > 0) ? getString(R.string.listening_to, currentText) : "";
    }

// -------------------- //
// --- Button Logic --- //
// -------------------- //

    @Override
    public void onClick(View view)
    {
        // Dispatches on view id. Play hands the local list to the service and plays its current
        // index, or 0 without a list; pause and stop forward the service actions; previous and
        // next go to the service only when it plays this list, otherwise they move the local
        // current index and redraw rows; shuffle toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS
        // and back to OFF with a toast.
        if (view == null)
        {
            return;
        }
        int resId;
        resId = view.getId();

        if (resId == R.id.play)
        {
            // With no service reference yet, play does nothing.
            if (audioService == null)
            {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("net.mivorio.dev715649.app1003173.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
            startIntent.putExtra("net.mivorio.dev715649.app1003173.extra.PLAYER_TYPE", 0);
            startService(startIntent);

            eventName();
            getActivityTitleForAnalytics();
        }
        else
        {
            if (resId == R.id.pause)
            {
                if (audioService == null)
                {
                    return;
                }
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
            else
            {
                if (resId == R.id.stop)
                {
                    if (audioService == null)
                    {
                        return;
                    }
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                else
                {
                    if (resId == R.id.prev)
                    {
                        // When the service plays another list, previous only moves this list's
                        // current index, leaving playback untouched.
                        if (isPlayingThisPlaylist())
                        {
                            Intent prevIntent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                            startService(prevIntent);
                        }
                        else
                        {
                            if (playlist != null)
                            {
                                playlist.rewind();
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    else if (resId == R.id.next)
                    {
                        if (isPlayingThisPlaylist())
                        {
                            Intent nextIntent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                            startService(nextIntent);
                        }
                        else
                        {
                            if (playlist != null)
                            {
                                playlist.advance(Playlist.AdvanceSource.MANUAL);
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    else if (resId == R.id.indicator_shuffle)
                    {
                        // Anything but SEQUENTIAL counts as on, so the button turns shuffle off.
                        if (currentShuffleMode() == Playlist.PlaylistMode.SEQUENTIAL)
                        {
                            setShuffleMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        }
                        else
                        {
                            setShuffleMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        }
                    }
                    else if (resId == R.id.indicator_repeat)
                    {
                        // Each press steps the repeat mode once and announces the new mode in a
                        // toast.
                        Playlist.RepeatMode repeatMode = currentRepeatMode();
                        switch (repeatMode)
                        {
                            case OFF:
                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                                break;
                            case ONE_TRACK:
                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                                break;
                            case ALL_TRACKS:
                                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                                break;
                        }   // End switch on playback mode
                    }
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise the flag defers the
     * start to onCreateOptionsMenu and is kept in the saved state so a recreated screen still
     * starts it.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            // Animation will be started in onCreateOptionsMenu
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the flag even without a menu, so a deferred start is cancelled too.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

// -------------------------------------- //
// --- Notifications from AudioService -- //
// -------------------------------------- //

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Receives the audio service's broadcasts through the local broadcast manager on the main
         * thread; all of them are ignored unless the service plays this screen's list.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Don't handle messages if current playlist is not the same
            if (!isPlayingThisPlaylist())
            {
                return;
            }
            if ("net.mivorio.dev715649.app1003173.broadcast.STATE_CHANGED".equals(action))
            {
                String playerStateText = intent.getStringExtra("net.mivorio.dev715649.app1003173.extra.STATE");
                intent.getIntExtra("net.mivorio.dev715649.app1003173.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlayerState name.
                switch (AudioService.PlayerState.valueOf(playerStateText))
                {
                    // Preparing shows the new title, the pause button and a zeroed seek bar and
                    // time.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        refreshPlayerState();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    // Paused shows the play button and starts the blinking current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;

                    // Stopped zeroes the progress and clears the title, unless it already shows
                    // the no-track string.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                }

                // Update the item views
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev715649.app1003173.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position uses the same unit as getDuration, which set the seek bar's
                    // maximum.
                    int position = intent.getIntExtra("net.mivorio.dev715649.app1003173.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.formatTime(position));
                }
            }
            else if ("net.mivorio.dev715649.app1003173.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("net.mivorio.dev715649.app1003173.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string; text that arrives while the service is
                // stopped and the title shows something else clears the title instead.
                if ((text == null) || (text.length() == 0))
                {
                    text = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlayerState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("net.mivorio.dev715649.app1003173.broadcast.TRACK_CHANGED".equals(action))
            {
                // No handler logic at present
            }
            else if ("net.mivorio.dev715649.app1003173.broadcast.ERROR".equals(action))
            {
                // Errors replace the track title until the next text or state update.
                String errorMsg = intent.getStringExtra("net.mivorio.dev715649.app1003173.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Listens for the ringtone service's success and error broadcasts; neither branch acts on
         * them.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("net.mivorio.dev715649.app1003173.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // No handler logic at present
            }
            else if ("net.mivorio.dev715649.app1003173.SetRingtoneService.ERROR".equals(action))
            {
                // No handler logic at present
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the manager's results: LOADED and EXPANDED both adopt the manager's current
         * playlist with the user's modes, sync it with the service and redraw; LOADED then saves
         * it back and refreshes the player state, EXPANDED stops the refresh animation; NOT_LOADED
         * falls back to an expand.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev715649.app1003173.Audio562146.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced: false without a service, true when the
                // service has no list, otherwise whether its list is the same playlist as the old
                // one.
                boolean wasPlaying = (audioService != null);
                if (wasPlaying && (audioService.getPlaylist() != null))
                {
                    wasPlaying = audioService.getPlaylist().isSamePlaylist(playlist);
                }
                // The modes are read before the swap, since currentRepeatMode and
                // currentShuffleMode can fall back to the playlist.
                Playlist.RepeatMode currentRepeat = currentRepeatMode();
                Playlist.PlaylistMode currentShuffle = currentShuffleMode();
                Playlist newPlaylist = Audio562146_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());
                    // Now, save the synched playlist
                    savePlaylist();

                    // A service that was on the old list is moved to the new one.
                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    refreshPlayerState();

                    // A service paused on this list restarts the blinking time.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlayerState.Paused)
                        {
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
                return;
            }
            else if ("net.mivorio.dev715649.app1003173.Audio562146.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A list that could not be loaded is rebuilt through an expand.
                expandPlaylist();
            }
            else if ("net.mivorio.dev715649.app1003173.Audio562146.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean wasPlaying = (audioService != null);
                if (wasPlaying && (audioService.getPlaylist() != null))
                {
                    wasPlaying = audioService.getPlaylist().isSamePlaylist(playlist);
                }
                Playlist.RepeatMode currentRepeat = currentRepeatMode();
                Playlist.PlaylistMode currentShuffle = currentShuffleMode();
                Playlist newPlaylist = Audio562146_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentShuffle;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());

                    if (wasPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("net.mivorio.dev715649.app1003173.Audio562146.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            }
            else if ("net.mivorio.dev715649.app1003173.Audio562146.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // STATUS must be a PlaylistStatus name or valueOf throws; only an expand failure
                // stops the refresh animation.
                String status = intent.getStringExtra("net.mivorio.dev715649.app1003173.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
                    switch (statusValue)
                    {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

// ----------------------------------- //
// --- Notifications from AudioCache-- //
// --- Service                       -- //
// ----------------------------------- //

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

// -------------------------------- //
// --- Update the custom ui ------- //
// -------------------------------- //

    private void refreshPlayerState()
    {
        // Copies the service's state into the controls, looking up the seek bar each time; without
        // it nothing is updated. With the service on this list: duration as the bar's range,
        // current position and times, title unless another status shows, a one-second progress
        // tick while playing, and a seek listener. Otherwise everything resets to the no-track
        // state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
        {
            return;
        }
        if ((audioService != null) && isPlayingThisPlaylist())
        {
            seekBar.setEnabled(true);
            if (audioService.hasTrack())
            {
                seekBar.setMax(audioService.getDuration());
                // Don't reset the status text if it's already set to something else
                if ((titleView == null) || (statusText == null) ||
                        statusText.equals(getString(R.string.no_track)))
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // -1 means the service has no position yet, shown as 0:00.
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.formatTime(position));
                }
                else
                {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1)
                {
                    setTotalTime(TimeFormat.formatTime(duration));
                }
                else
                {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying())
                {
                    // Starts the progress tick; progressRunnable re-posts itself while the service
                    // keeps playing.
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only user drags seek the service; setProgress calls from code arrive with
                    // fromUser false, so they do not feed back into seekTo.
                    if (fromUser && (audioService != null))
                    {
                        if (isPlayingThisPlaylist())
                        {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.formatTime(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar)
                {
                }
            });

            // Sets play or pause visibility from the service's actual playing state.
            updatePlayPauseButtons(audioService.isPlaying());
        }
        else
        {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON list, accepting it only within maxAge; the answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void requestPlaylistLoad(long maxAge)
    {
        Intent intent = new Intent("net.mivorio.dev715649.app1003173.Audio562146.PlaylistManager.action.LOAD", null,
                this, Audio562146_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev715649.app1003173.PlaylistManager.extra.FILENAME", "Audio562146_playlist.json");
        intent.putExtra("net.mivorio.dev715649.app1003173.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Stores this screen's list as the manager's current playlist and then starts SAVE for the
     * shared JSON file, so the manager writes this list.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev715649.app1003173.Audio562146.PlaylistManager.action.SAVE", null,
                this, Audio562146_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev715649.app1003173.PlaylistManager.extra.FILENAME", "Audio562146_playlist.json");
        Audio562146_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows exactly one of play and pause; playing is forced false unless the service plays this
     * list, so a service playing another screen's list shows play here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing &= isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL, and any unlisted value, resets the shuffle icon with the inactive tint; SHUFFLE
     * keeps the current drawable and only switches to the active tint.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode shuffleMode)
    {
        ImageButton btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn == null)
        {
            return;
        }
        // Set the shuffle mode drawable
        switch (shuffleMode)
        {
            default:
            case SEQUENTIAL:
                btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                btn.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * ONE_TRACK gets the repeat-one icon, ALL_TRACKS the normal icon, both with the active tint;
     * OFF and any other value use the normal icon with the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatOption = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatOption == null)
        {
            return;
        }
        // Set the repeat mode drawable
        switch (repeatMode)
        {
            case OFF:
                repeatOption.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatOption.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatOption.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatOption.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatOption.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatOption.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatOption.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatOption.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatOption.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Null or empty messages show nothing; otherwise the shared toast gets the new text and is
     * shown again.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is found on first use and cached.
     */
    private void setTotalTime(String timeString)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTime(String timeString)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Last text given to setTrackTitle; refreshPlayerState and the receivers compare it with the
     * no-track string to decide whether to overwrite the title, and it survives recreation through
     * the saved state.
     */
    private String statusText;

    private void setTrackTitle(String title)
    {
        statusText = title;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Does nothing until the current time view has been looked up; otherwise it stops the blink
     * and leaves the time visible.
     */
    private void stopTimeBlink()
    {
        if ((blinkTimer != null) && (currentTimeView != null))
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Reset the seek bar and the current time display
    private void resetProgress()
    {
        // Looks the seek bar up if onStop dropped it.
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The runnable toggles the current time's visibility each time the controller runs it; the
     * paused state starts it and stopTimeBlink ends it.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // Each tick flips visibility; timeBlinkOn holds the state to apply next.
                if (timeBlinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    // ------------------------ //
    // --- Progress Updater --- //
    // ------------------------ //

    private Runnable progressRunnable = new Runnable()
    {
        // One tick copies the service position into the seek bar and time text and re-posts itself
        // after 1000 ms while the service reports playing, so the chain ends once playback stops;
        // for -1, setProgress clamps to 0 and the time shows 0:00.
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.formatTime(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    // --------------------------- //
    // --- Track info functions -- //
    // --------------------------- //

    void loadTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        // Takes a live-stream lookup result and posts the UI work through handler: close the
        // progress dialog, fill the info strings, show the info dialog. The bookkeeping is cleared
        // first so a later progress-dialog cancel finds no task. Null or empty info shows only the
        // title; otherwise the stream title follows after a blank line and a block of status and
        // listener counts is built.
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_TRACK_PROGRESS);
                    if ((info == null) || (info == ShoutcastInfo.empty()))
                    {
                        // Show only the track title if this was an unsuccessful or empty lookup
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        // The platform line separator, a newline on Android, builds the blank line
                        // between item title and stream title.
                        String sp = System.getProperty("line.separator");
                        if (info.getTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + sp + sp + info.getTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // Stream status and listener statistics
                        int statusId = info.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline;
                        trackInfoShoutcast = getString(statusId) + sp +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.totalListeners) + sp +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + sp +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + sp +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Live results carry no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Show the track info dialog
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml; a null uri gives false, and with
     * lastBadHtml null any non-null uri counts as new.
     */
    private boolean isNewHtml(String newHtml)
    {
        boolean isNew = false;
        if (newHtml != null)
        {
            isNew = !newHtml.equals(lastBadHtml);
        }
        return isNew;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Managed dialogs are built once per id, cached, and passed to onPrepareDialog before
        // every showing; removeDialog discards the cached one so the next showDialog builds it
        // again.
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_TRACK_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a task runs cancels it and drops the dialog; if the task
                // already finished, metadataTask is null and nothing happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface di)
                    {
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_PROGRESS);
                        }
                    }
                });
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {

                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton)
                            {
                                // OK and cancel both clear the flag, so the saved state does not
                                // reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });
                dialog = dialogBuilder.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // The progress dialog starts the lookup: live items use the stream-info task unless
        // isNewHtml refuses the uri, other items read tags from an app asset or a file. Each path
        // ends in the info dialog, and with no pending item the progress dialog simply closes. The
        // info dialog fills its view and hides each heading, line and text group whose value is
        // empty.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_PROGRESS:
                final AudioItem pa = pendingTrackItem;
                if (pa != null)
                {
                    if (pa.type.isLive())
                    {
                        if (isNewHtml(pa.uri))
                        {
                            pendingTrackItem = pa;

                            ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener()
                            {
                                @Override
                                public void onShoutcastInfo(ShoutcastInfo info)
                                {
                                    loadTrackInfo(pa, info);
                                }
                            });
                            // Stored so the progress dialog's cancel listener can cancel this
                            // task.
                            metadataTask = task;
                            task.execute(pa.uri);
                        }
                        else
                        {
                            // A uri equal to lastBadHtml skips the network and shows the title
                            // alone.
                            loadTrackInfo(pa, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        pendingTrackItem = pa;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(final TrackInfo info)
                            {
                                // Clears the bookkeeping before posting, so the cancel listener no
                                // longer targets a finished task.
                                pendingTrackItem = null;
                                metadataTask = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_TRACK_PROGRESS);
                                            trackInfoTitle = pa.title;
                                            if (info != null)
                                            {
                                                trackInfoArtist = info.artist;
                                                trackInfoAlbum = info.album;
                                                trackInfoYear = info.year;
                                            }
                                            else
                                            {
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";
                                            }
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = pa.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Assets are opened through the asset manager and read via a file
                        // descriptor; other items go to FileInfoTask by uri.
                        if (pa.isAsset())
                        {
                            AssetDescriptorTask adt = new AssetDescriptorTask(listener);
                            metadataTask = adt;
                            try
                            {
                                String path = pa.uri;
                                // A re-created screen prepares this dialog before its list
                                // arrives; the list's folder is the screen's simple name.
                                String folder = (playlist != null) ? playlist.folder : getClass().getSimpleName();
                                // An empty or null folder leaves the uri unprefixed; otherwise the
                                // path becomes the folder, a slash and the uri.
                                if ((folder != null) && !"".equals(folder))
                                {
                                    path = folder + "/" + path;
                                }
                                // openFd throws IOException when the asset is missing or stored
                                // compressed.
                                adt.execute(getAssets().openFd(path));
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_TRACK_PROGRESS);
                                            trackInfoTitle = pa.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = pa.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            FileInfoTask task = new FileInfoTask(listener);
                            metadataTask = task;
                            task.execute(pa.uri);
                        }
                    }
                }
                else
                {
                    // No pending item, as when a recreated screen has already dropped its lookup,
                    // closes the progress dialog; the removal is posted so it runs after the
                    // current showDialog call.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(DIALOG_TRACK_PROGRESS);
                                showingTrackInfo = false;
                                pendingTrackItem = null;
                                metadataTask = null;
                            }
                        });
                    }
                }
                break;

            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        // An empty title is replaced by the no-title placeholder text.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        {
                            titleText.setText(trackInfoTitle);
                        }
                        else
                        {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Each section is a heading, a divider line and a text; all three are shown or
                    // hidden together.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, once the scroll range
                            // is known; it is restored only when the description section is
                            // visible.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

// ----------------------------------------- //
// -- Cache functions                     -- //
// ----------------------------------------- //

    // Sync the given playlist with the one held by the audio service
    private void syncServicePlaylist(Playlist playlist)
    {
        // The parameter shadows the field; this.playlist is the field. When the service holds a
        // list that is not the same file but is the same playlist, its current track is located in
        // the new list by index, then by item, then by uri, and made current there; a different
        // playlist returns early and leaves the service alone. Otherwise the player state is
        // copied and the service gets the new list.
        if ((audioService == null) || (playlist == null))
        {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.prepare();
            if (!servicePlaylist.isSameFile(this.playlist))
            {
                if (!servicePlaylist.isSamePlaylist(playlist))
                {
                    return;
                }
                // Find the service's current item in the new playlist
                int itemIndex = servicePlaylist.getCurrentIndex();
                // The service's index is kept only when it still points at the service's current
                // item; example: index 4 holding another item after a reorder triggers the search
                // by item and then by uri.
                if ((itemIndex == -1) ||
                        !AudioItem.isSame(servicePlaylist.getItem(itemIndex), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        itemIndex = playlist.indexOf(currentItem);
                        if (itemIndex == -1)
                        {
                            itemIndex = playlist.indexOfUri(currentItem.uri);
                        }
                    }
                    else
                    {
                        itemIndex = -1;
                    }
                }
                // An index of -1 fails isValidIndex, so the new list's current index stays as it
                // was.
                if (playlist.isValidIndex(itemIndex))
                {
                    playlist.setCurrentIndex(itemIndex);
                }
            }
            playlist.playerState = audioService.getState();
        }
        // Reached also when the service had no list, which then simply receives this one.
        audioService.setPlaylist(playlist);
        audioService.trackIndex = 0;
    }

    /**
     * False without a cache service or with a null or empty path; otherwise checks that the file
     * at the path the cache service maps for it exists.
     */
    private boolean isCachedFilePresent(String path)
    {
        return (audioCacheService != null) && (path != null) && (path.length() > 0) &&
                new File(audioCacheService.getItemPath(path)).exists();
    }

    // Synchronize the playlist with the cache state of its items
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        /**
         * The screen whose list and services the task reads; it must be assigned before execute,
         * since doInBackground dereferences it on the background thread.
         */
        Audio562146 owner;

        /**
         * Walks the list and reconciles each cache entry: a flagged entry whose file is gone, or
         * caching disallowed, loses the flag; a DOWNLOADED entry is flagged if its file exists,
         * else reset to NONE; QUEUED entries start downloading when auto-download is available;
         * PLAYING or STREAMING entries that are not the service's current item become STOPPED.
         * Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object... args)
        {
            Playlist currentPlaylist = owner.playlist;
            boolean changesMade = false;
            if ((currentPlaylist != null) && (owner.audioCacheService != null))
            {
                boolean allowDownloads = CachePreferences.isCacheAllowed();
                boolean queueDownloads = CachePreferences.isAutoDownloadAvailable();
                if (owner.audioService != null)
                {
                    boolean playingThisList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another list, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentServiceItem = playingThisList ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    changesMade = false;
                    // The loop checks isCancelled on every step, so cancel(true) from onStop ends
                    // it early.
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String uriKey = item.uri;
                        boolean isCurrentItem = item.matches(currentServiceItem);

                        if (owner.audioCacheService.hasEntry(uriKey))
                        {
                            CacheItem cacheEntry = owner.audioCacheService.getItem(uriKey);
                            if (cacheEntry.pinned)
                            {
                                // Clear the flag if the cached file is gone
                                if (!(allowDownloads && owner.isCachedFilePresent(cacheEntry.path)))
                                {
                                    owner.audioCacheService.setItemFlag(uriKey, false);
                                    changesMade = true;
                                }
                            }
                            else if (cacheEntry.status == CacheItem.Status.DOWNLOADED)
                            {
                                if (allowDownloads && owner.isCachedFilePresent(cacheEntry.path))
                                {
                                    owner.audioCacheService.setItemFlag(uriKey, true);
                                }
                                else
                                {
                                    owner.audioCacheService.setItemStatus(uriKey, CacheItem.Status.NONE);
                                }
                                changesMade = true;
                            }
                            CacheItem.Status status = cacheEntry.status;

                            if (queueDownloads && (status == CacheItem.Status.QUEUED))
                            {
                                if (item.hasSource() && !item.type.isLive())
                                {
                                    owner.audioCacheService.startDownload(item.uri);
                                }
                            }
                            else if (((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) &&
                                    (!playingThisList || !isCurrentItem))
                            {
                                owner.audioCacheService.setItemStatus(uriKey, CacheItem.Status.STOPPED);
                                changesMade = true;
                            }
                        }

                        // Reflect the player state on the current item
                        if (playingThisList && isCurrentItem)
                        {
                            if (owner.audioService.isPlaying())
                            {
                                if (owner.audioService.isStreaming())
                                {
                                    owner.audioCacheService.setItemStatus(uriKey, CacheItem.Status.STREAMING);
                                }
                                else
                                {
                                    owner.audioCacheService.setItemStatus(uriKey, CacheItem.Status.PLAYING);
                                }
                            }
                            else
                            {
                                if (!owner.audioService.isPaused())
                                {
                                    continue;
                                }
                                owner.audioCacheService.setItemStatus(uriKey, CacheItem.Status.PAUSED);
                            }
                            changesMade = true;
                        }
                    }
                }
                else
                {
                    // Without a service only the flag and downloaded-state reconciliation runs;
                    // entries needing no change are skipped with continue.
                    int count = owner.playlist.size();
                    changesMade = false;
                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String uriKey = item.uri;
                        if (owner.audioCacheService.hasEntry(uriKey))
                        {
                            CacheItem cacheEntry = owner.audioCacheService.getItem(uriKey);
                            if (cacheEntry.pinned)
                            {
                                if (allowDownloads && owner.isCachedFilePresent(cacheEntry.path))
                                {
                                    continue;
                                }
                                owner.audioCacheService.setItemFlag(uriKey, false);
                            }
                            else
                            {
                                if (cacheEntry.status != CacheItem.Status.DOWNLOADED)
                                {
                                    continue;
                                }
                                if (allowDownloads && owner.isCachedFilePresent(cacheEntry.path))
                                {
                                    owner.audioCacheService.setItemFlag(uriKey, true);
                                }
                                else
                                {
                                    owner.audioCacheService.setItemStatus(uriKey, CacheItem.Status.NONE);
                                }
                            }
                            changesMade = true;
                        }
                    }
                }
            }
            return changesMade;
        }

        /**
         * Runs on the main thread; rows are redrawn only when the background pass reported a
         * change and the list view exists.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changesMade = (Boolean) result;
            if (isCancelled())
            {
                return;
            }
            else if (changesMade && (owner.recyclerView != null))
            {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }

    }


}
