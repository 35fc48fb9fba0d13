package net.mivorio.dev715649.app1003173;

final class TrackInfoFallback implements Runnable {
    final Audio562141 owner;
    final AudioItem item;
    TrackInfoFallback(Audio562141 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Same result as a completion with no track info, except prepareTrackInfoDialog() runs before
     * the fields are filled.
     */
    @Override public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
