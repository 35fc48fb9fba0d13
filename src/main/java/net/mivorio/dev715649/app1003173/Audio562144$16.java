/*
 * Listener that passes Shoutcast info for one item to the track-info loader, and keeps bad HTML
 * only for codes -3 and -1.
 */
package net.mivorio.dev715649.app1003173;

final class Audio562144$16
  implements ShoutcastInfoTask.Listener
{
  final Audio562146 audio;
  final AudioItem item;

  Audio562144$16(Audio562146 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onShoutcastInfo(ShoutcastInfo info)
  {
    this.audio.loadTrackInfo(this.item, info);
  }

  public final void onBadHtml(String html, int code)
  {
    if ((code == -3) || (code == -1))
      this.audio.lastBadHtml = html;
  }
}
