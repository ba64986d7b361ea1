/*
 * Holds one native ad's AdInfo and binds it to a view the app draws. Data arrives through
 * setAdData or onAdDataLoaded, and reportLoad() then reports the result through notifyResult,
 * which posts onLoaded or onLoadFailed to the main thread along with the time elapsed since
 * construction. registerView() makes the view and every descendant clickable and starts an
 * ImpressionTracker whose ImpressionReporter dispatches the show interaction and reports the
 * impression once. A click either goes straight to the interaction listener or through
 * ClickHandler's landing flow, and both paths record a click event. adData must be set before
 * registerView(), and unregisterView() or destroy() releases the views.
 */
package com.sdk.ad;

import android.view.View;
import android.view.ViewGroup;

import com.sdk.impression.AdDataLoader;
import com.sdk.impression.ImpressionTracker;
import com.sdk.imp.click.ClickHandler;
import com.sdk.imp.internal.AdEventReporter;
import com.sdk.imp.internal.AdReporter;
import com.sdk.imp.internal.loader.AdInfo;
import com.sdk.utils.Logger;
import com.sdk.utils.MainThreadHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class NativeAd implements View.OnClickListener, AdDataLoader.AdEventListener {
    private LoadListener loadListener;
    private InteractionListener interactionListener;
    private ImpressionListener impressionListener;
    private long loadTime;
    private ClickInterceptor clickInterceptor;
    /**
     * These are the codes dispatchInteraction maps to onShow and onClick; showCode is
     * package-visible because ImpressionReporter dispatches it.
     */
    int showCode = 1;
    private int clickCode = 2;

    public void pauseTracking() {
        if (impressionTracker != null) {
            impressionTracker.pause();
        }
    }

    public void resumeTracking() {
        if (impressionTracker != null) {
            impressionTracker.resume();
        }
    }

    public interface ClickInterceptor {
        boolean canClick();
    }

    public interface InteractionListener {
        void onShow();

        void onClick();
    }

    public interface LoadListener {
        void onLoaded(NativeAd nativeAd);

        void onLoadFailed(int errorcode);
    }

    public interface ImpressionListener {
        void onImpression();
    }


    protected Object lock = new Object();
    private boolean dataSet = false;
    /**
     * Holds the registered view and every descendant found by collectViews, so unregisterView can
     * remove the click listener from each one.
     */
    private Set<View> viewSet = new HashSet<>();

    private HashMap<String, String> headers = new HashMap<>();
    protected String posId;
    protected AdInfo adData;

    private View registeredView;
    private ImpressionTracker impressionTracker;

    /**
     * Set by ImpressionReporter once the impression is reported and never reset here, so
     * registering another view does not report it again.
     */
    boolean impressionReported = false;

    /**
     * directClick selects the click path in onClick; forceLanding is combined with kind 56 into
     * the flag passed to ImpressionTracker.
     */
    private boolean forceLanding = false;
    private boolean directClick = false;

    /**
     * The ad event is reported synchronously when data exists; the listener callback and the load
     * or fail report are posted to the main thread, and nothing is posted when no load listener is
     * set.
     */
    protected final void notifyResult(final int errcode) {
        new StringBuilder("native ad callback:").append(adData == null ? "code:" + errcode : adData.getTitle());
        Logger.e();
        if (adData != null) {
            AdEventReporter.reportAdEvent(posId, adData, null);
        }

        if (loadListener != null) {
            MainThreadHelper.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    Events.EventType eventType;
                    if (adData != null) {
                        loadListener.onLoaded(NativeAd.this);
                        eventType = Events.EventType.LOADED;
                    } else {
                        loadListener.onLoadFailed(errcode);
                        eventType = Events.EventType.LOADFAIL;
                    }

                    // loadTime is set only in the constructor, so the cost is measured from
                    // construction: an ad built at time t and reported at t plus 1200 ms reports
                    // 1200.
                    AdReporter.report(eventType, posId, 0, System.currentTimeMillis() - loadTime);
                }
            });
        }
    }

    public NativeAd(String posId) {
        this.posId = posId;
        this.loadTime = System.currentTimeMillis();
    }


    /**
     * Depth-first walk over the view tree; the set ignores a view added twice.
     */
    private void collectViews(Set<View> views, View v) {
        views.add(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collectViews(views, g.getChildAt(i));
            }
        }
    }


    /**
     * Runs on the main thread; codes other than showCode and clickCode are dropped, as is every
     * code while no interaction listener is set.
     */
    final void dispatchInteraction(final int code) {
        MainThreadHelper.postToMainThread(new Runnable() {
            @Override
            public void run() {
                if (interactionListener != null) {
                    if (code == showCode) {
                        interactionListener.onShow();
                    } else if (code == clickCode) {
                        interactionListener.onClick();
                    }
                }
            }
        });
    }

    /**
     * 该方法为在应用层进行原生界面时，将View匹配到广告对象
     */
    public void registerView(View view) {
        // Undoes any earlier registration first, so the old views lose this click listener and the
        // old tracker stops.
        unregisterView();
        if (view == null) {
            throw new IllegalArgumentException("registerViewForInteraction: must provide a view");
        }
        collectViews(viewSet, view);

        if (viewSet != null && viewSet.size() > 0) {
            for (View child : viewSet) {
                child.setOnClickListener(this);
            }
        }
        registeredView = view;
        impressionListener = new ImpressionReporter(this);
        // Reads adData.getKind(), so ad data must be set before this call; the tracker receives
        // the context held by SdkManager.
        impressionTracker = new ImpressionTracker(SdkManager.getContext(), registeredView, impressionListener, forceLanding || adData.getKind() == 56);
        impressionTracker.start();
    }

    public void setInteractionListener(InteractionListener listener) {
        interactionListener = listener;
    }

    public void setLoadListener(LoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public void setAdData(AdInfo info) {
        dataSet = true;
        adData = info;
        // 设置到广告位实例
    }

    public void onAdDataLoaded(AdInfo adInfo) {
        setAdData(adInfo);
    }

    /**
     * The code is 0 with data and 114 without; notifyResult chooses the callback from adData
     * itself, so the code only reaches onLoadFailed.
     */
    public void reportLoad() {
        int code = 0;
        if (adData == null) {
            code = 114;
        }
        notifyResult(code);
    }

    public void openLanding() {
        ClickHandler.handle(SdkManager.getContext(), posId, adData, new ClickHandler.ClickCallback() {
            @Override
            public void onDone() {
                // The click interaction is dispatched only when ClickHandler calls onDone, not at
                // the moment of the tap.
                dispatchInteraction(clickCode);
            }
        });
    }

    public void unregisterView() {
        if (impressionTracker != null) {
            impressionTracker.stop("unregisterView");

        }
        for (View v : viewSet) {
            v.setOnClickListener(null);
        }
        viewSet.clear();
        // registeredView is kept; only the listener reference and the click bindings are released.
        impressionListener = null;
    }

    public void destroy() {
        Logger.e();
        unregisterView();
        viewSet.clear();
    }

    public String getTitle() {
        return adData == null ? "" : adData.getTitle();
    }

    public String getDescription() {
        return adData == null ? "" : adData.getDesc();
    }

    public String getIconUrl() {
        return adData == null ? "" : adData.getLogo();
    }

    public String getImageUrl() {
        return adData == null ? "" : adData.getBagp();
    }

    public String getCallToAction() {
        return adData == null ? "" : adData.getButtonTxt();
    }

    /**
     * The answer comes from the ad's cache validity; with no ad data it is false.
     */
    public boolean hasVideo() {
        return adData == null ? false : adData.isCacheValid();

    }

    public AdInfo getAdData() {
        return adData;
    }

    @Override
    public void onClick(View v) {
        // A click is dropped when an interceptor is set and its canClick() returns false.
        boolean canClick = true;
        if (clickInterceptor != null && !clickInterceptor.canClick()) {
            canClick = false;
        }
        if (canClick) {
            // With directClick the listener's onClick fires at once and no landing flow starts;
            // otherwise onClick arrives later through openLanding. Either way a "click" event with
            // the ad's pos is reported right away.
            if (directClick) {
                if (interactionListener != null)
                    interactionListener.onClick();
                AdInfo info = getAdData();
                AdEventReporter.reportEvent("click", info, info.getPos());
            } else {
                openLanding();
                AdInfo info = getAdData();
                AdEventReporter.reportEvent("click", info, info.getPos());
            }
        }
    }

    /**
     * Passing null removes the interceptor, after which every click goes through.
     */
    public void setClickInterceptor(ClickInterceptor clickInterceptor) {
        this.clickInterceptor = clickInterceptor;
    }
}
