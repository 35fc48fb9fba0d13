/*
 * Opens the track-info dialog for an item without fetched details, using the item's title and
 * description and blanking every other field.
 */
package net.mivorio.dev715649.app1003173;

final class TrackInfoFallback implements Runnable {
    final Audio562146 owner;
    final AudioItem item;
    TrackInfoFallback(Audio562146 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Same result as a completion with no track info.
     */
    @Override public final void run() {
        owner.removeDialog(Audio562146.DIALOG_TRACK_PROGRESS);
        owner.pendingTrackItem = null;
        owner.metadataTask = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Reset so the dialog opens scrolled to the top rather than where the previous one was
        // left.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio562146.DIALOG_TRACK_INFO);
    }
}
