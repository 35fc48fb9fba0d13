package net.mivorio.dev715649.app1003173;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
    /**
     * A {@link FileFetcher.FetchListener} implementation which reports download
     * progress and allows the download to be cancelled.  Call
     * {@link #setTotalBytes(long)} with the complete byte size before calling
     * {@link #onProgress(long)} with the current downloaded size.
     */
    final class ProgressListener implements FileFetcher.FetchListener {
        private String url;
        private Intent requestIntent;
        private long totalBytes;
        volatile boolean cancelled;

        ProgressListener(String url, Intent requestIntent) {
            this.url = url;
            this.requestIntent = requestIntent;
        }

        /**
         * Reads in suggested chunk size -- at least 2MB, or 5% of the response
         * size.
         */
        @Override
        public final int getChunkSize() {
            // Floor of 2MB until 5% exceeds it, i.e. above 40MB. For example, 100MB gives 5MB.
            // Before setTotalBytes, totalBytes is 0, so the result is 2MB.
            return Math.max((int) (totalBytes * 0.05), 1024 * 1024 * 2);
        }

        @Override
        public final void setTotalBytes(long total) {
            totalBytes = total;
        }

        /**
         * Invoked each read block, and can be used to update a progress meter.
         *
         * @param total number of bytes downloaded thus far
         * @return true if downloading should be stopped
         */
        @Override
        public final boolean onProgress(long total) {
            // Once cancelled, no further progress broadcasts are sent, and returning true asks the
            // fetch to stop.
            if (!this.cancelled) {
                FileDownloader.this.sendProgress(url, total, totalBytes, requestIntent);
            }
            return this.cancelled;
        }
    }

    // Monitor progress & allow cancellation during file download
    ProgressListener progressListener;
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile long timestamp;

    /**
     * Actions
     */
    private static final String ACTION_CANCEL = "net.mivorio.dev715649.app1003173.FileDownloader.action.CANCEL";
    private static final String ACTION_DOWNLOADED = "net.mivorio.dev715649.app1003173.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_PROGRESS = "net.mivorio.dev715649.app1003173.FileDownloader.broadcast.PROGRESS";
    private static final String ACTION_CANCELLED = "net.mivorio.dev715649.app1003173.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_ERROR = "net.mivorio.dev715649.app1003173.FileDownloader.broadcast.ERROR";
    private static final String ACTION_DOWNLOADING = "net.mivorio.dev715649.app1003173.FileDownloader.broadcast.DOWNLOADING";

    /**
     * Extras
     */
    private static final String EXTRA_FROM_URI = "net.mivorio.dev715649.app1003173.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "net.mivorio.dev715649.app1003173.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "net.mivorio.dev715649.app1003173.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "net.mivorio.dev715649.app1003173.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "net.mivorio.dev715649.app1003173.extra.OVERWRITE";
    private static final String EXTRA_PROGRESS_BYTES = "net.mivorio.dev715649.app1003173.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "net.mivorio.dev715649.app1003173.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev715649.app1003173.extra.ERROR_MESSAGE";
    private static final String EXTRA_TIMESTAMP = "net.mivorio.dev715649.app1003173.extra.TIMESTAMP";

    public FileDownloader() {
        super("FileDownloader");
    }

    // Broadcast sender
    LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the listener too, so a running fetch stops at its next progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                // Checked here rather than in onHandleIntent, so a cancel takes effect during the
                // current download instead of waiting behind it in the queue.
                if (action.equals(ACTION_CANCEL)) {
                    final String urlCancel = intent.getStringExtra(EXTRA_FROM_URI);
                    final long urlTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // A missing timestamp (0) on either side matches. Otherwise the cancel must
                    // not be older than the running request. With a request at 500, a cancel at
                    // 400 is ignored, and one at 500 or 600 applies.
                    final boolean sameTimestamp = urlTimestamp==0 || timestamp==0 || urlTimestamp>=timestamp;
                    // A null URL cancels whatever is running. An empty URL never matches. Any
                    // other URL must equal the one being downloaded.
                    if (urlCancel == null || (urlCancel.length()>0 && urlCancel.equals(currentUrl) && sameTimestamp)) {
                        // Only the current request stops; onHandleIntent reports it cancelled, and
                        // the requests queued behind it still run.
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.cancelled = true;
                        }
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    private volatile String currentUrl;

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was acted on in onStartCommand; in the queue it is no request.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // The flag belongs to this request. The URL is stored before the download starts so a
        // cancel arriving meanwhile can be matched against it.
        cancelled = false;
        currentUrl = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // When the extra is absent, existing files are replaced.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        File file = null;
        if (currentUrl != null && toPath != null) {
            file = startDownload(currentUrl, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation is checked first, so a cancelled fetch is reported as cancelled even
            // when a file was returned.
            if (cancelled) {
                sendCancelled(currentUrl, intent);
            } else if (file != null) {
                sendDownloaded(currentUrl, file.getAbsolutePath(), intent);
            }
        } else {
            // Sent when the URL or the target path is missing. In that case the URL in the
            // broadcast may be null.
            sendError(currentUrl, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Actively downloads the URL specified to the path file specified,
     * optionally overwriting the file if it already exists.
     *
     * @param urlText      the url to download
     * @param toPath       the path to the file or directory to save to
     * @param overwrite    whether or not to overwrite the file if it exists
     * @return             the downloaded file
     */
    private File startDownload(String urlText, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {

        File retval = null;

        if (urlText != null && toPath != null) {
            File toFile = new File(toPath);
            // For a directory target, the file name is guessed from the URL.
            if (toFile.isDirectory()) {
                String fileName = URLUtil.guessFileName(urlText, null, null);
                if (fileName == null) {
                    // Not caught below, where only IOException becomes an error broadcast.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                toFile = new File(toFile, fileName);
            }
            // An existing file is returned as is, with no download, and is then reported as
            // downloaded.
            if ((!overwrite) && toFile.exists()) {
                return toFile;
            }

            // Get a wifi lock
            final WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in finally frees the lock
                    // however many times it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                // Send progress broadcast with save location
                sendDownloading(urlText, toFile.getAbsolutePath(), requestIntent);
                // Download the file, updating the intent on progress
                progressListener = new ProgressListener(urlText, new Intent(requestIntent));
                FileFetcher.download(urlText, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
                retval = toFile;
            } catch (IOException e) {
                e.printStackTrace();
                sendError(urlText, e.getMessage(), requestIntent);
            } finally {
                // release the wifi lock
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return retval;
    }




    /**
     * Broadcasts that the download was cancelled
     */
    private void sendCancelled(String from, Intent requestIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            broadcastIntent.putExtras(requestIntent);
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, from);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendProgress(String from, long bytesCurrent, long bytesTotal, Intent requestIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            broadcastIntent.putExtras(requestIntent);
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, from);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, bytesCurrent);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, bytesTotal);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendDownloading(String from, String to, Intent requestIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            broadcastIntent.putExtras(requestIntent);
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, from);
        broadcastIntent.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendDownloaded(String from, String to, Intent requestIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            broadcastIntent.putExtras(requestIntent);
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, from);
        broadcastIntent.putExtra(EXTRA_TO_PATH, to);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendError(String from, String error, Intent requestIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            broadcastIntent.putExtras(requestIntent);
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, from);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
