/*
 * Tests AudioCacheService and the IntentServices it starts (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader) against a local HttpServer. Every service the test builds is added to services
 * and destroyed in tearDown. Local broadcasts from both layers are collected in order into actions
 * by one receiver. The service only queues its helper services, so runStarted checks which one was
 * queued and runs it on the test thread. Two latches let a test hold the slow download halfway so
 * it can be cancelled mid-transfer.
 */
package net.mivorio.dev715649.app1003173;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix of FileDownloader's broadcast and action names. Suffixes such as "broadcast.PROGRESS"
     * are added to it.
     */
    private static final String DOWNLOADER = "net.mivorio.dev715649.app1003173.FileDownloader.";
    /**
     * 5000 bytes, each set to 7 in setUp, so a downloaded file can be compared byte for byte.
     */
    private static final byte[] TRACK = new byte[5000];

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> actions = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * slowStarted opens once the slow response has sent its first half. slowRelease lets it send
     * the second half.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            actions.add(intent.getAction());
        }
    };
    private HttpServer server;
    private String tmpdir;

    private static void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The length is sent before the body, so the client knows exactly how many bytes to
        // expect.
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @Before
    public void setUp() throws IOException {
        Arrays.fill(TRACK, (byte) 7);
        // Android points java.io.tmpdir at the app's cache directory when it starts the app.
        tmpdir = System.getProperty("java.io.tmpdir");
        // The old value was saved above and is restored in tearDown, so other test classes are not
        // affected.
        System.setProperty("java.io.tmpdir", context.getCacheDir().getPath());
        // Port 0 picks a free port, and url() reads it back for each request.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> respond(exchange, "audio/mpeg", TRACK));
        // Same bytes as the track but labelled as HTML, which the download test below expects to
        // fail with no file left.
        server.createContext("/page", exchange -> respond(exchange, "text/html; charset=utf-8", TRACK));
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares twice the track's length but sends half, then waits. The client stays
            // mid-download until the test releases the latch.
            exchange.sendResponseHeaders(200, 2 * TRACK.length);
            OutputStream body = exchange.getResponseBody();
            body.write(TRACK);
            body.flush();
            slowStarted.countDown();
            try {
                slowRelease.await();
                body.write(TRACK);
            } catch (InterruptedException | IOException ignored) {
            }
            exchange.close();
        });
        server.start();
        // One filter covers both FileDownloader's and AudioCacheService's broadcasts, so actions
        // records their combined order.
        IntentFilter filter = new IntentFilter(DOWNLOADER + "broadcast.PROGRESS");
        filter.addAction(DOWNLOADER + "broadcast.CANCELLED");
        filter.addAction(DOWNLOADER + "broadcast.DOWNLOADED");
        filter.addAction(DOWNLOADER + "broadcast.ERROR");
        for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADING, AudioCacheService.BROADCAST_DOWNLOADED,
                AudioCacheService.BROADCAST_ALREADY_CACHED, AudioCacheService.BROADCAST_ERROR,
                AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_SAVED, AudioCacheService.BROADCAST_LOADED})
            filter.addAction(action);
        // An intent's categories must all appear in the filter, so broadcasts that carry the
        // default category match only because it is added here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // The slow handler is let go before the server stops, so its thread is not left waiting.
        slowRelease.countDown();
        server.stop(0);
        for (ServiceController<?> service : services)
            service.destroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private ServiceController<AudioCacheService> newService() {
        ServiceController<AudioCacheService> service = Robolectric.buildService(AudioCacheService.class).create();
        services.add(service);
        return service;
    }

    private void command(ServiceController<AudioCacheService> service, Intent intent) {
        service.withIntent(intent).startCommand(0, 1);
        // Idling the main looper delivers the local broadcasts the command sent before the test
        // checks actions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the service the code under test has just started, as Android would. */
    private void runStarted(Class<? extends IntentService> type) {
        Intent started = shadowOf(context).getNextStartedService();
        // Fails the test if the code started a different service than expected.
        assertEquals(type.getName(), started.getComponent().getClassName());
        // Runs the queued IntentService on this thread and destroys it, and then the idle delivers
        // its broadcasts.
        Robolectric.buildIntentService(type, started).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void download(ServiceController<AudioCacheService> service, String uri, PendingIntent autoplay) {
        command(service, new Intent(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay != null)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplay));
        runStarted(FileDownloader.class);
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCacheAndPlaysIt() throws IOException {
        ServiceController<AudioCacheService> service = newService();
        String uri = url("/track.mp3");
        Intent play = new Intent("net.mivorio.dev715649.app1003173.test.PLAY");
        // An immutable broadcast PendingIntent. Firing it shows up among the context's sent
        // broadcasts.
        download(service, uri, PendingIntent.getBroadcast(context, 0, play, PendingIntent.FLAG_IMMUTABLE));

        assertTrue(actions.containsAll(Arrays.asList(AudioCacheService.BROADCAST_DOWNLOADING,
                DOWNLOADER + "broadcast.PROGRESS", AudioCacheService.BROADCAST_DOWNLOADED)));
        assertEquals(CacheItem.Status.DOWNLOADED, service.get().getItem(uri).status);
        File file = new File(service.get().getItemPath(uri));
        // The file lies in a subdirectory one level below the app's cache directory.
        assertEquals(context.getCacheDir(), file.getParentFile().getParentFile());
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        // The autoplay PendingIntent was fired after the download.
        assertEquals(play.getAction(), shadowOf(context).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void downloadOfAPageIsAnErrorAndLeavesNoFile() {
        ServiceController<AudioCacheService> service = newService();
        String uri = url("/page");
        download(service, uri, null);

        assertTrue(actions.contains(AudioCacheService.BROADCAST_ERROR));
        assertEquals(CacheItem.Status.ERROR, service.get().getItem(uri).status);
        // The failed download leaves the cache directory empty: no partial file is kept.
        assertEquals(0, new File(service.get().getCacheDirectory()).list().length);

        actions.clear();
        // A FileDownloader started with an empty intent has no URI or path and reports its own
        // ERROR broadcast.
        Robolectric.buildIntentService(FileDownloader.class, new Intent()).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("a request with no extras is an error too", actions.contains(DOWNLOADER + "broadcast.ERROR"));
    }

    @Test
    public void downloadOfACachedTrackReportsItAlreadyInTheCache() {
        ServiceController<AudioCacheService> service = newService();
        String uri = url("/track.mp3");
        download(service, uri, null);
        actions.clear();

        command(service, new Intent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, uri));

        // Exactly one broadcast comes back for a URI that is already cached, and no downloader is
        // started.
        assertEquals(Arrays.asList(AudioCacheService.BROADCAST_ALREADY_CACHED), actions);
        assertNull(shadowOf(context).getNextStartedService());
        // The service leaves the foreground state, since no download is running.
        assertTrue("no download is counted", shadowOf(service.get()).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFileAndItsEntry() {
        // AsyncTasks run on the calling thread, so work the delete hands to one is done when
        // command() returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ServiceController<AudioCacheService> service = newService();
        String uri = url("/track.mp3");
        download(service, uri, null);
        File file = new File(service.get().getItemPath(uri));

        command(service, new Intent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, uri));

        assertFalse(file.exists());
        assertFalse(service.get().isInCache(uri));
        assertTrue(actions.contains(AudioCacheService.BROADCAST_DELETED));
    }

    /**
     * A service downloads the track and saves its map. A new process has no map registered under
     * the file's name, as this one has: the saved file is copied to a name this process has not used.
     */
    private ServiceController<AudioCacheService> saveTrackAs(String uri, String copy) throws IOException {
        ServiceController<AudioCacheService> first = newService();
        download(first, uri, null);
        // Saving writes the map through AudioCacheSaver, which runStarted then runs.
        command(first, new Intent(AudioCacheService.ACTION_SAVE).putExtra(AudioCacheService.EXTRA_FILENAME, "saved.dat"));
        runStarted(AudioCacheSaver.class);
        Files.copy(context.getFileStreamPath("saved.dat").toPath(), context.getFileStreamPath(copy).toPath());
        return first;
    }

    @Test
    public void saveWritesTheMapThatLoadReadsBackInANewService() throws IOException {
        String uri = url("/track.mp3");
        ServiceController<AudioCacheService> first = saveTrackAs(uri, "loaded.dat");
        assertTrue(actions.contains(AudioCacheService.BROADCAST_SAVED));

        ServiceController<AudioCacheService> second = newService();
        // The query string makes this a different key from uri, though the server serves the same
        // bytes.
        String before = url("/track.mp3?before");
        download(second, before, null);
        command(second, new Intent(AudioCacheService.ACTION_LOAD).putExtra(AudioCacheService.EXTRA_FILENAME, "loaded.dat"));
        // Loading merges the saved map into this service, which already holds the "?before" entry.
        runStarted(AudioCacheLoader.class);

        assertTrue(actions.contains(AudioCacheService.BROADCAST_LOADED));
        assertTrue(second.get().isInCache(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, second.get().getItem(uri).status);
        // The loaded entry points at the first service's file, so the cached bytes are reused and
        // not downloaded again.
        assertEquals(first.get().getItemPath(uri), second.get().getItemPath(uri));
        assertEquals("an entry made before a file was named stays", CacheItem.Status.DOWNLOADED, second.get().getItem(before).status);
    }

    @Test
    public void anOldCacheFileIsMergedIntoTheMapThenDeleted() throws IOException {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String uri = url("/track.mp3");
        ServiceController<AudioCacheService> first = saveTrackAs(uri, "old.dat");
        // Taken out of the list before it is destroyed, so tearDown does not destroy it a second
        // time.
        services.remove(first);
        first.destroy();

        ServiceController<AudioCacheService> second = newService();
        // Merging queues AudioCacheLoader for the old file, and runStarted runs it.
        second.get().mergeAndDeleteCache("old.dat");
        runStarted(AudioCacheLoader.class);

        assertTrue(second.get().isInCache(uri));
        // The old file is deleted once its entries are merged in.
        assertFalse(context.getFileStreamPath("old.dat").exists());
    }

    @Test
    public void cancelStopsTheRunningDownloadOnly() throws InterruptedException {
        String uri = url("/slow.mp3");
        File target = new File(context.getCacheDir(), "slow.mp3");
        File next = new File(context.getCacheDir(), "track.mp3");
        // Started directly with startId 1, not through AudioCacheService, so only FileDownloader's
        // own broadcasts are involved.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                new Intent().putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
                        .putExtra(AudioCacheService.EXTRA_TO_PATH, target.getPath())).create().startCommand(0, 1);
        services.add(downloader);
        // Waits up to 10 s for the first half to arrive, so the next requests reach the downloader
        // while the slow fetch is still running.
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        downloader.withIntent(new Intent().putExtra(AudioCacheService.EXTRA_FROM_URI, url("/track.mp3"))
                .putExtra(AudioCacheService.EXTRA_TO_PATH, next.getPath())).startCommand(0, 2);

        // Cancels only the slow URI, with startId 3.
        downloader.withIntent(new Intent(DOWNLOADER + "action.CANCEL").putExtra(AudioCacheService.EXTRA_FROM_URI, uri))
                .startCommand(0, 3);

        // Let the fetch go on, and wait until the downloader's thread has handled its queue.
        slowRelease.countDown();
        // Idles only a live looper on the downloader's thread, found by its name, so the queued
        // work there runs to completion before the asserts.
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper.getThread().getName().equals("IntentService[FileDownloader]") && looper.getThread().isAlive())
                shadowOf(looper).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // PROGRESS broadcasts are dropped because their number depends on how the bytes arrive.
        // The remaining order is exact.
        actions.removeAll(Arrays.asList(DOWNLOADER + "broadcast.PROGRESS"));
        assertEquals("one answer to the cancel, and the queued request still runs",
                Arrays.asList(DOWNLOADER + "broadcast.CANCELLED", DOWNLOADER + "broadcast.DOWNLOADED"), actions);
        // The queued track download still ran after the cancel.
        assertTrue(next.exists());
        assertFalse(target.exists());
        // The cancelled download leaves neither the target file nor its ".part" file behind.
        assertFalse(new File(target.getPath() + ".part").exists());
    }
}
