/*
 * Robolectric tests of AudioService and SoundboardService, driven the way the screens drive them.
 * bind() takes the service out of its LocalBinder, and send() delivers an action intent through
 * onStartCommand, then idles the main looper. setUp() makes every ShadowMediaPlayer source a
 * 10-second track and records every state, position and error broadcast. Tests therefore check
 * both the service getters and the order of the states the service announced. The playlist comes
 * from the Audio562140 resource arrays, whose three tracks the tests expect to be Evening Bell,
 * Soft Rain and Jazz Live.
 */
package net.mivorio.dev715649.app1003173;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "net.mivorio.dev715649.app1003173.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds only the broadcasts that carry a STATE extra, in order of arrival, so a test can
     * compare the whole sequence as one string.
     */
    private final List<String> states = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();

    /** The device's player stands in: every source is a 10 s track, ready at once. */
    @Before
    public void setUp() {
        // MediaInfo takes a 10000 ms duration and a 0 ms preparation delay, so preparing completes
        // as soon as the looper is idled.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.POSITION_CHANGED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        // An intent that carries categories matches only if the filter lists each of them, so
        // DEFAULT is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
                if (intent.hasExtra(PREFIX + "extra.STATE")) {
                    states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
                }
            }
        }, filter);
    }

    /** Audio562140's list: two asset tracks and a live stream. */
    private static Playlist playlist(Playlist.RepeatMode repeat) {
        // The id takes the app prefix, so the list is tied to the Audio562140 screen; the repeat
        // mode is set before build().
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        expander.id = PREFIX + "Audio562140";
        expander.repeatMode = repeat;
        return expander.withResources(RuntimeEnvironment.getApplication(), R.array.Audio562140_track_files,
                R.array.Audio562140_track_titles, R.array.Audio562140_track_descriptions,
                R.array.Audio562140_track_types).build();
    }

    /** Binds the service as the screens do. */
    @SuppressWarnings("unchecked")
    private static <T extends AudioService> T bind(Class<T> type) {
        // The binding intent uses the START action with the given service class, as the screens
        // send it.
        Intent bind = new Intent(PREFIX + "audio.action.START", null, RuntimeEnvironment.getApplication(), type);
        T service = Robolectric.buildService(type, bind).create().get();
        // The binder is typed to AudioService and holds the service by reference, so the cast
        // returns the same object the controller created.
        return (T) ((LocalBinder<AudioService>) service.onBind(bind)).serviceReference.get();
    }

    private static void send(AudioService service, String action, int trackIndex) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), service.getClass());
        // A negative index leaves out the TRACK_INDEX extra, for actions such as pause, stop, skip
        // and rewind that apply to the current track.
        if (trackIndex >= 0) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        // Idling runs the preparation callbacks and delivers local broadcasts before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsATrackOfThePlaylist() {
        AudioService service = bind(AudioService.class);
        service.setPlaylist(playlist(Playlist.RepeatMode.OFF));
        send(service, service.getPlayAction(), 1);

        assertEquals(AudioService.PlayerState.Playing, service.getState());
        assertEquals("Soft Rain", service.getNowPlayingText());
        assertEquals(10000, service.getDuration());
        // Preparing comes straight before Playing, with nothing between, because the preparation
        // delay is zero.
        assertEquals("[Preparing, Playing]", states.toString());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void pauseResumeSeekAndStop() {
        AudioService service = bind(AudioService.class);
        service.setPlaylist(playlist(Playlist.RepeatMode.OFF));
        send(service, service.getPlayAction(), 0);
        // Moving the looper clock 2 s on lets playback advance, so the paused position is at least
        // 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        send(service, service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        int position = service.getPosition();
        assertTrue(position >= 2000);

        send(service, service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        // The clock did not move between pause and play, so resuming continues from the exact
        // position saved at the pause.
        assertEquals(position, service.getPosition());

        service.seekTo(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5000, service.getPosition());
        // The newest broadcast after a seek carries the new position in its SEEK_POSITION extra.
        assertEquals(5000, broadcasts.get(broadcasts.size() - 1).getIntExtra(PREFIX + "extra.SEEK_POSITION", 0));

        send(service, service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertEquals("", service.getNowPlayingText());
        assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", states.toString());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatModeAtTheEndsOfTheList() {
        AudioService service = bind(AudioService.class);
        Playlist list = playlist(Playlist.RepeatMode.OFF);
        service.setPlaylist(list);
        send(service, service.getPlayAction(), 2);
        // Index 2 is the last track, so skipping with repeat off stops playback instead of
        // wrapping.
        send(service, service.getSkipAction(), -1);
        assertTrue("next after the last track, repeat off", service.isStopped());

        send(service, service.getPlayAction(), 0);
        send(service, service.getRewindAction(), -1);
        assertEquals("previous before the first keeps it", "Evening Bell", service.getNowPlayingText());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // With ALL_TRACKS, rewinding from index 0 wraps to the last track and skipping from it
        // wraps back to the first.
        send(service, service.getRewindAction(), -1);
        assertEquals("Jazz Live", service.getNowPlayingText());
        send(service, service.getSkipAction(), -1);
        assertEquals("Evening Bell", service.getNowPlayingText());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // 11 s passes the end of the 10 s track; under ONE_TRACK the same track starts again, yet
        // an explicit skip still moves on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("a finished track plays again", "Evening Bell", service.getNowPlayingText());
        assertTrue(service.isPlaying());
        send(service, service.getSkipAction(), -1);
        assertEquals("Soft Rain", service.getNowPlayingText());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // With repeat off, the finished Soft Rain at index 1 is followed by Jazz Live at index 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("the next track follows a finished one", "Jazz Live", service.getNowPlayingText());
    }

    @Test
    public void aReloadedCopyOfThePlayingListReachesTheService() {
        AudioService service = bind(AudioService.class);
        Playlist list = playlist(Playlist.RepeatMode.OFF);
        service.setPlaylist(list);
        send(service, service.getPlayAction(), 1);
        // The manager saves its own current playlist, so it is set to the list the service is
        // playing.
        Audio562140_PlaylistManager.setCurrentPlaylist(list);
        Intent save = new Intent(Audio562140_PlaylistManager.getActionPrefix() + "action.SAVE", null, context,
                Audio562140_PlaylistManager.class).putExtra(PREFIX + "PlaylistManager.extra.FILENAME", "list.json");
        Robolectric.buildIntentService(Audio562140_PlaylistManager.class, save).create().handleIntent();
        Robolectric.buildIntentService(Audio562140_PlaylistManager.class,
                Audio562140_PlaylistManager.createLoadIntent(context, "list.json")).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        // The load yields a new Playlist object, and the service ends up holding it with the
        // playing index 1 and its title kept.
        assertNotSame(list, service.getPlaylist());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Soft Rain", service.getNowPlayingText());
    }

    @Test
    public void aPlayerErrorStopsAndIsBroadcast() {
        // With no media info and an IOException tied to the jazz stream's address, setting that
        // source fails.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        ShadowMediaPlayer.addException(org.robolectric.shadows.util.DataSource.toDataSource("http://streams.invalid/live/jazz"),
                new java.io.IOException("unreachable"));
        AudioService service = bind(AudioService.class);
        service.setPlaylist(playlist(Playlist.RepeatMode.OFF));
        send(service, service.getPlayAction(), 2);
        assertTrue(service.isStopped());
        // The error broadcast carries the unable_to_play_track text filled in with the track
        // title.
        assertEquals(context.getString(R.string.unable_to_play_track, "Jazz Live"),
                broadcasts.get(broadcasts.size() - 1).getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void soundboardServiceActsOnItsIntents() {
        SoundboardService board = bind(SoundboardService.class);
        board.setPlaylist(playlist(Playlist.RepeatMode.OFF));
        // The soundboard answers to its own soundboard.action. names, not to the AudioService
        // actions.
        String action = PREFIX + "soundboard.action.";
        send(board, action + "PLAY", 0);
        assertTrue(board.isPlaying());
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Playing requests full, non-transient audio focus.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest.getFocusGain());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        send(board, action + "PLAY", 0);
        // After 3 s of play a second PLAY resets the position to 0 instead of ignoring the
        // request.
        assertEquals("a PLAY while playing starts the sound again", 0, board.getPosition());

        send(board, action + "PAUSE_IF_PLAYING", -1);
        assertTrue(board.isPaused());
        send(board, action + "PLAY_IF_PAUSED", 0);
        assertTrue(board.isPlaying());
        send(board, action + "SKIP", -1);
        assertEquals("Soft Rain", board.getNowPlayingText());
        send(board, action + "REWIND", -1);
        assertEquals("Evening Bell", board.getNowPlayingText());
        send(board, action + "PAUSE", -1);
        assertTrue(board.isPaused());
        send(board, action + "STOP", -1);
        assertTrue(board.isStopped());

        // The URL action carries its address as the intent data, and the service plays it as the
        // current item.
        Intent url = new Intent(action + "URL", Uri.parse("http://streams.invalid/sound.mp3"));
        board.onStartCommand(url, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://streams.invalid/sound.mp3", board.getCurrentItem().uri);
        assertTrue(board.isPlaying());

        // This is a global broadcast, not a local one, so the service must register a receiver for
        // it with the system.
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("unplugged headphones pause it", board.isPaused());
    }
}
