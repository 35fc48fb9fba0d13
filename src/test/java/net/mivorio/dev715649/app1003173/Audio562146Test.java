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
import android.app.Dialog;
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
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio562146Test {
    static final String SEVEN_HTML = "<html><body>12,1,40,100,30,128,Morning Show</body></html>";
    private AppHost host;
    private ActivityController<Audio562146> controller;
    private Audio562146 screen;

    @Before
    public void open() throws Exception {
        host = new AppHost();
        host.serve("/radio.m3u", "#EXTM3U\n#EXTINF:-1,Station One\nhttp://streams.invalid/one\n");
        host.serve("/7.html", SEVEN_HTML);
        start(new Intent());
    }

    private void start(Intent extras) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(host.app, Audio562146.class).putExtras(extras);
        controller = Robolectric.buildActivity(Audio562146.class, launcher).setup();
        screen = controller.get();
        host.run();
    }

    @After
    public void close() {
        host.close();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private void contextMenu(int position, int titleId) {
        row(position).performLongClick();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String title = screen.getString(titleId);
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (title.equals(entries.getAdapter().getItem(i).toString())) {
                entries.performItemClick(null, i, i);
                host.run();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + title);
    }

    private static String listText(Intent share) {
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The texts the info dialog shows; the user then closes it. */
    private String infoDialogText() {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String text = ((TextView) dialog.findViewById(R.id.title_text)).getText() + "|"
                + visibleText(dialog, R.id.artist_text) + "|" + visibleText(dialog, R.id.shoutcast_text) + "|"
                + visibleText(dialog, R.id.description_text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return text;
    }

    private static String visibleText(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void opensWithTheExpandedList() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Station One", ((TextView) row(3).findViewById(R.id.title)).getText().toString());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
    }

    @Test
    public void tappedTrackPlaysAndTheControlsFollow() {
        row(1).performClick();
        host.run();
        assertTrue(host.audioService.isPlaying());
        assertEquals("Wood Block", text(R.id.track_title));
        assertEquals("0:30", text(R.id.time_total));
        assertEquals(30000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse("the time moves on", "0:00".equals(text(R.id.time_current)));

        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.next);
        assertEquals("Episode One", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Wood Block", text(R.id.track_title));
        assertTrue(row(1).isActivated());
        menu(R.id.stop);
        assertTrue(host.audioService.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenu() {
        Context context = host.app;
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", context.getSharedPreferences("net.mivorio.dev715649.app1003173.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", context.getSharedPreferences("net.mivorio.dev715649.app1003173.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));

        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals("ALL_TRACKS", context.getSharedPreferences("net.mivorio.dev715649.app1003173.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
        menu(R.id.repeat_mode_off);
        assertEquals("OFF", context.getSharedPreferences("net.mivorio.dev715649.app1003173.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        host.serve("/radio.m3u", "#EXTM3U\nhttp://streams.invalid/one\nhttp://streams.invalid/two\n");
        menu(R.id.refresh);
        assertEquals(6, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(PlaylistStatus.SAVED, Audio562146_PlaylistManager.readStatus(screen));
    }

    @Test
    public void sharesFromTheMenuAndFromATrack() {
        row(0).performClick();
        host.run();
        menu(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, "Morning Chime"),
                listText(shadowOf(screen).getNextStartedActivity()));

        contextMenu(2, R.string.audio_context_menu_share);
        assertEquals(screen.getString(R.string.listening_to, "Episode One http://streams.invalid/podcast/episode1.mp3"),
                listText(shadowOf(screen).getNextStartedActivity()));
    }

    @Test
    public void trackInfoOfAFileTrackShowsItsTags() {
        ShadowMediaMetadataRetriever.addMetadata("http://streams.invalid/podcast/episode1.mp3",
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Hosts");
        contextMenu(2, R.string.audio_context_menu_track_info);
        assertEquals("Episode One|The Hosts||The first episode.", infoDialogText());
    }

    /** (Robolectric prepares a managed dialog only once, so each lookup gets a screen of its own.) */
    @Test
    public void trackInfoOfALiveTrackShowsItsShoutcastStatus() {
        contextMenu(4, R.string.audio_context_menu_track_info);
        String sp = System.getProperty("line.separator");
        assertEquals("News Live" + sp + sp + "Morning Show||" + screen.getString(R.string.metadata_status_online) + sp
                + screen.getString(R.string.metadata_current_listeners, 12, 100) + sp
                + screen.getString(R.string.metadata_peak_listeners, 40) + sp
                + screen.getString(R.string.metadata_max_listeners, 100) + sp
                + screen.getString(R.string.metadata_bitrate, 128) + "|The news, live.", infoDialogText());
    }

    @Test
    public void setsANotificationSoundAfterThePermissionSteps() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION));

        contextMenu(4, R.string.audio_context_menu_alarm_sound);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void rotationKeepsTheInfoDialogAndTheTitle() {
        row(1).performClick();
        host.run();
        // An asset without tags: the title and the description.
        contextMenu(0, R.string.audio_context_menu_track_info);
        controller.recreate();
        screen = controller.get();
        host.run();
        assertEquals("Morning Chime|||A bright chime to start the day.", infoDialogText());
        assertEquals("Wood Block", text(R.id.track_title));

        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() {
        start(new Intent().putExtra("AutoPlayTrack", 2));
        assertTrue(host.audioService.isPlaying());
        assertEquals("Episode One", text(R.id.track_title));
        assertFalse(row(0).isActivated());
    }
}
