/*
 * Starts a PageLoader on a URL and pumps the main looper until its callback gives an AdReporter
 * with the final URL and error code, the redirect count and the visited URLs. The test expects a
 * click URL to resolve through two redirects to a market link. It expects a missing file to come
 * back unmoved with 9000 plus its HTTP status.
 */
package com.sdk.utils.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sdk.ad.SdkManager;
import com.sdk.imp.internal.AdReporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class PageLoaderTest {
    private AdReporter reporter;
    private int redirects;
    private List<String> urls;

    private void load(String url) throws InterruptedException {
        reporter = null;
        // Saves the callback's three arguments; reporter becoming non-null is what ends the wait.
        new PageLoader(url, (r, count, visited) -> {
            reporter = r;
            redirects = count;
            urls = visited;
        }).start();
        // Up to 1000 rounds of 10 ms, about 10 seconds, before the test fails.
        for (int i = 0; i < 1000 && reporter == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (reporter == null) {
            fail("timed out");
        }
    }

    @Test
    public void resolvesAUrlWithItsRedirectsOrTheErrorStatus() throws Exception {
        SdkManager.start(RuntimeEnvironment.getApplication(), false, true);
        AdServer.start();
        String click = AdServer.baseUrl() + "/click/native_1";
        load(click);
        assertEquals(0, reporter.errorCode);
        assertEquals("market://details?id=com.adtest.farmvalley", reporter.url);
        assertEquals(2, redirects);
        // The visited list starts with the requested URL, includes the hop, and ends with the
        // final URL.
        assertEquals(List.of(click, click + "/hop", reporter.url), urls);

        // A non-200 answer is 9000 plus its status.
        String missing = AdServer.baseUrl() + "/files/missing.html";
        load(missing);
        // 9000 + 404 = 9404, and the URL stays the one requested.
        assertEquals(9404, reporter.errorCode);
        assertEquals(missing, reporter.url);
        assertEquals(0, redirects);
    }
}
