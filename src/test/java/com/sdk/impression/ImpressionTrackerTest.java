/*
 * Drives impression tracking inside a Robolectric activity that holds one 300x250 view in a window
 * marked visible, and advances the main looper by set amounts of virtual time. The tests expect a
 * native ad's impression to be counted and reported once, after between 900 and 1200 ms on screen.
 * They also expect a covered or off-screen view to fail the visibility check, a screen-off
 * broadcast to hold every tracker until unlock, pause to restart the visible time, and stop to end
 * tracking.
 */
package com.sdk.impression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.sdk.ad.NativeAd;
import com.sdk.ad.SdkManager;
import com.sdk.imp.internal.loader.AdConfig;
import com.sdk.imp.internal.loader.AdInfo;
import com.sdk.utils.internal.ViewVisibilityChecker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import adserver.AdServer;

/** Job 6, and the visibility and tracking rules the impression rests on. */
@RunWith(RobolectricTestRunner.class)
public class ImpressionTrackerTest {
    /**
     * setUp rebuilds these views for each test; JUnit makes a fresh instance per test method, so
     * impressions starts at 0 each time.
     */
    private Activity activity;
    private FrameLayout root;
    private View adView;
    private int impressions;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The SDK is started with this activity before any ad or tracker in the tests is made.
        SdkManager.start(activity, false, true);
        root = new FrameLayout(activity);
        adView = new View(activity);
        // A fixed size gives the view an area to measure; the 300x200 cover in the second test is
        // sized against these 250 rows.
        root.addView(adView, new FrameLayout.LayoutParams(300, 250));
        activity.setContentView(root);
        // Robolectric never tells the window it is visible to the user; a real screen does.
        ReflectionHelpers.callInstanceMethod(root.getRootView().getParent(), "dispatchAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        // Runs the pending looper work, including layout, so views have sizes and positions before
        // a test measures them.
        idle(100);
    }

    private static void idle(long millis) {
        // Moves Robolectric's main-looper clock forward by millis and runs everything due by then;
        // no real time passes.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void aShownNativeAdReportsItsImpressionOnce() throws Exception {
        // Clearing the server drops reports from earlier tests, so the final count sees only this
        // ad's impression.
        AdServer.start();
        AdServer.clear();
        AdInfo info = new AdInfo();
        info.setAdid(1003);
        info.setPos("native_1");
        info.setPkg("com.adtest.farmvalley");
        NativeAd ad = new NativeAd("native_1");
        ad.setAdData(info);
        ad.registerView(adView);
        // 900 ms on screen is not yet enough, and 1200 ms in all is, so the threshold lies between
        // the two.
        idle(900);
        assertEquals(0, AdConfig.getAdShownCount(1003, info.getEday()));
        idle(300);
        assertEquals(1, AdConfig.getAdShownCount(1003, info.getEday()));
        // Registered again, the ad is tracked anew but its impression is not reported twice.
        ad.registerView(adView);
        // 3000 ms is well past the threshold, yet the count stays at 1.
        idle(3000);
        assertEquals(1, AdConfig.getAdShownCount(1003, info.getEday()));
        ad.destroy();
        // The report travels over HTTP in the background, so the looper is pumped until it arrives
        // before the exact count of 1 is checked.
        LocalHttp.await(() -> AdServer.reports().stream().anyMatch(r -> r.contains("event=impression")));
        assertEquals(1, AdServer.reports().stream().filter(r -> r.contains("event=impression")).count());
    }

    @Test
    public void aCoveredOrOffScreenViewIsNotVisible() {
        assertTrue(ViewVisibilityChecker.isViewVisibleEnough(activity, adView, 50));
        View cover = new View(activity);
        cover.setBackgroundColor(Color.BLACK);
        // Added after adView, the cover is drawn over it and hides 200 of its 250 rows, leaving 50
        // rows showing.
        root.addView(cover, new FrameLayout.LayoutParams(300, 200));
        idle(100);
        assertFalse(ViewVisibilityChecker.isViewVisibleEnough(activity, adView, 50));

        // The cover is removed first, so only the off-screen position is measured next.
        root.removeView(cover);
        // A 2000 px shift puts the view well past the right edge of the window.
        adView.setTranslationX(2000);
        idle(100);
        assertFalse(ViewVisibilityChecker.isViewVisibleEnough(activity, adView, 50));
    }

    @Test
    public void anUnlockResumesEveryTracker() {
        // the receiver holds its listeners weakly
        ImpressionTracker first = new ImpressionTracker(activity, adView, () -> impressions++, false);
        // Both trackers watch the same view; the final count of 2 shows that each one gets its own
        // callback.
        ImpressionTracker second = new ImpressionTracker(activity, adView, () -> impressions++, false);
        first.start();
        second.start();
        // the one receiver may be registered with an earlier test's application, so it is called here
        ScreenReceiver receiver = new ScreenReceiver();
        receiver.onReceive(activity, new Intent(Intent.ACTION_SCREEN_OFF));
        // After 3000 ms with the screen off, no impression has fired, so the trackers were held.
        idle(3000);
        assertEquals(0, impressions);
        receiver.onReceive(activity, new Intent(Intent.ACTION_USER_PRESENT));
        idle(3000);
        // Unlocking resumes both trackers, and each one fires once in the next 3000 ms.
        assertEquals(2, impressions);
    }

    @Test
    public void pauseRestartsTheVisibleTimeAndStopEndsTracking() {
        ImpressionTracker tracker = new ImpressionTracker(activity, adView, () -> impressions++, false);
        tracker.start();
        idle(900);
        // 900 ms visible, then paused for 3000 ms, then another 900 ms gives 0 impressions, so the
        // time before the pause was not kept; 300 ms more gives 1.
        tracker.pause();
        idle(3000);
        tracker.resume();
        idle(900);
        assertEquals(0, impressions);
        idle(300);
        assertEquals(1, impressions);

        ImpressionTracker stopped = new ImpressionTracker(activity, adView, () -> impressions++, false);
        stopped.start();
        idle(500);
        // Stopped after 500 ms, this tracker never fires, so the count stays at the 1 from the
        // tracker above.
        stopped.stop("test");
        idle(3000);
        assertEquals(1, impressions);
    }
}
