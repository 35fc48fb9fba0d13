package net.mivorio.dev715649.app1003173;

/** Shows the track dialog with the details that were fetched for an item. */
final class DisplayTrackDetails implements TrackInfoListener {
	
	final Audio562143 activity;
	final AudioItem item;
	
	DisplayTrackDetails(Audio562143 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackDetails details) {
		// Dialog 3 is removed before dialog 2 is shown, so both are never open at once.
		activity.removeDialog(3);
		activity.clearTrackInfo();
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
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showShoutcastNoData();
		// Set before showDialog so the dialog is built as track info.
		activity.showingTrackInfo = true;
		activity.clearShoutcastNext();
		activity.showDialog(2);
	}
}
