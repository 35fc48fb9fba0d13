/*
 * Robolectric tests of the Audio562146 screen, a five-row list that opens empty of play state.
 * They drive it through AudioScreenTest's helpers and AppHost. They follow playback and the
 * play/pause buttons, the repeat cycle and shuffle as stored in preferences, a refresh from a
 * served M3U list, sharing, track info from tags and stream status, the multi-step permission flow
 * for setting sounds, rotation, and the AutoPlayTrack extra. host.serve pages are reached through
 * the proxy properties, so the list's streams.invalid URLs load locally.
 */
package net.mivorio.dev715649.app1003173;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio562146Test extends AudioScreenTest<Audio562146> {
    public Audio562146Test() {
        super(Audio562146.class);
    }

    @Test
    public void opensWithTheExpandedList() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The list holds five rows when the screen opens.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Station One", ((TextView) row(3).findViewById(R.id.title)).getText().toString());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        // Before anything plays the total time shows zero, which is TimeFormat's output for 0 ms.
        assertEquals("0:00", text(R.id.time_total));
    }

    @Test
    public void tappedTrackPlaysAndTheControlsFollow() {
        row(1).performClick();
        host.run();
        assertTrue(host.audioService.isPlaying());
        assertEquals("Wood Block", text(R.id.track_title));
        assertEquals("0:30", text(R.id.time_total));
        // The seek bar counts milliseconds, so its maximum equals the host's 30000 ms length.
        assertEquals(30000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Only one of play and pause is visible at a time: while playing, play is GONE.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // Moving the main looper clock forward 3 s lets the screen's timed updates run, so the
        // current time shows more than zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse("the time moves on", "0:00".equals(text(R.id.time_current)));

        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        // Pausing swaps the buttons back, so play is visible again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals("Episode One", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Wood Block", text(R.id.track_title));
        // After next and then previous, row 1 is both current and marked activated.
        assertTrue(row(1).isActivated());
        menu(R.id.stop);
        assertTrue(host.audioService.isStopped());
        // Stopping also shows the play button again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenu() {
        Context context = host.app;
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Each check reads the preferences file again, so it sees the value the screen has just
        // written.
        assertEquals("SHUFFLE", context.getSharedPreferences("net.mivorio.dev715649.app1003173.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", context.getSharedPreferences("net.mivorio.dev715649.app1003173.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));

        click(R.id.indicator_repeat);
        // The first tap from off gives repeat-one.
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        // The second tap gives repeat-all.
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", context.getSharedPreferences("net.mivorio.dev715649.app1003173.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
        menu(R.id.repeat_mode_off);
        assertEquals("OFF", context.getSharedPreferences("net.mivorio.dev715649.app1003173.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
        // Turning repeat off by the menu and then tapping once gives ONE_TRACK, so the button
        // cycles OFF → ONE_TRACK → ALL_TRACKS.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        // The served list names two stream URLs. After a refresh the list has 6 rows, where it had
        // 5 before.
        host.serve("/radio.m3u", "#EXTM3U\nhttp://streams.invalid/one\nhttp://streams.invalid/two\n");
        menu(R.id.refresh);
        assertEquals(6, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // The playlist manager's stored status records the refreshed list as SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio562146_PlaylistManager.readStatus(screen));
    }

    @Test
    public void sharesFromTheMenuAndFromATrack() {
        row(0).performClick();
        host.run();
        menu(R.id.share);
        // Row 0 is an asset, so the shared text from the menu has only the title.
        assertEquals(screen.getString(R.string.listening_to, "Morning Chime"),
                listText(shadowOf(screen).getNextStartedActivity()));

        contextMenu(2, R.string.audio_context_menu_share);
        // For a remote file, the URL is part of the text inside the "listening to" line. For a
        // live stream in the other screen, the URL came after it.
        assertEquals(screen.getString(R.string.listening_to, "Episode One http://streams.invalid/podcast/episode1.mp3"),
                listText(shadowOf(screen).getNextStartedActivity()));
    }

    @Test
    public void trackInfoOfAFileTrackShowsItsTags() {
        // Only the artist tag is registered for this URL, and the expected text below keeps an
        // empty slot between the artist and the description.
        ShadowMediaMetadataRetriever.addMetadata("http://streams.invalid/podcast/episode1.mp3",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Hosts");
        contextMenu(2, R.string.audio_context_menu_track_info);
        assertEquals("Episode One|The Hosts||The first episode.", infoDialogText());
    }

    /** (Robolectric prepares a managed dialog only once, so each lookup gets a screen of its own.) */
    @Test
    public void trackInfoOfALiveTrackShowsItsShoutcastStatus() {
        contextMenu(4, R.string.audio_context_menu_track_info);
        assertEquals(liveInfoText("News Live", "The news, live."), infoDialogText());
    }

    @Test
    public void setsANotificationSoundAfterThePermissionSteps() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED for WRITE_SETTINGS means the app may not change system settings, so the
        // screen must first ask with a dialog.
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Accepting the dialog sends the user to the system's write-settings page, started for a
        // result.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The permission is granted before the result comes back, so the screen goes on to ask for
        // storage access.
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is reported back through the request code the screen used itself, as the
        // system would do.
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Runs whatever the screen started once it had both permissions, so the notification sound
        // is set before the check.
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

        // Serving the episode's URL lets the remote track be fetched through the proxy, so it can
        // become the ringtone.
        host.serve("/podcast/episode1.mp3", "ID3-episode");
        contextMenu(2, R.string.audio_context_menu_ringtone);
        assertNotNull("a remote track is read from its URL",
                RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        contextMenu(4, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // The refused live stream leaves the alarm sound unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void rotationKeepsTheInfoDialogAndTheTitle() {
        row(1).performClick();
        host.run();
        // An asset without tags: the title and the description.
        contextMenu(0, R.string.audio_context_menu_track_info);
        // The dialog opened before rotation must come back after it, with its text and the playing
        // title unchanged.
        rotate();
        // Row 0 has no tags, so only its title and description fill the dialog, and the two middle
        // slots stay empty.
        assertEquals("Morning Chime|||A bright chime to start the day.", infoDialogText());
        assertEquals("Wood Block", text(R.id.track_title));

        ((RecyclerView) screen.findViewById(R.id.recycler)).scrollToPosition(4);
        // Scrolling to row 4 puts row 3 first in view, so the next call has to scroll back to row
        // 1.
        assertEquals(3, firstRowInView());
        menu(R.id.goto_current_track);
        assertEquals("the current row is brought into view", 1, firstRowInView());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() {
        start(new Intent().putExtra("AutoPlayTrack", 2));
        // No host.run() is needed here: the assertions expect the screen's start to begin
        // playback.
        assertTrue(host.audioService.isPlaying());
        assertEquals("Episode One", text(R.id.track_title));
        // The auto-played row is row 2, and row 0 is not marked as current.
        assertFalse(row(0).isActivated());

        menu(R.id.stop);
        rotate();
        // The extra is not applied again on re-creation, so playback stays stopped.
        assertTrue("a re-created screen takes the request no more", host.audioService.isStopped());
    }
}
