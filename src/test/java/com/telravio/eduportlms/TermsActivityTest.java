/*
 * Opens TermsActivity and checks that the terms text appears exactly once and that the view
 * described as Back closes the screen.
 */
package com.telravio.eduportlms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

public class TermsActivityTest extends AppTestBase {

    @Test
    public void showsTheTermsAndBackCloses() {
        TermsActivity activity = Robolectric.buildActivity(TermsActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        ArrayList<View> found = new ArrayList<>();
        screen.findViewsWithText(found, activity.getString(R.string.terms_of_use), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        found.clear();
        // Searches content descriptions, not text; with no such view, get(0) throws instead of an
        // assertion failing.
        screen.findViewsWithText(found, "Back", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        assertTrue(activity.isFinishing());
    }
}
