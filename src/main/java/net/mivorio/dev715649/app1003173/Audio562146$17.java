package net.mivorio.dev715649.app1003173;

// Referenced classes of package net.mivorio.dev715649.app1003173:
//            Audio562146, AudioItem, TrackInfo

final class Audio562146$17
    implements net.mivorio.dev715649.app1003173.TrackInfoTask.Listener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        // Track fields are filled before showDialog(2), whose onPrepareDialog fills the views from
        // them, so the dialog shows this item's values.
        owner.pendingTrackItem = null;
        owner.metadataTask = null;
        owner.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            // These fields are blanked so that a previous track's details do not carry over when
            // no info was found.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio562146$17(Audio562146 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    private final Audio562146 owner;
    private final AudioItem item;
}
