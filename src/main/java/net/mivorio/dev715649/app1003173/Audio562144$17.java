/*
 * Listener that closes the progress dialog and clears the pending lookup state. It fills the
 * track-info fields from the result, or with blanks when the result is null, and then opens the
 * track-info dialog.
 */
package net.mivorio.dev715649.app1003173;

final class Audio562144$17
  implements TrackInfoTask.Listener
{
  final Audio562146 audio;
  final AudioItem item;

  Audio562144$17(Audio562146 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.audio.removeDialog(Audio562146.DIALOG_TRACK_PROGRESS);
    this.audio.pendingTrackItem = null;
    this.audio.metadataTask = null;
    this.audio.trackInfoTitle = this.item.title;
    // A null info still opens the dialog, with artist, album and year set to empty strings.
    if (info != null)
    {
      this.audio.trackInfoArtist = info.artist;
      this.audio.trackInfoAlbum = info.album;
      this.audio.trackInfoYear = info.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // The Shoutcast field is always blank. The title and description always come from the item.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // The scroll position is reset so that each new dialog starts at the top.
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(Audio562146.DIALOG_TRACK_INFO);
  }
}
