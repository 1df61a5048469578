/*
 * Launches BlockerActivity with a "package_name" extra under Robolectric and checks its Compose
 * screen through an empty compose rule. The title names the blocked app by the label the package
 * manager returns, and falls back to the word App when no such package is installed. Go Home
 * stores a manual close flag in shared preferences, starts the home intent and finishes the
 * activity.
 */
package com.telravio.eduportlms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import androidx.compose.ui.test.ActionsKt;
import androidx.compose.ui.test.FindersKt;
import androidx.compose.ui.test.SemanticsNodeInteraction;
import androidx.compose.ui.test.junit4.AndroidComposeTestRule_androidKt;
import androidx.compose.ui.test.junit4.ComposeTestRule;
import androidx.test.core.app.ActivityScenario;

import com.telravio.eduportlms.activities.BlockerActivity;

import kotlin.coroutines.EmptyCoroutineContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The blocker screen that ReelBlockerService opens. */
@RunWith(RobolectricTestRunner.class)
public class BlockerActivityTest {
    /**
     * An empty compose rule sets no content of its own; it finds the Compose tree of whatever
     * activity ActivityScenario launches, so launch must run before any text lookup.
     */
    @Rule
    public ComposeTestRule compose = AndroidComposeTestRule_androidKt.createEmptyComposeRule(EmptyCoroutineContext.INSTANCE);

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call starts a fresh scenario, which the caller closes with try-with-resources.
     */
    private ActivityScenario<BlockerActivity> launch(String pkg) {
        return ActivityScenario.launch(new Intent(app, BlockerActivity.class).putExtra("package_name", pkg));
    }

    private SemanticsNodeInteraction text(String text) {
        // The three false flags turn off substring matching, case folding and search of the
        // unmerged tree, so only exact whole-text nodes match.
        return FindersKt.onNodeWithText(compose, text, false, false, false);
    }

    @Test
    public void namesTheBlockedAppAndGoHomeRecordsTheManualClose() {
        // Installs a package whose nonLocalizedLabel becomes its label in the package manager, so
        // the screen title can be matched exactly.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.instagram.android";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "Instagram";
        shadowOf(app.getPackageManager()).installPackage(info);
        try (ActivityScenario<BlockerActivity> scenario = launch(info.packageName)) {
            text("Instagram is blocked").assertExists("");
            ActionsKt.performClick(text("Go Home"));
            // Mode 0 is MODE_PRIVATE; the flag is read from the same blocker_prefs file and
            // manual_close key that the click writes.
            assertTrue(app.getSharedPreferences("blocker_prefs", 0).getBoolean("manual_close", false));
            Intent home = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_MAIN, home.getAction());
            assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
            scenario.onActivity(activity -> assertTrue(activity.isFinishing()));
        }
    }

    @Test
    public void anUnknownPackageIsCalledApp() {
        // No package by this name is installed, so no label is found and the title uses App.
        try (ActivityScenario<BlockerActivity> scenario = launch("com.example.absent")) {
            text("App is blocked").assertExists("");
        }
    }
}
