package net.mivorio.dev715649.app1003173;

/**
 * Fallback that shows only the item's title and description. The other fields are cleared.
 */
final class Audio562144$18
  implements Runnable
{
  final Audio562146 audio;
  final AudioItem item;

  Audio562144$18(Audio562146 paramActivity, AudioItem paramAudioItem)
  {
    this.audio = paramActivity;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.pendingTrackItem = null;
    this.audio.metadataTask = null;
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
