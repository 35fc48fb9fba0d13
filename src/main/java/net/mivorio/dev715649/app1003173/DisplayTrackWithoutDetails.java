/*
 * Fills the track info fields and opens the dialog just as DisplayTrackDetails does when no
 * details arrive. It is a Runnable rather than a TrackInfoTask listener, so it needs no fetch
 * result.
 */
package net.mivorio.dev715649.app1003173;

/** Shows the track dialog for an item without any fetched details. */
final class DisplayTrackWithoutDetails implements Runnable {
	
	final Audio562146 activity;
	final AudioItem item;
	
	DisplayTrackWithoutDetails(Audio562146 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// Clears everything first, then fills only the title and description. Artist, album, year
		// and Shoutcast stay blank.
		activity.removeDialog(Audio562146.DIALOG_TRACK_PROGRESS);
		// Drops the activity's reference to any pending request and task.
		activity.pendingTrackItem = null;
		activity.metadataTask = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio562146.DIALOG_TRACK_INFO);
	}
}
