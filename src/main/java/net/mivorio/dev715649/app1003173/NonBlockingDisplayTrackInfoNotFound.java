/*
 * Closes the track progress dialog and shows a long toast saying the track info could not be
 * fetched. Unlike the display classes, it leaves the activity's pending fields as they are.
 */
package net.mivorio.dev715649.app1003173;

import android.widget.Toast;

/** Dismisses the progress dialog and reports that no track info could be fetched. */
final class NonBlockingDisplayTrackInfoNotFound implements Runnable {
	
	final Audio562146 activity;
	
	NonBlockingDisplayTrackInfoNotFound(Audio562146 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Removes dialog 3 first so it does not stay open behind the toast.
		activity.removeDialog(Audio562146.DIALOG_TRACK_PROGRESS);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
