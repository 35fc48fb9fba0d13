/*
 * Loading, expanding and saving each have an in-progress state plus error or cancelled or finished
 * outcomes; STALE, FRESH, NOT_FOUND and UNKNOWN stand apart.
 */
package net.mivorio.dev715649.app1003173;

/**
 * What a playlist manager is doing or last did. The names are stored in preferences and sent in
 * broadcasts, so they must not be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    CANCELLED_EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    STALE,
    FRESH,
    NOT_FOUND
}
