/*
 * Loads one video ad twice through MaterialLoader against a LocalHttp server. The ad's payload is
 * a base64 VAST wrapper that points at an inline document served locally. The inline document
 * names a video, an end image and an icon on the same server. The test expects the first load to
 * follow the wrapper and download the material. It expects the second load to hand back a
 * different model object without fetching the inline document, video or end image again.
 */
package com.sdk.impression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.sdk.ad.AdLoader;
import com.sdk.ad.ErrorCode;
import com.sdk.ad.SdkManager;
import com.sdk.imp.cache.CacheStore;
import com.sdk.imp.internal.loader.AdInfo;

import java.io.File;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MaterialLoaderTest {
    @Test
    public void parsedModelIsCachedAndServedOnSecondLoad() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Reports an active, connected Wi-Fi network to the loader.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        SdkManager.init(context, "test", false, true);
        LocalHttp http = new LocalHttp();
        // The server base URL with no path; the VAST builders append paths such as "/v.mp4" to it.
        String h = http.url("");
        http.files.put("/inline.xml", VastParserTest.inline(h, "00:00:30", VastParserTest.mp4(h, 640, 360)));
        http.files.put("/v.mp4", "video");
        http.files.put("/end.png", "end");
        http.files.put("/icon.png", "icon");
        // The payload is the wrapper, so the inline document must be fetched over HTTP on the
        // first load.
        String vast = VastParserTest.wrapper(h + "/inline.xml", h);
        AdInfo ad = new AdInfo();
        ad.setPos("1001");
        ad.setStyle(3);
        // NO_WRAP keeps the base64 payload on one line.
        ad.setAd(Base64.encodeToString(vast.getBytes(), Base64.NO_WRAP));
        AdLoader adLoader = new AdLoader(context, "1001", null);
        // Waits for the cache store to finish setting up before any material is loaded.
        LocalHttp.await(() -> CacheStore.initialized);

        // One slot per load; each listener writes only its own index, captured as the final load.
        VastModel[] models = new VastModel[2];
        for (int i = 0; i < 2; i++) {
            final int load = i;
            MaterialLoader.loadMaterial(adLoader, context, ad, new MaterialLoader.MaterialListener() {
                @Override
                public void onMaterialLoaded(HashMap<String, String> mapUrls, VastModel vastModel) {
                    // mapUrls maps the ad payload to a local file, and that file must already
                    // exist when the callback runs.
                    assertTrue(new File(mapUrls.get(ad.getAd())).isFile());
                    models[load] = vastModel;
                }

                @Override
                public void onMaterialFailed(ErrorCode errorCode) {
                    fail(errorCode.getCode() + " " + errorCode.getMessage());
                }
            });
            LocalHttp.await(() -> models[load] != null);
            // the cache write is recorded with its time before the model counts as cached
            LocalHttp.await(() -> !VastModel.isOlderThanOneHour(vast + "1001"));
        }
        // The server is stopped before the checks; the request log it holds stays readable.
        http.stop();
        assertNotSame(models[0], models[1]);
        assertEquals(h + "/v.mp4", models[1].getVideoUrl(context));
        // The title comes from the inline document's AdTitle, copied onto the AdInfo during
        // loading.
        assertEquals("Title", ad.getTitle());
        // the second load neither parsed (no wrapper fetch) nor downloaded again
        assertEquals(1, http.count("/inline.xml"));
        assertEquals(1, http.count("/v.mp4"));
        assertEquals(1, http.count("/end.png"));
    }
}
