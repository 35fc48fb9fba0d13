/*
 * Completion listener for a track-info lookup: it removes the progress dialog and clears the
 * pending item and the running task. It then copies title and description from the captured item
 * and artist, album and year from the result, and opens the track-info dialog.
 */
package net.mivorio.dev715649.app1003173;

final class Audio562146$17
    implements TrackInfoTask.Listener
{

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        owner.removeDialog(Audio562146.DIALOG_TRACK_PROGRESS);
        // Track fields are filled before showDialog(2), whose onPrepareDialog fills the views from
        // them, so the dialog shows this item's values.
        owner.pendingTrackItem = null;
        owner.metadataTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with those three fields blank.
        if(info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Cleared so no Shoutcast text from an earlier item shows with this one.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio562146.DIALOG_TRACK_INFO);
    }

    Audio562146$17(Audio562146 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    private final Audio562146 owner;
    private final AudioItem item;
}
