/*
 * Tests AdLoader against AdServer. load issues one request for a placement and polls the main
 * looper until the listener records a success or a failure, and adids lists the returned ads in
 * order. One test shows which served ads are filtered out; the other switches the server down to
 * show that a placement loaded before is answered from a cache while one never loaded fails.
 */
package com.sdk.imp.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sdk.ad.SdkManager;
import com.sdk.imp.internal.loader.AdInfo;
import com.sdk.impression.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class AdLoaderTest {
    static class Result implements AdLoader.AdRequestListener {
        CommonUtils success;
        CommonUtils failure;

        public void onSuccess(CommonUtils response) {
            success = response;
        }

        public void onFailure(CommonUtils response) {
            failure = response;
        }
    }

    @Before
    public void setUp() {
        SdkManager.start(RuntimeEnvironment.getApplication(), false, true);
        AdServer.start();
        AdServer.clear();
    }

    @After
    public void tearDown() {
        // AdServer's down switch outlives a test, so it is reset after each one.
        AdServer.setDown(false);
    }

    private static Result load(String posId) throws InterruptedException {
        Result result = new Result();
        AdLoader loader = new AdLoader(posId);
        loader.setListener(result);
        loader.load();
        // At most 500 rounds of 10 ms; a timeout leaves both fields null.
        for (int i = 0; i < 500 && result.success == null && result.failure == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return result;
    }

    private static List<Integer> adids(CommonUtils response) {
        List<Integer> ids = new ArrayList<>();
        for (AdInfo ad : response.getAppList()) {
            ids.add(ad.getAdid());
        }
        return ids;
    }

    private static boolean received(String part) {
        for (String line : AdServer.requests()) {
            if (line.contains(part)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void servesThePlacementsAdsLessTheInstalledShownAndUnclickableOnes() throws Exception {
        Result result = load("filter_mix");
        assertNull(result.failure);
        // 1102 is this app's own package, 1103 was shown, 1104 has ctype 0.
        assertEquals(List.of(1101), adids(result.success));
        assertTrue(received("GET /ads?posid=filter_mix&num=10"));
    }

    @Test
    public void servesTheCachedAdsWhileTheServerIsDown() throws Exception {
        // This first load is what fills the cache that the next load reads while the server is
        // down.
        assertEquals(List.of(1003), adids(load("native_1").success));
        AdServer.setDown(true);
        assertEquals(List.of(1003), adids(load("native_1").success));
        // A placement never served has nothing cached: the server's 503 comes back.
        assertEquals(9503, load("banner_image").failure.getCode());
    }
}
