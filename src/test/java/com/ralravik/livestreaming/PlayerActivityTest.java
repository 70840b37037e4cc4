/*
 * Opens FullscreenActivity and FullscreenCompatActivity directly with the extras the channel list
 * sends, pointed at a local API server, and runs each through the same user steps in a loop. open
 * builds the intent and waits until the VideoView was given the link with the server's token
 * appended. It then checks that the progress bar is still up and fires the prepared callback by
 * hand, so every test starts from a playing video. The helpers read views by id and advance the
 * main looper, either until it is idle after a click or by a fixed span of fake time, so the
 * delayed hiding of overlays can be checked without real waiting.
 */
package com.ralravik.livestreaming;

import static com.ralravik.livestreaming.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.Map;

import apiserver.ApiServer;

/** FullscreenActivity and FullscreenCompatActivity, each run through the same user steps. */
@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /**
     * The shadowed VideoView only records the path it is given, so this link need not be
     * reachable; open compares the recorded path with this string plus the token.
     */
    private static final String LINK = "http://127.0.0.1:9/live/alpha.m3u8";
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh server. AppConfig's static basePath and creds are set before any
        // activity is built, so the activities created later talk to this server with its first
        // set of credentials.
        server = new ApiServer();
        AppConfig.basePath = server.url();
        AppConfig.creds = server.creds1;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the player as the channel list does, and waits until it has resolved and loaded the link. */
    private ActivityController<? extends Activity> open(Class<? extends Activity> player) throws Exception {
        // streamUrl carries a StreamUrl as JSON text, the same form PlayChannelTest reads back
        // from the intent the channel list starts.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), player)
                .putExtra("channelId", 1).putExtra("channelName", "Alpha News").putExtra("streamId", 102)
                .putExtra("streamUrl", new StreamUrl(102, LINK, 5, "HD", "", "").toJSON().toString());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(player, intent).setup();
        ShadowVideoView video = shadowOf(videoView(controller.get()));
        // The path is set only after the token request returns, so polling is needed. Either
        // setVideoPath or setVideoURI may be the one called, which is why both are checked.
        assertTrue(waitFor(() -> video.getVideoPath() != null || video.getVideoURIString() != null));
        String loaded = video.getVideoPath() != null ? video.getVideoPath() : video.getVideoURIString();
        assertEquals(LINK + server.lastToken, loaded);
        // The progress bar stays visible until the prepared callback, which is called by hand
        // because the shadow never prepares media.
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.progressbar).getVisibility());
        video.getOnPreparedListener().onPrepared(null);
        return controller;
    }

    private static VideoView videoView(Activity activity) {
        return (VideoView) activity.findViewById(R.id.fullscreen_content);
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static int icon(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void clickView(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after the click runs any work the click posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitMillis(long millis) {
        // Advances the paused main looper's clock and runs every task due within the span, with no
        // real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playersPlayAndHandleControlsVolumeAndLock() throws Exception {
        // Both player classes take the same steps; only FullscreenActivity also goes through the
        // stop and restart check.
        for (Class<? extends Activity> player : java.util.Arrays.asList(FullscreenActivity.class, FullscreenCompatActivity.class)) {
            ActivityController<? extends Activity> controller = open(player);
            Activity activity = controller.get();
            VideoView video = videoView(activity);
            assertTrue(video.isPlaying());
            assertEquals(View.GONE, visibility(activity, R.id.progressbar));
            assertEquals(View.VISIBLE, visibility(activity, R.id.relativelayout_controls));
            // 2600 ms of looper time is enough for the controls to hide on their own after
            // playback starts.
            waitMillis(2600);
            assertEquals(View.GONE, visibility(activity, R.id.relativelayout_controls));

            // A touch on the video brings the controls back.
            video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
            assertEquals(View.VISIBLE, visibility(activity, R.id.relativelayout_controls));

            clickView(activity, R.id.imageview_play_pause);
            assertFalse(video.isPlaying());
            assertEquals(R.drawable.ic_play_circle_filled_black_24dp, icon(activity, R.id.imageview_play_pause));
            clickView(activity, R.id.imageview_play_pause);
            assertTrue(video.isPlaying());
            assertEquals(R.drawable.ic_pause_circle_filled_black_24dp, icon(activity, R.id.imageview_play_pause));
            if (player == FullscreenActivity.class) {
                // Stopping FullscreenActivity leaves the video paused, and restarting and resuming
                // it plays again.
                controller.pause().stop();
                assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
                controller.restart().resume();
                assertTrue(video.isPlaying());
            }

            AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            // Volume 6 is set first so the toggle has a value to restore: the first click mutes to
            // 0 and the second brings back 6.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
            clickView(activity, R.id.imageview_volume);
            assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            clickView(activity, R.id.imageview_volume);
            assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

            // Locking swaps the controls for the unlock overlay, which hides again after the same
            // delay.
            clickView(activity, R.id.imageview_lock);
            assertEquals(View.GONE, visibility(activity, R.id.relativelayout_controls));
            assertEquals(View.VISIBLE, visibility(activity, R.id.relativelayout_unlock));
            waitMillis(2600);
            assertEquals(View.GONE, visibility(activity, R.id.relativelayout_unlock));
            // While the player is locked, back does not finish the activity; it shows the unlock
            // overlay again and keeps the controls hidden.
            activity.onBackPressed();
            assertFalse(activity.isFinishing());
            assertEquals(View.VISIBLE, visibility(activity, R.id.relativelayout_unlock));
            assertEquals(View.GONE, visibility(activity, R.id.relativelayout_controls));
            clickView(activity, R.id.imageview_unlock);
            assertEquals(View.VISIBLE, visibility(activity, R.id.relativelayout_controls));
            // After unlocking, back finishes the activity, and destroy releases it before the next
            // player class is tried.
            activity.onBackPressed();
            assertTrue(activity.isFinishing());
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void playbackErrorOffersAReportThatClosesThePlayer() throws Exception {
        // The user id is saved so the report sent on error can carry it.
        preferences().edit().putInt("user_id", 9).apply();
        for (Class<? extends Activity> player : java.util.Arrays.asList(FullscreenActivity.class, FullscreenCompatActivity.class)) {
            // Reports are cleared on each pass, so get(0) is always the report from the current
            // player.
            server.reports.clear();
            Activity activity = open(player).get();
            ShadowVideoView video = shadowOf(videoView(activity));

            ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The original network info is kept so it can be restored after the no-network error.
            android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
            shadowOf(connectivity).setActiveNetworkInfo(null);
            // With no network, the error (what 1, extra -1004) only toasts: no dialog appears and
            // the player stays open.
            video.getOnErrorListener().onError(null, 1, -1004);
            assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
            assertNull(latestDialog());
            assertFalse(activity.isFinishing());

            shadowOf(connectivity).setActiveNetworkInfo(network);
            // With the network back, the same error opens the Sorry dialog. Its negative button
            // sends the report and closes the player, so the test polls until the activity is
            // finishing.
            video.getOnErrorListener().onError(null, 1, -1004);
            assertEquals("Sorry", title(latestDialog()));
            click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
            assertTrue(waitFor(activity::isFinishing));
            // The report carries the channel and stream ids from the intent, the error's what and
            // extra codes, and the saved user id.
            Map<String, String> report = server.reports.get(0);
            assertEquals("1", report.get("c_id"));
            assertEquals("102", report.get("s_id"));
            assertEquals("1", report.get("what"));
            assertEquals("-1004", report.get("extra"));
            assertEquals("9", report.get("user_id"));
            assertEquals("Report submitted successfully", ShadowToast.getTextOfLatestToast());
        }
    }
}
