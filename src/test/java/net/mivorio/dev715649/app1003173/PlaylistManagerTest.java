/*
 * Tests the playlist manager IntentServices that expand, save, load and cancel, reading their
 * answers from local broadcasts. The Audio562146 list holds a remote M3U playlist, so a local
 * HttpServer serves two stations, and the proxy properties point requests for streams.invalid at
 * it. Its handler waits on the release latch, which lets a test cancel while a download is in
 * progress. run() handles one intent on the test thread and idles the looper. received() shortens
 * each broadcast to its action name plus an optional STATUS. The managers keep their playlists in
 * static fields, so each test sets these first.
 */
package net.mivorio.dev715649.app1003173;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every manager reads its extras under this same key prefix; only the action prefixes differ.
     */
    static final String EXTRA = "net.mivorio.dev715649.app1003173.PlaylistManager.extra.";
    /**
     * Two stations that take the place of the remote playlist and become the fourth and fifth
     * lines of EXPANDED.
     */
    static final String M3U = "#EXTM3U\n#EXTINF:-1,Station One\nhttp://streams.invalid/one\n"
            + "#EXTINF:-1,Station Two\nhttp://streams.invalid/two?format=mp3\n";

    private HttpServer server;
    /**
     * Reaches zero on the first request, so a test can wait until a download has really begun.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Starts at zero, so answers go out at once unless a test replaces it. It is volatile because
     * the server thread reads it after the test thread swaps it.
     */
    private volatile CountDownLatch release = new CountDownLatch(0);
    private final List<Intent> broadcasts = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();

    /** The shipped list's remote playlist lives at streams.invalid; a proxy setting points it here. */
    @Before
    public void serveRemotePlaylist() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from getAddress() for the
        // proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/radio.m3u", exchange -> {
            requested.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            byte[] body = M3U.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        // The proxy properties are JVM-wide, so they are cleared to keep them from reaching other
        // tests.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        // One receiver covers all five possible answers under the given prefix, so every reply
        // lands in broadcasts in order.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private void run(Class<? extends IntentService> manager, Intent intent) {
        // handleIntent runs the service's intent handling on the test thread, so its broadcasts
        // are queued by the time the looper is idled.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String received(int index) {
        Intent intent = broadcasts.get(index);
        String action = intent.getAction();
        String status = intent.getStringExtra(EXTRA + "STATUS");
        // An action ending in ".PLAYLIST_NOT_LOADED" with STATUS "STALE" gives
        // "PLAYLIST_NOT_LOADED STALE"; without a status only "PLAYLIST_SAVED" remains.
        return action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : " " + status);
    }

    private static Intent expandIntent(String prefix, Class<?> manager) {
        Intent intent = new Intent(prefix + "action.EXPAND", null, RuntimeEnvironment.getApplication(), manager);
        // The Audio562146 arrays are sent to every manager, so each expansion yields the same
        // EXPANDED list.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio562146_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio562146_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio562146_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio562146_track_types);
        intent.putExtra(EXTRA + "FILENAME", "list.json");
        // With this flag set, one EXPAND intent answers twice: first EXPANDED, then SAVED to
        // list.json.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /**
     * The tests pass 0 for loads that must succeed right after a save, and 10 for a file made
     * stale by a 20 ms wait.
     */
    private static Intent loadIntent(String prefix, Class<?> manager, String file, long maxAge) {
        Intent intent = new Intent(prefix + "action.LOAD", null, RuntimeEnvironment.getApplication(), manager);
        intent.putExtra(EXTRA + "FILENAME", file);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private static String uris(Playlist playlist) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < playlist.size(); i++) {
            // One line per item in the form "TYPE uri", so whole lists compare as strings.
            text.append(playlist.getItem(i).type).append(' ').append(playlist.getItem(i).uri).append('\n');
        }
        return text.toString();
    }

    /** The player service holds the list; an expansion hands it the expanded copy. */
    private static AudioService playerHolding(Playlist source) {
        // The service is created but never bound; the tests check that an expansion replaces the
        // list it holds.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        player.setPlaylist(source);
        return player;
    }

    /** Expands the shipped list as the screen asks it, then loads the file the expansion saved. */
    private void expandThenLoad(Class<? extends IntentService> manager, String prefix, Playlist source) {
        listen(prefix);
        AudioService player = playerHolding(source);
        run(manager, expandIntent(prefix, manager));
        assertEquals("PLAYLIST_EXPANDED", received(0));
        // The service already holds the expanded list by the time the EXPANDED answer is received.
        assertEquals(EXPANDED, uris(player.getPlaylist()));
        assertEquals("PLAYLIST_SAVED", received(1));
        assertTrue(context.getFileStreamPath("list.json").exists());
        run(manager, loadIntent(prefix, manager, "list.json", 0));
        assertEquals("PLAYLIST_LOADED", received(2));
    }

    /**
     * The three Audio562146 entries besides the remote playlist, the two M3U stations and the live
     * news stream.
     */
    private static final String EXPANDED = "ASSET morning_chime.ogg\nASSET wood_block.ogg\n"
            + "FILE http://streams.invalid/podcast/episode1.mp3\n"
            + "STREAM http://streams.invalid/one\nSTREAM http://streams.invalid/two?format=mp3\n"
            + "STREAM http://streams.invalid/live/news\n";

    @Test
    public void expandReplacesTheRemotePlaylistByItsStreamsThenLoadReadsTheSavedList() {
        String prefix = Audio562146_PlaylistManager.getActionPrefix();
        Audio562146_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("list", "Radio").build());
        AudioService player = playerHolding(Audio562146_PlaylistManager.getCurrentPlaylist());
        listen(prefix);
        run(Audio562146_PlaylistManager.class, expandIntent(prefix, Audio562146_PlaylistManager.class));
        assertEquals("PLAYLIST_EXPANDED", received(0));
        Playlist expanded = Audio562146_PlaylistManager.getCurrentPlaylist();
        assertEquals(EXPANDED, uris(expanded));
        // The service receives exactly the object the manager now calls current, not a copy.
        assertSame(expanded, player.getPlaylist());
        // Item 4 is the second M3U station, titled from its EXTINF line.
        assertEquals("Station Two", expanded.getItem(4).title);
        assertEquals("PLAYLIST_SAVED", received(1));

        // Clearing the current list first means a non-null list afterwards can only have come from
        // the file.
        Audio562146_PlaylistManager.setCurrentPlaylist(null);
        run(Audio562146_PlaylistManager.class, loadIntent(prefix, Audio562146_PlaylistManager.class, "list.json", 60000));
        assertEquals("PLAYLIST_LOADED", received(2));
        Playlist loaded = Audio562146_PlaylistManager.getCurrentPlaylist();
        assertEquals(EXPANDED, uris(loaded));
        // The loaded list is read back from the file, yet it still counts as the same playlist as
        // the one expanded.
        assertTrue(loaded.isSamePlaylist(expanded));
        // Loading within the 60 s max age records the status as FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio562146_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void loadOfAMissingOrStaleFileIsNotLoaded() throws Exception {
        String prefix = Audio562146_PlaylistManager.getActionPrefix();
        listen(prefix);
        // A file that does not exist answers NOT_LOADED with NOT_FOUND, not with an error.
        run(Audio562146_PlaylistManager.class, loadIntent(prefix, Audio562146_PlaylistManager.class, "none.json", 0));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", received(0));

        Audio562146_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("list", "Radio").build());
        Intent save = new Intent(prefix + "action.SAVE", null, context, Audio562146_PlaylistManager.class);
        run(Audio562146_PlaylistManager.class, save.putExtra(EXTRA + "FILENAME", "old.json"));
        assertEquals("PLAYLIST_SAVED", received(1));
        // Sleeping 20 ms makes the saved file older than the 10 ms max age of the next load, which
        // therefore answers STALE.
        Thread.sleep(20);
        run(Audio562146_PlaylistManager.class, loadIntent(prefix, Audio562146_PlaylistManager.class, "old.json", 10));
        assertEquals("PLAYLIST_NOT_LOADED STALE", received(2));
    }

    @Test
    public void saveWithNothingCurrentIsAnError() {
        String prefix = Audio562146_PlaylistManager.getActionPrefix();
        listen(prefix);
        // With no current list there is nothing to write, so SAVE answers ERROR with ERROR_SAVING
        // and sends no SAVED.
        Audio562146_PlaylistManager.setCurrentPlaylist(null);
        Intent save = new Intent(prefix + "action.SAVE", null, context, Audio562146_PlaylistManager.class);
        run(Audio562146_PlaylistManager.class, save.putExtra(EXTRA + "FILENAME", "list.json"));
        assertEquals("ERROR ERROR_SAVING", received(0));
    }

    @Test
    public void cancelDuringAnExpansionReportsItCancelled() throws Exception {
        String prefix = Audio562146_PlaylistManager.getActionPrefix();
        listen(prefix);
        // A release latch of one holds the server's answer until the cancel has been sent.
        release = new CountDownLatch(1);
        Audio562146_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("list", "Radio").build());
        Audio562146_PlaylistManager manager = Robolectric.buildService(Audio562146_PlaylistManager.class).create().get();
        // The expansion runs away from the test thread; awaiting requested proves the download
        // started before the cancel.
        manager.onStartCommand(expandIntent(prefix, Audio562146_PlaylistManager.class), 0, 1);
        assertTrue(requested.await(10, TimeUnit.SECONDS));

        // The cancel arrives while the download is blocked; counting down release then lets the
        // expansion continue and notice it.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 2);
        release.countDown();
        // Polls for up to 5 s, 500 rounds of 10 ms, idling the looper so the answer can be
        // delivered.
        for (int i = 0; i < 500 && broadcasts.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("ERROR CANCELLED_EXPANDING", received(0));
    }

    private static final List<Class<? extends IntentService>> MANAGERS = java.util.Arrays.asList(
            Audio562140_PlaylistManager.class, Audio562141_PlaylistManager.class, Audio562143_PlaylistManager.class,
            Audio562144_PlaylistManager.class, Audio562146_PlaylistManager.class);

    private static String prefix(Class<?> manager) {
        // Audio562140_PlaylistManager, for example, gives
        // "net.mivorio.dev715649.app1003173.Audio562140.PlaylistManager.".
        return "net.mivorio.dev715649.app1003173." + manager.getSimpleName().replace('_', '.') + ".";
    }

    private String answers() {
        List<String> answers = new ArrayList<>();
        for (int i = 0; i < broadcasts.size(); i++) {
            answers.add(received(i));
        }
        return answers.toString();
    }

    @Test
    public void aFileThatHoldsNoPlaylistIsALoadError() throws Exception {
        try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // Cut-off JSON that cannot be parsed.
            out.write("{\"saved\": ".getBytes(StandardCharsets.UTF_8));
        }
        try (OutputStream out = context.openFileOutput("odd.json", Context.MODE_PRIVATE)) {
            // Valid JSON with a current save time, but its playlist is a number, so it fails as an
            // error rather than as STALE.
            out.write(("{\"saved\": " + System.currentTimeMillis() + ", \"playlist\": 1}").getBytes(StandardCharsets.UTF_8));
        }
        for (Class<? extends IntentService> manager : MANAGERS) {
            // Receivers from earlier rounds stay registered but listen under other prefixes, so
            // clearing the list isolates each manager's answers.
            broadcasts.clear();
            listen(prefix(manager));
            run(manager, loadIntent(prefix(manager), manager, "bad.json", 0));
            run(manager, loadIntent(prefix(manager), manager, "odd.json", 0));
            assertEquals(manager.getSimpleName(), "[PLAYLIST_NOT_LOADED ERROR_LOADING, PLAYLIST_NOT_LOADED ERROR_LOADING]", answers());
        }
    }

    @Test
    public void aCancelBeforeAnExpansionIsItsOnlyAnswer() {
        Playlist source = new Playlist.PlaylistExpander("e", "E").build();
        Audio562140_PlaylistManager.setCurrentPlaylist(source);
        // Audio562141 keeps its list through setLoadedPlaylist instead of setCurrentPlaylist.
        Audio562141_PlaylistManager.setLoadedPlaylist(source);
        Audio562143_PlaylistManager.setCurrentPlaylist(source);
        Audio562144_PlaylistManager.setCurrentPlaylist(source);
        Audio562146_PlaylistManager.setCurrentPlaylist(source);
        for (Class<? extends IntentService> manager : MANAGERS) {
            broadcasts.clear();
            listen(prefix(manager));
            IntentServiceController<? extends IntentService> controller =
                    Robolectric.buildIntentService(manager, expandIntent(prefix(manager), manager)).create();
            // The cancel reaches the service before the queued expansion is handled, so the only
            // answer is CANCELLED_EXPANDING: no EXPANDED and no SAVED.
            controller.get().onStartCommand(new Intent(prefix(manager) + "action.CANCEL"), 0, 1);
            controller.handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(manager.getSimpleName(), "[ERROR CANCELLED_EXPANDING]", answers());
        }
    }

    @Test
    public void theOtherManagersExpandThenLoad() {
        // Each manager gets its own starting list and action prefix; Audio562141 again uses its
        // loaded-playlist accessors, and every manager must end holding EXPANDED.
        Audio562140_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("a", "A").build());
        expandThenLoad(Audio562140_PlaylistManager.class, Audio562140_PlaylistManager.getActionPrefix(), Audio562140_PlaylistManager.getCurrentPlaylist());
        assertEquals(EXPANDED, uris(Audio562140_PlaylistManager.getCurrentPlaylist()));

        broadcasts.clear();
        Audio562141_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistExpander("b", "B").build());
        expandThenLoad(Audio562141_PlaylistManager.class, Audio562141_PlaylistManager.getActionPrefix(), Audio562141_PlaylistManager.getLoadedPlaylist());
        assertEquals(EXPANDED, uris(Audio562141_PlaylistManager.getLoadedPlaylist()));

        broadcasts.clear();
        Audio562143_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("c", "C").build());
        expandThenLoad(Audio562143_PlaylistManager.class, Audio562143_PlaylistManager.getActionPrefix(), Audio562143_PlaylistManager.getCurrentPlaylist());
        assertEquals(EXPANDED, uris(Audio562143_PlaylistManager.getCurrentPlaylist()));

        broadcasts.clear();
        Audio562144_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("d", "D").build());
        expandThenLoad(Audio562144_PlaylistManager.class, Audio562144_PlaylistManager.getActionPrefix(), Audio562144_PlaylistManager.getCurrentPlaylist());
        assertEquals(EXPANDED, uris(Audio562144_PlaylistManager.getCurrentPlaylist()));
    }
}
