/*
 * Handles one intent at a time on the IntentService worker thread. onHandleIntent opens the track
 * through openTrack, which chooses assets, HTTP(S) or a file path from the item's uri.
 * addToMediaStore then copies the bytes into a new media store entry flagged for the chosen type
 * and returns that entry's content Uri, which becomes the system default for the type. Any
 * IOException or SecurityException along the way ends in the ERROR broadcast. The input stream is
 * closed by try-with-resources in every case.
 */
package net.mivorio.dev715649.app1003173;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track (an app asset, a local file or a URL) the phone's ringtone, notification sound or
 * alarm sound: it copies the track into the shared Ringtones, Notifications or Alarms folder, adds
 * it to the media store and hands that entry to RingtoneManager. It answers with a local broadcast,
 * RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "net.mivorio.dev715649.app1003173.SetRingtoneService.AUDIO_ITEM";

    private static final String EXTRA_AUDIO_FOLDER = "net.mivorio.dev715649.app1003173.SetRingtoneService.AUDIO_FOLDER";

    private static final String EXTRA_RINGTONE_TYPE = "net.mivorio.dev715649.app1003173.SetRingtoneService.RINGTONE_TYPE";

    private static final String BROADCAST_RINGTONE_SET = "net.mivorio.dev715649.app1003173.SetRingtoneService.RINGTONE_SET";

    private static final String BROADCAST_ERROR = "net.mivorio.dev715649.app1003173.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra the type is TYPE_RINGTONE. Any type other than TYPE_NOTIFICATION or
        // TYPE_ALARM is stored in the Ringtones folder, but it is flagged IS_RINGTONE only when it
        // equals TYPE_RINGTONE.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Stays false when the item is missing or has no source, so those cases also end in the
        // ERROR broadcast.
        boolean set = false;
        if ((item != null) && item.hasSource()) {
            // The track is opened first, so that a missing one leaves no entry behind.
            try (InputStream in = openTrack(item, folder)) {
                Uri sound = addToMediaStore(in, item, type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
                set = true;
            } catch (IOException | SecurityException e) {
                // No such track, no room, or no permission to write the storage or the settings
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // Every category on an intent must appear in a receiver's filter, so receivers have to
        // register with CATEGORY_DEFAULT to get either broadcast.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // As the screen opens it: the playlist's asset folder, then the track's name
            String path = item.uri;
            // A null or empty folder means the uri is a path under the assets root. For example,
            // folder "songs" and uri "bell.mp3" open "songs/bell.mp3".
            if ((folder != null) && !"".equals(folder)) {
                path = folder + "/" + path;
            }
            return getAssets().open(path);
        }
        // Anything that is not an asset and does not begin with one of these lowercase prefixes is
        // opened as a plain file path.
        if (item.uri.startsWith("http://") || item.uri.startsWith("https://")) {
            // A remote track is read from its URL, as the player streams it
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(item.uri);
    }

    private Uri addToMediaStore(InputStream in, AudioItem item, int type) throws IOException {
        String name = new File(item.uri).getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        String directory = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        // Falls back to the file name when the item has no title.
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // For each of the three known types, exactly one of these flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri sound;
        // From Android 10 the entry is created first and placed by RELATIVE_PATH, and the bytes
        // are written through the Uri the store returns; no file path is involved.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (sound == null) {
                throw new IOException("The media store took no entry for " + name);
            }
            copy(in, resolver.openOutputStream(sound));
        } else {
            // Before Android 10 the file is written in place and the store is told its path.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is ignored; a folder that could not be made shows up as the
            // IOException from FileOutputStream.
            dir.mkdirs();
            // A track with the same name overwrites the earlier copy in this folder.
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
            // Deletes any earlier row for the same path before inserting, so setting the same
            // track twice leaves one entry, not two.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            sound = resolver.insert(table, values);
            if (sound == null) {
                throw new IOException("The media store took no entry for " + file);
            }
        }
        return sound;
    }

    /**
     * Closes out but never in, which belongs to the caller's try-with-resources. A null out
     * (openOutputStream may return one) becomes an IOException and so reaches the ERROR broadcast.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        if (out == null) {
            throw new IOException("No stream to write to");
        }
        try (OutputStream output = out) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
        }
    }
}
