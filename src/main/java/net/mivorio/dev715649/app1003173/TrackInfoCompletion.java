/*
 * Handles a finished track-info lookup for Audio562146: it closes the progress dialog, clears the
 * pending item and task, copies the item's title and description plus any fetched artist, album
 * and year into the owner's fields, and opens the track-info dialog.
 */
package net.mivorio.dev715649.app1003173;

final class TrackInfoCompletion implements TrackInfoTask.Listener {
    final Audio562146 owner;
    final AudioItem item;
    TrackInfoCompletion(Audio562146 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(Audio562146.DIALOG_TRACK_PROGRESS);
        owner.pendingTrackItem = null;
        owner.metadataTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left empty.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is cleared on both paths, so the previous value never carries over.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The view starts at the top; onPrepareDialog fills it from the new fields when the
        // dialog is shown.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio562146.DIALOG_TRACK_INFO);
    }
}
