/*
 * Launches the app from its own launcher intent under Robolectric, against a local ApiServer that
 * answers with the sample channel list. If MainActivity hands off to IntroActivity, the test
 * clicks through the tour and rebuilds MainActivity from the intent the tour's done button starts.
 * It then waits for loading to end and prints the title, each tab's grid, any error text and the
 * latest dialog. Last, it draws the window into target/screenshot.png. The server is stopped
 * whether or not these steps succeed.
 */
package com.ralravik.livestreaming;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import apiserver.ApiServer;

/**
 * Starts the app as Android would, against the API stand-in with the sample channel list:
 * mvn test -Dtest=StartApp. Prints what the screen shows and saves target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The path is relative to the working directory, so the test must start from the project
        // root.
        String sample = new String(Files.readAllBytes(Paths.get("stubs/server/sample-channels.json")), StandardCharsets.UTF_8);
        ApiServer server = AppTestSupport.startServer(sample);
        // The finally block stops the server even when a wait or a cast below throws.
        try {
            // This is the intent the package manager gives for this package's launcher entry, so
            // the first activity is built the way a home-screen tap would start it.
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // setup() runs create, start, post-create, resume and visible in turn, so the activity
            // is laid out and showing before anything reads its views.
            Activity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            // This takes the intent the activity started off the queue; it is null when the
            // activity started nothing.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && IntroActivity.class.getName().equals(next.getComponent().getClassName())) {
                System.out.println("First run: the tour");
                IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, next).setup().get();
                ViewPager pager = (ViewPager) intro.findViewById(R.id.container);
                // The loop stops only once forward is no longer visible. For example, if forward
                // hides on the last of three pages, this prints page 2 of 3, then page 3 of 3,
                // then exits.
                while (intro.findViewById(R.id.imageview_forward).getVisibility() == View.VISIBLE) {
                    intro.findViewById(R.id.imageview_forward).performClick();
                    AppTestSupport.waitFor(() -> true);
                    // getCurrentItem counts from zero, hence the +1.
                    System.out.println("  tour page " + (pager.getCurrentItem() + 1) + " of " + pager.getAdapter().getCount());
                }
                intro.findViewById(R.id.imageview_done).performClick();
                next = shadowOf(intro).getNextStartedActivity();
                // The MainActivity that the tour's done button starts replaces the one built
                // first.
                activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            }
            final MainActivity main = (MainActivity) activity;
            // The wait ends once the status view is gone and either at least one tab exists or the
            // error text shows, so the prints below see a settled screen.
            AppTestSupport.waitFor(() -> main.findViewById(R.id.relativelayout_status).getVisibility() == View.GONE
                    && (MainActivityTest.tabCount(main) > 0 || main.findViewById(R.id.textview_error).getVisibility() == View.VISIBLE));

            System.out.println("Title: " + main.getSupportActionBar().getTitle());
            TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
            for (int i = 0; i < tabs.getTabCount(); i++) {
                // A tab the pager has not built yet gives null here and prints as "(not built
                // yet)".
                StickyGridHeadersGridView grid = MainActivityTest.grid(main, i);
                System.out.println("Tab " + tabs.getTabAt(i).getText() + ": " + (grid == null ? "(not built yet)" : AppTestSupport.describe(grid)));
            }
            if (main.findViewById(R.id.textview_error).getVisibility() == View.VISIBLE) {
                System.out.println("Error: " + ((android.widget.TextView) main.findViewById(R.id.textview_error)).getText());
            }
            Dialog dialog = AppTestSupport.latestDialog();
            if (dialog != null) {
                System.out.println("Dialog: " + AppTestSupport.title(dialog) + " - " + AppTestSupport.message(dialog));
            }

            View decor = main.getWindow().getDecorView();
            // createBitmap throws unless both sizes are above zero, which holds here only because
            // setup() made the window visible and laid it out. At mdpi one dp is one pixel.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            // NATIVE graphics mode makes this draw real pixels rather than recording calls.
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
                // PNG is lossless, so the 100 quality hint is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/screenshot.png");
        } finally {
            server.stop();
        }
    }
}
