/*
 * A plain holder that ShoutcastInfoTask.parse fills one field at a time; any field left unset
 * stays zero, and title stays empty. The shared EMPTY instance has public, non-final fields, so a
 * write to it changes the empty value for every caller.
 */
package net.mivorio.dev715649.app1003173;

/**
 * A live stream's status as its Shoutcast server reports it on its /7.html page: whether a source
 * is on air, the listener counts, the bitrate in kbps and the title of the song playing.
 */
public class ShoutcastInfo {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** Non-zero when the stream is on air. */
    public int online;
    public int currentListeners;
    /** The most listeners the server lets in, which the current count is shown against. */
    public int totalListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    /**
     * Package-private and set only by parse; outside code reads it through getTitle.
     */
    String title = "";

    /** The "nothing looked up" value; the screen tells it apart by identity. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getTitle() {
        return title;
    }
}
