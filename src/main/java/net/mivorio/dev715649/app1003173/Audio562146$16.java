package net.mivorio.dev715649.app1003173;

// Referenced classes of package net.mivorio.dev715649.app1003173:
//            Audio562146, AudioItem, ShoutcastInfo

final class Audio562146$16
    implements net.mivorio.dev715649.app1003173.ShoutcastInfoTask.Listener
{

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
    {
        // The resolved result is passed to the owner together with the item it belongs to.
        owner.loadTrackInfo(item, shoutcastinfo);
    }

    public final void onStatusResult(String s, int i)
    {
        // The raw HTML is kept only for status codes -3 and -1.
        if(i == -3 || i == -1)
            owner.lastBadHtml = s;
    }

    Audio562146$16(Audio562146 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    private final Audio562146 owner;
    private final AudioItem item;
}
