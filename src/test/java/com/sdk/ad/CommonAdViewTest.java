/*
 * Each test starts the SDK on a fresh activity against the local AdServer and records the listener
 * callbacks in order as strings. The failure codes checked are 115 with no active network, 129 for
 * an empty posId, and 119 for a second load while one runs. One test points the SDK at an
 * HttpServer of its own through the SERVER_URL meta-data. Another counts the ads a preload
 * listener fetches.
 */
package com.sdk.ad;

import static com.sdk.ad.InterstitialAdTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.jz.shooter.bubble.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import adserver.AdServer;

/** The rules CommonAdView.startLoad holds: its checks, falling through failed ads, preloading. */
@RunWith(RobolectricTestRunner.class)
public class CommonAdViewTest {
    private final List<String> events = new ArrayList<>();
    private Activity activity;

    private final CommonAdView.CommonAdLoadListener listener = new CommonAdView.CommonAdLoadListener() {
        public void onLoaded(CommonAdView view) { events.add("loaded"); }
        public void onLoadFailed(CommonAdView view, int code) { events.add("failed " + code); }
        public void onClicked() { events.add("clicked"); }
        public void onImpression() { events.add("impression"); }
    };

    @Before
    public void setUp() {
        AdServer.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkManager.start(activity, false, true);
    }

    private CommonAdView view(String posId) {
        CommonAdView view = new CommonAdView(activity);
        view.setPosId(posId);
        view.setCommonAdLoadListener(listener);
        return view;
    }

    @Test
    public void noNetworkEmptyPosIdAndASecondLoadWhileLoadingFailButALoadAfterItRuns() throws Exception {
        // Keeps the current network so it can be put back once the no-network case has run.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        view("native_1").startLoad();
        // The failure is reported synchronously inside startLoad, so it is read without waiting.
        assertEquals("failed 115", events.get(0));

        shadowOf(cm).setActiveNetworkInfo(network);
        view("").startLoad();
        assertEquals("failed 129", events.get(1));

        CommonAdView loading = view("native_1");
        loading.startLoad();
        loading.startLoad();
        // The second call fails at once with 119 while the first keeps going, and that first load
        // later delivers the fourth event.
        assertEquals("failed 119", events.get(2));

        await(() -> events.size() == 4);
        assertEquals("loaded", events.get(3));
        // Once the first load has finished, the same view accepts another load.
        loading.startLoad();
        await(() -> events.size() == 5);
        assertEquals("loaded", events.get(4));
    }

    @Test
    public void anAdThatFailsFallsThroughToTheNextQueuedAd() throws Exception {
        // A server of this test's own: an ad of a style no controller shows (9), then a native ad.
        byte[] body = ("{\"msg\":\"ok\",\"ads\":[{\"pos\":\"mix\",\"adid\":1,\"style\":9,\"ctype\":1,"
                + "\"pkg\":\"com.adtest.first\",\"title\":\"First\"},{\"pos\":\"mix\",\"adid\":2,\"style\":1,"
                + "\"ctype\":1,\"pkg\":\"com.adtest.second\",\"title\":\"Second\"}]}").getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 sends a 200 with no body, which answers every path other than /ads,
            // such as tracking calls.
            exchange.sendResponseHeaders(200, exchange.getRequestURI().getPath().equals("/ads") ? body.length : -1);
            if (exchange.getRequestURI().getPath().equals("/ads")) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        try {
            // Writes this server's address into the app's meta-data under SERVER_URL, so the view
            // below requests ads from it.
            shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                    .applicationInfo.metaData.putString("com.sdk.ad.SERVER_URL",
                            "http://127.0.0.1:" + server.getAddress().getPort());
            CommonAdView view = view("mix");
            view.startLoad();
            await(() -> !events.isEmpty());
            assertEquals("loaded", events.get(0));
            // The title shown is the second ad's and the first event is "loaded": the style-9 ad
            // failed quietly and the view went on to the next queued ad.
            assertEquals("Second", ((TextView) view.findViewById(R.id.native_title)).getText().toString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aPreloadListenerPreloadsTheImageAndVideoAds() throws Exception {
        InterstitialAdTest.onWifiWithPlayer(activity);
        // -1 means onPreloaded has not run, since any count it reports is zero or more.
        final int[] preloaded = {-1};
        CommonAdView view = view("interstitial_mix");
        view.setCommonAdPreLoadListener(new CommonAdView.PreloadListener() {
            public void onPreloadFailed(int code) { events.add("preload failed " + code); }
            public void onPreloaded(int num) { preloaded[0] = num; }
        });
        view.startLoad();
        await(() -> preloaded[0] >= 0 || !events.isEmpty());
        // The banner needs nothing preloaded; the native image and the video are fetched.
        assertEquals(2, preloaded[0]);
        assertTrue(events.isEmpty());
        // With a preload listener the ads are only fetched; nothing is added to the view.
        assertEquals(0, view.getChildCount());
    }
}
