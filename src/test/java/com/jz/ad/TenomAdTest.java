/*
 * Runs TenomAd's static calls as the game script does, against the local AdServer and the launcher
 * AppActivity under Robolectric. The single test has to go in order. init adds the hidden banner
 * and loading containers. A banner is shown, then removed and shown again from another thread,
 * then removed for good. Interstitial and reward calls follow, whose results are read from the
 * script strings the bridge has evaluated.
 */
package com.jz.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import com.jz.shooter.bubble.R;
import com.sdk.ad.BannerView;
import com.sdk.ad.SdkManager;
import com.sdk.imp.view.PageFinishingWebView;
import com.sdk.utils.internal.ScreenStateReceiver;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import adserver.AdServer;

/** Jobs 1 to 4 as the game's script runs them: TenomAd on the launcher AppActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageFinishingWebView.class)
public class TenomAdTest {
    /**
     * Polls up to 500 rounds, each running the main looper's pending tasks and then sleeping 10
     * ms. Background work gets about five seconds to post its results, and the final assert fails
     * if the condition never held.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void initStartsTheSdkAndAddsHiddenContainersThenTheBannerShowsAndIsRemovedThenAdsCallTheScript() throws Exception {
        AdServer.start();
        // setup takes the activity through create, start and resume, so it exists and is in front
        // before init runs.
        AppActivity game = Robolectric.buildActivity(AppActivity.class).setup().get();
        TenomAd.init();
        // Runs what init posted to the main thread before the views it added are looked up.
        ShadowLooper.idleMainLooper();
        ViewGroup banner = game.findViewById(R.id.bannerContainer);
        View loading = game.findViewById(R.id.loading);
        assertEquals(View.GONE, banner.getVisibility());
        // It is the loading view's parent that is hidden, so the check reads the parent's
        // visibility.
        assertEquals(View.GONE, ((View) loading.getParent()).getVisibility());
        assertSame(game, SdkManager.getContext());
        // The SDK's ScreenStateReceiver is registered on the application some time after init
        // returns, so the test waits for it.
        await(() -> shadowOf(game.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.broadcastReceiver instanceof ScreenStateReceiver));

        TenomAd.showBannerAd("banner_image");
        await(() -> banner.getVisibility() == View.VISIBLE);
        assertTrue(banner.getChildAt(0) instanceof BannerView);
        // The banner request carries the posId passed to showBannerAd as the posid query value.
        assertTrue(AdServer.requests().stream().anyMatch(r -> r.startsWith("GET /ads?posid=banner_image")));

        // From the script's thread, a remove and then a show: the show runs after the remove.
        View first = banner.getChildAt(0);
        Thread script = new Thread(() -> {
            TenomAd.removeBannerAd();
            TenomAd.showBannerAd("banner_image");
        });
        script.start();
        script.join();
        // Done when there is exactly one child and it is not the first banner; the remove took the
        // old banner out before the show added the new one.
        await(() -> banner.getChildCount() == 1 && banner.getChildAt(0) != first);

        TenomAd.removeBannerAd();
        ShadowLooper.idleMainLooper();
        assertEquals(0, banner.getChildCount());
        assertEquals(View.GONE, banner.getVisibility());

        // Each interstitial and reward call gets its own posId and script callbacks.
        TenomAd.showInterstitialAd("no_ads_here", "firstOk", "firstFail");
        // The server has no ads for "no_ads_here", so the fail callback named in this call is the
        // one the script evaluates.
        await(() -> Cocos2dxJavascriptJavaBridge.evaluated().contains("firstFail()"));
        TenomAd.showInterstitialAd("native_1", "secondOk", "secondFail");
        // The wait also stops if a second firstFail() appears, which would mean the second call
        // ran the first call's callbacks; the assert after it then fails at once.
        await(() -> Cocos2dxJavascriptJavaBridge.evaluated().contains("secondOk()")
                || Collections.frequency(Cocos2dxJavascriptJavaBridge.evaluated(), "firstFail()") > 1);
        assertTrue(Cocos2dxJavascriptJavaBridge.evaluated().contains("secondOk()"));

        TenomAd.showRewardVideoAd("no_ads_here", "rewardOk", "rewardFail");
        await(() -> Cocos2dxJavascriptJavaBridge.evaluated().contains("rewardFail()"));
    }
}
