/*
 * Exercises the dialogs reached from a long press on a channel and from the navigation drawer,
 * with a local API server receiving the reports and requests. setUp marks the tutorial as seen,
 * saves user id 4 and opens a loaded MainActivity, so each posted form should carry that id.
 * longPress calls the grid's long-click handler directly. drawerItem opens the drawer without
 * animation, runs a menu item and checks that the drawer closed again. Stopping the server partway
 * through a test is how the failure toasts are reached.
 */
package com.ralravik.livestreaming;

import static com.ralravik.livestreaming.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import apiserver.ApiServer;

/** Reporting a channel, requesting one, and the drawer's other items. */
@RunWith(RobolectricTestRunner.class)
public class ReportRequestDrawerTest {

    private ApiServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        preferences().edit().putBoolean("tutorial-a", true).putInt("user_id", 4).apply();
        server = startServer(sampleChannels().toString());
        activity = MainActivityTest.startLoaded();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void longPress(int index) {
        StickyGridHeadersGridView grid = MainActivityTest.grid(activity, 0);
        // The channel index is turned into the grid's position with gridPosition before the
        // handler is called.
        grid.onItemLongClick(grid, null, gridPosition(grid, index), index);
        // Idling the main looper lets the posted dialog show.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void drawerItem(int id) throws InterruptedException {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Opening without animation makes the drawer open at once, so the menu item runs against
        // an open drawer.
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        assertTrue(drawerClosed(drawer));
    }

    /** Runs the drawer's closing animation (Robolectric draws no frames) and tells whether it closed. */
    private static boolean drawerClosed(DrawerLayout drawer) throws InterruptedException {
        // computeScroll is called on every poll to step the drawer's scroller; the result is
        // whether the START drawer is closed.
        return waitFor(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerOpen(GravityCompat.START);
        });
    }

    @Test
    public void longPressReportsTheChosenLinkWithADescription() throws Exception {
        // Alpha News (index 0) has two links, so the report dialog shows a link spinner; choosing
        // index 1 reports stream 102 together with the typed comment.
        longPress(0);
        AlertDialog dialog = latestDialog();
        assertEquals("Report Channel: Alpha News", title(dialog));
        Spinner links = (Spinner) dialog.findViewById(R.id.spinner_1);
        assertEquals(View.VISIBLE, links.getVisibility());
        assertEquals("Link 2 (HD)", links.getAdapter().getItem(1));
        links.setSelection(1);
        ((EditText) dialog.findViewById(R.id.edittext_1)).setText("keeps buffering");
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        // Posting is asynchronous, so the test waits for the success toast before reading the
        // server's record.
        assertTrue(waitFor(() -> "Report submitted successfully".equals(ShadowToast.getTextOfLatestToast())));
        Map<String, String> report = server.reports.get(0);
        assertEquals("1", report.get("c_id"));
        assertEquals("102", report.get("s_id"));
        assertEquals("keeps buffering", report.get("comment"));
        assertEquals("4", report.get("user_id"));

        // The channel at index 2 has no links, yet its report still goes through with c_id 4 and
        // s_id 0.
        longPress(2);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> server.reports.size() == 2));
        assertEquals("4", server.reports.get(1).get("c_id"));
        assertEquals("0", server.reports.get(1).get("s_id"));

        // A channel with one link hides the spinner. With the server stopped, the post fails and
        // the failure toast shows.
        longPress(1);
        assertEquals(View.GONE, latestDialog().findViewById(R.id.spinner_1).getVisibility());
        server.stop();
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> "Failed to submit report".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void requestNeedsANameThenPostsIt() throws Exception {
        drawerItem(R.id.request_channel);
        AlertDialog dialog = latestDialog();
        assertEquals("Channel Request", title(dialog));
        EditText name = (EditText) dialog.findViewById(R.id.edittext_1);
        // A name of only spaces is rejected like an empty one: a toast shows and the dialog stays
        // open.
        name.setText("   ");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("please enter channel name", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // A real name dismisses the dialog at once, and the request then reaches the server with
        // the saved user id.
        name.setText("Sky Ten");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertTrue(waitFor(() -> "Request submitted successfully".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("Sky Ten", server.requests.get(0).get("c_name"));
        assertEquals("4", server.requests.get(0).get("user_id"));

        // With the server down, a later request only yields the failure toast.
        server.stop();
        drawerItem(R.id.request_channel);
        ((EditText) latestDialog().findViewById(R.id.edittext_1)).setText("Sky Eleven");
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> "Failed to submit request".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void drawerItemsOpenTheirPagesAndCloseTheDrawer() throws Exception {
        // The Feedback dialog's positive button opens the app's store page.
        drawerItem(R.id.nav_feedback);
        assertEquals("Feedback", title(latestDialog()));
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.ralravik.livestreaming", nextStarted().getDataString());

        drawerItem(R.id.nav_copyrights);
        WebView page = (WebView) latestDialog().findViewById(R.id.webview_content);
        assertTrue(shadowOf(page).getLastLoadData().data.contains("DISCLAIMER"));
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);

        drawerItem(R.id.nav_about);
        page = (WebView) latestDialog().findViewById(R.id.webview_content);
        assertTrue(shadowOf(page).getLastLoadData().data.contains("App Description"));
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);

        drawerItem(R.id.report_channel);
        assertEquals("Channel Reporting", title(latestDialog()));
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);

        drawerItem(R.id.nav_share);
        Intent share = nextStarted();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.ralravik.livestreaming"));

        drawerItem(R.id.nav_facebook);
        // These two items open the links the server provides in its fbPath and website fields.
        assertEquals(server.fbPath, nextStarted().getDataString());
        drawerItem(R.id.nav_website);
        assertEquals(server.website, nextStarted().getDataString());
        drawerItem(R.id.nav_settings);
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Back first closes an open drawer without finishing the activity; only a second back
        // finishes it.
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        assertTrue(drawerClosed(drawer));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
