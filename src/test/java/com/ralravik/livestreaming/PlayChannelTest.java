/*
 * Drives channel taps on the main screen against a local API server and checks where each tap
 * leads, depending on the saved default_player preference. Depending on the channel and that
 * preference, a tap leads to a link picker for channels with several streams, the player chooser
 * when nothing is saved, one of the two in-app player activities, an outside player app or its
 * install prompt, or a toast when there is nothing to play. setUp marks the tutorial as seen,
 * starts the server with the sample channels and opens a loaded MainActivity before each test, and
 * tearDown stops the server. setPlayer and installApp change state between taps, so later taps in
 * the same test see the earlier changes.
 */
package com.ralravik.livestreaming;

import static com.ralravik.livestreaming.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class PlayChannelTest {

    private ApiServer server;
    private MainActivity activity;
    private StickyGridHeadersGridView news;

    @Before
    public void setUp() throws Exception {
        // The flag is written before the activity is built so that its startup already reads it.
        preferences().edit().putBoolean("tutorial-a", true).apply();
        server = startServer(sampleChannels().toString());
        activity = MainActivityTest.startLoaded();
        // Grid 0 is the first tab: index 0 is Alpha News with two links, index 1 is Beta News with
        // one link, and index 2 has none, as the tests below assert.
        news = MainActivityTest.grid(activity, 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Writes the value the app reads as the default player. The tests show that "-1" leaves the
     * chooser, "0" and "1" pick outside apps, "2" opens FullscreenCompatActivity and "3" opens
     * FullscreenActivity.
     */
    private static void setPlayer(String player) {
        preferences().edit().putString("default_player", player).apply();
    }

    /**
     * Registers an activity for a VIEW intent of an m3u8 link addressed to the package in
     * Robolectric's package manager, so the app sees that package as installed; starting it only
     * records the intent.
     */
    private static void installApp(String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://streamer.example/xtv/playlist.m3u8")).setPackage(packageName);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Player";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    @Test
    public void severalStreamsOfferLinksAndTheSavedInAppPlayerGetsTheChosenOne() throws Exception {
        // With "3" saved and two links on Alpha News, a link list appears first. Picking item 1
        // (Link 2 (HD)) must carry stream 102 and its HD URL, serialized as JSON in the streamUrl
        // extra.
        setPlayer("3");
        clickChannel(news, 0);

        AlertDialog links = latestDialog();
        assertEquals("Link 1 (SD)", links.getListView().getAdapter().getItem(0));
        assertEquals("Link 2 (HD)", links.getListView().getAdapter().getItem(1));
        shadowOf(links.getListView()).performItemClick(1);

        Intent player = nextStarted();
        assertEquals(FullscreenActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(1, player.getIntExtra("channelId", 0));
        assertEquals("Alpha News", player.getStringExtra("channelName"));
        assertEquals(102, player.getIntExtra("streamId", 0));
        assertEquals("http://127.0.0.1:9/alpha-hd.m3u8", new JSONObject(player.getStringExtra("streamUrl")).getString("url"));

        // Beta News has a single link, so with "2" saved the tap goes straight to
        // FullscreenCompatActivity with stream 201 and no dialog.
        setPlayer("2");
        clickChannel(news, 1);
        player = nextStarted();
        assertEquals(FullscreenCompatActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(201, player.getIntExtra("streamId", 0));
    }

    @Test
    public void playerChooserSavesOnlyAnAlwaysChoice() throws Exception {
        // No default is saved in this test, so the tap opens the chooser.
        clickChannel(news, 1);
        AlertDialog chooser = latestDialog();
        assertEquals("Choose Player", title(chooser));

        // The positive button with no player selected only toasts; the dialog stays open and
        // nothing starts.
        click(chooser, DialogInterface.BUTTON_POSITIVE);
        assertEquals("please select a player", ShadowToast.getTextOfLatestToast());
        assertTrue(chooser.isShowing());
        assertNull(nextStarted());

        // The negative button plays once with the picked player (imageview_4 gives
        // FullscreenActivity) but leaves the preference at "-1".
        chooser.findViewById(R.id.imageview_4).performClick();
        click(chooser, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(FullscreenActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("-1", preferences().getString("default_player", "-1"));

        clickChannel(news, 1);
        chooser = latestDialog();
        // The positive button with imageview_3 plays in FullscreenCompatActivity, saves "2" for
        // later taps and dismisses the chooser.
        chooser.findViewById(R.id.imageview_3).performClick();
        click(chooser, DialogInterface.BUTTON_POSITIVE);
        assertEquals(FullscreenCompatActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("2", preferences().getString("default_player", "-1"));
        assertTrue(!chooser.isShowing());
    }

    @Test
    public void outsidePlayersGetTheResolvedLinkOrANotInstalledDialog() throws Exception {
        // The outside player for "0" is not installed yet, so the tap shows the Important dialog,
        // whose positive button opens the store page of that package.
        setPlayer("0");
        clickChannel(news, 1);
        AlertDialog important = latestDialog();
        assertEquals("Important", title(important));
        assertTrue(message(important).startsWith("MX Player is selected as the default player"));
        click(important, DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.mxtech.videoplayer.ad", nextStarted().getDataString());

        // Once the package is installed, the tap sends the resolved Beta News link, with the
        // channel name as the title extra, straight to that package.
        installApp("com.mxtech.videoplayer.ad");
        clickChannel(news, 1);
        Intent mx = nextStarted();
        assertEquals("com.mxtech.videoplayer.ad", mx.getPackage());
        assertEquals("http://127.0.0.1:9/beta.m3u8", mx.getDataString());
        assertEquals("Beta News", mx.getStringExtra("title"));

        // With both packages present, the tap goes to the second one registered here.
        installApp("com.mxtech.videoplayer.pro");
        clickChannel(news, 1);
        assertEquals("com.mxtech.videoplayer.pro", nextStarted().getPackage());

        // The app for "1" is missing, so its dialog's neutral button leads to SettingsActivity.
        setPlayer("1");
        clickChannel(news, 1);
        click(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(SettingsActivity.class.getName(), nextStarted().getComponent().getClassName());

        installApp("org.videolan.vlc");
        // The channel tapped in the second tab has a link that gains the server's token, so the
        // start follows an asynchronous request. waitFor polls until an activity is started, and
        // the data must be the link followed by server.lastToken.
        clickChannel(MainActivityTest.grid(activity, 1), 1);
        assertTrue(waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        Intent vlc = nextStarted();
        assertEquals("org.videolan.vlc", vlc.getPackage());
        assertEquals("http://127.0.0.1:9/tokened.m3u8" + server.lastToken, vlc.getDataString());
    }

    @Test
    public void noLinksOrNoConnectionOnlyToast() throws Exception {
        // A saved in-app player rules out the chooser, so the channel without streams only shows
        // the missing-link toast.
        setPlayer("3");
        clickChannel(news, 2);
        assertEquals("no links available", ShadowToast.getTextOfLatestToast());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connection check fail before any link is resolved: there
        // is only a toast, with no activity and no dialog.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        clickChannel(news, 1);
        assertEquals("no internet connection", ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
        assertSame(null, latestDialog());
    }
}
