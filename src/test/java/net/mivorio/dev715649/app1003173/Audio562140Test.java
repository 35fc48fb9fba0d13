/*
 * Robolectric tests of the Audio562140 screen, driven through AudioScreenTest's screen, host and
 * helpers. They cover the three-row list, the playback buttons and menu, shuffle and repeat as
 * stored in shared preferences, the one-time AutoPlayTrack extra, sharing, track info and ringtone
 * settings. After a row is tapped, host.run() must be called before asserting, because the tap
 * only queues the service start.
 */
package net.mivorio.dev715649.app1003173;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio562140Test extends AudioScreenTest<Audio562140> {
    public Audio562140Test() {
        super(Audio562140.class);
    }

    @Test
    public void opensWithTheListBuiltAtOnce() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The list is complete as soon as the screen opens. No separate refresh step runs.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Jazz Live", ((TextView) row(2).findViewById(R.id.title)).getText().toString());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        // Opening the screen starts no service, so a playlist built elsewhere would fail this
        // check.
        assertNull("no playlist manager is asked", shadowOf(host.app).getNextStartedService());
        menu(R.id.goto_current_track);
        // With nothing playing, going to the current track only shows a toast.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tappedTrackPlaysAndTheControlsFollow() {
        row(0).performClick();
        // Delivers the start command the tap queued to the shared AudioService. Without it,
        // isPlaying stays false.
        host.run();
        assertTrue(host.audioService.isPlaying());
        assertEquals("Evening Bell", text(R.id.track_title));
        // The host reports 30000 ms for every source, which formats as "0:30".
        assertEquals("0:30", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        click(R.id.next);
        assertEquals("Soft Rain", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Evening Bell", text(R.id.track_title));
        click(R.id.prev);
        // A second "previous" on row 0 stays on row 0 instead of wrapping to the last row.
        assertEquals("at the first track, previous starts it again", "Evening Bell", text(R.id.track_title));
        ((RecyclerView) screen.findViewById(R.id.recycler)).scrollToPosition(2);
        // Scrolling so row 2 shows leaves row 1 first in view, and that is the start state for the
        // next assertion.
        assertEquals(1, firstRowInView());
        menu(R.id.goto_current_track);
        assertEquals("the current row is brought into view", 0, firstRowInView());
        menu(R.id.stop);
        assertTrue(host.audioService.isStopped());
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenu() {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The mode is stored by its name, "SHUFFLE", and the menu choice below overwrites it with
        // "SEQUENTIAL".
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));

        click(R.id.indicator_repeat);
        // Two taps are needed to reach repeat-all. The toast from the first tap is not checked
        // here.
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
    }

    @Test
    public void theAutoPlayTrackExtraIsTakenOnceOnly() {
        // Starts the screen with the extra set to row 1, which plays "Soft Rain".
        start(new Intent().putExtra("AutoPlayTrack", 1));
        assertEquals("Soft Rain", text(R.id.track_title));
        row(0).performClick();
        host.run();
        // After the user picks row 0, re-creating the screen must not apply the extra again and
        // switch back to row 1.
        rotate();
        assertEquals("a re-created screen takes the request no more", "Evening Bell", text(R.id.track_title));
    }

    private android.content.SharedPreferences prefs() {
        // The screen's settings live in the preferences file named after AudioActivity, in mode 0
        // (private).
        return host.app.getSharedPreferences("net.mivorio.dev715649.app1003173.AudioActivity", 0);
    }

    @Test
    public void sharesFromTheMenuAndFromATrack() {
        row(2).performClick();
        host.run();
        menu(R.id.share);
        // For this track the shared text is the "listening to" line followed by the stream URL.
        assertEquals(screen.getString(R.string.listening_to, "Jazz Live") + " http://streams.invalid/live/jazz",
                listText(shadowOf(screen).getNextStartedActivity()));

        contextMenu(1, R.string.audio_context_menu_share);
        // The share from row 1's context menu carries only the line with the title, without a URL.
        assertEquals(screen.getString(R.string.listening_to, "Soft Rain"),
                listText(shadowOf(screen).getNextStartedActivity()));
    }

    @Test
    public void trackInfoOfAnAssetWithoutTagsIsRefused() {
        contextMenu(0, R.string.audio_context_menu_track_info);
        // Row 0 is an asset with no tags, so the lookup ends in this toast instead of a dialog.
        assertEquals(screen.getString(R.string.unable_to_retrieve_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfALiveTrackShowsItsShoutcastStatus() {
        contextMenu(2, R.string.audio_context_menu_track_info);
        // Row 2 is a live stream, so its dialog is built from the stream's status (title and
        // description) instead of from file tags.
        assertEquals(liveInfoText("Jazz Live", "Jazz, live."), infoDialogText());
    }

    @Test
    public void setsAnAlarmSoundAndRefusesALiveStream() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mounted storage and the write permission are both set up first, so the alarm sound can
        // be written.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(1, R.string.audio_context_menu_alarm_sound);
        // A non-null default alarm URI shows the setting was written.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));

        contextMenu(2, R.string.audio_context_menu_ringtone);
        // A live stream cannot become a ringtone. The toast names the sound type that was asked
        // for.
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
    }
}
