/*
 * Robolectric tests over the launcher grid and both pagers, each started through TestSupport. They
 * check every screen's action bar title and Up flag. They also check that Up from a pager starts
 * the grid with CLEAR_TOP and finishes the pager, and that each screen's ad container holds a
 * single placeholder view.
 */
package com.aldatra.anime;

import static com.aldatra.anime.TestSupport.launch;
import static com.aldatra.anime.TestSupport.startPager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's base: every screen's start, its title, Up and its banner. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static Activity[] startAll() throws Exception {
        return new Activity[] {launch(), startPager(Gallery221420_Content.class, 0).get(),
                startPager(Gallery221422_Content.class, 0).get()};
    }

    @Test
    public void eachScreenOpensWithItsTitleAndUpOnlyOnThePagers() throws Exception {
        Activity[] screens = startAll();
        // The launcher and the first pager share the Gallery221420 title; only the second pager
        // has its own.
        int[] titles = {R.string.Gallery221420_activity_title, R.string.Gallery221420_activity_title,
                R.string.Gallery221422_activity_title};
        for (int i = 0; i < screens.length; i++) {
            ActionBar actionBar = ((AppCompatActivity) screens[i]).getSupportActionBar();
            assertEquals(screens[i].getString(titles[i]), actionBar.getTitle().toString());
            // Index 0 is the launcher, so Up must be off there and on for both pagers.
            assertEquals(i > 0, (actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        }
        assertTrue(screens[0] instanceof Gallery221420);
    }

    @Test
    public void upFromAPagerReturnsToTheGrid() {
        Activity pager = startPager(Gallery221422_Content.class, 1).get();
        // A true return shows onOptionsItemSelected consumed the home item instead of passing it
        // to the superclass.
        assertTrue(shadowOf(pager).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(pager).getNextStartedActivity();
        assertEquals(Gallery221420.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The pager is finishing because the base class calls finish right after starting its
        // parent.
        assertTrue(pager.isFinishing());
    }

    @Test
    public void eachScreenHoldsOnePlaceholderBanner() throws Exception {
        for (Activity screen : startAll()) {
            LinearLayout ads = screen.findViewById(R.id.contentAdLayout);
            assertEquals(1, ads.getChildCount());
            assertEquals("Ad", ((TextView) ads.getChildAt(0)).getText().toString());
        }
    }
}
