/*
 * Play modes of the audio screens, of which STREAM is the only one.
 */
package net.mivorio.dev715649.app1003173;

/** How the audio screens play their tracks: STREAM plays each from its source as it is. */
enum PlayerType {
    STREAM
}
