/*
 * Runs the game's launcher activity under Robolectric as a scripted walkthrough. It fakes Wi-Fi,
 * media durations and window visibility, then calls TenomAd for init, a banner, an interstitial, a
 * rewarded video with its end card, banner removal and an unknown placement. After each call it
 * waits for a visible effect, then prints what changed and saves a screenshot. seenScripts and
 * seenReports mark how much of the bridge's script log and the server's report log has been
 * printed, and shots numbers the screenshots in call order.
 */
package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;

import com.jz.ad.TenomAd;
import com.jz.shooter.bubble.R;
import com.sdk.ad.SdkManager;
import com.sdk.imp.internal.loader.AdConfig;
import com.sdk.imp.view.PageFinishingWebView;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import adserver.AdServer;

/**
 * The README's start. Robolectric plays the Android host and starts the launcher AppActivity, the
 * ad server stand-in answers on 127.0.0.1, and this script calls TenomAd as the game's script
 * does, printing each step's outcome and saving a PNG of each screen under target/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageFinishingWebView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStart {
    private AppActivity game;
    /**
     * Counts screenshots so their file names are numbered from 1 in the order taken.
     */
    private int shots;
    /**
     * Indexes into the script and report logs; step prints only the entries from these on.
     */
    private int seenScripts;
    private int seenReports;

    @Test
    public void start() throws Exception {
        AdServer.start();
        AdServer.clear();
        game = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The host's part: on Wi-Fi, a window the window manager shows, a media player that plays.
        shadowOf(game.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Every media source reports 5000 ms long with no preparation delay, which sets when the
        // rewarded video ends.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        showWindow(game);
        step("AppActivity started: " + game.getComponentName().flattenToShortString());

        TenomAd.init();
        // init adds the banner container and loading overlay to the game's window; container
        // returns null until then.
        await(() -> container(R.id.bannerContainer) != null && container(R.id.loading) != null);
        // Waits until personalization is on and the user is not marked as EU.
        await(() -> AdConfig.isPersonalizationEnabled() && !AdConfig.isEuUser());
        step("TenomAd.init: SdkManager started=" + (SdkManager.getContext() == game)
                + ", EU=" + AdConfig.isEuUser() + ", personalization=" + AdConfig.isPersonalizationEnabled()
                + ", banner container " + shown(R.id.bannerContainer) + ", loading overlay " + shownParent(R.id.loading));
        screen(game, "init");

        TenomAd.showBannerAd("banner_mraid");
        // The banner counts as shown only once the container holds a child and is visible.
        await(() -> ((ViewGroup) container(R.id.bannerContainer)).getChildCount() > 0
                && container(R.id.bannerContainer).getVisibility() == View.VISIBLE);
        step("TenomAd.showBannerAd(banner_mraid): banner container " + shown(R.id.bannerContainer) + " holding "
                + ((ViewGroup) container(R.id.bannerContainer)).getChildAt(0).getClass().getSimpleName());
        screen(game, "banner");

        TenomAd.showInterstitialAd("interstitial_mix", "onInterstitialOk", "onInterstitialFail");
        Activity interstitial = started();
        step("TenomAd.showInterstitialAd(interstitial_mix): " + interstitial.getLocalClassName() + " shown, loading overlay "
                + shownParent(R.id.loading));
        screen(interstitial, "interstitial");
        // Back closes the interstitial, and idling runs the callbacks that follow.
        interstitial.onBackPressed();
        ShadowLooper.idleMainLooper();

        TenomAd.showRewardVideoAd("video_landscape", "onRewardOk", "onRewardFail");
        Activity player = started();
        // 2 s of the 5 s video play before the screenshot.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        step("TenomAd.showRewardVideoAd(video_landscape): " + player.getLocalClassName() + " playing");
        screen(player, "reward-video");
        // Another 4 s brings play to 6 s, past the 5000 ms length, so the video has ended.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        // The end card is started by the player activity, not by the game, so its intent is read
        // from the player.
        Activity endCard = started(player);
        step("video ended: " + endCard.getLocalClassName() + " shows the end card");
        screen(endCard, "end-card");
        endCard.findViewById(R.id.iv_close).performClick();
        // Closing the end card should make the game script receive onRewardOk().
        await(() -> Cocos2dxJavascriptJavaBridge.evaluated().contains("onRewardOk()"));
        step("end card closed");

        TenomAd.removeBannerAd();
        ShadowLooper.idleMainLooper();
        step("TenomAd.removeBannerAd: banner container " + shown(R.id.bannerContainer) + " holding "
                + ((ViewGroup) container(R.id.bannerContainer)).getChildCount() + " views");
        screen(game, "banner-removed");

        TenomAd.showBannerAd("no_ads_here");
        // Waits until the server has seen a request for this placement, then allows 1 s for the
        // answer before reporting the container.
        await(() -> AdServer.requests().stream().anyMatch(r -> r.contains("posid=no_ads_here")));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        step("TenomAd.showBannerAd(no_ads_here): banner container " + shown(R.id.bannerContainer) + " holding "
                + ((ViewGroup) container(R.id.bannerContainer)).getChildCount() + " views");
    }

    /** Prints the step and what reached the script bridge and the ad server since the last step. */
    private void step(String outcome) {
        System.out.println("== " + outcome);
        List<String> scripts = Cocos2dxJavascriptJavaBridge.evaluated();
        // subList from the last printed index prints only new entries; both logs must only grow
        // between steps, or subList throws.
        for (String script : scripts.subList(seenScripts, scripts.size()))
            System.out.println("   script: " + script);
        seenScripts = scripts.size();
        List<String> reports = AdServer.reports();
        for (String report : reports.subList(seenReports, reports.size()))
            System.out.println("   server report: " + report);
        seenReports = reports.size();
    }

    private View container(int id) {
        // Looks up the view by id in the game's own window, even while another activity is in
        // front.
        return game.getWindow().getDecorView().findViewById(id);
    }

    private String shown(int id) {
        return container(id).getVisibility() == View.VISIBLE ? "visible" : "hidden";
    }

    private String shownParent(int id) {
        // For the loading view, the state reported is its parent's visibility.
        return ((View) container(id).getParent()).getVisibility() == View.VISIBLE ? "visible" : "hidden";
    }

    /** Waits for the Activity the last one started, and brings it up as the host would. */
    private Activity started() throws InterruptedException {
        return started(game);
    }

    private Activity started(Activity from) throws InterruptedException {
        // Waits until the given activity has asked to start another; getNextStartedActivity then
        // takes that intent, so the next call sees the one after it.
        await(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> type;
        try {
            type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Building with the intent passes its extras to the new activity, and setup runs it
        // through create, start and resume.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, next).setup();
        showWindow(controller.get());
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static void showWindow(Activity activity) {
        // Marks the window as visible to the user, as a real window manager would.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 seconds; on timeout the exception lists the scripts
        // and server requests so far.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        if (!condition.getAsBoolean())
            throw new IllegalStateException("the step did not complete; scripts " + Cocos2dxJavascriptJavaBridge.evaluated() + ", requests " + AdServer.requests());
    }

    /** Saves what the activity's window shows as target/start-N-name.png. */
    private void screen(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Each side is at least 1 px because createBitmap rejects a zero size, which a window not
        // yet laid out would have.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Files go under the basedir system property, or the current directory if it is unset, and
        // ++shots numbers them from 1.
        File file = new File(System.getProperty("basedir", "."), "target/start-" + (++shots) + "-" + name + ".png");
        // Creates target/ if it does not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screen: " + file);
    }
}
