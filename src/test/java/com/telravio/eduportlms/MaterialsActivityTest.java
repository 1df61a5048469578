/*
 * Checks that the materials screen lists two subjects for a signed-in phone, and that clicking the
 * first row, Physics, opens SubjectActivity with its id, title and header "PHY".
 */
package com.telravio.eduportlms;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MaterialsActivityTest extends ScreenTestBase {

    @Test
    public void materialsListTheSubjectsAndOpenOne() throws Exception {
        signIn(PHONE);
        MaterialsActivity activity = Robolectric.buildActivity(MaterialsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rvSubject);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        View physics = row(list, 0);
        assertEquals("Physics", text(physics, R.id.tvTitle));
        physics.findViewById(R.id.rlRoot).performClick();
        started(SubjectActivity.class, "id", "1", "title", "Physics", "header", "PHY");
    }
}
