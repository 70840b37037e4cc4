/*
 * Covers finding channels through the toolbar search and the search results screen, and how
 * settings choices change the main screen's later behaviour. Before each test the tutorial is
 * marked seen, a local API server serves the sample channels and a loaded MainActivity is opened.
 * results builds SearchResultsActivity from an intent, either a search carrying a query or a view
 * carrying a channel id. The settings test edits the preferences through SettingsActivity and then
 * checks that a channel tap and a new MainActivity follow them.
 */
package com.ralravik.livestreaming;

import static com.ralravik.livestreaming.AppTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.ListPreference;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apiserver.ApiServer;

/** Toolbar search with SearchResultsActivity, and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SearchAndSettingsTest {

    private ApiServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        preferences().edit().putBoolean("tutorial-a", true).apply();
        server = startServer(sampleChannels().toString());
        activity = MainActivityTest.startLoaded();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static SearchResultsActivity results(Intent intent) {
        return Robolectric.buildActivity(SearchResultsActivity.class, intent).setup().get();
    }

    @Test
    public void toolbarSearchSuggestsCachedChannelsByPrefixFromTwoLetters() {
        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
        // One letter gives no suggestion cursor at all. From two letters on, the match is a
        // case-insensitive prefix of the channel name, so "aL" finds Alpha News and "ne" finds
        // nothing, although "News" appears in several names.
        search.setQuery("a", false);
        assertNull(search.getSuggestionsAdapter().getCursor());

        search.setQuery("aL", false);
        Cursor suggestions = search.getSuggestionsAdapter().getCursor();
        assertEquals(1, suggestions.getCount());
        suggestions.moveToFirst();
        assertEquals("Alpha News", suggestions.getString(suggestions.getColumnIndex("channelName")));
        // The suggestion's intent data is the channel id as text; a view intent such as the one
        // built below turns it back into a single-channel result.
        assertEquals("1", suggestions.getString(suggestions.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));

        search.setQuery("ne", false);
        assertEquals(0, search.getSuggestionsAdapter().getCursor().getCount());
    }

    @Test
    public void resultsListMatchesByCountryOrSayNothingFoundAndATapPlays() throws Exception {
        SearchResultsActivity found = results(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "NEWS"));
        StickyGridHeadersGridView grid = (StickyGridHeadersGridView) found.findViewById(R.id.gridview_channels);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // "NEWS" matches names case-insensitively and leaves Gamma Sports out, and describe
        // renders each country heading with its channels.
        assertEquals("UK: Delta News | Pakistan: Alpha News, Beta News", describe(grid));

        preferences().edit().putString("default_player", "2").apply();
        // Grid index 2 counts across groups: Delta News is 0, Alpha News 1 and Beta News 2. The
        // tap therefore plays channel 2 with its single stream 201 in FullscreenCompatActivity.
        clickChannel(grid, 2);
        Intent player = nextStarted();
        assertEquals(FullscreenCompatActivity.class.getName(), player.getComponent().getClassName());
        assertEquals(2, player.getIntExtra("channelId", 0));
        assertEquals(201, player.getIntExtra("streamId", 0));

        // No match shows the message with the query in quotes and hides the grid.
        SearchResultsActivity none = results(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "zzz"));
        assertEquals("No results found for \"zzz\"", ((TextView) none.findViewById(R.id.textview_1)).getText().toString());
        assertEquals(View.GONE, none.findViewById(R.id.gridview_channels).getVisibility());

        SearchResultsActivity picked = results(new Intent(Intent.ACTION_VIEW, Uri.parse("3")));
        assertEquals("India: Gamma Sports", describe((StickyGridHeadersGridView) picked.findViewById(R.id.gridview_channels)));
    }

    @Test
    public void settingsChoicesAreWhatTheAppReadsNext() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent settingsIntent = nextStarted();
        assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        ListPreference player = (ListPreference) settings.findPreference("default_player");
        // The player values are the ones the channel taps read. first_tab lists None plus each
        // category, with the category id as the value (News 10, Sports 20).
        assertArrayEquals(new CharSequence[]{"-1", "0", "1", "2", "3"}, player.getEntryValues());
        ListPreference firstTab = (ListPreference) settings.findPreference("first_tab");
        assertArrayEquals(new CharSequence[]{"None", "News", "Sports"}, firstTab.getEntries());
        assertArrayEquals(new CharSequence[]{"-1", "10", "20"}, firstTab.getEntryValues());
        // setValue persists the choice to the shared preferences, so the next tap and the next
        // MainActivity see it.
        player.setValue("3");
        firstTab.setValue("20");

        // With "3" saved, Beta News opens FullscreenActivity with no chooser.
        clickChannel(MainActivityTest.grid(activity, 0), 1);
        assertNull(latestDialog());
        assertEquals(FullscreenActivity.class.getName(), nextStarted().getComponent().getClassName());

        MainActivity next = MainActivityTest.startLoaded();
        // first_tab 20 makes a freshly started MainActivity open on page 1, the Sports tab.
        assertEquals(1, ((ViewPager) next.findViewById(R.id.container)).getCurrentItem());
    }
}
