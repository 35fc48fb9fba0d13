/*
 * Forwards a Shoutcast info result for one item to the owner's loadTrackInfo and keeps the HTML of
 * some failed responses.
 */
package net.mivorio.dev715649.app1003173;

final class TrackInfoResultCallback implements ShoutcastInfoTask.Listener {
    final Audio562146 owner;
    final AudioItem item;
    TrackInfoResultCallback(Audio562146 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override public final void onShoutcastInfo(ShoutcastInfo result) {
        owner.loadTrackInfo(item, result);
    }

    public final void onBadHtml(String html, int code) {
        // Only codes -3 and -1 store the HTML in lastBadHtml; any other code leaves the previous
        // value.
        if (code == -3 || code == -1) {
            owner.lastBadHtml = html;
        }
    }
}
