/*
 * Gives the Robolectric tests one place to start the local HTTP server that answers the app's
 * requests. The helpers build channel-list JSON in the shape the app parses, drive the main looper
 * until background work lands, and read the grid and dialogs back as plain values. The JSON
 * builders nest: stream feeds channel, channel feeds channelList, and sampleChannels fixes the
 * data most tests assert against.
 */
package com.ralravik.livestreaming;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/** Shared helpers for the tests: the API stand-in, channel data, waiting and dialogs. */
class AppTestSupport {

    /**
     * Starts the API stand-in and points the Backendless stand-in at it, and the JVM's HTTP proxy,
     * through which LinkFetcher reaches its decoder.
     */
    static ApiServer startServer(String channelList) throws Exception {
        ApiServer server = new ApiServer();
        // Tests may replace channelList after start to change later answers, as the update-prompt
        // test does.
        server.channelList = channelList;
        System.setProperty("backendless.url", server.root());
        // Routing plain HTTP requests through the server's port lets it answer requests addressed
        // to other hosts too.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return server;
    }

    static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Runs the main looper, and the clock in 25 ms steps for delayed work on other loopers, until
     * the condition holds, for at most about five seconds.
     */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 200 rounds, and each round advances the main looper clock by 25 ms. If the
        // condition still fails, the round then sleeps 25 ms of real time, so the wait ends after
        // roughly five seconds, and false means the condition never held.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (condition.getAsBoolean()) {
                return true;
            }
            // The real sleep gives threads outside the looper, such as HTTP calls, time to finish.
            Thread.sleep(25);
        }
        return false;
    }

    static JSONObject stream(int id, String url, int token, String quality) throws Exception {
        return new JSONObject().put("stream_id", id).put("stream_url", url).put("token", token)
                .put("quality", quality).put("referer", "").put("user_agent", "");
    }

    static JSONObject channel(int id, String name, int categoryId, String categoryName, int countryId,
                              String countryName, JSONObject... streams) throws Exception {
        // The logo URL points at a local port, so image loads in the grid reach no outside host.
        return new JSONObject().put("c_id", id).put("c_name", name).put("logo_url", "http://127.0.0.1:9/logo.png")
                .put("cat_id", categoryId).put("cat_name", categoryName).put("country_id", countryId)
                .put("country_name", countryName).put("stream_list", new JSONArray(java.util.Arrays.asList(streams)));
    }

    /** A channel-list answer with the categories of the channels, in order of first use. */
    static JSONObject channelList(int versionCode, JSONObject... channels) throws Exception {
        JSONArray categories = new JSONArray();
        // seen is a comma-wrapped list of ids, so contains matches whole ids: after 10 it is
        // ",10,", and ",1," would not match inside it.
        StringBuilder seen = new StringBuilder(",");
        for (JSONObject channel : channels) {
            if (!seen.toString().contains("," + channel.getInt("cat_id") + ",")) {
                seen.append(channel.getInt("cat_id")).append(",");
                categories.put(new JSONObject().put("cat_id", channel.getInt("cat_id")).put("cat_name", channel.getString("cat_name")));
            }
        }
        // The update-prompt test sends 20 here and gets the prompt; the sample's 19 gets none.
        return new JSONObject().put("categories_list", categories).put("channels_list", new JSONArray(java.util.Arrays.asList(channels)))
                .put("app_version", new JSONObject().put("version_code", versionCode));
    }

    /** Two categories, three countries; "Alpha News" has two streams, "Token TV" needs a token. */
    static JSONObject sampleChannels() throws Exception {
        // Channel order matters: Delta News comes last, so the News tab shows a Pakistan run and
        // then a UK run, and Token TV's token 5 takes the token path.
        return channelList(19,
                channel(1, "Alpha News", 10, "News", 92, "Pakistan",
                        stream(101, "http://127.0.0.1:9/alpha-sd.m3u8", 0, "SD"), stream(102, "http://127.0.0.1:9/alpha-hd.m3u8", 0, "HD")),
                channel(2, "Beta News", 10, "News", 92, "Pakistan", stream(201, "http://127.0.0.1:9/beta.m3u8", 0, "null")),
                channel(3, "Gamma Sports", 20, "Sports", 91, "India", stream(301, "http://127.0.0.1:9/gamma.m3u8", 0, "")),
                channel(5, "Token TV", 20, "Sports", 91, "India", stream(501, "http://127.0.0.1:9/tokened.m3u8", 5, "HD")),
                channel(4, "Delta News", 10, "News", 44, "UK"));
    }

    /** The grid as "Country: channel, channel | Country: channel". */
    static String describe(StickyGridHeadersGridView grid) {
        // The grid wraps the adapter it is given, so the wrapper is unwrapped to reach the
        // ChannelsAdapter and its per-header counts.
        ChannelsAdapter adapter = (ChannelsAdapter) ((StickyGridHeadersBaseAdapterWrapper) grid.getAdapter()).getWrappedAdapter();
        StringBuilder text = new StringBuilder();
        int position = 0;
        for (int header = 0; header < adapter.getNumHeaders(); header++) {
            TextView headerView = (TextView) adapter.getHeaderView(header, null, grid);
            text.append(header == 0 ? "" : " | ").append(headerView.getText()).append(":");
            // position carries across headers because the channels of one header are consecutive
            // in channelList, so header runs and item indexes advance together.
            for (int i = 0; i < adapter.getCountForHeader(header); i++, position++) {
                text.append(i == 0 ? " " : ", ").append(((Channel) adapter.getItem(position)).getName());
            }
        }
        return text.toString();
    }

    /** The grid position (headers and fillers counted) of channel number index. */
    static int gridPosition(StickyGridHeadersGridView grid, int index) {
        // Scans the wrapper's positions, which include header and filler cells, for the item id
        // equal to the channel index; ChannelsAdapter gives each channel its index as its id.
        for (int p = 0; p < grid.getAdapter().getCount(); p++) {
            if (grid.getAdapter().getItemId(p) == index) {
                return p;
            }
        }
        throw new AssertionError("no channel " + index);
    }

    static void clickChannel(StickyGridHeadersGridView grid, int index) {
        int position = gridPosition(grid, index);
        grid.performItemClick(null, position, index);
        // Idling the main looper runs the work that the click posts before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when the latest dialog is closed or is not an AlertDialog, so tests can
        // assert that no dialog is open.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    static String message(Dialog dialog) {
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
