/*
 * Acts as a TrackInfoTask listener. When the fetch ends, it closes the progress dialog, clears the
 * activity's pending item and task, and copies the item's title and description plus the fetched
 * artist, album and year into the activity's track-info fields. It then opens the track info
 * dialog.
 */
package net.mivorio.dev715649.app1003173;

/** Shows the track dialog with the details that were fetched for an item. */
final class DisplayTrackDetails implements TrackInfoTask.Listener {
	
	final Audio562146 activity;
	final AudioItem item;
	
	DisplayTrackDetails(Audio562146 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo details) {
		// Dialog 3 is removed before dialog 2 is shown, so both are never open at once.
		activity.removeDialog(Audio562146.DIALOG_TRACK_PROGRESS);
		// Drops the activity's hold on the finished request and its task.
		activity.pendingTrackItem = null;
		activity.metadataTask = null;
		activity.trackInfoTitle = item.title;
		if (details != null) {
			activity.trackInfoArtist = details.artist;
			activity.trackInfoAlbum = details.album;
			activity.trackInfoYear = details.year;
		} else {
			// Empty strings are used instead of null, so the fields show blank when no details
			// were fetched.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// The Shoutcast field is always blank for a fetched track, whether or not details came
		// back.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Starts the new dialog scrolled to the top.
		activity.trackInfoScrollY = 0;
		// Set before showDialog so the dialog is built as track info.
		activity.showingTrackInfo = true;
		activity.showDialog(Audio562146.DIALOG_TRACK_INFO);
	}
}
