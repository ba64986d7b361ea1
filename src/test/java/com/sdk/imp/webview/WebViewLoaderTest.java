/*
 * Drives WebViewLoader without a real page. load checks that the HTML went in through
 * loadDataWithBaseURL as text/html, feeds each URL to the installed WebViewClient as if the page
 * navigated there, then advances the main looper by TIMEOUT_MS. The listener collects each
 * AdReporter, so the test sees how often the loader reports and with which URL and error code.
 */
package com.sdk.imp.webview;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebViewClient;

import com.sdk.imp.internal.AdReporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** Robolectric's WebView runs no page: the page's navigations are played through the loader's client. */
@RunWith(RobolectricTestRunner.class)
public class WebViewLoaderTest {
    private final List<AdReporter> reports = new ArrayList<>();

    /** Loads html, lets the page navigate to urls, then waits past the time-out. */
    private WebViewLoader load(String html, String... urls) {
        WebViewLoader loader = new WebViewLoader(RuntimeEnvironment.getApplication());
        loader.setListener(reports::add);
        loader.load(html, "", "", "");
        assertEquals(html, shadowOf(loader.webView).getLastLoadDataWithBaseURL().data);
        assertEquals("text/html", shadowOf(loader.webView).getLastLoadDataWithBaseURL().mimeType);
        WebViewClient client = shadowOf(loader.webView).getWebViewClient();
        for (String url : urls) {
            // The client must claim only market: URLs; for http hops it returns false, leaving the
            // WebView to follow them.
            assertEquals(url.startsWith("market:"), client.shouldOverrideUrlLoading(loader.webView, url));
        }
        // Running the full time-out even after a market URL was reported checks that the time-out
        // adds no second report.
        ShadowLooper.idleMainLooper(WebViewLoader.TIMEOUT_MS, MILLISECONDS);
        return loader;
    }

    @Test
    public void reportsTheMarketUrlThePageLeadsToOnceElseTimesOutAtItsLastUrl() {
        WebViewLoader loader = load("<html><script>location.href='/hop'</script></html>",
                "http://127.0.0.1/hop", "market://details?id=com.adtest.x");
        assertEquals(1, reports.size());
        assertEquals(0, reports.get(0).errorCode);
        assertEquals("market://details?id=com.adtest.x", reports.get(0).url);
        assertTrue(shadowOf(loader.webView).wasDestroyCalled());

        reports.clear();
        loader = load("<html>no link</html>", "http://127.0.0.1/hop");
        assertEquals(1, reports.size());
        // With no market URL before the time-out, the report carries ERROR_TIMEOUT and the last
        // URL the page reached.
        assertEquals(WebViewLoader.ERROR_TIMEOUT, reports.get(0).errorCode);
        assertEquals("http://127.0.0.1/hop", reports.get(0).url);
        assertTrue(shadowOf(loader.webView).wasDestroyCalled());
    }
}
