/*
 * Shared helpers for screen tests: row forces a layout pass so a list row can be read, text reads
 * a TextView by id, and started checks the next started activity's class and extras.
 */
package com.telravio.eduportlms;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/** Helpers of the screen tests: rows of a list, texts of views, the started screen. */
abstract class ScreenTestBase extends AppTestBase {

    static View row(RecyclerView list, int position) {
        // A list that was never measured or laid out has no view holders, so the lookup would give
        // null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    Intent started(Class<?> screen, Object... extras) {
        Intent intent = nextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Extras come as name, value pairs: ("id", "4") checks that extra id equals "4".
        for (int i = 0; i < extras.length; i += 2) {
            assertEquals((String) extras[i], extras[i + 1], intent.getExtras().get((String) extras[i]));
        }
        return intent;
    }
}
