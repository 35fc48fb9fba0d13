/*
 * Base class for Robolectric tests of one audio screen. open() builds a fresh AppHost that serves
 * a one-station M3U at /radio.m3u and SEVEN_HTML at /7.html, then launches the activity type the
 * subclass passes in. The helpers then act on the live screen object as a user would, and each one
 * ends with host.run() so assertions come after the host's turn. start() and rotate() replace the
 * screen field, so subclasses must read it again after either call rather than keep an old
 * reference. close() ends the activity before the host.
 */
package net.mivorio.dev715649.app1003173;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts an audio screen from its launcher intent with AppHost running its services, and acts on it
 * as a user would: taps, menu items, context menu entries, dialog buttons.
 */
abstract class AudioScreenTest<A extends Activity> {
    /**
     * Served at /7.html. liveInfoText expects these fields to show as 12 current listeners of 100,
     * a peak of 40, a maximum of 100, a bitrate of 128 and the name Morning Show.
     */
    static final String SEVEN_HTML = "<html><body>12,1,40,100,30,128,Morning Show</body></html>";
    final Class<A> type;
    AppHost host;
    /**
     * Replaced by every start(); rotate() keeps the controller but takes a new activity from it.
     */
    ActivityController<A> controller;
    A screen;

    AudioScreenTest(Class<A> type) {
        this.type = type;
    }

    @Before
    public void open() throws Exception {
        host = new AppHost();
        host.serve("/radio.m3u", "#EXTM3U\n#EXTINF:-1,Station One\nhttp://streams.invalid/one\n");
        host.serve("/7.html", SEVEN_HTML);
        // An empty Intent adds no extras to the launcher intent.
        start(new Intent());
    }

    void start(Intent extras) {
        // Only one controller is live at a time, so a relaunch first closes the screen already
        // open.
        if (controller != null) {
            controller.close();
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(host.app, type).putExtras(extras);
        // setup() carries the activity through create, start, resume and becoming visible before
        // any test step runs.
        controller = Robolectric.buildActivity(type, launcher).setup();
        screen = controller.get();
        host.run();
    }

    @After
    public void close() {
        // The screen ends as Android ends it, so its receivers leave the shared broadcast manager.
        controller.close();
        host.close();
    }

    /** Turns the device: the screen is re-created from its saved state. */
    void rotate() {
        // recreate() saves the state, destroys the old instance and builds a new one, so screen
        // must be read again.
        controller.recreate();
        screen = controller.get();
        host.run();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // A RecyclerView that was never measured binds no rows, so it is given a fixed 480 by 1600
        // layout first. The position must fall among the rows that fit, or no view holder comes
        // back.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The first row that the list shows whole, laid out in the screen's window. */
    int firstRowInView() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Unlike row(), this keeps the window's own size; the layout request runs only when the
        // main looper is idled.
        list.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        return ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    void menu(int id) {
        // The shadow sends the item to the activity's options-menu handling, as a tap on it would.
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    /** Long-presses a row and picks an entry of its context menu. */
    void contextMenu(int position, int titleId) {
        row(position).performLongClick();
        // The long press shows the row's context menu as a framework AlertDialog, whose list holds
        // the entry titles.
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String title = screen.getString(titleId);
        // Entries are matched by their shown text against the string resource. When nothing
        // matches, the helper throws an AssertionError instead of clicking.
        for (int i = 0; i < entries.getAdapter().getCount(); i++) {
            if (title.equals(entries.getAdapter().getItem(i).toString())) {
                entries.performItemClick(null, i, i);
                host.run();
                return;
            }
        }
        throw new AssertionError("no context menu entry " + title);
    }

    static String listText(Intent share) {
        // Fails unless the share is a SEND intent, then returns its plain-text extra.
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The texts the info dialog shows; the user then closes it. */
    String infoDialogText() {
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The four fields are joined by "|" and hidden fields count as empty, so a dialog that
        // shows only the title "T" gives "T|||".
        String text = ((TextView) dialog.findViewById(R.id.title_text)).getText() + "|"
                + visibleText(dialog, R.id.artist_text) + "|" + visibleText(dialog, R.id.shoutcast_text) + "|"
                + visibleText(dialog, R.id.description_text);
        // Pressing the positive button and idling lets the dismissal finish before the next step.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return text;
    }

    static String visibleText(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** What the info dialog shows for a live track whose server serves SEVEN_HTML. */
    String liveInfoText(String title, String description) {
        String sp = System.getProperty("line.separator");
        // The title field is expected to hold the track title, a blank line and then Morning Show.
        // The artist field stays empty, and the listener field holds the status, listeners, peak,
        // maximum and bitrate on separate lines.
        return title + sp + sp + "Morning Show||" + screen.getString(R.string.metadata_status_online) + sp
                + screen.getString(R.string.metadata_current_listeners, 12, 100) + sp
                + screen.getString(R.string.metadata_peak_listeners, 40) + sp
                + screen.getString(R.string.metadata_max_listeners, 100) + sp
                + screen.getString(R.string.metadata_bitrate, 128) + "|" + description;
    }
}
