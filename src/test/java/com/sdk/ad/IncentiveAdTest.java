/*
 * Loads reward videos through IncentiveAd from the local AdServer and plays them in
 * IncentiveVideoPlayActivity under Robolectric. It checks the listener events, the player's
 * orientation, the end-card activity started and the playback tracking reported to the server.
 * setUp starts the SDK and applies InterstitialAdTest's Wi-Fi and player setup. load waits for the
 * first listener event, and playToTheEnd then drives a loaded ad to its end card, so tests call
 * them in that order.
 */
package com.sdk.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.sdk.impression.BrandVideoView;
import com.sdk.impression.IncentiveVideoPlayActivity;
import com.sdk.impression.VastVideoView;
import com.sdk.impression.VideoAdDetailActivity;
import com.sdk.impression.VideoAdDetailLandscapeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import adserver.AdServer;

/** Job 4: a reward video loads from the server, plays with its tracking and ends on the end card. */
@RunWith(RobolectricTestRunner.class)
public class IncentiveAdTest {
    /**
     * Each listener callback appends a short label, with the code for a failed load, so tests can
     * check the position of each event.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        AdServer.start();
        AdServer.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkManager.start(activity, false, true);
        InterstitialAdTest.onWifiWithPlayer(activity);
    }

    /**
     * Returns as soon as the first callback, loaded or failed, is recorded; callers then read
     * events.get(0).
     */
    private IncentiveAd load(String posId) throws InterruptedException {
        IncentiveAd ad = new IncentiveAd(activity, posId);
        ad.setListener(new IncentiveAd.IncentiveAdListener() {
            public void onAdLoaded(int code) { events.add("loaded"); }
            public void onAdLoadFailed(int code) { events.add("failed " + code); }
            public void onAdShow() { events.add("shown"); }
            public void onViewShowFail(String message) { events.add("show failed"); }
            public void onFinished() { events.add("finished"); }
        });
        ad.load();
        InterstitialAdTest.await(() -> !events.isEmpty());
        return ad;
    }

    /** Shows the loaded ad, plays it to the end and returns the end card's Intent. */
    private Intent playToTheEnd(IncentiveAd ad, int orientation) {
        assertEquals("loaded", events.get(0));
        assertTrue(ad.isReady());
        assertTrue(ad.show());
        // show starts the player through the host activity; that Intent is taken from the activity
        // and built into a real player, so its lifecycle can be driven here.
        ActivityController<IncentiveVideoPlayActivity> controller = Robolectric.buildActivity(
                IncentiveVideoPlayActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        IncentiveVideoPlayActivity player = controller.get();
        // The host's part: the window manager tells the window it is shown (Robolectric's does not).
        player.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        ShadowLooper.idleMainLooper();
        assertEquals("shown", events.get(1));
        // Once shown, the ad is spent: isReady stays false until another load succeeds.
        assertFalse(ad.isReady());
        assertEquals(orientation, player.getRequestedOrientation());
        // Advances six seconds of main-looper time, enough for the served video to end and the
        // player to finish itself.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertTrue(player.isFinishing());
        // The end card is started by the player, so its Intent is read from the player after it is
        // torn down.
        controller.pause().stop().destroy();
        return shadowOf(player).getNextStartedActivity();
    }

    private static boolean tracked(String event) {
        // The & after the name keeps an event from matching a longer one that starts with the same
        // letters.
        return AdServer.reports().stream().anyMatch(r -> r.contains("ev=" + event + "&"));
    }

    @Test
    public void landscapeVideoPlaysWithItsTrackingAndTheEndCardsCloseFinishes() throws Exception {
        IncentiveAd ad = load("video_landscape");
        assertTrue(ad.getPlayerView() instanceof VastVideoView);
        // The landscape ad plays in sensor landscape, and its end card is the landscape detail
        // activity.
        Intent card = playToTheEnd(ad, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        assertEquals(VideoAdDetailLandscapeActivity.class.getName(), card.getComponent().getClassName());

        VideoAdDetailActivity detail = Robolectric.buildActivity(VideoAdDetailLandscapeActivity.class, card).setup().get();
        assertEquals("Racing Stars", ((TextView) detail.findViewById(AdResources.IdRes.tv_title)).getText().toString());
        assertEquals("Install", ((TextView) detail.findViewById(AdResources.IdRes.btn_calltoaction)).getText().toString());
        assertNotNull(((ImageView) detail.findViewById(AdResources.IdRes.iv_cover_image)).getDrawable());
        // Closing the end card is what reports finished, the third event after loaded and shown.
        detail.findViewById(AdResources.IdRes.iv_close).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("finished", events.get(2));
        assertTrue(detail.isFinishing());
        // Tracking reports reach the server in the background, so the test waits until the
        // impression, start, three quartile and complete events have all arrived.
        InterstitialAdTest.await(() -> tracked("impression") && tracked("start") && tracked("firstQuartile")
                && tracked("midpoint") && tracked("thirdQuartile") && tracked("complete"));
    }

    @Test
    public void aTallAdPlaysInThePortraitViewAndEndsOnThePortraitCard() throws Exception {
        IncentiveAd ad = load("video_portrait");
        // A tall video gets BrandVideoView, and both the player and its end card stay in portrait.
        assertTrue(ad.getPlayerView() instanceof BrandVideoView);
        Intent card = playToTheEnd(ad, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        assertEquals(VideoAdDetailActivity.class.getName(), card.getComponent().getClassName());
    }

    @Test
    public void aPlacementWithoutAdsFailsTheLoadWithItsCode() throws Exception {
        IncentiveAd ad = load("no_such_pos");
        // A placement the server has no ads for fails with 124 and leaves the ad not ready.
        assertEquals("failed 124", events.get(0));
        assertFalse(ad.isReady());
    }

    @Test
    public void aLoadWithoutNetworkFailsWithItsCodeAndTheNextLoadRuns() throws Exception {
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        IncentiveAd ad = load("video_landscape");
        // Comparing the whole list checks that the 115 failure was the only event.
        assertEquals("[failed 115]", events.toString());
        // Brings the network back; the same IncentiveAd then loads again, so a failed load does
        // not block the next one.
        InterstitialAdTest.onWifiWithPlayer(activity);
        ad.load();
        InterstitialAdTest.await(() -> events.size() > 1);
        assertEquals("loaded", events.get(1));
    }
}
