/*
 * Drives InterstitialAd end to end under Robolectric against the local AdServer. Each test loads a
 * placement, shows it, builds the InterstitialActivity from the intent that show started, then
 * checks its views and the listener's events. The listener appends one string per callback, so
 * tests check both which callbacks fired and their order. await spins the main looper until a
 * condition holds. setUp starts the server and the SDK before any ad is built, and the video test
 * calls onWifiWithPlayer before its load.
 */
package com.sdk.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jz.shooter.bubble.R;
import com.sdk.imp.view.PageFinishingWebView;
import com.sdk.impression.InterstitialActivity;
import com.sdk.utils.DensityUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import adserver.AdServer;

/** Job 3: InterstitialAd loads each ad style from the server and InterstitialActivity shows it. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {
    /**
     * Filled by the listener in callback order, for example loaded, displayed, clicked, dismissed
     * in the native test; tests index into it, so an extra or reordered callback shifts every
     * later position.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;

    private final InterstitialAdListener listener = new InterstitialAdListener() {
        public void onAdLoaded() { events.add("loaded"); }
        public void onAdLoadFailed(int errorCode) { events.add("failed " + errorCode); }
        public void onAdDisplayed() { events.add("displayed"); }
        public void onAdDismissed() { events.add("dismissed"); }
        public void onAdClicked() { events.add("clicked"); }
    };

    /**
     * Alternates idling the main looper, which runs posted callbacks, with a 10 ms sleep that lets
     * background work progress. It runs at most 1000 rounds, about 10 s plus idle time, then
     * asserts the condition, so a timeout fails the test instead of returning quietly.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The host's part for videos: on Wi-Fi (they load only there), the player plays each file 5 s. */
    static void onWifiWithPlayer(Activity activity) {
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A preparation delay of 0 lets prepare complete as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    @Before
    public void setUp() {
        // Starting then clearing the server means the requests and reports checked later come from
        // this test alone.
        AdServer.start();
        AdServer.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Initialises the SDK before any InterstitialAd exists, with the same flag values that
        // SdkManagerTest treats as the defaults.
        SdkManager.start(activity, false, true);
    }

    /** Loads posId, shows it and returns the started InterstitialActivity. */
    private ActivityController<InterstitialActivity> loadAndShow(String posId) throws InterruptedException {
        InterstitialAd ad = new InterstitialAd(activity, posId);
        ad.setListener(listener);
        ad.loadAd();
        // The first callback settles the load either way; asserting it is loaded turns a failed
        // load into a clear failure here.
        await(() -> !events.isEmpty());
        assertEquals("loaded", events.get(0));
        assertTrue(ad.isReady());
        ad.show();
        // show consumes the loaded ad, so isReady drops back to false at once.
        assertFalse(ad.isReady());
        // Robolectric only records the intent that show starts; setup on an activity built from it
        // runs create, start and resume, and displayed is expected second in events only after
        // that.
        ActivityController<InterstitialActivity> controller = Robolectric.buildActivity(
                InterstitialActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        assertEquals("displayed", events.get(1));
        return controller;
    }

    /**
     * Searches from the window's decor view, so any id in the activity's hierarchy is reachable;
     * it returns null when the id is absent, and the cast to T is unchecked.
     */
    private static <T extends View> T find(Activity activity, int id) {
        return activity.getWindow().getDecorView().findViewById(id);
    }

    @Test
    public void nativeAdShowsItsContentReportsTheClickAndTheDismissal() throws Exception {
        ActivityController<InterstitialActivity> controller = loadAndShow("native_1");
        InterstitialActivity shown = controller.get();
        assertEquals("Farm Valley", ((TextView) find(shown, R.id.native_title)).getText().toString());
        assertEquals("Grow crops, raise animals and build your farm.",
                ((TextView) find(shown, R.id.native_des)).getText().toString());
        assertEquals("Install", ((Button) find(shown, R.id.native_cta)).getText().toString());
        ImageView image = find(shown, R.id.native_main_image);
        // The main image arrives asynchronously, so the test waits until it is visible with a
        // drawable instead of checking right away.
        await(() -> image.getVisibility() == View.VISIBLE && image.getDrawable() != null);

        View parent = find(shown, R.id.rl_parent);
        // A click on the root layout counts as an ad click; the listener event and the server's
        // event=click report are each awaited, since neither is guaranteed before performClick
        // returns.
        parent.performClick();
        await(() -> events.contains("clicked"));
        await(() -> AdServer.reports().stream().anyMatch(r -> r.contains("event=click")));

        // Dismissal is tied to the activity's teardown, so dismissed must follow clicked as the
        // very last event once destroy has run.
        controller.pause().stop().destroy();
        assertEquals("dismissed", events.get(events.size() - 1));
    }

    /**
     * The PageFinishingWebView shadow lets the banner's loadDataWithBaseURL run its page-finished
     * callbacks, which Robolectric's WebView never does on its own.
     */
    @Test
    @Config(shadows = PageFinishingWebView.class)
    public void bannerAdIsShownFullScreen() throws Exception {
        ActivityController<InterstitialActivity> controller = loadAndShow("banner_image");
        View content = find(controller.get(), android.R.id.content);
        assertNotNull(findBanner(content));
        controller.pause().stop().destroy();
        assertTrue(events.contains("dismissed"));
    }

    /**
     * Depth-first search in child order: returns the view itself when it is a BannerView, else the
     * first match below it, or null when there is none.
     */
    private static BannerView findBanner(View view) {
        if (view instanceof BannerView) {
            return (BannerView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                BannerView found = findBanner(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void videoAdIsShownWithItsCallToAction() throws Exception {
        onWifiWithPlayer(activity);
        ActivityController<InterstitialActivity> controller = loadAndShow("video_landscape");
        assertNotNull(find(controller.get(), R.id.brand_vc_mp4_viewer));
        assertEquals("Install", ((TextView) find(controller.get(), R.id.video_cta)).getText().toString());
        // The logo, the learn-more button, is lifted over the 66 dp bar with the sponsored label.
        View logo = find(controller.get(), R.id.brand_vc_button_learn_more);
        // The expected 78 dp margin is the 66 dp bar plus 12 dp; both sides go through dpToPx, so
        // the check does not depend on the display's density.
        assertEquals(DensityUtils.dpToPx(78, activity), ((RelativeLayout.LayoutParams) logo.getLayoutParams()).bottomMargin);
        controller.pause().stop().destroy();
    }

    @Test
    public void aPosIdWithoutAdsFailsTheLoad() throws Exception {
        // An unknown placement must end in onAdLoadFailed rather than loaded and leave the ad not
        // ready.
        InterstitialAd ad = new InterstitialAd(activity, "no_such_pos");
        ad.setListener(listener);
        ad.loadAd();
        await(() -> !events.isEmpty());
        assertEquals("failed 124", events.get(0));
        assertFalse(ad.isReady());
    }
}
