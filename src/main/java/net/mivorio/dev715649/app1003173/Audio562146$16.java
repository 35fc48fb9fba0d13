/*
 * Forwards Shoutcast info for the captured item to the owner's loadTrackInfo, and stores a bad
 * page's HTML in owner.lastBadHtml only when the code is -3 or -1.
 */
package net.mivorio.dev715649.app1003173;

final class Audio562146$16
    implements ShoutcastInfoTask.Listener
{

    @Override
    public final void onShoutcastInfo(ShoutcastInfo info)
    {
        owner.loadTrackInfo(item, info);
    }

    public final void onBadHtml(String html, int code)
    {
        if(code == -3 || code == -1)
            owner.lastBadHtml = html;
    }

    Audio562146$16(Audio562146 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    private final Audio562146 owner;
    private final AudioItem item;
}
