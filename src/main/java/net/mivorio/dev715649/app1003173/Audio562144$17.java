package net.mivorio.dev715649.app1003173;

/**
 * Fills the track info fields for one item once its details are ready, then shows dialog 2.
 */
final class Audio562144$17
  implements CompletionCallback
{
  final Audio562144 audio;
  final AudioItem item;

  Audio562144$17(Audio562144 paramActivity, AudioItem paramAudioItem)
  {
    this.audio = paramActivity;
    this.item = paramAudioItem;
  }

  @Override
  public final void onComplete(TrackInfo paramTrackInfo)
  {
    this.audio.removeDialog(3);
    Audio562144.access$4600(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    // Without track info, artist, album and year are cleared, so nothing from a previous track is
    // shown.
    if (paramTrackInfo != null)
    {
      this.audio.trackInfoArtist = paramTrackInfo.artist;
      this.audio.trackInfoAlbum = paramTrackInfo.album;
      this.audio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // The comment is always blank. The title and path always come from the item.
    this.audio.trackInfoComment = "";
    this.audio.trackInfoPath = this.item.path;
    Audio562144.access$4300(this.audio);
    // Set only after every field is assigned, just before dialog 2 is shown.
    this.audio.trackInfoReady = true;
    Audio562144.access$4800(this.audio);
    this.audio.showDialog(2);
  }
}
