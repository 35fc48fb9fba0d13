package net.mivorio.dev715649.app1003173;

final class TrackInfoCompletion implements CompletionCallback {
    final Audio562141 owner;
    final AudioItem item;
    TrackInfoCompletion(Audio562141 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. A null info clears artist, album and year so
     * no earlier track's values remain.
     */
    @Override public final void onComplete(TrackInfo info) {
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The view is refreshed with the new fields before the dialog is prepared and shown.
        owner.refreshTrackInfoView();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
