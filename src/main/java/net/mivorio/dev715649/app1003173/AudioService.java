/*
 * Runs one MediaPlayer at a time for the current playlist. Play, pause, stop, skip and rewind
 * arrive as start-command actions or as direct calls from bound screens, and playTrack builds a
 * fresh player for each track. State changes go through setPlayerState, which mirrors them into
 * the playlist and broadcasts them, and audio focus gates every start. A PLAY for a list not yet
 * held stores its id and fires the list's load intent. The managers' hooks later hand the list to
 * deliver, which posts to the main thread and then starts the awaited list or swaps in a newer
 * copy of the current one.
 */
package net.mivorio.dev715649.app1003173;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: app assets from the playlist's folder, files,
 * URLs and live streams. The screens bind it, hand it their playlist and drive it with its
 * actions; it reports its state, the now-playing text, seeks, track changes and errors through
 * local broadcasts, and shows a "now playing" notification while a track plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    /**
     * Preparing lasts from setting a track's source until it is prepared; Paused is also entered
     * when a prepared track can't get focus.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    enum FocusState { Focused, NoFocus }

    private static final String PREFIX = "net.mivorio.dev715649.app1003173.";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_player";

    /** The running service, which the playlist managers' hooks reach. */
    private static AudioService instance;

    /** The track a PLAY without a track index starts at. */
    public int trackIndex;
    /**
     * Every change goes through setPlayerState, so the playlist and the receivers stay in step.
     */
    PlayerState playerState = PlayerState.Stopped;
    FocusState focusState = FocusState.NoFocus;
    FocusListener focusListener;
    /** Controls the prepared player; null while no track is prepared. */
    MediaControl mediaControl;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * Set by a PLAY that waits for a list; deliver reads it when the list arrives.
     */
    private boolean autoPlay;
    /** The id of a playlist a PLAY asked its manager to load; it plays once it arrives. */
    private String awaitedPlaylistId;
    /**
     * Set only by a passing focus loss, so that a later GAIN resumes play; any pause that releases
     * focus clears it.
     */
    private boolean pausedByFocusLoss;
    private NotificationCompat.Builder notification;
    /**
     * Bound to the main looper; deliver posts the playlist managers' results through it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** The control of a prepared player: SEEK_TO is supported unless it plays a live stream. */
    static class MediaControl {
        enum MediaCommand { SEEK_TO }

        private final MediaPlayer player;
        private final boolean live;

        MediaControl(MediaPlayer player, boolean live) {
            this.player = player;
            this.live = live;
        }

        boolean supports(MediaCommand command) {
            return command == MediaCommand.SEEK_TO && !live;
        }

        /** Seeks to the given position in milliseconds. */
        void execute(int position) {
            player.seekTo(position);
        }
    }

    /** Asks the system for audio focus and follows its changes. */
    class FocusListener implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Looked up on each call rather than kept in a field.
         */
        private AudioManager audioManager() {
            return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager().requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        /**
         * The pre-O form: focus is requested for a stream type, with this listener as the
         * callback.
         */
        boolean requestFocus(int streamType) {
            return audioManager().requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager().abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus() {
            return audioManager().abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int change) {
            // GAIN resumes only a track that a passing loss paused, never one the user paused.
            if (change == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.Focused;
                if (pausedByFocusLoss && playerState == PlayerState.Paused) {
                    resume();
                }
                pausedByFocusLoss = false;
            } else if (change == AudioManager.AUDIOFOCUS_LOSS) {
                // A permanent loss pauses and gives focus up, so focus must be requested again by
                // resume or playTrack.
                pause(true);
            } else if (playerState == PlayerState.Playing) {
                // A passing loss: pause, keep the request, and play on when focus comes back.
                pause(false);
                // Set after pausing, because only pause(true) clears it.
                pausedByFocusLoss = true;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept for the static playlist hooks; onDestroy clears it only if no newer service has
        // replaced it.
        instance = this;
        focusListener = new FocusListener();
    }

    @Override
    public void onDestroy() {
        // The player is released before focus is abandoned, so nothing is playing once focus is
        // given up.
        releasePlayer();
        abandonAudioFocus();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing. START_NOT_STICKY keeps the system from
        // recreating the service with a null intent after it is killed.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause(true);
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getSkipAction().equals(action)) {
            skip();
        } else if (getRewindAction().equals(action)) {
            rewind();
        }
        return START_NOT_STICKY;
    }

    // ------------------------------------------------------------------ //
    // --- Playlist hooks of the playlist managers (their worker thread) -- //
    // ------------------------------------------------------------------ //

    static void onPlaylistLoaded(Playlist playlist) {
        deliver(playlist);
    }

    /** Gets the list an expansion built; see deliver. */
    static void onPlaylistExpanded(Playlist playlist) {
        deliver(playlist);
    }

    /**
     * Hands a playlist the managers read or built to the running service: a list it waits for
     * starts playing, and a new copy of the list it plays replaces it, on the same track.
     */
    private static void deliver(final Playlist playlist) {
        // Read once, so the posted task works on the service seen here even if instance changes
        // before the task runs.
        final AudioService service = instance;
        // A null or empty list is never delivered.
        if (service == null || playlist == null || playlist.size() == 0) {
            return;
        }
        // Posted so that the service's fields change on the main thread rather than on the
        // managers' worker thread.
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                // Example: a PLAY for list "b" while "a" plays sets awaitedPlaylistId to "b"; when
                // "b" arrives it replaces "a" and, with autoPlay set, starts at the stored
                // trackIndex.
                if (playlist.id != null && playlist.id.equals(service.awaitedPlaylistId)) {
                    service.awaitedPlaylistId = null;
                    service.setPlaylist(playlist);
                    if (service.autoPlay) {
                        service.playTrack(service.trackIndex);
                    }
                } else if (playlist.isSamePlaylist(service.playlist)) {
                    // A fresh copy of the list being played keeps the current track when it still
                    // holds it; otherwise the copy's own current index stays. Nothing is played or
                    // stopped here.
                    int index = playlist.indexOf(service.currentItem);
                    if (index != -1) {
                        playlist.setCurrentIndex(index);
                    }
                    service.setPlaylist(playlist);
                }
            }
        });
    }

    // ------------------------ //
    // --- What screens use --- //
    // ------------------------ //

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Whether a playlist that arrives for a PLAY starts playing by itself. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlayerState getState() {
        return playerState;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    public boolean isStreaming() {
        // True only while actually playing; a paused stream reports false.
        return isPlaying() && currentItem != null && currentItem.type.isLive();
    }

    /** A track is prepared: playing or paused. */
    public boolean hasTrack() {
        return mediaControl != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** In milliseconds; -1 when unknown. */
    public int getDuration() {
        // mediaControl exists only from preparation until release, so the player is always
        // prepared when it is asked here.
        return hasTrack() ? player.getDuration() : -1;
    }

    /** In milliseconds; -1 when unknown. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        // For a live stream, or when no track is prepared, nothing happens and nothing is
        // broadcast.
        if (mediaControl != null && mediaControl.supports(MediaControl.MediaCommand.SEEK_TO)) {
            mediaControl.execute(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Stored on the playlist, so each new playlist brings its own repeat mode.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    /** The title of the track being played, or its uri; empty when there is none. */
    public String getNowPlayingText() {
        // A stopped service gives "", which stop broadcasts so that receivers clear the text.
        if (currentItem == null || isStopped()) {
            return "";
        }
        String name = getTrackName();
        return name != null ? name : "";
    }

    String getTrackName() {
        if (currentItem == null) {
            return null;
        }
        // A null or empty title falls back to the uri.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        // Also the action of the notification's stop button.
        return PREFIX + "audio.action.STOP";
    }

    public String getSkipAction() {
        return PREFIX + "audio.action.SKIP";
    }

    public String getRewindAction() {
        return PREFIX + "audio.action.REWIND";
    }

    // ------------------ //
    // --- The player --- //
    // ------------------ //

    /**
     * Plays the track the intent names (TRACK_INDEX, else trackIndex). A paused track resumes and
     * a playing one plays on. A PLAY for a list this service doesn't hold has the list's manager
     * load it first (PLAYLIST_LOAD_INTENT); the track plays when it arrives.
     */
    void play(Intent intent) {
        // Without TRACK_INDEX, the stored trackIndex is used.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, trackIndex);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // A load is requested only when both the id and the load intent are given and the id
        // differs from the held list's; otherwise the held list plays.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            awaitedPlaylistId = playlistId;
            // Stored so that deliver plays this track once the list arrives.
            trackIndex = index;
            setAutoPlay(true);
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A canceled load intent is reported as an error broadcast.
                broadcastError(e.toString());
            }
            return;
        }
        if (playlist == null) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        // Asking for the track already loaded doesn't restart it: a paused one resumes and a
        // preparing or playing one carries on. Only the playlist's current index is updated.
        if (item != null && AudioItem.isSame(item, currentItem) && (isPaused() || isPlaying() || playerState == PlayerState.Preparing)) {
            playlist.setCurrentIndex(index);
            if (isPaused()) {
                resume();
            }
            return;
        }
        playTrack(index);
    }

    void pause(boolean releaseFocus) {
        if (isPlaying()) {
            player.pause();
            setPlayerState(PlayerState.Paused);
            onPlayPaused();
        }
        // Focus is given up even when nothing was playing, and clearing pausedByFocusLoss keeps a
        // later GAIN from resuming.
        if (releaseFocus) {
            pausedByFocusLoss = false;
            abandonAudioFocus();
        }
    }

    void stop() {
        if (currentItem != null && hasTrack()) {
            // Reports how far the track got before the player is released, since the position is
            // lost after that.
            onTrackEvent(currentItem.uri, player.getCurrentPosition());
        }
        releasePlayer();
        abandonAudioFocus();
        // Leaves the foreground and removes the notification.
        stopForeground(true);
        // State and text are broadcast only on the first stop, so repeated stops stay silent.
        if (!isStopped()) {
            setPlayerState(PlayerState.Stopped);
            onPlayStopped();
            sendNowPlayingText();
        }
        stopSelf();
    }

    /** Goes to the next track; with none (the end of the list, repeat off) it stops. */
    void skip() {
        // advance with MANUAL moves the playlist's current index; false means there is nowhere to
        // go.
        if (playlist != null && playlist.advance(Playlist.AdvanceSource.MANUAL)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /** Goes to the previous track; with none it plays the current one again from its start. */
    void rewind() {
        if (playlist == null) {
            return;
        }
        // When there is no previous track, a prepared track seeks to 0, which seekTo ignores for a
        // live stream.
        if (playlist.rewind()) {
            playTrack(playlist.getCurrentIndex());
        } else if (hasTrack()) {
            seekTo(0);
        }
    }

    /** Plays the uri in the intent's data on its own. */
    void playUrl(Intent intent) {
        String uri = intent.getDataString();
        if (uri == null) {
            return;
        }
        // Replaces whatever playlist was held with a one-track FILE list built from the uri, then
        // starts it at index 0.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(uri, uri);
        setPlaylist(expander.addTracks(new String[]{uri}, new String[]{null}, new String[]{null},
                new String[]{AudioItem.TrackType.FILE.name()}).build());
        playTrack(0);
    }

    void pauseIfPlaying() {
        if (isPlaying()) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (isPaused()) {
            play(intent);
        }
    }

    private void resume() {
        // Starts only when focus is held or granted now; otherwise the state stays Paused.
        requestAudioFocus();
        if (focusState == FocusState.Focused) {
            player.start();
            setPlayerState(PlayerState.Playing);
            onPlayStarted();
        }
    }

    private void playTrack(int index) {
        // When the playlist has no item at index, nothing changes and the current player keeps
        // going.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The old player is released first so that only one MediaPlayer exists. All listeners are
        // set before prepareAsync so that none of its callbacks is missed.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioAttributes(getAudioAttributes());
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // mediaControl is created only here, which is what makes hasTrack true.
                mediaControl = new MediaControl(mp, currentItem.type.isLive());
                requestAudioFocus();
                // Without focus, the prepared track waits as Paused and the notification isn't
                // shown until it plays.
                if (focusState == FocusState.Focused) {
                    mp.start();
                    AudioService.this.onPrepared(mp);
                    onPlayStarted();
                } else {
                    setPlayerState(PlayerState.Paused);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Reports the full duration as the played length, then moves on by the playlist's
                // completion rule.
                onTrackEvent(currentItem.uri, mp.getDuration());
                onPlayCompleted();
                if (playlist != null && playlist.advance(Playlist.AdvanceSource.COMPLETION)) {
                    playTrack(playlist.getCurrentIndex());
                } else {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so MediaPlayer doesn't also call the
                // completion listener and advance.
                String message = getString(R.string.unable_to_play_track, getTrackName());
                stop();
                broadcastError(message);
                return true;
            }
        });
        try {
            if (item.isAsset()) {
                // Example: folder "music" and uri "a.mp3" open the asset "music/a.mp3"; with no
                // folder, the uri is the asset path.
                String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            onSourceChanged(item.uri);
            // Preparing, the track change and the new text are broadcast before prepareAsync, so
            // receivers see the new track while it loads.
            setPlayerState(PlayerState.Preparing);
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            sendNowPlayingText();
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            String message = getString(R.string.unable_to_play_track, getTrackName());
            stop();
            broadcastError(message);
        }
    }

    private void releasePlayer() {
        // Cleared first, so hasTrack is false before the player goes away.
        mediaControl = null;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /** The prepared track has started playing. */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Called from the prepared listener after start. updateNotification must run before
        // showNotification, which does nothing without a built notification.
        setPlayerState(PlayerState.Playing);
        updateNotification(getNowPlayingText());
        showNotification();
    }

    void setPlayerState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        // The player type sent is always 0.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
    }

    private void sendNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries the default category, so receivers can match it in their
        // filters.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // -------------------------------- //
    // --- Audio focus and the rest --- //
    // -------------------------------- //

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    AudioFocusRequest buildAudioFocusRequest() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(getAudioAttributes())
                .setOnAudioFocusChangeListener(focusListener)
                .build();
    }

    void requestAudioFocus() {
        // Focus is requested only when not already held: O and later use an AudioFocusRequest,
        // earlier versions the stream-type call. A refusal leaves focusState NoFocus, which
        // callers check before starting.
        if (focusState != FocusState.Focused && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.requestFocus(buildAudioFocusRequest())
                : focusListener.requestFocus(AudioManager.STREAM_MUSIC))) {
            focusState = FocusState.Focused;
        }
    }

    void abandonAudioFocus() {
        // Gives focus up only if it is held, and marks NoFocus only when the system confirms.
        if (focusState == FocusState.Focused && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? focusListener.abandonFocus(buildAudioFocusRequest())
                : focusListener.abandonFocus())) {
            focusState = FocusState.NoFocus;
        }
    }

    /** The notification's id and the request code of its stop action. */
    int getNotificationId() {
        // The same id is passed to startForeground, so posting an updated notification replaces
        // the one shown.
        return 3;
    }

    int getStopRequestCode() {
        return 4;
    }

    void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On O and later a notification needs a channel; it is created once, at low importance so
        // that it makes no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // An explicit intent to this service's class with the STOP action, which onStartCommand
        // turns into stop().
        Intent stopIntent = new Intent(getStopAction(), null, this, getClass());
        // Only the builder is kept here; showNotification builds and posts it.
        notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(android.R.drawable.ic_media_pause, getString(R.string.audio_notification_stop),
                        PendingIntent.getService(this, getStopRequestCode(), stopIntent, PendingIntent.FLAG_IMMUTABLE));
    }

    void showNotification() {
        if (notification != null) {
            // This also makes the service a foreground service while a track plays; stop leaves
            // the foreground.
            startForeground(getNotificationId(), notification.build());
        }
    }

    /** A track ended or was stopped after playing for the given milliseconds. */
    protected void onTrackEvent(String source, long duration) {
    }

    /**
     * Empty hooks for subclasses, called as playback starts, pauses, stops, completes and changes
     * source.
     */
    protected void onPlayStarted() {
    }

    protected void onPlayPaused() {
    }

    protected void onPlayStopped() {
    }

    protected void onPlayCompleted() {
    }

    protected void onSourceChanged(String source) {
    }
}
