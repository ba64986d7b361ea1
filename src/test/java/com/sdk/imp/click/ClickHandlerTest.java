/*
 * Exercises ClickHandler.handle for each click type under Robolectric, with AdServer serving the
 * click hops and collecting reports. Most clicks go through click, which drains started activities
 * into started while idling the main looper and returns the first ACTION_VIEW intent. The tests
 * check where that intent points and how handle rewrote the ad's ctype and curl. setUp clears
 * ClickHandler.resolvedUrls, the cache a successful resolution fills, so one test's resolutions
 * never short-circuit another's.
 */
package com.sdk.imp.click;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sdk.ad.SdkManager;
import com.sdk.imp.internal.AdLoader;
import com.sdk.imp.internal.loader.AdInfo;
import com.sdk.imp.webview.MarketAppWebActivity;
import com.sdk.impression.CommonUtils;
import com.sdk.impression.PicksLoadingActivity;
import com.sdk.utils.internal.PicksTransparentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class ClickHandlerTest {
    /**
     * The test app's own package, so it counts as installed: ctype 4 ads for it open their deep
     * link, while the com.adtest packages are absent and fall back to curl.
     */
    private static final String SELF = "com.jz.shooter.bubble";
    private Application app;
    private final List<Intent> started = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SdkManager.start(app, false, true);
        AdServer.start();
        AdServer.clear();
        ClickHandler.resolvedUrls.clear();
    }

    /** Runs the main looper until cond holds; the started activities are collected on the way. */
    private void await(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 1000 && !cond.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity consumes each recorded intent, so every round drains them all
            // into started before cond is checked again, since cond reads started.
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                started.add(next);
            }
            Thread.sleep(10);
        }
        if (!cond.getAsBoolean()) {
            fail("timed out");
        }
    }

    /** Clicks and returns the first view intent started, the other started activities in started. */
    private Intent click(AdInfo ad) throws InterruptedException {
        // Clearing first keeps a previous click's intents from matching; the loading screen and
        // other non-view intents stay in started for the caller to inspect.
        started.clear();
        ClickHandler.handle(app, "pos", ad);
        await(() -> started.stream().anyMatch(i -> Intent.ACTION_VIEW.equals(i.getAction())));
        return started.stream().filter(i -> Intent.ACTION_VIEW.equals(i.getAction())).findFirst().get();
    }

    /**
     * createWithPkg sets the package that the market fallback later uses; ctype picks the branch,
     * curl is the click URL and durl the deep link.
     */
    private static AdInfo ad(int ctype, String pkg, String curl, String durl) {
        AdInfo ad = AdInfo.createWithPkg(pkg);
        ad.setCtype(ctype);
        ad.setCurl(curl);
        ad.setDurl(durl);
        return ad;
    }

    private static boolean received(String part) {
        return AdServer.requests().stream().anyMatch(line -> line.contains(part));
    }

    @Test
    public void aServedAdsClickResolvesThroughTheServerToTheMarketAndIsCached() throws Exception {
        CommonUtils[] answer = new CommonUtils[1];
        AdLoader loader = new AdLoader("native_1");
        loader.setListener(new AdLoader.AdRequestListener() {
            public void onSuccess(CommonUtils response) {
                answer[0] = response;
            }

            public void onFailure(CommonUtils response) {
                answer[0] = response;
            }
        });
        // A real load supplies the ad, so its curl points at the server's click hop rather than at
        // a hand-made URL.
        loader.load();
        await(() -> answer[0] != null);
        AdInfo ad = answer[0].getAppList().get(0);

        Intent market = click(ad);
        assertEquals("market://details?id=com.adtest.farmvalley", market.getDataString());
        // handle is given the Application, not an Activity, and Android requires
        // FLAG_ACTIVITY_NEW_TASK to start an activity from a non-activity context.
        assertTrue((market.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The loading screen shows while the click resolves; the unlock wait starts with the market.
        assertTrue(started.stream().anyMatch(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(PicksLoadingActivity.class.getName())));
        assertTrue(started.stream().anyMatch(i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(PicksTransparentActivity.class.getName())));
        assertTrue(received("GET /click/native_1/hop"));
        // The redirect report may arrive after the market intent, so it is awaited rather than
        // checked at once.
        await(() -> received("/report?event=url_redirected&posid=pos&adid=1003"));

        // The second click opens the cached resolution without the server.
        AdServer.clear();
        ClickHandler.handle(app, "pos", ad);
        // Read without idling the looper, so the cached resolution must start the market intent
        // inside handle itself.
        assertEquals(market.getDataString(), shadowOf(app).getNextStartedActivity().getDataString());
        assertFalse(received("/click/"));
    }

    @Test
    public void eachCtypeOpensItsTarget() throws Exception {
        // Ctype 2 opens curl in the browser as a browsable view intent.
        Intent browser = click(ad(2, "com.adtest.x", "http://127.0.0.1/page", null));
        assertEquals("http://127.0.0.1/page", browser.getDataString());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));

        // 4: the installed app at its deep link, else the market through curl.
        Intent app4 = click(ad(4, SELF, "market://details?id=" + SELF, "bubble://level/3"));
        assertEquals("bubble://level/3", app4.getDataString());
        assertEquals(SELF, app4.getPackage());
        assertEquals("market://details?id=com.adtest.none",
                click(ad(4, "com.adtest.none", "market://details?id=com.adtest.none", "bubble://level/3")).getDataString());

        // Any other: the in-app web page, titled by desc when there is no title.
        AdInfo page = ad(3, "com.adtest.x", "http://127.0.0.1/landing", null);
        page.setDesc("Landing");
        // Called directly rather than through click, because this branch starts
        // MarketAppWebActivity and no ACTION_VIEW intent to wait for.
        ClickHandler.handle(app, "pos", page);
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(MarketAppWebActivity.class.getName(), web.getComponent().getClassName());
        MarketAppWebActivity shown = Robolectric.buildActivity(MarketAppWebActivity.class, web).setup().get();
        // The activity's WebView is the first child of its content view; the shadow records the
        // URL it was asked to load.
        WebView view = (WebView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1/landing", shadowOf(view).getLastLoadedUrl());
        assertEquals("Landing", shown.getTitle());

        // A ctype outside 1 to 4 drops the click.
        ClickHandler.handle(app, "pos", ad(0, "com.adtest.x", "http://127.0.0.1/page", null));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void schemeUrlsRewriteTheCtype() throws Exception {
        AdInfo market = ad(3, "com.adtest.x", "market://details?id=com.adtest.x", null);
        assertEquals("market://details?id=com.adtest.x", click(market).getDataString());
        assertEquals(1, market.getCtype());

        AdInfo browser = ad(1, "com.adtest.x", "mobnativebrowser://navigate?url=http%3A%2F%2F127.0.0.1%2Fx", null);
        assertEquals("http://127.0.0.1/x", click(browser).getDataString());
        assertEquals(2, browser.getCtype());

        // Both deep-link forms set durl and ctype 4; curl stays.
        String[] deepLinks = {"deeplink://navigate?primaryUrl=bubble%3A%2F%2Flevel%2F1",
                "usdeeplink://open?link=bubble%3A%2F%2Flevel%2F1"};
        for (String url : deepLinks) {
            AdInfo deep = ad(1, SELF, url, null);
            Intent opened = click(deep);
            assertEquals("bubble://level/1", opened.getDataString());
            assertEquals(SELF, opened.getPackage());
            assertEquals(4, deep.getCtype());
            assertEquals(url, deep.getCurl());
        }
    }

    @Test
    public void aClickLeadingOffTheAdsDetailsPageFallsBackToItAndReportsTheFailure() throws Exception {
        // A 200 answer that is no page and no redirect (an image) ends off the market.
        String image = AdServer.baseUrl() + "/files/native_icon.png";
        // The server answers the image with 200, so the hop ends in neither a page nor a redirect;
        // the click falls back to the market page of the ad's own package, and nothing is cached.
        assertEquals("market://details?id=com.adtest.x", click(ad(1, "com.adtest.x", image, null)).getDataString());
        await(() -> received("/report?event=click_failed&posid=pos"));
        assertTrue(ClickHandler.resolvedUrls.isEmpty());

        // A market URL for another app.
        AdServer.clear();
        assertEquals("market://details?id=com.adtest.x",
                click(ad(1, "com.adtest.x", "market://details?id=com.other", null)).getDataString());
        await(() -> received("/report?event=click_failed&posid=pos"));
    }
}
