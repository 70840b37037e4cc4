/*
 * Runs MainActivity against the local API server serving the sample channels, with the tutorial
 * flag set so the intro never runs. The tests cover tabs and grids built from the answer and the
 * cache that fills tabs before an answer. They also cover failure paths, the first-tab setting,
 * user registration, and the update prompt chained to two news dialogs whose views are counted
 * once per id.
 */
package com.ralravik.livestreaming;

import static com.ralravik.livestreaming.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        // Without this flag MainActivity starts the intro and finishes, as IntroActivityTest
        // shows.
        preferences().edit().putBoolean("tutorial-a", true).apply();
        server = startServer(sampleChannels().toString());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static int tabCount(MainActivity activity) {
        return ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount();
    }

    /**
     * Fragments carry a 1-based section_number, so tab n is found at section n + 1.
     */
    static StickyGridHeadersGridView grid(MainActivity activity, int tab) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MainActivity.PlaceholderFragment
                    && fragment.getArguments().getInt("section_number") == tab + 1) {
                return (StickyGridHeadersGridView) fragment.getView();
            }
        }
        return null;
    }

    static MainActivity startLoaded() throws InterruptedException {
        final MainActivity activity = start();
        assertTrue(waitFor(() -> tabCount(activity) > 0 && activity.findViewById(R.id.relativelayout_status).getVisibility() == View.GONE));
        return activity;
    }

    @Test
    public void channelListGivesATabPerCategoryWithChannelsUnderCountries() throws Exception {
        MainActivity activity = startLoaded();

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("News", tabs.getTabAt(0).getText());
        assertEquals("Sports", tabs.getTabAt(1).getText());
        // Delta News is last in the answer, yet it appears in the News tab under its own UK header
        // after the Pakistan run.
        assertEquals("Pakistan: Alpha News, Beta News | UK: Delta News", describe(grid(activity, 0)));
        assertEquals("India: Gamma Sports, Token TV", describe(grid(activity, 1)));
        // The cache keeps the answer text exactly as it was received.
        assertEquals(server.channelList, preferences().getString("channelCache", null));
        assertEquals(View.GONE, activity.findViewById(R.id.progressbar).getVisibility());
        assertEquals(server.creds1, AppConfig.creds);
        // The first list request sends check 1 and the app's version 19.
        assertEquals("1", server.listRequests.get(0).get("check"));
        assertEquals("19", server.listRequests.get(0).get("version"));
    }

    @Test
    public void laterStartShowsTheCacheBeforeAnyAnswer() throws Exception {
        startLoaded();
        // From here every request fails, so anything the second activity shows must come from the
        // cache the first one wrote.
        server.failing = true;

        MainActivity second = start();

        // Checked right after start, before any looper run, so these tabs come from the cache.
        assertEquals(2, tabCount(second));
        assertTrue(waitFor(() -> second.findViewById(R.id.relativelayout_status).getVisibility() == View.GONE));
        assertEquals(2, tabCount(second));
        // A failed refresh with a cache present shows no error text.
        assertEquals(View.GONE, second.findViewById(R.id.textview_error).getVisibility());
    }

    @Test
    public void fetchFailureWithoutCacheShowsTheErrorText() throws Exception {
        server.failing = true;
        MainActivity activity = start();

        assertTrue(waitFor(() -> activity.findViewById(R.id.textview_error).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, activity.findViewById(R.id.progressbar).getVisibility());
        assertEquals(0, tabCount(activity));
    }

    @Test
    public void backendlessFaultShowsErrorFetchingData() throws Exception {
        // A Backendless URL the server does not serve ends in a toast before any channel-list
        // request is made.
        System.setProperty("backendless.url", server.root() + "/missing");
        start();

        assertTrue(waitFor(() -> "error fetching data".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(server.listRequests.isEmpty());
    }

    @Test
    public void firstTabSettingSelectsItsTab() throws Exception {
        // Category 20 is Sports, the second tab, so the pager starts at index 1.
        preferences().edit().putString("first_tab", "20").apply();
        MainActivity activity = startLoaded();

        assertEquals(1, ((ViewPager) activity.findViewById(R.id.container)).getCurrentItem());
    }

    @Test
    public void answerWithFewerCategoriesThanTheCacheReplacesTheTabs() throws Exception {
        // The cached list has a Kids category that the answer lacks, and first_tab names it; the
        // answer's two categories replace the cached three.
        preferences().edit().putString("first_tab", "30").putString("channelCache", channelList(19,
                channel(1, "Alpha News", 10, "News", 92, "Pakistan"), channel(3, "Gamma Sports", 20, "Sports", 91, "India"),
                channel(6, "Toon Time", 30, "Kids", 91, "India")).toString()).apply();
        MainActivity activity = startLoaded();

        assertEquals(2, tabCount(activity));
        // The Sports grid now holds the answer's channels, including Token TV, which the cache did
        // not have.
        assertEquals("India: Gamma Sports, Token TV", describe(grid(activity, 1)));
    }

    @Test
    public void registrationStoresTheUserIdThatLaterRequestsCarry() throws Exception {
        startLoaded();
        // Registration finishes after the tabs load, so the stored id is awaited separately.
        assertTrue(waitFor(() -> preferences().getInt("user_id", 0) != 0));

        Map<String, String> user = server.users.get(0);
        assertEquals(preferences().getString("device_id", null), user.get("device_id"));
        assertNotNull(user.get("device_name"));
        assertEquals("35", user.get("api_level"));
        assertEquals("2.4 (19)", user.get("version"));
        // The first list request goes out before registration has stored an id.
        assertNull(server.listRequests.get(0).get("user_id"));

        startLoaded();
        // The second activity's request carries the stored id, and no second user is registered.
        assertTrue(waitFor(() -> server.listRequests.size() == 2));
        assertEquals(String.valueOf(preferences().getInt("user_id", 0)), server.listRequests.get(1).get("user_id"));
        assertEquals(1, server.users.size());
    }

    @Test
    public void updatePromptLeadsToNewsShownOncePerId() throws Exception {
        JSONObject list = sampleChannels();
        // Version code 20 is above the app's 19, which brings up the update prompt.
        list.put("app_version", new JSONObject().put("version_code", 20));
        list.put("news", new JSONObject().put("n_id", 7).put("title", "Big news").put("text", "Something new"));
        list.put("personal_news", new JSONObject().put("n_id", 3).put("title", "For you").put("text", "Just you"));
        server.channelList = list.toString();

        startLoaded();
        assertEquals("Update Available", title(latestDialog()));
        // Declining the update leads to the general news, and confirming that leads to the
        // personal news.
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Big news", title(latestDialog()));
        assertEquals("Something new", message(latestDialog()));
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("For you", title(latestDialog()));
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(waitFor(() -> Integer.valueOf(1).equals(server.newsViews.get("7"))
                && Integer.valueOf(1).equals(server.personalNewsViews.get("3"))));

        // On the next start the prompt shows again, but both news items were already seen, so
        // declining leaves no dialog.
        startLoaded();
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertNull(latestDialog());

        MainActivity third = startLoaded();
        // Accepting the update opens the store page for the app's package.
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(third).getNextStartedActivity();
        assertEquals("market://details?id=com.ralravik.livestreaming", store.getDataString());
        // No news id other than 7 has been counted.
        assertFalse(server.newsViews.size() > 1);
    }
}
