/*
 * Repeats a caller's tick on the main looper. start() schedules a loop that reposts itself, and
 * stop() cancels whatever post is pending, which ends the cycle.
 */
package net.mivorio.dev715649.app1003173;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second, from start() until stop(). */
final class BlinkController {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposting after the tick means the half second is measured from the end of each
            // tick, so ticks are at least that far apart however long one takes.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkController(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        // Clearing first means a second start() call restarts the wait rather than running two
        // loops side by side.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(loop);
    }
}
