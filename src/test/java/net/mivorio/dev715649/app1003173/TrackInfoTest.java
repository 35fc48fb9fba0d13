/*
 * Runs the three info tasks synchronously. The background step runs inline on the test thread, and
 * the main looper is then idled so onPostExecute passes the answer to a callback that appends it
 * to results. Shoutcast lookups go to a local HTTP server serving a fixed status page. File and
 * asset lookups read metadata registered with Robolectric's shadow retriever, keyed by path or by
 * descriptor range. result() requires exactly one answer per task and removes it, so a test can
 * run several tasks in turn.
 */
package net.mivorio.dev715649.app1003173;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final List<Object> results = new ArrayList<>();

    @Before
    public void runTasksInPlace() {
        // doInBackground runs on the test thread; onPostExecute waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static HttpServer serve(String statusPage) throws Exception {
        // Port 0 lets the system pick a free port, which the tests read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served, and any other path gets the server's 404. So the task must ask
        // for that page on the stream's host and port, not for the stream's own path.
        server.createContext("/7.html", exchange -> {
            byte[] body = statusPage.getBytes("UTF-8");
            // The body length is sent up front, so the response carries an exact content length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** The one answer of the task just started, once the main looper has handed it on. */
    private Object result() {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        // Removing the answer leaves the list empty for the next task's check.
        return results.remove(0);
    }

    private ShoutcastInfo shoutcastInfo(String streamUri) {
        new ShoutcastInfoTask(results::add).execute(streamUri);
        return (ShoutcastInfo) result();
    }

    @Test
    public void shoutcastInfoIsReadFromTheStreamServersStatusPage() throws Exception {
        // Going by the assertions: 12 is the current listener count, 1 is online, 30 is the peak
        // and 100 is both the maximum and the total. 128 is the bitrate and 9 is not checked.
        // Everything after the sixth comma, including its own comma, is the title.
        HttpServer server = serve("<html><body>12,1,30,100,9,128,Band - Song, Live</body></html>");
        try {
            // The stream path ;stream.mp3 is never served, so a result shows the info came from
            // /7.html.
            String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
            ShoutcastInfo info = shoutcastInfo(stream);

            assertEquals(1, info.online);
            assertEquals(12, info.currentListeners);
            assertEquals(100, info.totalListeners);
            assertEquals(30, info.peakListeners);
            assertEquals(100, info.maxListeners);
            assertEquals(128, info.bitrate);
            assertEquals("Band - Song, Live", info.getTitle());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void shoutcastLookupGivesNullForABadPageOrNoServer() throws Exception {
        HttpServer server = serve("<html><body>Stream not found</body></html>");
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            assertNull(shoutcastInfo(stream));
        } finally {
            server.stop(0);
        }
        // The server is stopped, so the same Uri reaches nothing. The task must still give exactly
        // one answer, null, rather than throw.
        assertNull(shoutcastInfo(stream));
    }

    @Test
    public void fileInfoTaskReadsTheTagsOfAFileAndNullWhenItHasNone() {
        // Metadata is keyed by the exact path. Artist and year are registered but not album, so
        // album must come back null.
        ShadowMediaMetadataRetriever.addMetadata("/music/song.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata("/music/song.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        new FileInfoTask(results::add).execute("/music/song.mp3");
        TrackInfo info = (TrackInfo) result();
        assertEquals("Band", info.artist);
        assertNull(info.album);
        assertEquals("1999", info.year);

        // A path with nothing registered gives null, not an empty TrackInfo.
        new FileInfoTask(results::add).execute("/music/untagged.mp3");
        assertNull(result());
    }

    @Test
    public void assetDescriptorTaskReadsTheTagsOfAnOpenedAsset() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "track.mp3");
        try (OutputStream out = new FileOutputStream(file)) {
            // 64 bytes, so that offset 16 with length 32 lies inside the file. Only the descriptor
            // range matters here, never the content.
            out.write(new byte[64]);
        }
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
        // The shadow matches on the descriptor together with offset 16 and length 32. The task
        // must therefore pass the asset's own offset and length, or the album is not found.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), 16, 32),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");

        new AssetDescriptorTask(results::add).execute(asset);
        assertEquals("Album", ((TrackInfo) result()).album);
    }
}
