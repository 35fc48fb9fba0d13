/*
 * Runs a playlist screen: a RecyclerView of tracks above a music control bar, acting as a client
 * of the bound AudioService for playback and of AudioCacheService and SetRingtoneService through
 * intents. onCreate either builds the playlist at once from resource arrays or asks
 * Audio562140_PlaylistManager to load or expand it; the manager answers by local broadcast and
 * hands the result over through its static current-playlist holder. onStart binds the playback
 * service and registers three receivers, onServiceConnected reconciles this screen's list with the
 * service's list and starts any pending autoplay, and onStop saves the list, unbinds and
 * unregisters. Shuffle and repeat modes are kept in a private preferences file, and that saved
 * value is read before the list's or the service's own mode. A per-track context menu sets sounds
 * after a two-step permission flow, shares, manages the cache or shows track info through two
 * managed dialogs whose state survives re-creation in the saved-state Bundle.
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

import net.mivorio.dev715649.app1003173.Playlist.ExpandMode;
import net.mivorio.dev715649.app1003173.Playlist.RepeatMode;
import net.mivorio.dev715649.app1003173.Playlist.PlaylistMode;
import net.mivorio.dev715649.app1003173.Playlist.AdvanceSource;

import java.io.File;
import java.io.IOException;

/**
 * Audio list screen: shows the playlist and the music controls, and works as a client of the
 * AudioService (playback) and the AudioCacheService (downloads).
 * <p/>
 * The playlist is either built from the resource arrays or loaded, expanded and saved by the
 * Audio562140_PlaylistManager service, which reports back through broadcasts.
 * <p/>
 * The Activity also:
 * - Displays a shuffle indicator and allows toggling it
 * - Displays a repeat mode indicator and allows cycling through the three modes
 * - Offers a context menu per track for ringtones, sharing, track info and the cache
 */
public class Audio562140 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean firstRun = true;
    /**
     * Yields "audio_event": "Audio" is lower-cased to "audio" and the "_event" suffix is appended.
     */
    private static String buildEventName() { return "Audio".toLowerCase() + "_event"; }
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * with this Activity and the key "material".
     */
    private static MivorioActivity.ParentActivityChecker parentChecker = new MivorioActivity.ParentActivityChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics(){ return "Audio"; }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio562140_activity_title); }

    @Override
    protected void setContentView() {
        // The layout must hold the views looked up later by id: recycler, contentAdLayout, the
        // music_controls stub and the seek bar; recycler is used without a null check, so a layout
        // without it fails in onCreate.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Empty override that leaves out the super call, so a Home press or other user-initiated exit
     * runs no code from this class or its base.
     */
    @Override
    protected void onUserLeaveHint() {}

    // Use a LocalBroadcastManager to manage broadcast messages.
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Registered in onStart and set back to null in onStop; null means "not registered", which
     * keeps onStart from registering a second receiver after a restart.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * serviceBound turns true in onServiceConnected and bindingInProgress from the moment
     * bindService is called. onStart binds only when both are false and onStop unbinds when either
     * is true, so a bind that is still waiting for its connection is released as well.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * Reference taken from the service's LocalBinder. onStop leaves it set, so after a restart it
     * can point at the service before the new connection arrives; onDestroy clears it.
     */
    private AudioService audioService;

    /**
     * Filled by cacheConnection. While audioCacheService is null the cache actions of the context
     * menu send intents to AudioCacheService instead of calling it directly.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    /**
     * These flags gate the ringtone, notification, alarm and share context entries and the share
     * action of the options menu; nothing in this class changes them from their initial true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Cancelled with interruption and dropped in onStop, so a cache scan does not outlive the
     * visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Root view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position while the dialog shows.
     */
    private View trackInfoView;
    /**
     * The item whose info is being fetched; it is set when the track-info entry is chosen, cleared
     * when the fetch ends or is cancelled, and kept in saved state so a re-created screen can
     * resume the fetch.
     */
    AudioItem trackInfoItem;
    int trackInfoScrollY;
    /**
     * The trackInfo* strings hold the text of the track-info dialog. loadTrackInfo or the metadata
     * listener fills them, onSaveInstanceState and onCreate carry them across re-creation, and
     * onPrepareDialog shows them, hiding any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running fetch; onDestroy and the progress dialog's cancel listener cancel it, and
     * loadTrackInfo or the metadata listener clears it when the result comes in.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so a write is seen across threads. isNewTrackInfo compares a live item's uri
     * against it, and a match skips the network fetch in favour of the plain title.
     */
    volatile String lastBadHtml;

    /**
     * Request codes for the storage permission. Each names the sound type to set once permission
     * is granted, and the same value travels through pendingRequestCode across dialogs and the
     * settings screen.
     */
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private final static int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private final static int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Ids passed to showDialog and removeDialog. Dialog ids and request codes are looked up in
     * separate places, so the equal numbers 2 and 3 do not clash.
     */
    private final static int DIALOG_SHOW_TRACK_INFO_ID = 2;
    private final static int DIALOG_GET_TRACK_INFO_PROGRESS_ID = 3;

    /**
     * Context menu group ids: the group picks the action and the item id carries the track index,
     * so onContextItemSelected switches on getGroupId and reads the index from getItemId.
     */
    final static int SET_AS_RINGTONE_MENU_GROUP_ID = 1;
    final static int SET_AS_NOTIFICATION_MENU_GROUP_ID = 2;
    final static int SET_AS_ALARM_MENU_GROUP_ID = 3;
    final static int SHARE_MENU_GROUP_ID = 4;
    final static int TRACK_INFO_MENU_GROUP_ID = 6;

    /**
     * True when the track resources need expanding by the playlist manager. It decides whether the
     * list goes through the manager (load, expand, save) or is built directly in onCreate, and it
     * survives re-creation in saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshPlaylistView and onServiceConnected start track 0 if the service is
     * stopped, or paused on another list; onCreate clears it on each creation.
     */
    private boolean autoStartPending = false;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging = false;

    /**
     * Last text passed to setTrackTitle, kept even while the title view is not found. It is saved
     * across re-creation and compared with the no_track string to tell a real title from the
     * placeholder.
     */
    private String statusText;
    boolean showingTrackInfo;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * needRefreshAction keeps the refresh entry in the options menu. startProgressWhenReady
     * records a request for refresh progress made before the menu existed, and onCreateOptionsMenu
     * replays it once refreshMenuItem is known.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;

    /**
     * These views are looked up lazily and cached. onStop nulls seekBar and trackTitleView so the
     * next lookup after a restart finds the current views.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One Toast reused by showToast, so quick successive messages replace the text of the shown
     * toast instead of queuing several.
     */
    private Toast toast = null;

    /**
     * The list shown by the adapter. It may be swapped for the service's own instance in
     * onServiceConnected, or for the manager's result in PlaylistManagerReceiver, so other code
     * must not hold on to an old reference.
     */
    private Playlist playlist;
    private PendingTask playlistTask;

    /**
     * Background color of the music control row once a swatch color arrives; primaryColor and
     * secondaryColor hold the control tints until applyToolbarColors replaces them.
     */
    private int musicControlsColor;
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created with the Activity on the main thread, so work posted to it from task listeners runs
     * on the UI thread, where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();

    /**
     * -1 means not looked up yet; onCreate fills it from AppIdProvider, and the share text uses it
     * for the app-name fallback.
     */
    int appId = -1;

    /**
     * Index of a track to play once both the list and the service are ready; -1 means no request.
     */
    private int autoPlayTrack = -1;

    /**
     * Initialize the Activity, set up the music controls and the list, and build or load the playlist.
     *
     * @param savedInstanceState The saved state, or null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        Intent intent;

        setToolbarTitle(R.string.Audio562140_activity_title);

        // The control bar is inflated from a ViewStub. With NO_ID the inflated root keeps the id
        // from its own layout instead of taking one from the stub; a layout without the stub just
        // leaves the controls out.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields are null in a new instance. This lookup and the one in
        // updatePlayPauseButtons share the cached reference, so whichever runs first finds the
        // view.
        if (playButton == null)  {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)  {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicatorButton = (ImageButton)findViewById( R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            shuffleIndicatorButton.setOnClickListener(this);
        }

        ImageButton repeatIndicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorButton != null) {
            repeatIndicatorButton.setOnClickListener(this);
        }

        // recycler gets a LinearLayoutManager, vertical by default; restoreListPosition and
        // saveListState use that manager to scroll to and read the top row.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppIdProvider.getAppId(this);
        }

        // Restores the track-info fields and the refresh flags. restored turns true only when a
        // fetch was under way at save time, which later forces a max age of 0 for the playlist
        // load.
        boolean restored = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restored = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Writing the title now shows the old status in the control bar before the service
                // connects; the controls are already inflated, so the view is found.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay. A value of 0 or more is played once both the list and the
            // service are ready; a screen re-created from saved state takes none.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        // Autostart of track 0 is off on every creation; only autoPlayTrack from the intent can
        // start playback from here.
        autoStartPending = false;

        // When the manager is idle this screen decides how to get its list. When the manager is
        // already loading or expanding, its broadcast will deliver the list, so no new request is
        // made.
        if (! Audio562140_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio562140_track_types, R.array.Audio562140_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // DateUtils.DAY_IN_MILLIS is one day. When track info was showing or being
                // fetched, 0 is passed instead.
                long maxAgeMilliseconds = (showingTrackInfo || restored) ? 0 : DateUtils.DAY_IN_MILLIS;
                // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the second
                // makes PlaylistManagerReceiver call expandPlaylist, so an unusable saved file
                // leads to a fresh expansion.
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // A list that needs no expansion is built at once from the four resource arrays,
                // with the effective shuffle and repeat modes and the class name as its id.
                Playlist.PlaylistExpander pl = new Playlist.PlaylistExpander(this);
                pl.fileName = "Audio562140/playlist_0";
                pl = pl.withResources(this,
                        R.array.Audio562140_track_files,
                        R.array.Audio562140_track_titles,
                        R.array.Audio562140_track_descriptions,
                        R.array.Audio562140_track_types);
                pl.expandMode = ExpandMode.AUTOMATIC;
                pl.shuffleMode = getEffectiveShuffleMode();
                pl.repeatMode = getEffectiveRepeatMode();
                pl.id = getClass().getName();
                playlist = pl.build();
                // At first creation the service is not connected yet, so the autoplay part of
                // refreshPlaylistView waits and onServiceConnected performs it.
                refreshPlaylistView();
            }
        } else {
            // A re-created screen has already restored playlistExpandable and needRefreshAction
            // from the Bundle, so they are computed here only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio562140_track_types, R.array.Audio562140_track_files);
                needRefreshAction = playlistExpandable;
            }
            // In onCreate refresh progress is shown for an expansion in progress, not for a plain
            // load.
            if (Audio562140_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme; onToolbarSwatchReady may later apply a
        // custom color through the same method.
        applyToolbarColors(-1);
    }

    private int displayRotation = -1;

    /**
     * Color the music controls; -1 takes the colors from the toolbar theme.
     */
    private void applyToolbarColors(int customToolbarColor) {

        // Without a custom color, primaryColor changes only if the theme defines a toolbar style;
        // otherwise its earlier value stays.
        if (customToolbarColor == -1) {
            int toolbarStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarStyle != 0) {
                primaryColor = ThemeUtils.themeColor(ThemeUtils.resolveTheme(this, toolbarStyle));
            }
        } else {
            primaryColor = customToolbarColor;
        }

        // secondaryColor starts as primaryColor and is replaced by the theme's value when a
        // toolbar style exists, with primaryColor passed to themeColorOr as the fallback.
        secondaryColor = primaryColor;
        int toolbarStyle = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarStyle != 0) {
            secondaryColor = ThemeUtils.themeColorOr(ThemeUtils.resolveTheme(this, toolbarStyle),
                    primaryColor);
        }

        // SRC_IN keeps each icon's shape and paints it in the tint. The shuffle and repeat
        // indicators take secondaryColor; the buttons and time and title texts take primaryColor.
        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int customToolbarColor) {

        // -1 means no swatch, which leaves the control row's background as it is; the custom color
        // is passed to applyToolbarColors either way.
        if (swatchColor != -1) {
            musicControlsColor = swatchColor;
            LinearLayout musicControlRow = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlRow != null) {
                musicControlRow.setBackgroundColor(musicControlsColor);
            }
        }

        applyToolbarColors(customToolbarColor);
    }

    /**
     * On starting this Activity, bind the service that handles music playback, and register receivers
     * for the broadcasts of the playback, ringtone and playlist services.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Both flags must be false, so neither an active binding nor one waiting for its
        // connection is repeated.
        if (! serviceBound && !bindingInProgress) {

            // Set before bindService so that onStop unbinds even when the connection never
            // arrives.
            bindingInProgress = true;

            // Bind to the audio playback service.
            Intent bindIntent = new Intent("net.mivorio.dev715649.app1003173.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("net.mivorio.dev715649.app1003173.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service when it is not running; the result arrives in
            // playbackConnection.onServiceConnected, not here.
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // A null field means the receiver is not registered. LocalBroadcastManager delivers only
        // broadcasts sent within this app's process, through sendBroadcast on the same manager.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev715649.app1003173.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev715649.app1003173.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev715649.app1003173.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev715649.app1003173.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev715649.app1003173.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.mivorio.dev715649.app1003173.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev715649.app1003173.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Receives the playlist manager's results; without it a load or expansion requested in
        // onCreate would never reach the list.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.mivorio.dev715649.app1003173.Audio562140.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "net.mivorio.dev715649.app1003173.Audio562140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "net.mivorio.dev715649.app1003173.Audio562140.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "net.mivorio.dev715649.app1003173.Audio562140.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev715649.app1003173.Audio562140.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Before the connection arrives this shows the controls disabled, or, after a restart,
        // reflects the service reference kept from before onStop.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-backed lists react here. An EXPANDED status starts a new expansion and a
        // SAVED status loads the saved file when it is at most a day old; other statuses change
        // nothing.
        if (playlistExpandable) {

            AdManager.resume();

            PlaylistStatus playlistStatus = Audio562140_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The top row and the player state are stored on each pause, so restoreListPosition can
        // scroll back after the screen returns.
        saveListState();

        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Save the playlist, release the playback service and unregister the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is saving or expanding; an expansion saves
        // afterwards by itself, since expandPlaylist sets SAVE_AFTER_EXPANDING.
        if (playlistExpandable && ! Audio562140_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // onServiceDisconnected is not called for an explicit unbindService, so both flags are
        // reset here; the next onStart then binds again.
        if (serviceBound || bindingInProgress) {
            // Release information about the audio playback service.
            unbindService(playbackConnection);
            serviceBound = false;
            bindingInProgress = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these cached views makes updatePlaybackUi, setTrackTitle and the Stopped
        // broadcast look them up again after the next start.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh progress and clears a waiting request for it.
        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {

        // The running fetch is cancelled when the Activity goes away, and the item and service
        // references are dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Remember that the Activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // The framework calls this only when the Activity is recreated for a configuration change,
        // so the flag marks that case for this instance.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Present only while a fetch is under way; its presence after re-creation sets restored in
        // onCreate.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read live from the dialog. When the dialog is hidden no value is
        // written, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // These flags let a re-created screen skip recomputing expandability and replay a progress
        // request made before its menu existed.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // All restoring happens in onCreate from the same Bundle; this override adds nothing.
        super.onRestoreInstanceState(savedInstanceState);

    }

    /**
     * Asks Audio562140_PlaylistManager to expand the track resources and save the result; a
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast ends the refresh progress started at the end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev715649.app1003173.Audio562140.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio562140_PlaylistManager.class);

        // The expander carries only the file name, modes and id; the track resource ids travel as
        // intent extras.
        Playlist.PlaylistExpander pl = new Playlist.PlaylistExpander(this);
        pl.fileName = "Audio562140/playlist_0";
        pl.expandMode = ExpandMode.AUTOMATIC;
        pl.shuffleMode = getEffectiveShuffleMode();
        pl.repeatMode = getEffectiveRepeatMode();
        pl.id = getClass().getName();

        // The settings are handed over through the manager's static holder before startService;
        // the receiver reads the same holder with getCurrentPlaylist when the broadcast arrives.
        Audio562140_PlaylistManager.setCurrentPlaylist(pl.build());

        intent.putExtra("net.mivorio.dev715649.app1003173.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio562140_track_files);
        intent.putExtra("net.mivorio.dev715649.app1003173.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio562140_track_titles);
        intent.putExtra("net.mivorio.dev715649.app1003173.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio562140_track_descriptions);
        intent.putExtra("net.mivorio.dev715649.app1003173.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio562140_track_types);

        // loadPlaylist and savePlaylist pass the same file name.
        intent.putExtra("net.mivorio.dev715649.app1003173.PlaylistManager.extra.FILENAME", "Audio562140_playlist.json");
        intent.putExtra("net.mivorio.dev715649.app1003173.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshProgress();
    }

    private void refreshPlaylistView() {

        // Returns when called before onCreate has found the list view.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and afterwards only given the new list, so its click and
        // context-menu hooks stay in place.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio562140));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Each refresh scrolls to the top row stored by saveListState, or to row 0 when none was
        // stored.
        restoreListPosition();

        // Autoplay needs both the list and the connected service; when either is absent the
        // request stays pending for onServiceConnected.
        if (playlist != null && audioService != null) {

            // A track from the intent is played only when the service is stopped, or paused on a
            // different list, and the request is consumed either way. Example: autoPlayTrack 3
            // with the service paused on this same list leaves playback paused and sets
            // autoPlayTrack to -1.
            if (autoPlayTrack >= 0) {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! playingThis)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoStartPending) {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! playingThis)) {
                    playTrackAt(0);
                }
            } else {
                // Neither request is pending, so there is nothing to clear.
                return;
            }
            autoStartPending = false;
        }
    }

    @Override
    public final void onItemSelected( int index) {

        // A negative index, such as RecyclerView.NO_POSITION, is ignored.
        if (index < 0) {
            return;
        }

        playTrackAt(index);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrackAt(int index) {

        if (playlist != null) {
            // The list's current index moves first, even when no item is found below.
            playlist.setCurrentIndex(index);
        }

        // The track is looked up through the adapter, so recyclerView must be set; when the
        // adapter gives no item, the method returns before the service is touched.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(index);
        }

        if (track == null) {
            return;
        }

        if (audioService != null) {

            // The service is given this list each time. The index to play goes in the TRACK_INDEX
            // extra, while trackIndex is set to 0 and autoplay turned off, as before other
            // commands in this class.
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;

            audioService.setAutoPlay(false);

            // The action string and class come from the service instance, so the intent reaches
            // the same service through onStartCommand.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("net.mivorio.dev715649.app1003173.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Makes setTrackTitle look the title view up again.
            trackTitleView = null;

            // After onStop the service reference can remain while the binding is gone; the play
            // intent then binds again, and updatePlaybackUi runs from onServiceConnected instead
            // of here.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * One private file for the shuffle and repeat modes; the list position uses getPreferences
     * instead, a separate file for this Activity.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev715649.app1003173.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the shown list, the indicator and the preferences,
     * then shows the message when it is non-empty. The stored preference is what
     * getEffectiveRepeatMode reads first.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes the value before returning.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Choosing SHUFFLE shuffles the shown list at once; choosing SEQUENTIAL only sets the mode on
     * it.
     */
    private void setShuffleMode(PlaylistMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        // The service's list gets the same mode. It is shuffled on its own only when it does not
        // hold the same tracks as the shown list, or when there is no shown list, so a list shared
        // with the service is not shuffled twice.
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == PlaylistMode.SHUFFLE) {
                if (playlist != null) {
                    if (!p.isSameTracks(playlist)) {
                        p.shuffle();
                    }
                } else {
                    p.shuffle();
                }
            }
        }

        // The indicator and the stored preference follow the requested mode whether or not a list
        // existed.
        updateShuffleIndicator(shuffleMode);

        SharedPreferences xp = getAudioPreferences();
        if (xp != null) {
            SharedPreferences.Editor editor = xp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sources in order: stored preference, shown list, service, then OFF. loadSavedRepeatMode
     * falls back to the name "OFF" when nothing is stored, so the later sources are reached only
     * when no preferences object is returned. Example: nothing stored and the service repeating
     * all tracks still yields OFF.
     */
    private RepeatMode getEffectiveRepeatMode() {
        RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order, with SEQUENTIAL as the stored default and the last fallback; a stored or default
     * SEQUENTIAL is read before a shuffled list's mode.
     */
    private PlaylistMode getEffectiveShuffleMode() {
        PlaylistMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getPlaylistMode();
            } else {
                shuffleMode = PlaylistMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private RepeatMode loadSavedRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            // With no stored value the default name "OFF" parses to RepeatMode.OFF; a stored name
            // that is not a RepeatMode constant makes valueOf throw.
            String name = sp.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(name);
        }
        return repeatMode;
    }

    private PlaylistMode loadSavedShuffleMode() {
        PlaylistMode shuffleMode = null;
        SharedPreferences sp = getAudioPreferences();
        if (sp != null) {
            String name = sp.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored name is no longer a
            // PlaylistMode constant.
            shuffleMode = PlaylistMode.valueOf(name);
        }
        return shuffleMode;
    }

    /* Restore information about the top item in the list, so the list will start from there. */
    private void restoreListPosition() {
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            // Reads the row stored by saveListState; 0, the first row, when nothing is stored.
            int listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /* Save the top visible item and the player state. */
    private void saveListState() {

        if (layoutManager != null) {

            // Only a fully visible row counts; when none is, for example with an empty list,
            // NO_POSITION is stored as 0.
            int firstVis = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVis == RecyclerView.NO_POSITION) {
                firstVis = 0;
            }

            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();

                if (editor != null) {

                    editor.putInt("listIndex", firstVis);

                    // The player state and current index are written to the same file only when a
                    // list exists; the list position is written in any case.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /* Connection to the audio playback service. */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The binder is cast to LocalBinder, so this works only with the service running in
            // this process.
            audioService = (AudioService) ((LocalBinder) service).serviceReference.get();

            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null) {
                // A paused service on this list starts the time blink, as the Paused broadcast
                // does.
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Reconciles the two lists. If the service holds a non-empty list that is the same
            // playlist, this screen adopts the service's instance so both share one object; if the
            // service holds nothing, it gets this list; a different non-empty list is left
            // untouched.
            if (playlist != null && audioService != null) {
                Playlist p2 = audioService.getPlaylist();
                if (p2 != null && p2.size() != 0) {
                    if (playlist.isSamePlaylist(p2)) {
                        playlist = p2;
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p2);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Pending autoplay runs now that both sides are ready; unlike refreshPlaylistView,
                // this path plays without checking whether the service is busy.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrackAt(0);
                    autoStartPending = false;
                }
            }

            // The indicators follow the effective modes, which read the stored preferences first.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process goes away, not on unbindService; audioService
            // keeps its value here.
            serviceBound = false;
        }
    };

    /* Connection to the audio cache service. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service is told which shared file to use and to merge this screen's own
            // cache file into it.
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceReference.get();

            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio562140_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

            cacheServiceBound = false;
            playlistTask = null;
        }
    };

    /**
     * Each run flips the current-time view. blinkVisible starts false, so the first run hides the
     * time and the second shows it again. BlinkController decides when runs happen; stopTimeBlink
     * stops them and leaves the view visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible = false;

    /**
     * Reposts itself every 1000 ms while the service plays, moving the seek bar and the time. It
     * stops when playback stops, when the service reference is null, or when onStop has nulled
     * seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int pos = audioService.getPosition();
            // -1 means the service has no position; the time then reads 0:00.
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormat.formatTime(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * @return True if the audio service holds this Activity's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // False without a service or a list; isSamePlaylist decides the rest.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Fill the context menu for a track.
     * @param menu The menu being built.
     * @param trackIndex The index of the track that was pressed for this context menu.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {

        // An invalid index leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(trackIndex);

        // Each entry uses the action as group and the track index as item id. Track info is
        // offered only when the item exists; otherwise the header falls back to a generic title.
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(TRACK_INFO_MENU_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a phone radio, as reported by hasTelephony.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(SET_AS_RINGTONE_MENU_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(SET_AS_NOTIFICATION_MENU_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(SET_AS_ALARM_MENU_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(SHARE_MENU_GROUP_ID, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;

        int requestCode;
        String message;

        // Item ids are track indexes and group ids are actions, as set up in
        // onCreateItemContextMenu. An id of -1 is not a track index, so it goes to the base class.
        int ordinal = item.getItemId();
        if (ordinal == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 1 to 6 come from onCreateItemContextMenu; the numbered cases handle download,
        // playback and cache actions by the same rule of group as action and item id as track
        // index.
        switch (item.getGroupId()) {
            case SET_AS_RINGTONE_MENU_GROUP_ID:
                if (ringtoneEnabled) {
                    // Write-settings comes first, through its own settings screen when not
                    // granted; onActivityResult then continues with requestWriteAndSet, which asks
                    // for storage and finally calls setRingtone. Example: a ringtone request
                    // without write-settings goes dialog, settings screen, storage check, then
                    // setRingtone.
                    if (canWriteSettings()) {
                        requestWriteAndSet(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, ordinal);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, ordinal);
                    }
                }
                break;

            case SET_AS_NOTIFICATION_MENU_GROUP_ID:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestWriteAndSet(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, ordinal);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, ordinal);
                    }
                }
                break;

            case SET_AS_ALARM_MENU_GROUP_ID:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestWriteAndSet(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, ordinal);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, ordinal);
                    }
                }
                break;
            // Only stores the item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the fetch.
            case TRACK_INFO_MENU_GROUP_ID:
                // Get track info.
                if (playlist != null) {
                    audioItem = playlist.getItem(ordinal);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO_PROGRESS_ID);
                    }
                }
                break;
            // Downloads the track and plays it once done; live streams and items without a source
            // are skipped.
            case 11:
                // Download the track and play it when done.
                if (playlist != null) {
                    audioItem = playlist.getItem(ordinal);
                    if (audioItem != null) {
                        if (audioItem.hasSource() && !audioItem.type.isLive()) {
                            // Each PendingIntent gets its own request code, so a later one does
                            // not replace an earlier one with equal intent data.
                            requestCode = PendingRequestIds.next();
                            String title = audioItem.title;

                            Intent autoplayIntent;

                            autoplayIntent = new Intent("net.mivorio.dev715649.app1003173.audio.action.PLAY", null, this,
                                    AudioService.class);
                            autoplayIntent.putExtra("net.mivorio.dev715649.app1003173.extra.TRACK_INDEX", ordinal);
                            autoplayIntent.putExtra("net.mivorio.dev715649.app1003173.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                autoplayIntent.putExtra("net.mivorio.dev715649.app1003173.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            autoplayIntent.putExtra("net.mivorio.dev715649.app1003173.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio562140_PlaylistManager.getActionPrefix());

                            if (title != null && ! title.isEmpty()) {
                                autoplayIntent.putExtra("net.mivorio.dev715649.app1003173.extra.TITLE", title);
                            }

                            // The load intent for the saved list file travels inside the autoplay
                            // intent as a PendingIntent of its own, with another request code.
                            Intent reloadIntent = Audio562140_PlaylistManager.createLoadIntent(this,
                                    "Audio562140_playlist.json");
                            autoplayIntent.putExtra("net.mivorio.dev715649.app1003173.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, PendingRequestIds.next(), reloadIntent, 0));
                            PendingIntent autoplayPendingIntent = PendingIntent.getService(this, requestCode,
                                    autoplayIntent, 0);

                            if (autoplayPendingIntent != null) {

                                // A bound cache service is called directly; otherwise the same
                                // request goes out as a DOWNLOAD intent with the autoplay
                                // PendingIntent attached.
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(audioItem.uri, false, true,
                                            autoplayPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "net.mivorio.dev715649.app1003173.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("net.mivorio.dev715649.app1003173.extra.FROM_URI",
                                            audioItem.uri);
                                    downloadIntent.putExtra("net.mivorio.dev715649.app1003173.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("net.mivorio.dev715649.app1003173.extra.AUTOPLAY_INTENT",
                                            autoplayPendingIntent);
                                    startService(downloadIntent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 12:
                // Download the track.
                if (playlist != null) {
                    audioItem = playlist.getItem(ordinal);
                    if (audioItem != null) {
                        if (audioItem.hasSource() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "net.mivorio.dev715649.app1003173.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev715649.app1003173.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev715649.app1003173.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            case 13:
                // Cancel the download.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(ordinal);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
                playTrackAt(ordinal);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrackAt(ordinal);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause the track if it is the current one.
                if (audioService != null && playlist != null) {

                    boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Acts only when the service holds this list and the chosen row is its current
                    // track.
                    playingThis = playingThis && playlist.isCurrent(ordinal);
                    if (playingThis) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                }
                break;
            case 17:
                // Stop the track if it is the current one.
                if (audioService != null && playlist != null) {
                    boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    playingThis = playingThis && playlist.isCurrent(ordinal);
                    if (playingThis) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                }
                break;
            // Rewinding the current track seeks to 0 and resets its cache value; for another track
            // only the cache value is reset, which needs the bound cache service. The rows are
            // redrawn when either happened.
            case 18:
                // Rewind the track.
                if (audioService != null && playlist != null) {
                    boolean stopped = false;
                    boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    playingThis = playingThis && playlist.isCurrent(ordinal);
                    if (playingThis) {
                        audioService.trackIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getItemUri(ordinal), 0);
                        }
                        stopped = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemValue(playlist.getItemUri(ordinal), 0);
                        stopped = true;
                    }
                    if (stopped) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the cached file.
                if (playlist != null) {
                    audioItem = playlist.getItem(ordinal);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("net.mivorio.dev715649.app1003173.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev715649.app1003173.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            // The share entry is matched in this inner switch; any other group goes to the base
            // class.
            default:
                switch (item.getGroupId()) {
                    case SHARE_MENU_GROUP_ID:
                        if (shareEnabled) {
                            Intent shareIntent = null;

                            if (playlist != null) {
                                audioItem = playlist.getItem(ordinal);
                                if (audioItem != null) {
                                    String shareText = buildListeningText(audioItem);
                                    // buildListeningText returns an empty string when the item has
                                    // neither title nor uri; the share text then names the app.
                                    if (shareText.length() == 0) {
                                        shareText = getString(R.string.listening_to,
                                                AppIdProvider.getAppName(this, appId));
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                } else {
                                    message = getString(R.string.error_could_not_get_selected_item);
                                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                message = getString(R.string.error_no_playlist);
                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
        }

        // Apart from the paths handed to the base class, every choice reports the item as handled.
        return true;

    }

    private void requestWriteAndSet(int requestCode, int itemIndex) {

        // The request is stored before asking, because the answer arrives later in
        // onRequestPermissionsResult. There pendingItemId is read as the track index and
        // pendingRequestCode as a REQUEST_WRITE_EXTERNAL_STORAGE_* code.
        pendingRequestCode = requestCode;
        // Requests from the write-settings path arrive here a second time from onActivityResult
        // with the same values.
        pendingItemId = itemIndex;

        // Storage is checked after write-settings, since setting a sound goes through both.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // True when the user denied before without choosing not to be asked again; the dialog
            // then explains before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; the permission is requested again from the dialog.

                String message = getString(R.string.file_save_permission_request);

                showPermissionRationale(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio562140.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending request, so a later result does not
                                // act on it.
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });

            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode );
            }

        } else {

            // Already granted: the sound is set at once and the pending request cleared.
            switch (requestCode) {
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    private void showPermissionRationale(
            String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument.
        new android.support.v7.app.AlertDialog.Builder(this)
                                .setMessage(message)
                                .setPositiveButton(android.R.string.ok, onClickListener)
                                .setNegativeButton(android.R.string.cancel, onClickListener)
                                .setOnCancelListener(onCancelListener)
                                .create()
                                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {

            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // The index comes from pendingItemId, which is not kept in saved state; after
                    // a re-creation it is -1, and setRingtone relies on isValidIndex to reject it.
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Any result, granted or not, ends the pending request.
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {

        // The pending fields carry the sound type and track across the settings screen to
        // onActivityResult.
        pendingRequestCode = requestCode;
        pendingItemId = itemIndex;

        String message = getString(R.string.write_settings_permission_request);

        showPermissionRationale(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS with a package: URI opens this app's page
                        // of the system write-settings screen; the result comes back under
                        // REQUEST_WRITE_SETTINGS_PERMISSION.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev715649.app1003173"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        });
    }

    private boolean canWriteSettings() {

        // Before Android 6.0 the WRITE_SETTINGS permission is granted at install, so no runtime
        // check is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private void loadTrackInfo(final AudioItem item, final ShoutcastInfo info) {

        // Clearing the task and item first marks the fetch as finished, so a later prepare of the
        // progress dialog does not start it again.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            // Can be called from a task callback; the dialog and field work is posted to the
            // main-thread handler.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS_ID);

                    String newLine = System.getProperty("line.separator");
                    // The stream listener's result; ShoutcastInfo.empty() compared by identity
                    // means no data.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        if (info.getTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The text has five lines joined by the system line separator: online or
                        // offline status, current and total listeners, peak listeners, maximum
                        // listeners and bitrate.
                        trackInfoShoutcast =
                                getString((info.online != 0) ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + newLine
                                        + getString(R.string.metadata_current_listeners,
                                        (info.currentListeners), (info.totalListeners)) + newLine
                                        + getString(R.string.metadata_peak_listeners, (info.peakListeners)) + newLine
                                        + getString(R.string.metadata_max_listeners, (info.maxListeners)) + newLine
                                        + getString(R.string.metadata_bitrate, (info.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream items carry no tags here, so artist, album and year are blank and
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The progress dialog is gone and the info dialog shows; onPrepareDialog fills
                    // it from the fields just set.
                    showDialog(DIALOG_SHOW_TRACK_INFO_ID);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    private boolean isNewTrackInfo(String uri) {

        // Example: uri "a" with lastBadHtml null gives true; a null uri gives false.
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        // Managed dialogs are created once per id and reused; removeDialog drops the progress
        // dialog, so the next showDialog builds a fresh one.
        switch (id) {

            case DIALOG_SHOW_TRACK_INFO_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState reach the
                // dialog's views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so onPrepareDialog
                                // stops refilling the view and the next saved state records the
                                // dialog as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GET_TRACK_INFO_PROGRESS_ID:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling with no task running leaves the item and the dialog as they
                        // are.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS_ID);
                        }
                    }
                });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_SHOW_TRACK_INFO_ID) {
            // Runs each time the dialog is shown; without showingTrackInfo the view keeps whatever
            // it showed before.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView textView;

            textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                    textView.setText(getString(R.string.track_has_no_title));
                } else {
                    textView.setText(trackInfoTitle);
                }
            }

            // Each section hides its heading, divider line and text together when its string is
            // null or empty, and shows all three otherwise.
            View label1 = trackInfoView.findViewById(R.id.artist_heading);
            View label2 = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (label1 != null) label1.setVisibility(View.VISIBLE);
                if (label2 != null) label2.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (label1 != null) label1.setVisibility(View.GONE);
                if (label2 != null) label2.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            label1 = trackInfoView.findViewById(R.id.album_heading);
            label2 = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (label1 != null) label1.setVisibility(View.VISIBLE);
                if (label2 != null) label2.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (label1 != null) label1.setVisibility(View.GONE);
                if (label2 != null) label2.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            label1 = trackInfoView.findViewById(R.id.year_heading);
            label2 = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (label1 != null) label1.setVisibility(View.VISIBLE);
                if (label2 != null) label2.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (label1 != null) label1.setVisibility(View.GONE);
                if (label2 != null) label2.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            label1 = trackInfoView.findViewById(R.id.shoutcast_heading);
            label2 = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (label1 != null) label1.setVisibility(View.VISIBLE);
                if (label2 != null) label2.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (label1 != null) label1.setVisibility(View.GONE);
                if (label2 != null) label2.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            label1 = trackInfoView.findViewById(R.id.description_heading);
            label2 = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (label1 != null) label1.setVisibility(View.VISIBLE);
                if (label2 != null) label2.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // Posted so the scroll happens after the new text is laid out; only the
                    // description section restores the scroll position.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }

            } else {
                if (label1 != null) label1.setVisibility(View.GONE);
                if (label2 != null) label2.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

        } else if (id == DIALOG_GET_TRACK_INFO_PROGRESS_ID) {
            // Preparing the progress dialog starts the fetch; a trackInfoItem restored from saved
            // state lets this step resume the fetch when the dialog is prepared again after
            // re-creation.
            final AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {
                // Live items query the stream server unless the uri matches lastBadHtml; other
                // items read tags from an asset or a file.
                if (audioItem.type.isLive()) {
                    // Get Shoutcast info.
                    if (isNewTrackInfo(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        ShoutcastInfoTask.Listener asyncTaskListener = new ShoutcastInfoTask.Listener() {

                            @Override
                            public void onShoutcastInfo(ShoutcastInfo result) {
                                loadTrackInfo(audioItem, result);
                            }

                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(asyncTaskListener);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    } else {
                        // loadTrackInfo compares against ShoutcastInfo.empty() by identity, so
                        // passing it gives the plain title and an empty Shoutcast section.
                        loadTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    // Get info from the metadata.
                    trackInfoItem = audioItem;

                    TrackInfoTask.Listener asyncTaskListener =
                            new TrackInfoTask.Listener() {

                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // The fetch state is cleared first, on whichever thread calls the
                            // listener, before the UI work is posted.
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // A null info means the tags could not be read. The user gets a short
                            // toast and the progress dialog is removed.
                            if (handler != null && info != null) {
                                final String title = info.title;
                                final String album = info.album;
                                final String artist = info.artist;
                                final String year = info.year;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS_ID);
                                        String longTitle;
                                        // Examples: "Live/" has its last slash at 4 and a trimmed
                                        // length of 5, so missing_track_title is appended; "a/b"
                                        // stays as is; "/" alone is kept, since its slash sits at
                                        // index 0.
                                        int lastSlashIndex = 0;
                                        if (title != null && title.length() > 0) {
                                            longTitle = title;
                                        } else {
                                            if (audioItem.title != null) {
                                                longTitle = audioItem.title;
                                            } else {
                                                longTitle = "";
                                            }
                                        }
                                        if (longTitle.length() > 0) {
                                            lastSlashIndex = longTitle.lastIndexOf("/");
                                        }
                                        if (lastSlashIndex > 0
                                                && longTitle.trim().length() == (lastSlashIndex + 1)) {
                                            longTitle = longTitle + getString(R.string.missing_track_title);
                                        }
                                        trackInfoTitle = longTitle;
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        // The description comes from the playlist item, not from
                                        // the tags.
                                        trackInfoDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_SHOW_TRACK_INFO_ID);
                                    }
                                });
                            } else {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(Audio562140.this,
                                                    R.string.unable_to_retrieve_info,
                                                    Toast.LENGTH_SHORT).show();
                                            removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS_ID);
                                        }
                                    });
                                }
                            }
                        }

                    };
                    // Assets are opened as file descriptors and read through AssetDescriptorTask.
                    if (audioItem.isAsset()) {
                        // Get info for an asset.
                        AssetDescriptorTask task = new AssetDescriptorTask(asyncTaskListener);
                        trackInfoTask = task;
                        try {
                            String uriName = audioItem.uri;
                            // A re-created screen prepares this dialog before its list may
                            // arrive; the list's folder is the screen's simple name.
                            String playlistFolder = playlist != null ? playlist.folder : getClass().getSimpleName();
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                // Example: folder "Audio562140" and uri "intro.mp3" give
                                // "Audio562140/intro.mp3"; an empty or null folder keeps the bare
                                // uri.
                                uriName = playlistFolder + "/" + uriName;
                            }
                            // openFd throws IOException when the asset cannot be opened; the catch
                            // below then clears the fetch state and shows the
                            // unable_to_retrieve_info toast.
                            task.execute(getAssets().openFd(uriName));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(Audio562140.this,
                                                R.string.unable_to_retrieve_info,
                                                Toast.LENGTH_SHORT).show();
                                        removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS_ID);
                                    }
                                });
                            }
                        }
                    } else {
                        // Get info for an audio file.
                        FileInfoTask task = new FileInfoTask(asyncTaskListener);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is just removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO_PROGRESS_ID);
                        }
                    });
                }
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                // The result code is not consulted; the permission is checked directly once the
                // settings screen returns.
                if (canWriteSettings()) {

                    // Both pending values must still be set, since dialog buttons or an earlier
                    // result can clear them.
                    if (pendingRequestCode != -1 && pendingItemId != -1) {
                        requestWriteAndSet(pendingRequestCode, pendingItemId);
                    }

                } else {

                    pendingRequestCode = -1;
                    pendingItemId = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share entry is removed when disabled; otherwise it is forced onto the toolbar with
        // its icon.
        if (! shareActionEnabled) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        // The refresh entry exists only for manager-backed lists. Its reference lets
        // startRefreshProgress and stopRefreshProgress act on it, and a progress request made
        // before the menu existed runs now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                // Checks the submenu entry matching the effective mode; every mode other than
                // SEQUENTIAL maps to the on entry.
                PlaylistMode shuffleMode = getEffectiveShuffleMode();
                int itemId = (shuffleMode == PlaylistMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                RepeatMode repeatMode = getEffectiveRepeatMode();
                int itemId;

                // OFF and any unlisted mode check the off entry.
                switch (repeatMode) {
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        String message;

        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.refresh:
                // The list position is saved first, so the refreshed list scrolls back to it
                // through restoreListPosition.
                saveListState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                // Scrolls only when the service holds this list and a track is current; otherwise
                // a toast says there is none.
                if (isPlayingThisPlaylist() && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    message = getString(R.string.no_current_track);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            // handled stays false for the shuffle entries, so the base class also receives the
            // item and its result is returned.
            case R.id.shuffle_mode_on:
                setShuffleMode(PlaylistMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat changes need a shown list; without one the item goes to the base class.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String shareMessage = "";
                // The service's now-playing text is used first, unless it is the no_track
                // placeholder, and a shown uri follows after a space. Without a service track, the
                // shown list's current item is described, and the app name is the last fallback.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isShowUri()) {
                            if (shareMessage.length() > 0) {
                                shareMessage += " ";
                            }
                            shareMessage += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareMessage = buildListeningText(audioItem);
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppIdProvider.getAppName(this, appId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    /**
     * Scans the shown list in the background and brings each cache entry in line with the files on
     * disk and the playback state, then redraws the rows when anything changed. activity must be
     * set before execute, since doInBackground reads its list and services through that field.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio562140 activity;

        @Override
        protected Object doInBackground(Object[] params) {

            boolean keepAvailable;
            boolean autoDownloadAvailable;
            boolean needDisplayRefresh = false;
            String uri;

            if (activity.playlist != null && activity.audioCacheService != null) {

                // With caching not allowed every file counts as absent below, so pinned entries
                // lose their pin and downloaded ones drop to NONE.
                keepAvailable = CachePreferences.isCacheAllowed();
                autoDownloadAvailable = CachePreferences.isAutoDownloadAvailable();

                AudioItem currentItem;

                // With a service the playback marks are synced too; the else branch further down
                // only checks files.
                if (activity.audioService != null) {
                    boolean isCurrentMusicList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    if (isCurrentMusicList) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // AudioItem.empty() stands for "no current item", so no row matches while
                        // the service plays another list.
                        currentItem =  AudioItem.empty();
                    }

                    int size = activity.playlist.size();
                    for (int i = 0; i < size && ! isCancelled(); ++i) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        uri = item.uri;

                        boolean isCurrentItem = item.matches(currentItem);

                        boolean modified = false;
                        if (activity.audioCacheService.hasEntry(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A pinned entry keeps its pin only while its file exists. Example: a
                            // pinned entry whose file was deleted gets setItemFlag false and
                            // counts as a change.
                            if (cacheItem.pinned) {
                                boolean fileExists = keepAvailable && activity.audioCacheService != null
                                        && cacheItem.path != null && cacheItem.path.length() > 0
                                        && new File(activity.audioCacheService.getItemPath(cacheItem.path)).exists();
                                if (! fileExists) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    modified = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                boolean fileExists = keepAvailable && activity.audioCacheService != null
                                        && cacheItem.path != null && cacheItem.path.length() > 0
                                        && new File(activity.audioCacheService.getItemPath(cacheItem.path)).exists();
                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                }
                                modified = true;
                            }
                            CacheItem.Status status = cacheItem.status;
                            // Queued entries start downloading when auto download is available;
                            // starting one does not count as a change.
                            if (autoDownloadAvailable && status == CacheItem.Status.QUEUED) {
                                if (item.hasSource() && ! item.type.isLive()) {
                                    activity.audioCacheService.startDownload(item.uri);
                                }
                            } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                if (! isCurrentMusicList || ! isCurrentItem) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    modified = true;
                                }
                            }
                        }
                        // The current track's row takes STREAMING, PLAYING or PAUSED from the
                        // service's state; a stopped service leaves it unchanged.
                        if (isCurrentMusicList && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                }
                                modified = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                modified = true;
                            }
                        }
                        if (modified) {
                            needDisplayRefresh = true;
                        }
                    }
                } else {
                    // Without a service only the file checks run.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && ! isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        boolean modified = false;
                        uri = item.uri;
                        if (activity.audioCacheService.hasEntry(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.pinned) {
                                boolean fileExists = keepAvailable && activity.audioCacheService != null
                                        && cacheItem.path != null && cacheItem.path.length() > 0
                                        && new File(activity.audioCacheService.getItemPath(cacheItem.path)).exists();
                                if (! fileExists) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    modified = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                boolean fileExists = keepAvailable && activity.audioCacheService != null
                                        && cacheItem.path != null && cacheItem.path.length() > 0
                                        && new File(activity.audioCacheService.getItemPath(cacheItem.path)).exists();
                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                }
                                modified = true;
                            }
                        }
                        if (modified) {
                            needDisplayRefresh = true;
                        }
                    }
                }
            }

            return Boolean.valueOf(needDisplayRefresh);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean needDisplayRefresh = (Boolean) result;

            // Runs on the main thread; a cancelled task or an unchanged cache redraws nothing.
            if (!isCancelled() && needDisplayRefresh.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {

        }

        /**
         * The handler for the AudioService broadcast messages.
         * The messages are sent when the playback state, position, now-playing text or track changes,
         * and for errors.
         * @param context The context requesting the receiver.
         * @param intent The broadcast message.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Broadcasts while the service holds another list are dropped, so they cannot
            // overwrite this screen's controls.
            if (! isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev715649.app1003173.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev715649.app1003173.extra.STATE");
                intent.getIntExtra("net.mivorio.dev715649.app1003173.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or is not a PlayerState name.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Preparing already shows the pause button, resets the bar and the time
                        // and stops the blink.
                        updatePlayPauseButtons(true);

                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;

                    case Stopped:
                        // After onStop seekBar is null, so it is looked up again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) Audio562140.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        stopTimeBlink();

                        // A stop blanks a real title but keeps the no_track placeholder.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:
                        // updatePlaybackUi sets the bar's range from the new duration and restarts
                        // the progress updater.
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);

                        stopTimeBlink();

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused starts the time blink, which the next Preparing, Stopped or
                        // Playing state stops.
                        if (blinker != null) {
                            blinker.start();
                        }

                        break;

                    default:
                        break;
                }
                // Rows are redrawn after each state change so the current track's mark follows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("net.mivorio.dev715649.app1003173.broadcast.POSITION_CHANGED".equals(action)) {
                // The playback position changed.

                if (seekBar != null) {
                    // An absent extra counts as position 0.
                    int seekPosition = intent.getIntExtra("net.mivorio.dev715649.app1003173.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.formatTime(seekPosition));
                }

            } else if ("net.mivorio.dev715649.app1003173.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // The now-playing text changed.

                String newText = intent.getStringExtra("net.mivorio.dev715649.app1003173.extra.NOW_PLAYING_TEXT");

                // Empty text shows the no_track placeholder; a real text arriving while stopped is
                // blanked when a real title was showing, matching the Stopped case.
                if (newText == null || newText.length() == 0) {

                    newText = getString(R.string.no_track);
                } else {

                    if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null
                            && ! statusText.equals(getString(R.string.no_track))) {
                        newText = "";
                    }
                }

                setTrackTitle(newText);

            } else if ("net.mivorio.dev715649.app1003173.broadcast.TRACK_CHANGED".equals(action)) {
                // The current track item changed.

            } else if ("net.mivorio.dev715649.app1003173.broadcast.ERROR".equals(action)) {
                // The error message was given.

                String error = intent.getStringExtra("net.mivorio.dev715649.app1003173.extra.ERROR_MESSAGE");

                // An error replaces the title; a null message leaves the title as it is.
                if (error != null) {
                    setTrackTitle( error);
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {

        }

        /**
         * The handler for the SetRingtoneService broadcast messages.
         * @param context The context requesting the receiver.
         * @param intent The broadcast message.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Both recognized actions lead to no work in this handler.
            if ("net.mivorio.dev715649.app1003173.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("net.mivorio.dev715649.app1003173.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {

        }

        /**
         * The handler for the AudioCacheService broadcast messages; it ignores them.
         * @param context The context requesting the receiver.
         * @param intent The broadcast message.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Hand the given playlist to the audio service, keeping the current track and player state
     * of the service's playlist when both hold the same content.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a service or a list.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // If the service's list does not match `playlist`, the new list must be the same
                // as the service's list (isSamePlaylist). Otherwise the service keeps its own list
                // untouched and the method returns early.
                if (! current.isSameFile(playlist)) {
                    if (! current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Finds the service's current track in the new list. Example: the service's
                    // list has index 4 but its item 4 differs from the service's current item;
                    // that item is then looked up in the new list, first as an object, then by
                    // uri, and -1 leaves the new list's index unchanged.
                    int index = current.getCurrentIndex();
                    if (index == -1 || ! AudioItem.isSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            index = newPlaylist.indexOf(track);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(track.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state even when its file matched.
                newPlaylist.playerState = audioService.getState();
            }
            // Unless the early return was taken, the service ends up holding the new list.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {

        }

        /**
         * The handler for the playlist manager broadcast messages.
         * The messages are sent when a playlist was loaded, expanded or saved, and for errors.
         * @param context The context requesting the receiver.
         * @param intent The broadcast message.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // The loaded list is read from the manager's static holder, not from the intent.
            if ("net.mivorio.dev715649.app1003173.Audio562140.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean playingBefore = false;
                RepeatMode repeatMode;
                PlaylistMode shuffleMode;
                Playlist p1, p2;

                // playingBefore is decided against the old list before the field is replaced; it
                // is also true when the service holds no list.
                if (audioService != null) {
                    p1 = audioService.getPlaylist();
                    if (p1 == null || p1.isSamePlaylist(playlist)) {
                        playingBefore = true;
                    }
                }
                // The modes read here are written onto the loaded list, so the stored preferences
                // override whatever the file held.
                repeatMode = getEffectiveRepeatMode();
                shuffleMode = getEffectiveShuffleMode();

                p2 = Audio562140_PlaylistManager.getCurrentPlaylist();
                if (p2 != null) {
                    playlist = p2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    // Saving right after the load hands the list back through the static holder
                    // with the modes just applied.
                    savePlaylist();

                    // The service gets the list again when it held this one or nothing before the
                    // load.
                    if (playingBefore) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev715649.app1003173.Audio562140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved list, so the resources are expanded from scratch.
                expandPlaylist();

            } else if ("net.mivorio.dev715649.app1003173.Audio562140.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                // Same steps as a load except saving, which the manager does after expanding, and
                // the refresh progress ends afterwards.
                boolean playingBefore = false;
                RepeatMode repeatMode;
                PlaylistMode shuffleMode;
                Playlist p1, p2;

                if (audioService != null) {
                    p1 = audioService.getPlaylist();
                    if (p1 == null || p1.isSamePlaylist(playlist)) {
                        playingBefore = true;
                    }
                }
                repeatMode = getEffectiveRepeatMode();
                shuffleMode = getEffectiveShuffleMode();

                p2 = Audio562140_PlaylistManager.getCurrentPlaylist();
                if (p2 != null) {
                    playlist = p2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    if (playingBefore) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                stopRefreshProgress();

            } else if ("net.mivorio.dev715649.app1003173.Audio562140.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do.
            } else if ("net.mivorio.dev715649.app1003173.Audio562140.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev715649.app1003173.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Of the error statuses only ERROR_EXPANDING ends the refresh
                            // progress.
                            Audio562140.this.stopRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    private void startRefreshProgress() {
        // With the menu entry known its action view is expanded; otherwise the request waits in
        // startProgressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        // Also clears a waiting request, so a later menu creation does not start progress.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Update the state of the playback controls with respect to the current playback state.
     */
    private void updatePlaybackUi() {

        // The seek bar is looked up on each call; without it nothing is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // See if the audio service holds this Activity's playlist.
        if (audioService != null && this.isPlayingThisPlaylist()) {

            seekBar.setEnabled(true);

            // hasTrack decides between the full update and an empty bar.
            if (audioService.hasTrack()) {

                // The bar's range is the duration, in the same units as getPosition, so progress
                // values map straight to seek positions.
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service only when none or the placeholder is
                // showing, so an error or other text stays.
                if (trackTitleView == null || statusText ==null
                        || statusText.equals(getString(R.string.no_track))) {

                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition;
                seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.formatTime(seekPosition));
                } else {
                    seekPosition = 0;
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }

                // The same variable now holds the duration; -1 shows 0:00.
                seekPosition = audioService.getDuration();
                if (seekPosition != -1) {
                    setTotalTime(TimeFormat.formatTime(seekPosition));
                } else {
                    setTotalTime("0:00");
                }

                // Keep the time pointer moving.
                if (audioService.isPlaying()) {
                    // Starts the one-second updater, which stops itself when playback ends.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress( 0);
            }

            // Add the listener for progress changes.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(TimeFormat.formatTime(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            updatePlayPauseButtons(audioService.isPlaying());

        } else {

            // Make the seekbar insensitive.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle( getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Ask the playlist manager to load the saved playlist if it is not older than the given age.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        // Callers pass 0 after a re-creation with track info, or one day otherwise; the answer
        // arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("net.mivorio.dev715649.app1003173.Audio562140.PlaylistManager.action.LOAD", null,
                this, Audio562140_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev715649.app1003173.PlaylistManager.extra.FILENAME", "Audio562140_playlist.json");
        intent.putExtra("net.mivorio.dev715649.app1003173.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev715649.app1003173.Audio562140.PlaylistManager.action.SAVE", null,
                this, Audio562140_PlaylistManager.class);

        intent.putExtra("net.mivorio.dev715649.app1003173.PlaylistManager.extra.FILENAME", "Audio562140_playlist.json");

        // The list to save goes through the manager's static holder before the service starts.
        Audio562140_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayPauseButtons(boolean playing) {

        // A playing service counts only when it holds this list. One of the two buttons is visible
        // at a time: pause while playing, play otherwise.
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null)  {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)  {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null means not registered; onStart registers these and onStop unregisters and clears them.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Example: the title "Song", artist "Band" and album "Tour" give "Song (Band, Tour)". The
     * album alone gives "Song (Tour)". With isShowUri, the uri follows after a space. Without a
     * title, the uri alone is used. The result goes through the listening_to format, or is empty
     * when there is nothing to name, so callers fall back to the app name.
     */
    private String buildListeningText(AudioItem audioItem) {
        String content = "";
        if (audioItem != null) {
            int len;
            String detailsText;
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                content = title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = false;
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                boolean hasAlbum = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                boolean hasYear = false;
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                // More examples: artist "Band" and year "1999" without album give "Song (Band,
                // 1999)"; the year alone gives "Song (1999)"; no artist, album or year leaves
                // "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    content += " (";
                    if (hasArtist) {
                        content += artist;
                        if (hasAlbum) {
                            content += ", " + album;
                        }
                        if (hasYear) {
                            content += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            content += album;
                            if (hasYear) {
                                content += ", " + year;
                            }
                        } else if (hasYear) {
                            content += year;
                        }
                    }
                    content += ")";
                }
                String uri = audioItem.uri;
                if (audioItem.isShowUri()) {
                    detailsText = content;
                    len = 0;
                    if (detailsText != null) {
                        len = detailsText.length();
                    }
                    // The space is added only when there is text before the uri.
                    if (len > 0) {
                        content += " ";
                    }
                    content += uri;
                }
            } else {
                // Without a title the uri stands alone, or the result stays empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    content = audioItem.uri;
                }
            }
        }

        return content.length() > 0 ? getString(R.string.listening_to, content) : "";
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means none.
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setRingtone(int itemIndex, int ringtoneType) {

        // Checks in order: storage mounted, a shown list, a valid index, not a live stream, and
        // for ringtones a phone radio; each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = this.playlist.getItem(itemIndex);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();

                    } else {

                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // SetRingtoneService gets the item, the list's folder and the sound
                            // type; its outcome comes back as a local broadcast to
                            // SetRingtoneReceiver.
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("net.mivorio.dev715649.app1003173.SetRingtoneService.AUDIO_ITEM",
                                    audioItem);
                            setRingtoneIntent.putExtra("net.mivorio.dev715649.app1003173.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            setRingtoneIntent.putExtra("net.mivorio.dev715649.app1003173.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            // Callers pass the three RingtoneManager types; any other value throws.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /** Methods for checking external storage. */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED passes; read-only storage reports MEDIA_MOUNTED_READ_ONLY and fails
        // the check.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int vid = v.getId();

        if (vid == R.id.play) {
            if (audioService != null) {
                // Play hands this list to the service and plays its current index. With no list
                // the index is 0; a list without a current track sends -1 as is.
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int index = 0;
                if (playlist != null) {
                    index = playlist.getCurrentIndex();
                }
                intent.putExtra("net.mivorio.dev715649.app1003173.extra.TRACK_INDEX", index);
                intent.putExtra("net.mivorio.dev715649.app1003173.extra.PLAYER_TYPE", 0);
                startService(intent);
                buildEventName();
                getActivityTitleForAnalytics();
            }

        } else if (vid == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
            }

        } else if (vid == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        } else if (vid == R.id.prev) {
            // With the service on this list, rewind and skip go to the service; otherwise only the
            // list's cursor moves and the rows redraw.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getRewindAction(),
                        null, Audio562140.this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.rewind();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
        } else if (vid == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getSkipAction(),
                        null, Audio562140.this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(AdvanceSource.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String message = getString(R.string.error_no_playlist);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
        } else if (vid == R.id.indicator_shuffle) {
            boolean save = true;
            PlaylistMode shuffleMode = getEffectiveShuffleMode();
            String message;
            // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            if (shuffleMode == PlaylistMode.SEQUENTIAL) {
                shuffleMode = PlaylistMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            } else {
                shuffleMode = PlaylistMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
            if (save) {
                setShuffleMode(shuffleMode, message);
            }

        } else if (vid == R.id.indicator_repeat) {
            RepeatMode repeatMode = getEffectiveRepeatMode();
            // Cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Update the time field for the current playback position.
     * @param td The current time of the playback.
     */
    private void setCurrentTime(String td) {

        // The view is found on first use and cached; nothing happens while it is not in the
        // layout.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(td);
        }
    }

    /**
     * Update the time field for the total duration of the current audio track.
     * @param td The duration of the track.
     */
    private void setTotalTime(String td) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(td);
        }
    }

    /**
     * Update the title of the track that is playing.
     * @param td The current playback status message.
     */
    private void setTrackTitle( String td) {

        // statusText is stored even without a view, so the text still reaches saved state.
        statusText = td;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(td);
        }
    }

    /**
     * Turn off the playback time blink, if it is on.
     */
    private void stopTimeBlink() {

        // Leaves the time visible; nothing happens while the time view has not been found yet.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void showToast(String message) {

        if (message != null && message.length() > 0) {

            // Created once with empty text, then reused with new text for each message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updateShuffleIndicator(PlaylistMode shuffleMode) {

        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {

                // SEQUENTIAL resets the shuffle icon with secondaryColor; SHUFFLE keeps the
                // current icon and tints it primaryColor, so the active mode stands out.
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(RepeatMode repeatMode) {

        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {

                // OFF and ALL_TRACKS share the repeat icon and differ only in tint; ONE_TRACK has
                // its own icon.
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // The tint set last is the one that stays.
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;


            }
        }
    }

}
