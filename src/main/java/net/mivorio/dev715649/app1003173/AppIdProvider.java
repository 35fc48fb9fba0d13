/*
 * Turns the app into an int id, its label's string resource id, and back into its name; an id of 0
 * or less, which labelRes is when the label isn't a resource, falls back to the package manager's
 * label.
 */
package net.mivorio.dev715649.app1003173;

import android.content.Context;

/**
 * The app's id is the resource id of its name, which getAppName turns back into text.
 */
final class AppIdProvider {
    private AppIdProvider() {
    }

    static int getAppId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int appId) {
        if (appId > 0) {
            return context.getString(appId);
        }
        return String.valueOf(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()));
    }
}
