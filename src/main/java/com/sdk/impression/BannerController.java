/*
 * Runs one banner load. loadAd starts a timeout timer and then either uses ads already queued or
 * asks an AdLoader, with a request count of 10, whose answer arrives in onSuccess or onFailure.
 * showNextAd takes queued ads in order; style-2 ads with markup are Base64-decoded and rendered on
 * the main thread by a BannerContainerController, whose events come back through
 * BannerEventHandler. When needPrepareWebView is set, rendering starts as soon as ads are
 * available; otherwise the timer is stopped at onAdReady and rendering waits for
 * onWebViewPrepared. The loading flag lets at most one final outcome (error, failure or shown)
 * reach the Callback.
 */
package com.sdk.impression;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.FrameLayout;

import com.sdk.ad.Events;
import com.sdk.ad.LoadPolicy;
import com.sdk.imp.click.ClickHandler;
import com.sdk.imp.internal.AdEventReporter;
import com.sdk.imp.internal.AdLoader;
import com.sdk.imp.internal.AdReporter;
import com.sdk.imp.internal.loader.AdConfig;
import com.sdk.imp.internal.loader.AdInfo;
import com.sdk.imp.view.BannerWebView;
import com.sdk.imp.view.banner.BannerLayoutHost;
import com.sdk.utils.BackgroundExecutor;
import com.sdk.utils.DensityUtils;
import com.sdk.utils.Logger;
import com.sdk.utils.MainThreadHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 横幅广告核心控制类
 */
public final class BannerController implements AdLoader.AdRequestListener {

    private Context context;
    private String posId;
    private AdLoader adLoader;
    /**
     * Ads waiting to be rendered, taken from the front; filled by addAd and onSuccess and drained
     * by showNextAd.
     */
    private List<AdInfo> adQueue = new ArrayList<>();
    private BannerWebView bannerView;
    private BannerLayoutHost.ClickableAdView clickableView;
    private Callback listener;
    private AdLoader.AdRequestListener selfListener;
    /**
     * Handler for the ad being rendered; applyBannerSize reads its adData for the size.
     */
    private BannerEventHandler eventListener;
    /**
     * Request mode passed to the AdLoader on each loadAd; defaults to 1.
     */
    private int showType = 1;
    /**
     * 广告是否展示的标识
     */
    private boolean adShown = false;
    /**
     * Set by loadAd and cleared by the first error, failure or shown outcome. notifyError,
     * notifyFailure, notifyReady and onLoaded all check it, and loadAd refuses to start while it
     * is set.
     */
    private boolean loading = false;
    private Timer timer;
    /***
     * 加载广告超时时间
     */
    private int timeoutMillis = 600 * 1000;
    private int pendingCount = 1;
    /**
     * 是否需要预加载
     */
    private boolean needPrepareWebView = true;

    public BannerController(Context context) {
        this.context = context;
        selfListener = this;
    }

    /**
     * Sizes the ad view from the ad's width and height in dp, shrunk to the screen with the aspect
     * ratio kept. It returns false for style 0, a null view or any exception. A non-positive size
     * leaves the layout untouched but still returns true.
     */
    private boolean applyBannerSize(int adType, View webView) {
        if (adType == 0 || webView == null) {
            return false;
        }
        try {
            AdInfo adData = eventListener != null ? eventListener.adData : null;
            int adWidth = DensityUtils.dpToPx(adData.getWidth(), context);
            int adHeight = DensityUtils.dpToPx(adData.getHeight(), context);
            FrameLayout.LayoutParams params = null;
            if (adWidth > 0 && adHeight > 0) {
                params = new FrameLayout.LayoutParams(adWidth, adHeight);
            }

            if (params != null) {
                int width = DensityUtils.screenWidth(context);
                int height = DensityUtils.screenHeight(context);
                // Scale down to fit the screen while keeping the aspect ratio
                if (width < params.width || height < params.height) {
                    // Compares aspect ratios by cross-multiplying. For example, a 1200x600 px ad
                    // on a 1080x1920 screen gives 1200*1920 > 600*1080, so width is the limit:
                    // ratio 0.9, width 1080, height (int)(600*0.9) = 540.
                    if (params.width * height > params.height * width) {
                        float ratio = (float) width / (float) params.width;
                        params.width = width;
                        params.height = (int) (adHeight * ratio);
                    } else {
                        float ratio = (float) height / (float) params.height;
                        params.height = height;
                        params.width = (int) (adWidth * ratio);
                    }
                }
                webView.setLayoutParams(params);
            }
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Stops the timer at once. Then, on the main thread, it reports onAdError only if a load is
     * still running, clearing loading so later outcomes are dropped.
     */
    private void notifyError(final int errorCode) {
        cancelTimer();
        MainThreadHelper.runOnMainThread(new Runnable() {
            public void run() {
                if (loading) {
                    loading = false;
                    if (listener != null) {
                        listener.onAdError(errorCode);
                    }
                }
            }
        });
    }

    /**
     * Decodes the Base64 ad markup and starts rendering it on the main thread. True means
     * rendering was started, not that it worked; the result arrives through BannerEventHandler.
     */
    private boolean renderAd(final AdInfo adInfo) {

        Map<String, String> extra = new HashMap<>();
        extra.put("need_prepare_webview", needPrepareWebView ? "1" : "0");
        extra.put("html", adInfo.getAd());
        AdReporter.report(Events.EventType.BannerViewController_parseHtmlData, posId, 0, 0L, extra);
        if (adInfo == null || context == null || TextUtils.isEmpty(adInfo.getAd())) {
            return false;
        }
        final byte[] data;
        try {
            // Malformed input throws, and the ad then counts as not renderable.
            data = Base64.decode(adInfo.getAd(), Base64.DEFAULT);
        } catch (Exception e) {
            Logger.log();
            return false;
        }
        if (data == null || data.length == 0) {
            Logger.log();
            return false;
        }
        // Tact "2" marks the banner clickable; onLoaded uses the same test to attach the click
        // handler.
        final boolean clickable = "2".equalsIgnoreCase(adInfo.getTact());
        // The handler is replaced for each rendered ad, so the callbacks and applyBannerSize use
        // this ad's data.
        eventListener = new BannerEventHandler(adInfo);
        final String impTack = adInfo.getImpTack();
        // The container is built and impression tracking is sent on the main thread. Tracking
        // fires when rendering starts, before onLoaded reports the ad as shown.
        MainThreadHelper.postToMainThread(new Runnable() {
            @Override
            public void run() {
                // new String(data) decodes the bytes with the platform default charset.
                String html = new String(data);
                BannerContainerController controller = new BannerContainerController(context, eventListener, html, clickable, posId);
                controller.load();
                AdEventReporter.reportTracking(impTack);
            }
        });


        return true;
    }

    /**
     * Like notifyError, but reports through onAdFailed. Used for timeout 128, click 126 and render
     * errors; sizing 125 is reported in onLoaded, where loading is already cleared.
     */
    private void notifyFailure(final int errorCode) {

        cancelTimer();

        MainThreadHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {

                if (loading) {
                    loading = false;
                    if (listener != null) {
                        listener.onAdFailed(errorCode);
                    }
                }
            }
        });

    }

    /**
     * Reports the ad on a background thread with a null policy, unlike the ABANDON report for ads
     * that cannot be rendered.
     */
    private void reportAdRequest(final AdInfo adInfo) {
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AdEventReporter.reportAdEvent(posId, adInfo, null);
            }
        });
    }

    /**
     * Does nothing once the timer is gone, so every outcome path, including the timeout task on
     * the timer thread, can call it.
     */
    final void cancelTimer() {
        if (timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Takes ads from the front until one starts rendering. Each skipped ad (not style 2, empty
     * markup or failed decode) is reported as ABANDON. An empty queue, or one where every ad is
     * skipped, ends with error 124, while a null entry ends the loop without any report.
     */
    private void showNextAd() {

        while ((adQueue != null) && (!adQueue.isEmpty())) {
            reportAdRequest(adQueue.get(0));
            AdInfo curApp = adQueue.remove(0);

            if (curApp == null) {
                return;
            }
            boolean needExtractAd = false;
            if (curApp != null
                    && curApp.getStyle() == 2
                    && !curApp.getAd().isEmpty()) {
                needExtractAd = true;
            }

            boolean succ = false;
            if (!needExtractAd) {
                new StringBuilder().append(curApp.getTitle()).append(" is not banner ad,ad extension :")
                        .append(curApp.getTact())
                        .append(",showtype:").append(curApp.getStyle());
                Logger.logWarning();

                Map<String, String> extra = new HashMap<>();
                extra.put("need_prepare_webview", needPrepareWebView ? "1" : "0");
                extra.put("ad_extension", curApp.getTact());
                extra.put("showType", curApp.getStyle()+"");
                AdReporter.report(Events.EventType.BannerViewController_loadBannerFromAd, posId, 0, 0L, extra);
            } else {
                succ = renderAd(curApp);
            }

            if (succ) {
                return;
            }
            Logger.log();
            AdEventReporter.reportAdEvent(posId, curApp, LoadPolicy.ABANDON);
        }
        notifyError(124);
    }

    /**
     * Does not clear loading, because readiness is reported while the load goes on to its shown or
     * failed outcome. The timer is stopped here only when rendering waits for onWebViewPrepared.
     */
    private void notifyReady() {

        if (!needPrepareWebView) {
            cancelTimer();
        }
        MainThreadHelper.runOnMainThread(new Runnable() {

            @Override
            public void run() {

                if (loading && listener != null) {
                    listener.onAdReady();
                }
            }
        });
    }

    /**
     * Values other than 1, 2 and 3 are ignored and the previous mode is kept.
     */
    public final void setShowType(int type) {
        if (type == 1 || type == 3 || type == 2) {
            this.showType = type;
        }
    }

    /**
     * A null response goes through onFailure and ends as 124. Otherwise the ads are appended, the
     * first is reported and onAdReady is sent. With an empty list, needPrepareWebView leads to 124
     * from showNextAd; without it nothing is reported until the timeout.
     */
    @Override
    public final void onSuccess(CommonUtils response) {
        if (response == null) {
            onFailure(response);
            return;
        }

        new StringBuilder("banner ad response load success:").append(needPrepareWebView);
        Logger.log();

        adQueue.addAll(response.getAppList());

        if (adQueue.size() > 0) {

            if (adQueue != null && !adQueue.isEmpty()) {
                reportAdRequest(adQueue.get(0));
                notifyReady();
            }
        }

        if (needPrepareWebView) {
            showNextAd();
        }


        Map<String, String> extra = new HashMap<>();
        extra.put("need_prepare_webview", needPrepareWebView ? "1" : "0");
        extra.put("ad_count", response.getAppList().size() + "");
        AdReporter.report(Events.EventType.BannerViewController_onAdLoaded, posId, 0, 0L, extra);
    }

    public final void setCallback(Callback listener) {
        this.listener = listener;
    }

    /**
     * Pre-filled ads let loadAd skip the network request; null entries are ignored.
     */
    public final void addAd(AdInfo entry) {
        if (entry != null) {
            adQueue.add(entry);
        }
    }

    /**
     * Also reads whether this placement renders at once or waits for onWebViewPrepared. Call it
     * before loadAd, because an empty posId makes loadAd fail with 129.
     */
    public final void setPosId(String posId) {
        this.posId = posId;
        this.needPrepareWebView = AdConfig.needPrepareWebView(posId);

        new StringBuilder("setPosId: ").append(this.posId).append("; mNeedPrepareWebView = ").append(needPrepareWebView);
    }

    public final boolean isNeedPrepareWebView() {
        return this.needPrepareWebView;
    }

    /**
     * Ignored while a load is running. The timeout starts before the posId check, and notifyError
     * cancels it again for 129.
     */
    public final void loadAd() {
        if (loading) {
            return;
        }
        loading = true;
        cancelTimer();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                cancelTimer();
                notifyFailure(128);
            }
        }, timeoutMillis);

        if (TextUtils.isEmpty(posId)) {
            notifyError(129);
            return;
        }

        // Queued ads, from addAd or left over from an earlier response, are used without a new
        // request.
        if (!adQueue.isEmpty()) {
            Logger.log();
            notifyReady();
            if (needPrepareWebView) {
                showNextAd();
            }
            return;
        }

        // The loader is created once with this object as listener and reused by later loads; only
        // the request mode is refreshed.
        if (adLoader == null) {
            adLoader = new AdLoader(posId);
            adLoader.setRequestCount(10);
            adLoader.setListener(selfListener);
        }
        adLoader.setRequestMode(showType);
        adLoader.load();

        HashMap<String, String> extra = new HashMap<>();
        AdReporter.report(Events.EventType.BannerViewController_loadAd, posId, 0, 0L, extra);
    }

    @Override
    public final void onFailure(CommonUtils response) {
        int errorCode = 124;
        if (response != null) {
            errorCode = response.getCode();
            new StringBuilder("banner ad response load error :").append(errorCode);
            Logger.logWarning();
        }
        notifyError(errorCode);

        Map<String, String> extra = new HashMap<>();
        extra.put("need_prepare_webview", needPrepareWebView ? "1" : "0");
        AdReporter.report(Events.EventType.BannerViewController_onFailed, posId, 0, 0L, extra);
    }

    /**
     * Starts rendering for placements that wait for the webview. When needPrepareWebView is set,
     * rendering already began in loadAd or onSuccess, so this returns.
     */
    public final void onWebViewPrepared() {
        new StringBuilder("preparedWebview:").append(loading).append(" ").append(needPrepareWebView);
        Logger.log();
        if (needPrepareWebView) {
            return;
        }
        showNextAd();
    }

    /**
     * Runnables posted before this find listener null and report nothing.
     */
    public final void destroy() {
        Logger.log();
        cancelTimer();
        if (bannerView != null) {
            bannerView.destroy();
        }
        if (clickableView != null) {
            clickableView.destroy();
        }
        selfListener = null;
        eventListener = null;
        listener = null;
    }

    public final class BannerEventHandler implements BannerContainerController.BannerListener {
        AdInfo adData;

        public BannerEventHandler(AdInfo adData) {
            this.adData = adData;
        }

        /**
         * Forwards as onAdClicked and sends the ad's click tracking, both only when a Callback is
         * set.
         */
        @Override
        public void onShow() {
            if (listener != null) {
                listener.onAdClicked();
                if (adData != null) {
                    Logger.log();
                    AdEventReporter.reportTracking(adData.getClkTack());
                }
            }
        }

        @Override
        public void onError(int code) {
            // Render errors reach the Callback only while loading is still set.
            notifyFailure(code);
        }

        /**
         * Builds an ad from the pkg, pkg_url and link query parameters with click type 4 and opens
         * it. Any exception is reported as 126, which reaches the Callback only while loading.
         */
        @Override
        public void onClick(Uri uri) {
            if (uri == null) {
                return;
            }
            Logger.log();
            try {
                String pkg = uri.getQueryParameter("pkg");
                String pkgUrl = uri.getQueryParameter("pkg_url");
                String link = uri.getQueryParameter("link");

                AdInfo app = AdInfo.createWithPkg(pkg);
                app.setCtype(4);
                app.setCurl(pkgUrl);
                app.setDurl(link);
                ClickHandler.open(context, app.getPos(), app);
            } catch (Exception e) {
                notifyFailure(126);
            }

        }

        /**
         * Keeps the view for destroy: a BannerWebView directly, or each ClickableAdView child of a
         * FrameLayout, where the last one found wins. For tact "2" ads the child opens the ad's
         * curl on click, and an empty curl makes the click do nothing.
         */
        @Override
        public void onLoaded(View view) {
            "banner controller onBannerLoaded:".concat(String.valueOf(view));
            Logger.log();
            if (view == null) {
                return;
            }
            if (view instanceof BannerWebView) {
                bannerView = (BannerWebView) view;
            } else if (view instanceof FrameLayout) {

                final FrameLayout viewGroup = (FrameLayout) view;
                View childAt;
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    childAt = viewGroup.getChildAt(i);
                    if (childAt != null && childAt instanceof BannerLayoutHost.ClickableAdView) {
                        final BannerLayoutHost.ClickableAdView clickable = (BannerLayoutHost.ClickableAdView) childAt;
                        clickableView = clickable;

                        if (adData != null && "2".equalsIgnoreCase(adData.getTact())) {

                            clickable.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (adData != null) {
                                        String adLink = adData.getCurl();
                                        if (TextUtils.isEmpty(adLink)) {
                                            return;
                                        }
                                        Logger.log();
                                        clickable.handleClickUrl(adLink);
                                    }
                                }
                            });
                        }
                    }
                }

            }
            new StringBuilder("banner controller notifyLoaded:").append(loading);
            Logger.log();
            cancelTimer();

            // The first onLoaded during a load decides the outcome: shown with the ad's pcache if
            // sizing works, otherwise onAdFailed(125). Later calls only replace the kept views.
            if (loading) {
                loading = false;
                if (listener != null) {
                    boolean success = applyBannerSize(adData.getStyle(), view);
                    if (success) {
                        adShown = true;
                        listener.onAdShown(view, adData.getPcache());
                    } else {
                        listener.onAdFailed(125);
                    }

                }
            }
        }
    }

    /**
     * Within one load, onAdReady may come before at most one of onAdError, onAdFailed or
     * onAdShown.
     */
    public interface Callback {

        void onAdReady();

        void onAdError(int errorCode);

        void onAdShown(View view, int pcache);

        void onAdFailed(int errorCode);

        void onAdClicked();

    }

}
