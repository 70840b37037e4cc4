/*
 * Checks two independent parts: the push receiver that turns a broadcast push into a notification,
 * and the Utils helpers that rebuild channels and streams from the JSON cached in preferences.
 * push sends a broadcast shaped like a push message, and the test counts notifications in
 * Robolectric's notification manager, polling because a notification with an image appears only
 * after a download. An in-process JDK HTTP server serves a tiny PNG, so the picture path is
 * checked with a reachable image, a missing one, and a message without text. The cache test writes
 * the cache string directly and reads it back through Utils, including a cache that cannot be
 * parsed.
 */
package com.ralravik.livestreaming;

import static com.ralravik.livestreaming.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

/** Push notifications (PushReceiver) and the cached-channel helpers (Utils). */
@RunWith(RobolectricTestRunner.class)
public class PushAndCacheTest {

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * Only the ticker and message vary; the title and text are fixed, so any text or fallback
     * notification shows "Final at nine" as its body.
     */
    private static void push(String ticker, String message) {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("android-ticker-text", ticker)
                .putExtra("android-content-title", "Match tonight")
                .putExtra("android-content-text", "Final at nine")
                .putExtra("message", message);
        RuntimeEnvironment.getApplication().sendBroadcast(push);
    }

    @Test
    public void pushPostsTextOrPictureNotificationsAndNothingWithoutTicker() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A message that is not JSON becomes a text notification whose big text equals the content
        // text.
        push("Match", "plain words");
        assertTrue(waitFor(() -> notifications().size() == 1));
        Notification text = notifications().getAllNotifications().get(0);
        assertEquals("Match tonight", text.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Final at nine", text.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Final at nine", text.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // Port 0 lets the system pick a free port, which is read back below to build the image
        // URLs.
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4 by 4 PNG is enough for the decoder to yield a bitmap.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        images.createContext("/banner.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png.toByteArray());
            }
        });
        images.start();
        String site = "http://127.0.0.1:" + images.getAddress().getPort();
        try {
            // A JSON message with image_url and text yields a picture notification that uses the
            // text as its summary.
            push("Match", new JSONObject().put("image_url", site + "/banner.png").put("text", "See the banner").toString());
            // Garbage is collected while waiting: the pending image load must outlive onMessage.
            assertTrue(waitFor(() -> { System.gc(); return notifications().size() == 2; }));
            Notification picture = notifications().getAllNotifications().get(1);
            assertEquals("See the banner", picture.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
            assertTrue(picture.extras.containsKey(Notification.EXTRA_PICTURE));

            // An unregistered path gets a 404 from the JDK server, so no picture is attached and
            // the notification falls back to big text with the fixed content text.
            push("Match", new JSONObject().put("image_url", site + "/missing.png").put("text", "No banner").toString());
            assertTrue(waitFor(() -> notifications().size() == 3));
            Notification fallback = notifications().getAllNotifications().get(2);
            assertFalse(fallback.extras.containsKey(Notification.EXTRA_PICTURE));
            assertEquals("Final at nine", fallback.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

            // Without a text key, even a reachable image produces a notification without a
            // picture.
            push("Match", new JSONObject().put("image_url", site + "/banner.png").toString());
            assertTrue(waitFor(() -> notifications().size() == 4));
            assertFalse(notifications().getAllNotifications().get(3).extras.containsKey(Notification.EXTRA_PICTURE));
        } finally {
            images.stop(0);
        }

        // A null or empty ticker must post nothing. Polling a condition that never holds gives any
        // pending work the full wait before the count is checked to still be 4.
        push(null, "plain words");
        push("", "plain words");
        waitFor(() -> false);
        assertEquals(4, notifications().size());
        // The tap intent of the first notification was created by the app's own package.
        assertEquals(app.getPackageName(), notifications().getAllNotifications().get(0).contentIntent.getCreatorPackage());
    }

    @Test
    public void cachedChannelsAndStreamsWithDefaults() throws Exception {
        // A stream with only stream_url exercises the default of every other field.
        JSONObject bare = new JSONObject().put("stream_url", "http://127.0.0.1:9/bare.m3u8");
        // Channel 1 holds one full stream and the bare one, and channel 3 has no streams.
        String cache = channelList(19,
                channel(1, "Alpha News", 10, "News", 92, "Pakistan", stream(101, "http://127.0.0.1:9/a.m3u8", 5, "HD"), bare),
                channel(3, "Gamma Sports", 20, "Sports", 91, "India")).toString();
        preferences().edit().putString("channelCache", cache).apply();
        Context context = RuntimeEnvironment.getApplication();

        List<Channel> channels = Utils.getChannelList(context);
        assertEquals(2, channels.size());
        Channel alpha = channels.get(0);
        assertEquals(1, alpha.getChannelId());
        assertEquals("Alpha News", alpha.getName());
        assertEquals(10, alpha.getCategory().getCategoryId());
        assertEquals("News", alpha.getCategory().getCategoryName());
        assertEquals(92, alpha.getCountry().getCountryId());
        assertEquals("Sports", channels.get(1).getCategory().getCategoryName());
        StreamUrl full = alpha.getStreamUrlList().get(0);
        assertEquals(101, full.getStreamId());
        assertEquals(5, full.getToken());
        assertEquals("HD", full.getQuality());
        // Missing fields come back as id 0, token 0, an empty referer and user agent, and a
        // quality of the text "null" rather than a null reference.
        StreamUrl defaults = alpha.getStreamUrlList().get(1);
        assertEquals(0, defaults.getStreamId());
        assertEquals("http://127.0.0.1:9/bare.m3u8", defaults.getUrl());
        assertEquals("null", defaults.getQuality());
        assertEquals(0, defaults.getToken());
        assertEquals("", defaults.getReferer());
        assertEquals("", defaults.getUserAgent());

        // Streams are looked up by channel id: 1 gives both streams, while 3 (no streams) and 99
        // (absent) give empty lists.
        List<StreamUrl> streams = Utils.getStreamUrlList(context, 1);
        assertEquals(2, streams.size());
        assertEquals("http://127.0.0.1:9/a.m3u8", streams.get(0).getUrl());
        assertEquals("null", streams.get(1).getQuality());
        assertTrue(Utils.getStreamUrlList(context, 3).isEmpty());
        assertTrue(Utils.getStreamUrlList(context, 99).isEmpty());

        // A channel holding only c_id cannot be parsed, so the helper returns an empty list,
        // removes the cache and toasts. The second call then finds no cache and returns an empty
        // list too.
        preferences().edit().putString("channelCache", "{\"channels_list\": [{\"c_id\": 1}]}").apply();
        assertTrue(Utils.getChannelList(context).isEmpty());
        assertNull(preferences().getString("channelCache", null));
        assertEquals("please restart the app", ShadowToast.getTextOfLatestToast());
        assertTrue(Utils.getChannelList(context).isEmpty());
    }
}
