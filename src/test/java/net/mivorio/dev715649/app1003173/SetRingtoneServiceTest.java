/*
 * Checks the ringtone service by starting it directly and reading the one local broadcast it sends
 * back. A receiver registered before each test records the action of every answer. A helper builds
 * the start intent, runs the service's work on the test thread, then drains the main looper so the
 * answer arrives before the list is read. One test follows a file track through a stubbed content
 * resolver into the system settings. The other checks that a track that can't be opened gives an
 * error and changes nothing.
 */
package net.mivorio.dev715649.app1003173;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Shared start of every extra and action name. The tests rely on the service building its
     * names from this same text, so changing it on one side breaks both the start intent and the
     * filter.
     */
    private static final String PREFIX = "net.mivorio.dev715649.app1003173.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver, one entry per answer. JUnit makes a new test instance for each
     * method, so every test starts with an empty list.
     */
    private final List<String> answers = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // An intent whose categories are not all in the filter does not match, so adding the
        // default category lets answers that carry it still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
    }

    /** Starts the service as Audio562146.setRingtone does and returns its answer. */
    private String setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // Building the service does not run its work, so onHandleIntent is called by hand. The
        // whole job then finishes on the test thread before anything is checked.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager hands broadcasts on through the main looper, so nothing reaches
        // the receiver until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one answer must arrive, so a service that sends both actions, or none, fails
        // here.
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    @Test
    public void aFileTrackIsCopiedToTheMediaStoreAndBecomesTheNotificationSound() throws Exception {
        byte[] sound = "RIFF-sound".getBytes("UTF-8");
        File track = new File(app.getCacheDir(), "bell.ogg");
        try (OutputStream out = new FileOutputStream(track)) {
            out.write(sound);
        }
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        // With no media provider, Robolectric numbers a test's inserts from 1.
        Uri entry = Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        // Whatever the service writes to the new media entry lands in this buffer, so the written
        // bytes can be compared with the source file.
        resolver.registerOutputStream(entry, copy);

        AudioItem item = new AudioItem(track.getPath(), "Bell", null, AudioItem.TrackType.FILE);
        assertEquals(PREFIX + "RINGTONE_SET", setSound(item, "", RingtoneManager.TYPE_NOTIFICATION));

        assertArrayEquals(sound, copy.toByteArray());
        // Only the first insert is read. Its values must flag the entry as a notification sound,
        // matching TYPE_NOTIFICATION.
        assertTrue(resolver.getInsertStatements().get(0).getContentValues()
                .getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertEquals(entry.toString(),
                Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void aTrackThatCantBeOpenedAnswersErrorAndSetsNothing() {
        // An asset with this name is expected not to open from the "sounds" folder, which drives
        // the service down its failure path.
        AudioItem item = new AudioItem("missing.mp3", "Missing", null, AudioItem.TrackType.ASSET);
        assertEquals(PREFIX + "ERROR", setSound(item, "sounds", RingtoneManager.TYPE_ALARM));

        // On failure, no media entry is written and the alarm setting stays unset.
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
    }
}
