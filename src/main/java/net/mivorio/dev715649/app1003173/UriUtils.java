/*
 * Sorts a web screen link by its scheme, compared without regard to case: the app's own scheme,
 * the schemes the web view loads itself, and the rest. The other helpers rewrite a tel: link for
 * dialling and shorten links for display.
 */
package net.mivorio.dev715649.app1003173;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Tells how a link of the web screen is handled and turns links into text for its messages.
 */
final class UriUtils {
    private UriUtils() {
    }

    /** Links of the app's own scheme, which another app opens. */
    static boolean needsSpecialHandling(Uri uri) {
        return "mivorio".equalsIgnoreCase(uri.getScheme());
    }

    /** Pages the web view shows itself. */
    static boolean shouldStayInWebView(Uri uri) {
        // A link with no scheme gives null here, which matches none of the four, so it does not
        // stay in the web view.
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
                || "file".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme);
    }

    /** A tel: link with the number's separators (spaces, dashes, brackets) taken out. */
    static Uri toDialableUri(Uri uri) {
        // For example a scheme-specific part of "12 34-56" becomes the number "123456".
        return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(uri.getSchemeSpecificPart()), null);
    }

    /** The link as a reader sees it, with its escapes decoded. */
    static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** The text without its query and fragment. */
    static String cleanDisplayString(String text) {
        int end = text.length();
        // The earliest of '?' and '#' wins: "a/p#f?x" is cut at the '#' to "a/p". Text with
        // neither is only trimmed, and empty text gives "".
        for (char c : new char[] {'?', '#'}) {
            int i = text.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        return text.substring(0, end).trim();
    }
}
