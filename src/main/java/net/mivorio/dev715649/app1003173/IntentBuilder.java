/*
 * Prepares links before they go to other apps. buildUri leaves a link unchanged, while
 * buildExternalUri rejects a link with no scheme and lower-cases the scheme of any other.
 */
package net.mivorio.dev715649.app1003173;

import android.net.Uri;

/**
 * Builds the links the web screen hands to other apps.
 */
final class IntentBuilder {
    private IntentBuilder() {
    }

    /** The link to hand on; the key is an opaque value of the caller's and leaves the link as it is. */
    static Uri buildUri(Uri uri, int key) {
        return uri;
    }

    /** The absolute link another app opens; a link without a scheme can't be handed on. */
    static Uri buildExternalUri(Uri uri) {
        if (uri.getScheme() == null) {
            throw new IllegalArgumentException("No scheme: " + uri);
        }
        return uri.normalizeScheme();
    }
}
