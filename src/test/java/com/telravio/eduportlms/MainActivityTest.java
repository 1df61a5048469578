package com.telravio.eduportlms;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTestBase {

    @Test
    public void homeListsTheSubjectsAndOpensOne() throws Exception {
        signIn(PHONE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView rvSubject = activity.findViewById(R.id.rvSubject);
        waitFor(() -> rvSubject.getAdapter().getItemCount() == 2);
        rvSubject.measure(0, 0);
        rvSubject.layout(0, 0, 1000, 1000);
        rvSubject.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.categoryImageView).performClick();
        Intent intent = nextStartedActivity();
        assertEquals(SubjectActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2", intent.getStringExtra("id"));
        assertEquals("CHE", intent.getStringExtra("header"));
    }
}
