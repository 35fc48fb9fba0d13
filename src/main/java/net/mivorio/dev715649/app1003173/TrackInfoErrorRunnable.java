/*
 * Closes the track progress dialog and shows a long toast saying track info could not be fetched.
 */
package net.mivorio.dev715649.app1003173;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio562146 owner;
    TrackInfoErrorRunnable(Audio562146 owner) {
        this.owner = owner;
    }

    @Override public final void run() {
        owner.removeDialog(Audio562146.DIALOG_TRACK_PROGRESS);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
