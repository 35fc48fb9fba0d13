package net.mivorio.dev715649.app1003173;

// Referenced classes of package net.mivorio.dev715649.app1003173:
//            Audio562146, AudioItem

final class Audio562146$18
    implements Runnable
{

    @Override
    public final void run()
    {
        // This is the fallback with no track info: only the title and description are shown, and
        // the other fields are emptied before the dialog opens.
        owner.removeDialog(3);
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
        owner.showDialog(2);
    }

    Audio562146$18(Audio562146 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    private final Audio562146 owner;
    private final AudioItem item;
}
