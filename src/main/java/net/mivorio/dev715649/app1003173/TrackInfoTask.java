/*
 * Base type for the screen's background lookups. Subclasses choose the parameter and result types,
 * report no progress (Void), and hand file or asset tags back through Listener.
 */
package net.mivorio.dev715649.app1003173;

import android.os.AsyncTask;

/**
 * A lookup of what is known about a track (its tags, or a live stream's status), run off the main
 * thread. The screen keeps the running one so that it can cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Gets the tags of a file or asset; null when none could be read. */
    public interface Listener {
        void onTrackInfo(TrackInfo info);
    }
}
