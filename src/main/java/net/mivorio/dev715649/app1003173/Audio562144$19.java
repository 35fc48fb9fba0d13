/*
 * Runnable that closes the track progress dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package net.mivorio.dev715649.app1003173;

import android.widget.Toast;

final class Audio562144$19
  implements Runnable
{
  final Audio562146 audio;

  Audio562144$19(Audio562146 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(Audio562146.DIALOG_TRACK_PROGRESS);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
