/*
 * Fallback that shows the track-info dialog with only the captured item's title and description.
 * It clears the same owner state as the lookup listener, so the dialog looks as it does after a
 * null lookup result.
 */
package net.mivorio.dev715649.app1003173;

final class Audio562146$18
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(Audio562146.DIALOG_TRACK_PROGRESS);
        owner.pendingTrackItem = null;
        owner.metadataTask = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio562146.DIALOG_TRACK_INFO);
    }

    Audio562146$18(Audio562146 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    private final Audio562146 owner;
    private final AudioItem item;
}
