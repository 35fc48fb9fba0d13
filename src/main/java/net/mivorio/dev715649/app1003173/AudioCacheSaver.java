/*
 * Saves a registered cache map to its file on the IntentService worker thread, staying in the
 * foreground while it works. It reports SAVED or ERROR by a local broadcast whose action ends in
 * the result. startForeground is shared with AudioCacheUpdater, and each service passes its own
 * notification id.
 */
package net.mivorio.dev715649.app1003173;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map AudioCacheService has registered under a file name to that file of the app's
 * private files, then broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes to the foreground before super queues the intent, so this happens at every start
        // and before onHandleIntent runs.
        startForeground(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    /** A service started with startForegroundService must go to the foreground at each start. */
    static void startForeground(Service service, int notificationId) {
        // The notification only shows that the cache is being updated, with the system sync icon,
        // and has no actions.
        service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.status_updating_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getRegisteredMap(file);
        String result = "ERROR";
        // With no registered map there is nothing to write: the file is left as it was and ERROR
        // is sent.
        if (map != null) {
            // MODE_PRIVATE replaces the whole file, so afterwards it holds only what map.write
            // puts there.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(file, MODE_PRIVATE)))) {
                map.write(out);
                result = "SAVED";
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent("net.mivorio.dev715649.app1003173.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
