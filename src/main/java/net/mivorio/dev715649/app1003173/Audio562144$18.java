package net.mivorio.dev715649.app1003173;

/**
 * Fallback that shows only the item's title and path. The other fields are cleared.
 */
final class Audio562144$18
  implements Runnable
{
  final Audio562144 audio;
  final AudioItem item;

  Audio562144$18(Audio562144 paramActivity, AudioItem paramAudioItem)
  {
    this.audio = paramActivity;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio562144.access$4600(this.audio);
    Audio562144.access$4800(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoComment = "";
    this.audio.trackInfoPath = this.item.path;
    Audio562144.access$4300(this.audio);
    this.audio.trackInfoReady = true;
    this.audio.showDialog(2);
  }
}
