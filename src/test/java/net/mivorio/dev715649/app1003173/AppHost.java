/*
 * Test harness that stands in for Android's service handling in Robolectric tests. The constructor
 * fixes the media player's reported length, makes AsyncTasks run inline and registers one
 * AudioService as the target of every bind. Screens only queue service starts, so tests call run()
 * after an action to deliver them. serve() and close() bracket an optional local HTTP server that
 * all plain HTTP traffic reaches through the proxy properties.
 */
package net.mivorio.dev715649.app1003173;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for the app's services under Robolectric, which starts none by itself:
 * a bind of AudioService gets the one running AudioService, and the services the screens start
 * are run, and background tasks run at once. The device's player decodes nothing: every source is a
 * 30 s track.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    private HttpServer server;
    private final Map<String, byte[]> pages = new HashMap<>();

    AppHost() {
        // Every data source reports 30000 ms, which is why the tests expect "0:30" as the total
        // time and 30000 as the seek bar maximum.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        // AsyncTasks run on the thread that executes them, so their results are in place when the
        // triggering call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Only create() is run, so the instance exists before any screen binds to it. Tests assert
        // on this same object.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // Binding to AudioService returns this instance's binder, so a screen and the test talk to
        // one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent()));
    }

    /**
     * Serves a page on 127.0.0.1 for any host: the shipped lists name streams.invalid, and the
     * proxy setting points it here.
     */
    void serve(String path, String body) throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port. The server is started only once per host,
            // on the first serve call.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
            // The default proxy selector reads these properties, so a request for any http host,
            // such as streams.invalid, goes to this server.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        }
        // put returns null only the first time a path is seen, so each context is created once.
        // HttpServer refuses a second context for the same path. A later serve call only swaps the
        // body, and the handler reads the map on each request, so it serves the latest body.
        if (pages.put(path, body.getBytes(StandardCharsets.UTF_8)) == null) {
            server.createContext(path, exchange -> {
                byte[] bytes = pages.get(path);
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
        }
    }

    void close() {
        if (server != null) {
            // The properties are cleared before the server stops, so later HTTP requests no longer
            // go through a proxy that is gone.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
    }

    /** Runs the started services, and what they start in turn, idling the main looper between them. */
    @SuppressWarnings("unchecked")
    void run() {
        Intent intent;
        // The first idle lets the screen finish posted work, which may include starting the
        // services this loop then delivers.
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // AudioService goes to the shared instance so that its state matches what the
                // screen is bound to. Making a new one would split that state.
                if (type == AudioService.class) {
                    audioService.onStartCommand(intent, 0, 1);
                } else if (IntentService.class.isAssignableFrom(type)) {
                    // handleIntent runs the IntentService's work on this thread, so it is done
                    // before the next service is taken.
                    Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent();
                } else {
                    Robolectric.buildService(type, intent).create().startCommand(0, 1);
                }
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Idling after each service delivers what it posted, and any services it started are
            // picked up by the next pass of the loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
