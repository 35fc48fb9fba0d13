/*
 * Holds no state and cannot be instantiated; getPlayerType ignores its Context and always returns
 * PlayerType.STREAM.
 */
package net.mivorio.dev715649.app1003173;

import android.content.Context;

/** The audio screens' player settings. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** This app streams every track; it offers no download-first player. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
