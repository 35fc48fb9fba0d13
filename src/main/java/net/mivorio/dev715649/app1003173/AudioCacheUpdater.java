/*
 * Marks one entry as downloaded in a cache file, on the IntentService worker thread and in the
 * foreground. It uses the registered map if there is one, otherwise it reads the file into a
 * temporary map; it then sets the entry and writes the whole map back over the file. The
 * broadcast's action ends in SAVED or ERROR and carries all of the request's extras.
 */
package net.mivorio.dev715649.app1003173;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download in a cache file that AudioCacheService does not
 * have current. The entry under EXTRA_KEY in the file EXTRA_AUDIO_CACHE_FILENAME becomes a kept
 * DOWNLOADED file at EXTRA_PATH, and the file is written back. SAVED or ERROR is then broadcast
 * with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startForeground(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheService.EXTRA_PATH);
        // A map registered under the name holds the file's newest entries; otherwise the file is read.
        AudioCacheMap map = AudioCacheService.getRegisteredMap(file);
        String result = "SAVED";
        try {
            if (map == null) {
                // The temporary map has the default capacity, so reading a file with more entries
                // than that evicts the oldest ones and deletes their files.
                map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                // If there is no file yet, the map starts empty and the write below creates the
                // file.
                if (getFileStreamPath(file).exists()) {
                    try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(file)))) {
                        map.read(in);
                    }
                }
            }
            // Only the file's name is kept; getItemPath joins it with the map's directory, so path
            // must lie in that directory for the file to be found again.
            map.setFilename(key, new File(path).getName());
            map.setFlag(key, true);
            // The status is set last because setStatus tells a registered map's status listener,
            // which then already sees the file name and the pin.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(file, MODE_PRIVATE)))) {
                map.write(out);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            // A failed read and a failed write both end here and are reported the same way.
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent("net.mivorio.dev715649.app1003173.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
