/*
 * Keeps the screen and the track a lookup was started for, so the result goes back with that track
 * to Audio562146.loadTrackInfo. onBadHtml stores the page in the screen's lastBadHtml field.
 */
package net.mivorio.dev715649.app1003173;

/** Listener for Shoutcast info download results. */
final class ShoutcastDownloadListener implements
		ShoutcastInfoTask.Listener {

	final Audio562146 activity;
	final AudioItem item;

	ShoutcastDownloadListener(Audio562146 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo result) {
		activity.loadTrackInfo(item, result);
	}

	public final void onBadHtml(String html, int code) {
		// Only these result codes keep the page
		if (code == -3 || code == -1) {
			activity.lastBadHtml = html;
		}
	}
}
