/*
 * Loads banners through BannerView against the local AdServer. It checks which view is shown and
 * how it is sized, which requests and tracking reports reach the server, and the order of the
 * listener events. setUp starts the SDK on a fresh activity whose content is a FrameLayout.
 * tearDown sets the banner_image preparation flag back to true, since one test clears it in stored
 * preferences that outlive the activity.
 */
package com.sdk.ad;

import static com.sdk.ad.InterstitialAdTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.sdk.imp.internal.loader.MultiProcessPreferences;
import com.sdk.imp.view.BannerWebView;
import com.sdk.imp.view.PageFinishingWebView;
import com.sdk.imp.view.banner.BannerLayoutHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import adserver.AdServer;

/** Job 2: BannerView loads a banner from the ad server and shows it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageFinishingWebView.class)
public class BannerViewTest {
    /**
     * Each listener callback appends a short label, with its error code where it has one, so a
     * test can compare the exact sequence.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private FrameLayout container;

    @Before
    public void setUp() {
        AdServer.start();
        AdServer.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkManager.start(activity, false, true);
        container = new FrameLayout(activity);
        activity.setContentView(container);
    }

    @After
    public void tearDown() {
        MultiProcessPreferences.getEditor(activity).putBoolean("need_prepare_webview_banner_image", true);
    }

    private BannerView banner(String posId) {
        BannerView banner = new BannerView(activity);
        banner.setPosId(posId);
        banner.setBannerAdListener(new BannerView.BannerListener() {
            public void onBannerPrepared(BannerView view) { events.add("prepared"); }
            // The banner is added to the container here, as a host would; this is what attaches it
            // to the window.
            public void onBannerLoaded(BannerView view, int showType) {
                events.add("loaded");
                container.addView(view);
            }
            public void onBannerFailed(BannerView view, int code) { events.add("failed " + code); }
            public void onBannerClicked(BannerView view) { events.add("clicked"); }
        });
        banner.setPrepareWebviewListener(new BannerView.WebViewPrepareListener() {
            public void onLoaded() { events.add("page"); }
            public void onFailed(int code) { events.add("page failed " + code); }
        });
        return banner;
    }

    /**
     * A plain banner shows its BannerWebView directly. A rich one wraps it in a BannerLayoutHost,
     * whose first child is a ClickableAdView holding the web view.
     */
    private static BannerWebView webViewOf(View shown) {
        if (shown instanceof BannerWebView) {
            return (BannerWebView) shown;
        }
        FrameLayout clickable = (FrameLayout) ((BannerLayoutHost) shown).getChildAt(0);
        assertTrue(clickable instanceof BannerLayoutHost.ClickableAdView);
        return (BannerWebView) clickable.getChildAt(0);
    }

    @Test
    public void loadAdShowsTheServedBannerSizedFromTheAd() throws Exception {
        // Each row holds the posId, text the served page must contain, the class of the view
        // shown, and the package whose market page the click must open.
        String[][] cases = {{"banner_mraid", "Puzzle Quest: play now", "BannerLayoutHost", "com.adtest.puzzlequest"},
                {"banner_image", "/files/banner_320x50.png", "BannerWebView", "com.adtest.wordgarden"}};
        for (String[] c : cases) {
            events.clear();
            container.removeAllViews();
            BannerView banner = banner(c[0]);
            banner.loadAd();
            await(() -> events.contains("page"));
            // loaded comes before page: the banner is attached when loaded, and its page finishes
            // loading only afterwards.
            assertEquals(List.of("loaded", "page"), events);
            assertEquals(banner, container.getChildAt(0));
            View shown = banner.getChildAt(0);
            assertEquals(c[2], shown.getClass().getSimpleName());
            BannerWebView webView = webViewOf(shown);
            // The page is loaded as data with a base URL, and its contents must carry the ad's
            // text or image path from the row.
            assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains(c[1]));
            // The ad is 320x50 dp, at mdpi 320x50 px, which fits the 320 px wide screen.
            assertEquals(320, shown.getLayoutParams().width);
            assertEquals(50, shown.getLayoutParams().height);
            // The trailing & keeps one posId from matching a request for a longer posId that
            // begins with it.
            assertTrue(AdServer.requests().stream().anyMatch(r -> r.startsWith("GET /ads?posid=" + c[0] + "&")));
            await(() -> AdServer.reports().stream().anyMatch(r -> r.contains("/track?ev=imp_tack&ad=" + c[0])));
            // A click on the rich banner, or on a link in the plain one, is heard, tracked and
            // resolved through the server's redirects to the app's market page.
            String click = AdServer.baseUrl() + "/click/" + c[0];
            if (shown instanceof BannerLayoutHost) {
                ((BannerLayoutHost) shown).getChildAt(0).performClick();
            } else {
                // For the plain banner, a tap on a link is imitated by calling the web view
                // client's override with a click URL that carries pkg and pkg_url.
                shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, click + "?pkg=" + c[3] + "&pkg_url=" + click);
            }
            assertEquals(List.of("loaded", "page", "clicked"), events);
            await(() -> AdServer.reports().stream().anyMatch(r -> r.contains("/track?ev=clk_tack&ad=" + c[0])));
            List<String> opened = new ArrayList<>();
            // Each poll drains every started activity, since the redirects may start several
            // before the market intent appears.
            await(() -> {
                for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; )
                    opened.add(String.valueOf(started.getData()));
                return opened.contains("market://details?id=" + c[3]);
            });
        }
    }

    @Test
    public void anEmptyPosIdFailsWith129AndShowsNothing() {
        BannerView banner = banner("");
        banner.loadAd();
        ShadowLooper.idleMainLooper();
        // Only the page-failure listener hears code 129, and no ads request is ever sent.
        assertEquals(List.of("page failed 129"), events);
        assertEquals(0, banner.getChildCount());
        assertFalse(AdServer.requests().stream().anyMatch(r -> r.startsWith("GET /ads")));
    }

    @Test
    public void withoutWebViewPreparationTheBannerIsPreparedAndRendersOnceAttached() throws Exception {
        // Stored under a key built from the posId, false turns off preparing the web view for
        // banner_image.
        MultiProcessPreferences.getEditor(activity).putBoolean("need_prepare_webview_banner_image", false);
        BannerView banner = banner("banner_image");
        banner.loadAd();
        await(() -> events.contains("prepared"));
        ShadowLooper.idleMainLooper();
        // The banner is prepared but nothing is added while it is detached; attaching it on the
        // next line starts the render.
        assertEquals(0, banner.getChildCount());
        container.addView(banner);
        await(() -> events.contains("page"));
        // onBannerLoaded is heard only when the web view is prepared.
        assertEquals(List.of("prepared", "page"), events);
        assertTrue(banner.getChildAt(0) instanceof BannerWebView);
    }
}
