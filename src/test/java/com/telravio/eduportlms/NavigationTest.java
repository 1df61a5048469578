/*
 * Clicks each bottom navigation item on MainActivity and checks which screen it starts. Home
 * restarts MainActivity with both NEW_TASK and CLEAR_TASK set.
 */
package com.telravio.eduportlms;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NavigationTest extends ScreenTestBase {

    @Test
    public void bottomNavigationReachesEachScreen() throws Exception {
        signIn(PHONE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.navigation_bookmark).performClick();
        started(BookmarksActivity.class);
        activity.findViewById(R.id.navigation_exams).performClick();
        started(ExamActivity.class);
        activity.findViewById(R.id.navigation_solution).performClick();
        started(MaterialsActivity.class);
        activity.findViewById(R.id.navigation_home).performClick();
        // Masking with the two flags checks that both are set, while ignoring any other flags on
        // the intent.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, started(MainActivity.class).getFlags() & flags);
    }
}
