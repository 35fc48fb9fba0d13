package net.mivorio.dev715649.app1003173;

final class TrackInfoResultCallback implements AudioResultLoader.ResultCallback {
    final Audio562141 owner;
    final AudioItem item;
    TrackInfoResultCallback(Audio562141 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override public final void onResult(AudioResult result) {
        owner.fetchTrackInfo(item, result);
    }

    /**
     * Only error codes -3 and -1 keep the returned HTML on the owner; every other code is ignored.
     */
    @Override public final void onError(String html, int error) {
        if (error == -3 || error == -1) {
            owner.lastBadHtml = html;
        }
    }
}
