package com.ralravik.livestreaming;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's settings, kept in the default shared preferences: the default player and the tab
 * MainActivity opens on.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // The first tab can be none ("-1") or any category found in the channel cache.
        List<String> entries = new ArrayList<>();
        List<String> values = new ArrayList<>();
        entries.add(getString(R.string.first_tab_none));
        // "-1" is the stored value for no first tab; any other value is a category id as a string.
        values.add("-1");
        // Categories appear in order of first use in the cache, each id once; with an empty cache
        // only "none" is offered.
        for (Channel channel : Utils.getChannelList(this)) {
            String categoryId = String.valueOf(channel.getCategory().getCategoryId());
            if (!values.contains(categoryId)) {
                entries.add(channel.getCategory().getCategoryName());
                values.add(categoryId);
            }
        }
        ListPreference firstTab = (ListPreference) findPreference(getString(R.string.key_first_tab));
        firstTab.setEntries(entries.toArray(new String[0]));
        // Entries and values stay index-aligned because both lists always grow together.
        firstTab.setEntryValues(values.toArray(new String[0]));
    }
}
