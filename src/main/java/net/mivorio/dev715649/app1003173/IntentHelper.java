/*
 * Starts other apps from links. It sends an ACTION_VIEW for a URI, either reporting or throwing
 * when no app takes it, and builds an ACTION_SENDTO message from an sms or smsto link.
 */
package net.mivorio.dev715649.app1003173;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens links in other apps.
 */
final class IntentHelper {
    private IntentHelper() {
    }

    /** Opens the link in the app that views it; false when no app does. */
    static boolean tryOpenUri(Activity activity, Uri uri) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Opens the URL in the app that views it; throws ActivityNotFoundException when no app does. */
    static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            // A context that is not an Activity has no task to start the viewer in, so
            // FLAG_ACTIVITY_NEW_TASK is required.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * A message to the number of an sms/smsto link (scheme given as prefix); the link's body
     * parameter becomes the message text.
     */
    static Intent createIntent(Uri uri, String prefix) {
        // Works on the still-encoded part after the scheme, so an encoded question mark inside the
        // number is not taken for the query; "sms:%2B123?body=hi" yields the number "+123".
        String part = uri.getEncodedSchemeSpecificPart();
        int query = part.indexOf('?');
        String number = Uri.decode(query < 0 ? part : part.substring(0, query));
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(prefix, number, null));
        if (query >= 0) {
            // Parsing "?body=hi" on its own gives a relative URI whose body parameter decodes to
            // "hi".
            String body = Uri.parse(part.substring(query)).getQueryParameter("body");
            if (body != null) {
                intent.putExtra("sms_body", body);
            }
        }
        return intent;
    }
}
