/*
 * Tests ReelBlockerService's reel and shorts blocking by feeding AccessibilityEvents straight to
 * onAccessibilityEvent. start creates and starts the service, reads the instance from its
 * companion, and installs Root as the active window, whose answers decide whether a shorts page is
 * found. The service handles events on its private workHandler, so drain posts a latch there and
 * waits, which orders each check after the events sent before it. A block shows up as a
 * BlockerActivity start carrying the blocked package, read with next(). After each test, the
 * controller destroys the service.
 */
package com.telravio.eduportlms;

import static android.view.accessibility.AccessibilityEvent.TYPE_VIEW_CLICKED;
import static android.view.accessibility.AccessibilityEvent.TYPE_VIEW_SCROLLED;
import static android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.telravio.eduportlms.activities.BlockerActivity;
import com.telravio.eduportlms.services.ReelBlockerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Reel and shorts blocking through ReelBlockerService's public control. */
@RunWith(RobolectricTestRunner.class)
public class ReelBlockerServiceTest {
    private static final String IG = "com.instagram.android";
    private static final String YT = "com.google.android.youtube";
    private static final String PAGER = "androidx.viewpager.widget.ViewPager";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Root root = new Root();
    private ServiceController<ReelBlockerService> controller;
    private ReelBlockerService service;

    /**
     * Answers the two lookups for a shorts page: by view id when shorts is "id", by text when it
     * is "text", and with an empty list otherwise.
     */
    private static class Root extends AccessibilityNodeInfo {
        String shorts = "";

        @Override
        public List<AccessibilityNodeInfo> findAccessibilityNodeInfosByViewId(String id) {
            // Only the exact view id YT + ":id/shorts_page" yields a node, and that node is blank.
            return shorts.equals("id") && id.equals(YT + ":id/shorts_page") ? List.of(new AccessibilityNodeInfo()) : List.of();
        }

        @Override
        public List<AccessibilityNodeInfo> findAccessibilityNodeInfosByText(String text) {
            return shorts.equals("text") && text.equals("youtube.com/shorts") ? List.of(new AccessibilityNodeInfo()) : List.of();
        }
    }

    private void start() {
        controller = Robolectric.buildService(ReelBlockerService.class).create().startCommand(0, 1);
        service = ReelBlockerService.Companion.getService();
        // getRootInActiveWindow on the service now returns root, so the shorts field controls what
        // the lookups find.
        shadowOf(service).setRootInActiveWindow(root);
    }

    @After
    public void stop() {
        controller.destroy();
    }

    private static AccessibilityEvent event(String pkg, int type, String className, String description) {
        AccessibilityEvent event = new AccessibilityEvent(type);
        event.setPackageName(pkg);
        event.setClassName(className);
        event.setContentDescription(description);
        return event;
    }

    private Handler worker() throws Exception {
        // workHandler is private, so reflection reads it from the running instance.
        Field field = ReelBlockerService.class.getDeclaredField("workHandler");
        field.setAccessible(true);
        return (Handler) field.get(service);
    }

    private void send(AccessibilityEvent event, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            service.onAccessibilityEvent(event);
        }
        drain();
    }

    private void drain() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The handler runs its messages in order, so once the latch counts down, everything posted
        // before it has run. The ten-second bound fails the test instead of letting it hang.
        worker().post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    private Intent next() {
        // Each call removes the activity it returns, and returns null when none was started.
        return shadowOf(app).getNextStartedActivity();
    }

    private void assertBlocked(String pkg) {
        Intent intent = next();
        assertEquals(BlockerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(pkg, intent.getStringExtra("package_name"));
    }

    @Test
    public void reelsOnShowsTheNotificationAndTheSecondReelScrollBlocks() throws Exception {
        start();
        service.setReelsBlocking(true);
        // The first reel scroll raises the foreground notification titled "Doom Scrolling" and
        // starts nothing. The second scroll starts BlockerActivity for IG.
        AccessibilityEvent scroll = event(IG, TYPE_VIEW_SCROLLED, PAGER, null);
        send(scroll, 1);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Doom Scrolling", notification.extras.getString(Notification.EXTRA_TITLE));
        assertNull(next());
        send(scroll, 1);
        assertBlocked(IG);
    }

    @Test
    public void eventsCountAsTheyWereWhenTheSystemReusesThem() throws Exception {
        start();
        service.setReelsBlocking(true);
        CountDownLatch held = new CountDownLatch(1);
        // Occupying the worker makes both events wait in its queue until after the caller has
        // changed their package.
        worker().post(() -> {
            try {
                held.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        for (int i = 0; i < 2; i++) {
            AccessibilityEvent scroll = event(IG, TYPE_VIEW_SCROLLED, PAGER, null);
            service.onAccessibilityEvent(scroll);
            // Changing the event after delivery mirrors the system reusing it. The block still
            // names IG, so the service counted each event as it was on arrival.
            scroll.setPackageName("com.android.systemui");
        }
        held.countDown();
        drain();
        assertBlocked(IG);
    }

    @Test
    public void onlyReelScrollsCountAndTheAppReturnsUnlessClosedByHand() throws Exception {
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = IG;
        launcher.activityInfo.name = IG + ".Main";
        // A launcher entry for IG lets the service find the app and start it again after a block.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(IG), launcher);
        start();
        service.setReelsBlocking(true);
        // Two ListView scrolls and two pager clicks start nothing. A scroll counts when it comes
        // from a pager class or, as in the next send, carries the description "Reels".
        send(event(IG, TYPE_VIEW_SCROLLED, "android.widget.ListView", null), 2);
        send(event(IG, TYPE_VIEW_CLICKED, PAGER, null), 2);
        assertNull(next());
        send(event(IG, TYPE_VIEW_SCROLLED, "android.widget.FrameLayout", "Reels"), 2);
        assertBlocked(IG);
        // Three seconds after the block, the main looper has started IG again through its launcher
        // entry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(IG, next().getComponent().getPackageName());

        SharedPreferences prefs = app.getSharedPreferences("blocker_prefs", 0);
        // With manual_close set in blocker_prefs, the block still happens but IG is not started
        // again. The flag is written back to false rather than removed, since its default of true
        // is not returned.
        prefs.edit().putBoolean("manual_close", true).apply();
        send(event(IG, TYPE_VIEW_SCROLLED, PAGER, null), 2);
        assertBlocked(IG);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(next());
        assertFalse(prefs.getBoolean("manual_close", true));
    }

    @Test
    public void shortsPastTheAllowanceAreBlockedWithCooldownAndReset() throws Exception {
        start();
        service.setShortsBlocking(true);
        root.shorts = "id";
        AccessibilityEvent change = event(YT, TYPE_WINDOW_CONTENT_CHANGED, null, null);
        // With shorts found by id, 30 events pass and the 31st blocks.
        send(change, 1 + 15 + 14);
        assertNull(next());
        send(change, 1);
        assertBlocked(YT);
        // Straight after a block, 15 more events start nothing. After a one-second wait, a single
        // event blocks again.
        send(change, 15);
        assertNull(next());
        Thread.sleep(1000);
        send(change, 1);
        assertBlocked(YT);

        root.shorts = "";
        // One event with no shorts page found resets the count. With the page now found by text,
        // 30 events again pass and the 31st blocks.
        send(change, 1);
        root.shorts = "text";
        Thread.sleep(1000);
        send(change, 1 + 15 + 14);
        assertNull(next());
        send(change, 1);
        assertBlocked(YT);
    }

    @Test
    public void eachSwitchCoversItsAppAndBothOffStopsTheService() throws Exception {
        start();
        service.setReelsBlocking(true);
        root.shorts = "id";
        // With only reels blocking on, 31 shorts events start nothing, although the shorts test
        // blocked on the 31st.
        send(event(YT, TYPE_WINDOW_CONTENT_CHANGED, null, null), 31);
        service.setShortsBlocking(true);
        service.setReelsBlocking(false);
        // With reels off, IG pager scrolls no longer block. Shorts blocking keeps the service
        // running and isBlocking true.
        send(event(IG, TYPE_VIEW_SCROLLED, PAGER, null), 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(next());
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertTrue(ReelBlockerService.Companion.isBlocking());

        service.setShortsBlocking(false);
        // With both switches off, isBlocking is false at once, but the service stops later on its
        // own. This polls for up to 500 rounds of 20 ms, about ten seconds, idling the main looper
        // each round.
        assertFalse(ReelBlockerService.Companion.isBlocking());
        for (int i = 0; i < 500 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
