package net.mivorio.dev715649.app1003173;

/** Listener for Shoutcast info download results. */
final class ShoutcastDownloadListener implements
		ShoutcastInfoTask.DownloadListener2 {

	final Audio562143 activity;
	final AudioItem item;

	ShoutcastDownloadListener(Audio562143 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result) {
		activity.displayNextShoutcast(item, result);
	}

	@Override
	public final void onBadHtml(String html, int code) {
		// Only these result codes keep the page
		if (code == -3 || code == -1) {
			activity.lastBadHtml = html;
		}
	}
}
