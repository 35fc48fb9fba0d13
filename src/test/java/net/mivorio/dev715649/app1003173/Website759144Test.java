/*
 * Drives the Website759144 screen through Robolectric's WebView shadow. A helper starts the screen
 * with an optional page extra, and two more find its WebView and the WebViewClient it installed.
 * Tests call the client's callbacks directly: link handling, page start and finish, load errors
 * and renderer loss. They then check what the shadows record, such as loaded URLs, reload counts,
 * started intents, toasts and dialogs. Each test builds a fresh activity, so history and loaded
 * URLs never carry over.
 */
package net.mivorio.dev715649.app1003173;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Website759144Test {

    private static final String START = "file:///android_asset/Website759144/index.html";
    private static final String CONTACT = "file:///android_asset/Website759144/contact.html";

    /**
     * With a null page the extra is left out and the shipped start page opens. A page such as
     * /contact.html is a path inside the same asset folder.
     */
    private static ActivityController<Website759144> start(String page) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Website759144.class);
        if (page != null) {
            launcher.putExtra("net.mivorio.dev715649.app1003173.NAVIGATION_PAGE", page);
        }
        // setup takes the activity through create, start and resume, so the first page has already
        // been requested when the tests look.
        return Robolectric.buildActivity(Website759144.class, launcher).setup();
    }

    private static WebView webView(Website759144 activity) {
        return activity.findViewById(R.id.webView1);
    }

    private static WebViewClient client(Website759144 activity) {
        // The client is read from the shadow, which records whatever client the screen set on the
        // view.
        return shadowOf(webView(activity)).getWebViewClient();
    }

    @Test
    public void opensTheShippedStartPageOrTheNamedAssetPage() throws Exception {
        ActivityController<Website759144> controller = start(null);
        assertEquals(START, shadowOf(webView(controller.get())).getLastLoadedUrl());
        // open throws IOException if the asset is not packaged, so this confirms the start URL
        // points at a real file.
        controller.get().getAssets().open("Website759144/index.html").close();

        assertEquals(CONTACT, shadowOf(webView(start("/contact.html").get())).getLastLoadedUrl());

        // A screen made again from its saved state shows the page it was on, not the start page.
        shadowOf(webView(controller.get())).pushEntryToHistory(START);
        shadowOf(webView(controller.get())).pushEntryToHistory(CONTACT);
        // History holds START and then CONTACT. The recreated screen must show the latest entry.
        controller.recreate();
        assertEquals(CONTACT, shadowOf(webView(controller.get())).getLastLoadedUrl());
    }

    @Test
    public void linksOpenTheMatchingAppAndWebLinksStayInTheView() {
        Website759144 activity = start(null).get();
        // Each row gives the link, the expected action and the expected data. For example, tel:+1
        // 555-0100 loses its spaces and dash and has its plus encoded, giving tel:%2B15550100. The
        // sms link drops its query.
        String[][] links = {
                {"tel:+1 555-0100", Intent.ACTION_DIAL, "tel:%2B15550100"},
                {"mailto:info@example.com", Intent.ACTION_VIEW, "mailto:info@example.com"},
                {"geo:52.5,13.4", Intent.ACTION_VIEW, "geo:52.5,13.4"},
                {"market://details?id=x.y", Intent.ACTION_VIEW, "market://details?id=x.y"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc"},
                {"sms:+15550100?body=Hi%20there", Intent.ACTION_SENDTO, "sms:%2B15550100"},
        };
        for (String[] link : links) {
            // Returning true means the screen handled the link itself and the WebView will not
            // load it.
            assertTrue(link[0], client(activity).shouldOverrideUrlLoading(webView(activity), link[0]));
            // getNextStartedActivity removes the intent it returns, so each pass sees only its own
            // link's intent.
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(link[0], link[1], started.getAction());
            assertEquals(link[0], link[2], started.getDataString());
        }
        // For smsto the body query is moved into the sms_body extra.
        client(activity).shouldOverrideUrlLoading(webView(activity), "smsto:5550100?body=Hi");
        assertEquals("Hi", shadowOf(activity).getNextStartedActivity().getStringExtra("sms_body"));

        // Web links return false so the WebView loads them, and no intent is started.
        assertFalse(client(activity).shouldOverrideUrlLoading(webView(activity), "http://localhost/news.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void linksWithNoAppForThemShowTheirToast() {
        Website759144 activity = start(null).get();
        // With activity checks on, starting an intent that nothing resolves throws
        // ActivityNotFoundException. No handlers are registered, so every link here must fall back
        // to a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String[][] links = {
                {"tel:5550100", "No phone app available"},
                {"mailto:info@example.com", "No email app set up"},
                {"geo:52.5,13.4", "No app found to show this place on a map"},
                {"market://details?id=x.y", "No app store found to open this link"},
                {"vnd.youtube:abc", "No app found to open this link"},
                {"sms:5550100", "No app found to open this link"},
                {"mivorio://play?track=1", "Could not open mivorio://play?track=1"},
        };
        for (String[] link : links) {
            // Reset so the latest toast can only come from this link.
            ShadowToast.reset();
            assertTrue(link[0], client(activity).shouldOverrideUrlLoading(webView(activity), link[0]));
            assertEquals(link[0], link[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void refreshShowsProgressWhileLoadingAndReloadsTheCurrentPage() {
        Website759144 activity = start(null).get();
        WebView webView = webView(activity);
        // With no page yet seen starting, refresh counts as one reload.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        client(activity).onPageStarted(webView, CONTACT, null);
        // The refresh action view is shown between page start and page finish, then hidden again.
        assertTrue(activity.refreshItem.getActionView().isShown());
        client(activity).onPageFinished(webView, CONTACT);
        assertFalse(activity.refreshItem.getActionView().isShown());

        // Once a page has gone through start and finish, refresh loads that page's URL again
        // instead of calling reload.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertEquals(CONTACT, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backKeyGoesBackInThePageHistoryThenLeaves() {
        Website759144 activity = start(null).get();
        WebView webView = webView(activity);
        shadowOf(webView).pushEntryToHistory(START);
        shadowOf(webView).pushEntryToHistory(CONTACT);
        // With two history entries, Back returns to START and the screen stays open.
        pressBack(activity);
        assertEquals(START, webView.getOriginalUrl());
        assertFalse(activity.isFinishing());

        // After the page's renderer is gone, Back leaves the screen.
        client(activity).onRenderProcessGone(webView, new RenderProcessGoneDetail() {
            @Override
            public boolean didCrash() {
                return true;
            }

            @Override
            public int rendererPriorityAtExit() {
                return 0;
            }
        });
        // The same Back press now finishes the activity instead of going back in history.
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    /**
     * Sends both halves of a key press, so Back is handled whether the screen acts on the down
     * event or the up event.
     */
    private static void pressBack(Website759144 activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void failedPageShowsBlankPageAndADialogWhoseRetryLoadsItAgain() {
        Website759144 activity = start(null).get();
        WebView webView = webView(activity);
        // Marks START as the page being loaded, so errors can be compared with it.
        client(activity).onPageStarted(webView, START, null);

        // A failed image or script leaves the page alone.
        client(activity).onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "x", "http://localhost/a.png");
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());
        assertNull(ShadowDialog.getLatestDialog());

        // An error for the page being loaded itself blanks the view and opens the dialog.
        client(activity).onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "x", START);
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No Internet connection",
                ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs any work the retry button posted, so the reload has happened before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void downloadOpensTheViewerForItsType() {
        Website759144 activity = start(null).get();
        // A download with a PDF type must open a viewer intent that carries the same type and URL.
        shadowOf(webView(activity)).getDownloadListener()
                .onDownloadStart("http://localhost/guide.pdf", "agent", "attachment", "application/pdf", 100);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("application/pdf", started.getType());
        assertEquals("http://localhost/guide.pdf", started.getDataString());
    }
}
