/*
 * Runnable that closes the progress dialog and clears the pending item and metadata task, then
 * opens the track-info dialog from the item alone.
 */
package net.mivorio.dev715649.app1003173;

/**
 * Fallback that shows only the item's title and description. The other fields are cleared.
 */
final class Audio562144$18
  implements Runnable
{
  final Audio562146 audio;
  final AudioItem item;

  Audio562144$18(Audio562146 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(Audio562146.DIALOG_TRACK_PROGRESS);
    this.audio.pendingTrackItem = null;
    this.audio.metadataTask = null;
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // The scroll position is reset and the showing flag is set before showDialog, matching what
    // the listener path does.
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(Audio562146.DIALOG_TRACK_INFO);
  }
}
