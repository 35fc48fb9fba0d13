/*
 * Failure path for a track-info lookup: it removes the progress dialog and shows a long toast,
 * leaving the pending item, metadata task and track fields as they were.
 */
package net.mivorio.dev715649.app1003173;

import android.widget.Toast;

final class Audio562146$19
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(Audio562146.DIALOG_TRACK_PROGRESS);
        // Closes dialog 3 without showing track details.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio562146$19(Audio562146 audio)
    {
        owner = audio;
    }

    private final Audio562146 owner;
}
