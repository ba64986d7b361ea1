/*
 * Loads one video ad for a placement in two stages and bridges its playback events. requestAds
 * asks the inner request loader for candidates and drops those that are not style 3, have no ad
 * data, have an excluded orientation or fail the package filter. It then passes the head of the
 * list to requestMaterial and keeps the rest as backups. requestMaterial fetches material and, on
 * failure, tries the next backup. In LOAD mode a success builds a landscape or portrait video view
 * and hands it to loadListener on the main thread. In PRELOAD mode successes are counted toward
 * preloadLimit before preloadListener is told. These steps share mode, state, the start times and
 * the listeners, and errors go through reportError to the listener of the current mode.
 */
package com.sdk.ad;

import static com.sdk.imp.internal.AdLoader.NO_AD;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.sdk.impression.AdVideoView;
import com.sdk.impression.BrandConfig;
import com.sdk.impression.CommonUtils;
import com.sdk.impression.BrandVideoView;
import com.sdk.impression.MaterialLoader;
import com.sdk.impression.VastEventTracker;
import com.sdk.impression.VastModel;
import com.sdk.impression.VastVideoView;
import com.sdk.imp.cache.CacheStore;
import com.sdk.imp.internal.AdEventReporter;
import com.sdk.imp.internal.AdReporter;
import com.sdk.imp.internal.loader.AdConfig;
import com.sdk.imp.internal.loader.AdInfo;
import com.sdk.utils.BackgroundExecutor;
import com.sdk.utils.Logger;
import com.sdk.utils.MainThreadHelper;
import com.sdk.utils.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 广告加载器 负责加载材料 在解析方法中创建广告View 播放器相关的操作由AdVideoView进行，这里只关心播放器事件并进行桥接
 */
public class AdLoader {

    //回调给外部的播放事件
    public interface VideoEventListener {
        /**
         * 广告开始播放
         */
        void onImpression();

        /**
         * 广告播放进度回调
         *
         * @param progress
         */
        void onVideoProgress(float progress);

        /**
         * 广告Logo点击
         *
         * @param curr
         */
        void onLearnMore(String curr);

        /**
         * 跳过按钮点击
         */
        void onSkip();

        /**
         * 重播按钮点击
         */
        void onReplay();

        /**
         * 广告播放结束
         */
        void onFinished();
    }

    /**
     * Common error callback; reportError picks loadListener or preloadListener by mode and calls
     * onError on the main thread.
     */
    public interface ErrorListener {
        /**
         * 发生错误的回调
         *
         * @param code CODE错误码
         */
        void onError(int code);
    }

    /**
     * onLoadSuccess arrives on the main thread through LoadSuccessRunnable; orientation is 0 only
     * when width strictly exceeds height, so a 720x720 ad reports 1.
     */
    public interface AdControllerListener extends ErrorListener {
        /**
         * 广告加载成功回调
         *
         * @param adView      广告视图
         * @param orientation 方向 1竖屏 0横屏
         * @param pcache      渲染位
         */
        void onLoadSuccess(View adView, int orientation, int pcache);
    }

    /**
     * succeedCount is loadedCount as read when PreloadSuccessRunnable runs, a counter that
     * onMaterialLoaded raises across every load made on this loader, not only the current preload.
     */
    public interface PreloadListener extends ErrorListener {
        /**
         * 预加载成功回调
         *
         * @param succeedCount 实际预加载的数量
         */
        void onPreloadSuccess(int succeedCount);
    }

    /**
     * Picks which listener, start time and event types reportError and the material callbacks use;
     * load and loadAdForPlay set it to LOAD.
     */
    private enum LoadMode {
        LOAD, PRELOAD
    }

    /**
     * Progress of a request; requestAds starts only while the state is IDLE, and this class never
     * assigns IDLE again once the state has left it.
     */
    private enum AdState {
        IDLE(0), LOADING_AD(1), AD_LOADED(2), LOADING_MATERIAL(3), MATERIAL_LOADED(4), READY(5), ERROR(6);
        private int priority;

        AdState(int priority) {
            this.priority = priority;
        }
    }

    private Context context;
    private String placementId;
    /**
     * Package-visible so VideoEventAdapter can forward to it; setEventListener only fills it while
     * it is null.
     */
    VideoEventListener eventListener;

    /**
     * Raised by onMaterialLoaded in both modes before any view is built, and compared with
     * preloadLimit in PRELOAD mode.
     */
    int loadedCount = 0;
    /**
     * With the default of 1, the first material success in PRELOAD mode ends preloading even when
     * backups remain.
     */
    private int preloadLimit = 1;
    private int retryLimit = 5;//暂时不用
    private boolean autoPlayEnabled = true;
    private boolean preloaded = false;
    private boolean enabled = true;
    /**
     * Set by VideoEventAdapter.onImpression; once true, canShow returns false.
     */
    boolean impressed = false;
    private boolean canceled = false;//暂时不用
    /**
     * Both exclude flags are read by the candidate filter in requestAds, where landscape means
     * width at least height, so a square style 3 ad is removed by excludeLandscape.
     */
    private boolean excludeLandscape = false;
    private boolean excludePortrait = false;
    private int rewardType = 0;
    /**
     * Its mute, skip, replay and finish switches are set by the setters below, and the object is
     * passed to each video view built in onMaterialLoaded.
     */
    private BrandConfig brandConfig = new BrandConfig();
    private int requestCount = 20;
    private float videoAspectRatio = 0;
    private LoadMode mode = LoadMode.LOAD;
    private AdState state = AdState.IDLE;
    /**
     * When non-empty, filterAppList keeps only ads whose app list names this package.
     */
    private String packageFilter;
    /**
     * requestAds passes this and requestCount to each new inner request loader.
     */
    private int pageSize = 1;

    /**
     * 构造
     *
     * @param context
     * @param placementId
     * @param listener
     */
    public AdLoader(Context context, String placementId, VideoEventListener listener) {
        this.context = context;
        this.placementId = placementId;
        this.eventListener = listener;
        // Expired ads of this placement are dropped before any request is made.
        AdConfig.removeExpiredAds(placementId);

        // Cache setup is handed to BackgroundExecutor instead of running inline, and only when
        // CacheStore says it is not initialized yet.
        if (!CacheStore.initialized) {
            BackgroundExecutor.post(new Runnable() {
                @Override
                public void run() {
                    CacheStore.init(context);
                }
            });
        }
    }

    /**
     * @param ad
     */
    private void abandonAd(final AdInfo ad) {
        // Reports the ad with LoadPolicy.ABANDON under the ad's own placement, through
        // BackgroundExecutor.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                AdEventReporter.reportAdEvent(ad.getPos(), ad, LoadPolicy.ABANDON);
            }
        });
    }

    /**
     * 内部加载主函数
     *
     * @param ad
     * @param backupAdList
     */
    private void requestMaterial(final AdInfo ad, final List<AdInfo> backupAdList) {
        //request material
        MaterialLoader.loadMaterial(this, context, ad, new MaterialLoader.MaterialListener() {
            // The backup list decides what comes next. Null means a single ad from loadAdForPlay
            // with nothing to fall back on, so NO_AD is reported. Empty means the last candidate
            // failed, so its own code is reported. Otherwise the head of the list is tried.
            @Override
            public void onMaterialFailed(ErrorCode code) {
                //not abandon if material error is network error
                if (NetworkUtil.isConnected(context)) {
                    // Connectivity is checked, not the error code: any failure while connected
                    // marks the ad abandoned, any failure while offline keeps it.
                    abandonAd(ad);
                }
                switch (mode) {
                    case LOAD:
                        if (backupAdList != null && backupAdList.isEmpty()) {//没有备用补充 直接回调出错
                            state = AdState.ERROR;
                            reportError(code.getCode());
                        } else {
                            state = AdState.LOADING_MATERIAL;
                            if (backupAdList != null && !backupAdList.isEmpty()) {
                                // remove(0) shrinks the shared list, so each retry sees one
                                // candidate fewer; a first ad with 3 backups gets at most 4
                                // material requests.
                                requestMaterial(backupAdList.remove(0), backupAdList);
                            } else {
                                reportError(NO_AD);
                            }
                        }
                        break;
                    case PRELOAD:
                        if (backupAdList != null && backupAdList.isEmpty()) {
                            // With the list exhausted, earlier successes still count: loadedCount
                            // 2 and a failing last candidate give BS_PRELOAD_SUCCESS, while
                            // loadedCount 0 gives this failure's code.
                            if (loadedCount > 0) {
                                state = AdState.READY;
                                reportEvent(Events.EventType.BS_PRELOAD_SUCCESS, 0, (System.currentTimeMillis() - preloadStartTime));
                                if (preloadListener != null) {
                                    MainThreadHelper.runOnMainThread(new PreloadSuccessRunnable(AdLoader.this));
                                }
                            } else {
                                reportError(code.getCode());
                            }
                            break;
                        }
                        state = AdState.LOADING_MATERIAL;
                        if (backupAdList != null && !backupAdList.isEmpty()) {
                            requestMaterial(backupAdList.remove(0), backupAdList);
                        } else {
                            reportError(NO_AD);
                        }
                        break;
                }
            }

            @Override
            public void onMaterialLoaded(HashMap<String, String> pool, VastModel model) {
                // Counted before the view is built, so in LOAD mode an ad whose view fails to bind
                // still raises the count.
                loadedCount++;
                switch (mode) {
                    case LOAD:
                        VideoEventListener adapter = new VideoEventAdapter(AdLoader.this);
                        AdVideoView videoView = null;
                        // Only style 3 ads with a non-null pool get a view; anything else leaves
                        // videoView null and moves on to the backups. A 1280x720 ad uses
                        // VastVideoView, a 720x1280 ad BrandVideoView.
                        if (context != null && ad != null && pool != null && ad.getStyle() == 3) {
                            if (ad.getWidth() >= ad.getHeight()) {
                                VastVideoView landscapeView = new VastVideoView(context, brandConfig);
                                landscapeView.setEventListener(adapter);
                                // loadAd here and bind below return false to reject the material,
                                // and the view just built is then dropped.
                                if (landscapeView.loadAd(AdLoader.this, AdLoader.this.getPlacementId(), ad, pool, model, packageFilter)) {
                                    videoView = landscapeView;
                                }
                            } else {
                                BrandVideoView portraitView = new BrandVideoView(context, brandConfig);
                                portraitView.setPlaybackListener(adapter);
                                if (portraitView.bind(AdLoader.this, AdLoader.this.getPlacementId(), ad, pool, model, packageFilter)) {
                                    videoView = portraitView;
                                }
                            }
                        }
                        // Assigned even when null, so a failed bind clears any view kept from an
                        // earlier load and the model is replaced either way.
                        adView = videoView;
                        vastModel = model;
                        if (videoView != null) {
                            state = AdState.MATERIAL_LOADED;
                            currentAd = ad;
                            int orientation;
                            if (ad.getWidth() > ad.getHeight()) {
                                orientation = 0;
                            } else {
                                orientation = 1;
                            }
                            state = AdState.READY;
                            // Duration runs from loadStartTime, so it includes the candidate
                            // request and every material attempt before this one.
                            reportEvent(Events.EventType.BS_LOAD_SUCCESS, 0, (System.currentTimeMillis() - loadStartTime));
                            if (loadListener != null) {
                                // currentAd is this ad here, so pcache comes from the ad that
                                // produced the view.
                                MainThreadHelper.runOnMainThread(new LoadSuccessRunnable(AdLoader.this, videoView, orientation, currentAd.getPcache()));
                            }
                        } else {
                            // When the last candidate fails to bind, NO_AD is reported rather than
                            // a material error code.
                            if (backupAdList != null && backupAdList.isEmpty()) {
                                reportError(NO_AD);
                            } else {
                                state = AdState.LOADING_MATERIAL;
                                if (backupAdList != null && !backupAdList.isEmpty()) {
                                    requestMaterial(backupAdList.remove(0), backupAdList);
                                } else {
                                    reportError(NO_AD);
                                }
                            }
                        }
                        break;
                    case PRELOAD:
                        // An exhausted list means success regardless of preloadLimit, since this
                        // material just loaded.
                        if (backupAdList != null && backupAdList.isEmpty()) {
                            state = AdState.READY;
                            reportEvent(Events.EventType.BS_PRELOAD_SUCCESS, 0, (System.currentTimeMillis() - preloadStartTime));
                            if (preloadListener != null) {
                                MainThreadHelper.runOnMainThread(new PreloadSuccessRunnable(AdLoader.this));
                            }
                        } else {
                            // Example: preloadLimit 2 and loadedCount 1 fetch the next backup; the
                            // second success then ends preloading with READY.
                            if (loadedCount >= preloadLimit) {
                                state = AdState.READY;
                                reportEvent(Events.EventType.BS_PRELOAD_SUCCESS, 0, (System.currentTimeMillis() - preloadStartTime));
                                if (preloadListener != null) {
                                    MainThreadHelper.runOnMainThread(new PreloadSuccessRunnable(AdLoader.this));
                                }
                            } else {
                                state = AdState.LOADING_MATERIAL;
                                if (backupAdList != null && !backupAdList.isEmpty()) {
                                    requestMaterial(backupAdList.remove(0), backupAdList);
                                } else {
                                    reportError(NO_AD);
                                }
                            }
                        }
                        break;
                }
            }
        });
    }

    /**
     * check who can unlock
     */

    private static boolean isAppListEmpty(String app) {
        // True for an empty string, a missing or empty "app" value, an empty array, or an array
        // whose entries are all empty. The "app" value is itself a JSON array held as a string, so
        // {"app":"[\"\"]"} gives true and {"app":"[\"com.a\"]"} gives false.
        if (android.text.TextUtils.isEmpty(app)) {
            return true;
        }
        try {
            JSONObject obj = new JSONObject(app);
            String appList = obj.optString("app", "");
            if (android.text.TextUtils.isEmpty(appList)) {
                return true;
            }
            JSONArray array = new JSONArray(appList);
            if (array.length() <= 0) {
                return true;
            }
            //check if one valid pkg
            for (int i = 0; i < array.length(); i++) {
                // A non-string entry makes the cast throw, which the catch below turns into false.
                if (!TextUtils.isEmpty((String) array.get(i))) {
                    return false;
                }
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Parse errors return false, so isPackageAllowed goes on to parse the same text, fails
        // again and rejects the package.
        return false;
    }

    private static boolean isPackageAllowed(String app, String pkgName) {
        // An empty filter package or an empty app list allows the ad; otherwise the package must
        // equal one entry exactly, case included: com.a passes ["com.b","com.a"] and fails
        // ["com.b"].
        if (android.text.TextUtils.isEmpty(pkgName) || isAppListEmpty(app)) {
            return true;
        }
        try {
            JSONObject obj = new JSONObject(app);
            String appList = obj.optString("app", "");
            JSONArray array = new JSONArray(appList);
            for (int i = 0; i < array.length(); i++) {
                new StringBuilder("check app pkgName:").append(pkgName).append(",app str:").append(array.get(i));
                if (pkgName.equals(array.get(i))) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reports the mode's fail event with the time since that mode's start, then posts onError to
     * the main thread without changing state. The listener is captured before posting, so
     * release() after this call still lets the error through, unlike the success runnables, which
     * read the listener only when they run.
     */
    private void reportError(final int code) {
        ErrorListener listener;
        switch (mode) {
            case LOAD:
                listener = loadListener;
                reportEvent(Events.EventType.BS_LOAD_FAIL, code, System.currentTimeMillis() - loadStartTime);
                break;
            case PRELOAD:
                listener = preloadListener;
                reportEvent(Events.EventType.BS_PRELOAD_FAIL, code, System.currentTimeMillis() - preloadStartTime);
                break;
            default:
                listener = null;
                break;
        }

        if (listener != null) {
            final ErrorListener callback = listener;
            MainThreadHelper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onError(code);
                    }
                }
            });
        }
    }

    public void mute() {
        if (adView != null) {
            adView.mute();
        }
    }

    /**
     * Stored for getVideoAspectRatio and pushed to the current view if there is one.
     */
    public void setAspectRatio(float ratio) {
        videoAspectRatio = ratio;
        if (null != adView) {
            adView.setVideoAspectRatio(videoAspectRatio);
        }
    }

    /**
     * Read only when requestAds builds the next inner request.
     */
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * Sends empty video_length and video_url so these reports carry the same extra keys as
     * reportVideoEvent.
     */
    public void reportEvent(Events.EventType eventType, int code, long duration) {
        Map<String, String> exts = new HashMap<>();
        exts.put("video_length", "");
        exts.put("video_url", "");
        AdReporter.report(eventType, placementId, code, duration, exts);
    }

    /**
     * 视频事件埋点
     *
     * @param eventType
     * @param code
     * @param duration
     * @param videoLength
     * @param videoUrl
     */
    public void reportVideoEvent(Events.EventType eventType, int code, long duration, long videoLength, String videoUrl) {
        Map<String, String> exts = new HashMap<>();
        exts.put("video_length", String.valueOf(videoLength));//total video duration
        exts.put("video_url", videoUrl);
        AdReporter.report(eventType, placementId, code, duration, exts);
    }

    /**
     * 回调设定 仅在尚未设定时生效
     *
     * @param listener
     */
    public void setEventListener(VideoEventListener listener) {
        // The constructor's listener wins over later calls; release() nulls it, after which a new
        // one can be set.
        if (this.eventListener == null) {
            this.eventListener = listener;
        }
    }

    /**
     * Package-visible for LoadSuccessRunnable, which reads it when it runs on the main thread.
     */
    AdControllerListener loadListener;
    private long loadStartTime;
    /**
     * Start of the candidate request; LOAD_PICKS_AD events measure from here, BS_LOAD events from
     * loadStartTime.
     */
    private long adRequestStartTime;
    private AdInfo currentAd;

    /**
     * 加载指定广告
     *
     * @param ad              指定广告
     * @param loadControlBack 加载回调
     */
    public void loadAdForPlay(final AdInfo ad, AdControllerListener loadControlBack) {
        // currentAd and placementId are set before the network check, so even a failed call
        // replaces them, and later reports use the ad's own placement.
        currentAd = ad;
        mode = LoadMode.LOAD;
        loadListener = loadControlBack;
        placementId = ad.getPos();
        loadStartTime = System.currentTimeMillis();
        // Offline ends the call with code 115 before BS_LOAD is reported, so the fail event has no
        // matching start event.
        if (!NetworkUtil.isNetworkAvailable(context)) {
            reportError(115);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            reportEvent(Events.EventType.BS_LOAD, 0, 0);
            if (isRequestValid()) {
                // A null backup list marks a single attempt, so if this ad fails, onMaterialFailed
                // reports NO_AD. Unlike load, this path neither checks nor sets state.
                requestMaterial(ad, null);
            }
        } else {
            reportError(127);
        }
    }

    /**
     * Same checks as loadAdForPlay, then requestAds, which checks the network again and refuses to
     * run unless state is still IDLE.
     */
    public void load(AdControllerListener loadControlBack) {
        mode = LoadMode.LOAD;
        loadListener = loadControlBack;
        loadStartTime = System.currentTimeMillis();
        if (!NetworkUtil.isNetworkAvailable(context)) {
            reportError(115);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            reportEvent(Events.EventType.BS_LOAD, 0, 0);
            if (isRequestValid()) {
                requestAds();
            }
        } else {
            reportError(127);
        }
    }

    public void setMuteEnabled(boolean enabled) {
        brandConfig.mute.enabled = enabled;
    }

    public void unmute() {
        if (adView != null) {
            adView.unmute();
        }
    }

    public void setSkipEnabled(boolean enabled) {
        brandConfig.skip.enabled = enabled;
    }

    public void setRewardType(int type) {
        this.rewardType = type;
    }

    public void setReplayEnabled(boolean enabled) {
        brandConfig.replay.enabled = enabled;
    }

    public boolean isPreloaded() {
        return preloaded;
    }

    PreloadListener preloadListener;
    private long preloadStartTime;

    public void setFinishEnabled(boolean enabled) {
        brandConfig.finish.enabled = enabled;
    }

    /**
     * True only when an ad is set and valid, no impression has happened, and the network is
     * available.
     */
    public boolean canShow() {
        if (null != currentAd && currentAd.isValid() && !impressed && NetworkUtil.isNetworkAvailable(context)) {
            return true;
        }
        return false;
    }

    public VastModel getVastModel() {
        return vastModel;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = true;
    }

    public View getAdView() {
        if (adView != null) {
            return adView;
        }
        return null;
    }

    public VastEventTracker getVastAgent() {
        if (adView != null) {
            return adView.getVastAgent();
        }
        return null;
    }

    public View getLogoView() {
        if (adView != null) {
            return adView.getLearnMoreView();
        }
        return null;
    }

    public View getMuteView() {
        if (adView != null) {
            return adView.getMuteView();
        }
        return null;
    }

    public View getSponsoredView() {
        if (adView != null) {
            return adView.getSponsoredView();
        }
        return null;
    }

    public float getVideoAspectRatio() {
        return videoAspectRatio;
    }

    public void pause() {
        if (adView != null) {
            adView.pause();
        }
    }

    public void resume() {
        if (adView != null) {
            adView.resume();
        }
    }

    public boolean isAutoPlayEnabled() {
        return autoPlayEnabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getPlacementId() {
        return placementId;
    }

    private AdVideoView adView;
    private VastModel vastModel;

    /**
     * Clears the listeners and the view reference but not state, currentAd or vastModel; queued
     * success runnables then find null listeners and do nothing.
     */
    public void release() {
        eventListener = null;
        loadListener = null;
        preloadListener = null;
        if (adView != null) {
            adView = null;
        }
    }

    /**
     * Reports code 129 itself on an empty placement or null context, so callers only need to
     * return.
     */
    private boolean isRequestValid() {
        if (TextUtils.isEmpty(placementId) || null == context) {
            reportError(129);
            return false;
        }

        return true;
    }

    private void requestAds() {
        if (!NetworkUtil.isNetworkAvailable(context)) {
            reportError(115);
            return;
        }

        //no clogging behavior
        if (null == AdState.IDLE || this.state.priority > AdState.IDLE.priority) {
            reportError(119);
            return;
        }
        state = AdState.LOADING_AD;
        adRequestStartTime = System.currentTimeMillis();
        reportEvent(Events.EventType.LOAD_PICKS_AD_START, 0, 0);
        // A fresh inner loader per call, fully configured and given its listener before load() is
        // called.
        com.sdk.imp.internal.AdLoader adRequest = new com.sdk.imp.internal.AdLoader(placementId);
        adRequest.setPageSize(pageSize);
        adRequest.setRequestCount(requestCount);

        // Only reward type 3000 adds the extra reward=1 to the request.
        if (rewardType == 3000) {
            Map<String, String> mEvents = new HashMap<String, String>();
            mEvents.put("reward", "1");
            adRequest.setExtras(mEvents);
        }

        if (mode == LoadMode.PRELOAD) {
            adRequest.enablePreload();
        }

        adRequest.setListener(new com.sdk.imp.internal.AdLoader.AdRequestListener() {
            @Override
            public void onSuccess(CommonUtils result) {
                // The result list is copied so the removals below leave it untouched; an empty
                // copy reports NO_AD with state left at AD_LOADED.
                state = AdState.AD_LOADED;
                List<AdInfo> adList = new ArrayList<AdInfo>(result.getAppList());
                if (adList.isEmpty()) {
                    reportError(NO_AD);
                } else {
                    reportEvent(Events.EventType.LOAD_PICKS_AD_SUCCESS, 0, (System.currentTimeMillis() - adRequestStartTime));
                    new StringBuilder("onAdLoaded: loaded ad count = ").append(adList.size());
                    if (true) {//filterInvalidAppList
                        // Keeps only style 3 ads with non-empty ad data whose orientation is not
                        // excluded, and reports each dropped ad abandoned; a 720x1280 style 3 ad
                        // is dropped when excludePortrait is set.
                        Iterator<AdInfo> iterator = adList.iterator();
                        while (iterator.hasNext()) {
                            AdInfo adInfo = iterator.next();
                            boolean valid = false;
                            if (adInfo != null) {
                                if (adInfo.getStyle() == 3) {
                                    if (adInfo.getWidth() >= adInfo.getHeight()) {
                                        valid = !TextUtils.isEmpty(adInfo.getAd()) && !excludeLandscape;
                                    } else {
                                        valid = !TextUtils.isEmpty(adInfo.getAd()) && !excludePortrait;
                                    }
                                }
                            }

                            if (!valid) {
                                new StringBuilder("filterAdList: filter invalid ad, title = ").append(adInfo.getTitle());

                                abandonAd(adInfo);

                                iterator.remove();
                            }
                        }
                    }
                    // Ads removed by the package filter are not reported abandoned, unlike those
                    // removed above.
                    filterAppList(adList);
                    if (adList.isEmpty()) {
                        // When every candidate was filtered out, a candidate-fail event with 108
                        // and a load error with 120 are both reported.
                        reportEvent(Events.EventType.LOAD_PICKS_AD_FAIL, 108, (System.currentTimeMillis() - adRequestStartTime));
                        reportError(120);
                    } else {
                        //go ahead
                        state = AdState.LOADING_MATERIAL;
                        if (null != adList && adList.size() > 0) {//继续下载
                            // The head is fetched and the remaining list becomes the backup queue
                            // that requestMaterial consumes.
                            requestMaterial(adList.remove(0), adList);
                        } else {
                            reportError(NO_AD);
                        }
                    }
                }
            }

            @Override
            public void onFailure(CommonUtils result) {
                new StringBuilder("onFailed: loadAdList error = ").append(result.getCode());
                state = AdState.ERROR;
                reportEvent(Events.EventType.LOAD_PICKS_AD_FAIL, result.getCode(), (System.currentTimeMillis() - adRequestStartTime));
                reportError(result.getCode());
            }
        });
        adRequest.load();
    }

    /**
     * Treats each ad's getTact text as its app list and checks packageFilter against it; nothing
     * is removed when the filter is null or empty.
     */
    private void filterAppList(List<AdInfo> adList) {
        Iterator<AdInfo> iterator = adList.iterator();
        if (null != AdLoader.this.packageFilter && !AdLoader.this.packageFilter.isEmpty()) {
            while (iterator.hasNext()) {
                AdInfo adInfo = iterator.next();
                new StringBuilder("app locker get ad:").append(adInfo.getPkg());
                Logger.log();
                if (!isPackageAllowed(adInfo.getTact(), AdLoader.this.packageFilter)) {
                    iterator.remove();
                }
            }
        }
    }
}
