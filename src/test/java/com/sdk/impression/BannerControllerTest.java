/*
 * Checks BannerController on a 360x640 dp xhdpi screen, with the PageFinishingWebView shadow so
 * banner HTML loads finish. Ads are queued with addAd under the placement queued and shown by
 * loadAd. The callback logs ready, error, failed and clicked as strings in events and collects
 * shown views in shown. Queued banners must display without any /ads request, and a queued ad of
 * another style must be skipped and reported as abandoned.
 */
package com.sdk.impression;

import static com.sdk.impression.LocalHttp.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;
import android.view.View;

import com.sdk.ad.SdkManager;
import com.sdk.imp.internal.loader.AdInfo;
import com.sdk.imp.view.BannerWebView;
import com.sdk.imp.view.PageFinishingWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import adserver.AdServer;

/** BannerController's rules for queued ads and for the shown banner's size. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageFinishingWebView.class, qualifiers = "w360dp-h640dp-xhdpi")
public class BannerControllerTest {
    private final List<String> events = new ArrayList<>();
    private final List<View> shown = new ArrayList<>();
    private BannerController controller;

    @Before
    public void setUp() {
        AdServer.start();
        AdServer.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkManager.start(activity, false, true);
        controller = new BannerController(activity);
        controller.setPosId("queued");
        controller.setCallback(new BannerController.Callback() {
            public void onAdReady() { events.add("ready"); }
            public void onAdError(int errorCode) { events.add("error " + errorCode); }
            public void onAdShown(View view, int pcache) { shown.add(view); }
            public void onAdFailed(int errorCode) { events.add("failed " + errorCode); }
            public void onAdClicked() { events.add("clicked"); }
        });
    }

    /**
     * Builds an ad whose payload is base64-encoded HTML; in these tests style 2 is shown as a
     * BannerWebView and style 1 is skipped.
     */
    private static AdInfo ad(int adid, int style, int width, int height) {
        AdInfo ad = new AdInfo();
        ad.setAdid(adid);
        ad.setStyle(style);
        ad.setWidth(width);
        ad.setHeight(height);
        ad.setAd(Base64.encodeToString("<html><body>banner</body></html>".getBytes(), Base64.DEFAULT));
        return ad;
    }

    /** Screen 720x1280 px: an ad too wide or too tall shrinks to fit, keeping its aspect ratio. */
    @Test
    public void queuedAdsAreShownWithoutARequestAndScaledToTheScreen() throws Exception {
        // Each row holds ad width, ad height, expected px width and expected px height. At xhdpi
        // each size doubles: 400x100 becomes 800x200, wider than 720, so it scales by 0.9 to
        // 720x180; 100x800 becomes 200x1600, taller than 1280, so it scales by 0.8 to 160x1280;
        // 100x50 becomes 200x100 and fits unchanged.
        int[][] cases = {{400, 100, 720, 180}, {100, 800, 160, 1280}, {100, 50, 200, 100}};
        for (int[] c : cases) {
            shown.clear();
            // The same adid is queued in every round, and each loadAd shows the ad just queued and
            // fires one ready.
            controller.addAd(ad(1, 2, c[0], c[1]));
            controller.loadAd();
            await(() -> !shown.isEmpty());
            assertTrue(shown.get(0) instanceof BannerWebView);
            assertEquals(c[2], shown.get(0).getLayoutParams().width);
            assertEquals(c[3], shown.get(0).getLayoutParams().height);
        }
        assertEquals(List.of("ready", "ready", "ready"), events);
        assertFalse(AdServer.requests().stream().anyMatch(r -> r.startsWith("GET /ads")));
    }

    @Test
    public void aNonBannerAdIsSkippedAndReportedAbandoned() throws Exception {
        controller.addAd(ad(7, 1, 320, 50));
        controller.loadAd();
        // The style 1 ad yields error 124 and no view, and an abandon report naming adid 7 then
        // reaches the server.
        await(() -> events.contains("error 124"));
        assertTrue(shown.isEmpty());
        await(() -> AdServer.reports().stream().anyMatch(r -> r.contains("/report?event=abandon&posid=queued&adid=7")));
    }
}
