/*
 * Checks the first-run path. With no tutorial flag, MainActivity hands off to IntroActivity and
 * finishes, and the tour pages forward to its last page. Done then records the tutorial, clears
 * the cache, resets the user id and default player, and returns to MainActivity.
 */
package com.ralravik.livestreaming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Test
    public void firstRunOpensTourAndDoneSavesTheTutorialAndOpensMain() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ralravik.livestreaming");
        // No preferences are set here, so this launch is a first run.
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(main.isFinishing());

        // The intent that MainActivity started is reused to build the tour.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, started).setup().get();
        ViewPager pager = (ViewPager) intro.findViewById(R.id.container);
        View forward = intro.findViewById(R.id.imageview_forward);
        assertEquals(7, pager.getAdapter().getCount());
        // Six forward clicks walk pages 0 to 6; the arrow must be visible before each click and
        // gone on the last page.
        for (int page = 1; page < 7; page++) {
            assertEquals(View.VISIBLE, forward.getVisibility());
            forward.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, pager.getCurrentItem());
        }
        assertEquals(View.GONE, forward.getVisibility());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(intro);
        // Seeds a cache and a user id so the assertions below can see Done remove the cache and
        // reset the id to 0.
        preferences.edit().putString("channelCache", "{}").putInt("user_id", 5).apply();
        intro.findViewById(R.id.imageview_done).performClick();

        assertTrue(preferences.getBoolean("tutorial-a", false));
        assertFalse(preferences.contains("channelCache"));
        assertEquals(0, preferences.getInt("user_id", -1));
        assertEquals("-1", preferences.getString(intro.getString(R.string.key_default_player), null));
        assertEquals(MainActivity.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }
}
