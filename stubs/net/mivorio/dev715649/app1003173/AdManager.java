package net.mivorio.dev715649.app1003173;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: every call returns without showing
 * an ad, and the ad container stays empty.
 */
final class AdManager {
    private AdManager() {
    }

    static void showBanner(Activity activity, LinearLayout container) {
    }

    static void loadAd(Activity activity, LinearLayout container, AdSettings.AdSize size) {
    }

    static void resume() {
    }
}
