/*
 * Loads one cache file into its registered map on the IntentService worker thread and reports the
 * outcome as a local broadcast whose action ends in the result. The map is looked up by the file
 * name, so AudioCacheService must have registered it before the request is handled.
 */
package net.mivorio.dev715649.app1003173;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a cache file of the app's private files into the map AudioCacheService has registered
 * under its name, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the file name and the
 * MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getRegisteredMap(file);
        String result = "ERROR";
        // A missing file is reported as FILE_NOT_FOUND even when no map is registered; with no
        // map, or when reading fails, the result stays ERROR.
        if (!getFileStreamPath(file).exists()) {
            result = "FILE_NOT_FOUND";
        }
        else if (map != null) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(file)))) {
                map.read(in);
                result = "LOADED";
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent("net.mivorio.dev715649.app1003173.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, file);
        // The flag is copied from the request unchanged, false when absent, so the receiver knows
        // what to do with the loaded map.
        broadcastIntent.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
