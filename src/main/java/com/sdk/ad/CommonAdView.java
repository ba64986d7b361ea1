/*
 * A RelativeLayout that requests a batch of ads and either shows them one at a time or preloads
 * them. startLoad checks network, API level and posId, refuses a second request while one is in
 * flight, picks LOAD or PRELOAD mode and asks an AdLoader for up to adNum ads. Returned ads join
 * adQueue: in LOAD mode the head goes to the controller centre, and each view that fails to render
 * pulls the next until the queue is empty; in PRELOAD mode a copy of the queue is preloaded and
 * the finished count reported. Listener calls are posted to the main thread.
 */
package com.sdk.ad;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.sdk.impression.CommonAdControllerCenter;
import com.sdk.impression.CommonUtils;
import com.sdk.imp.internal.AdLoader;
import com.sdk.imp.internal.AdReporter;
import com.sdk.imp.internal.loader.AdInfo;
import com.sdk.utils.Logger;
import com.sdk.utils.MainThreadHelper;
import com.sdk.utils.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 通用广告的展现View
 * @see View
 */
public class CommonAdView extends RelativeLayout {
    /**
     * Builds and renders views for queued ads and reports back through ViewCallback.
     */
    private CommonAdControllerCenter viewController;
    /**
     * Grows with each successful response; LOAD mode removes from the front while PRELOAD leaves
     * it intact, so preloaded entries stay ahead of ads from a later response.
     */
    private List<AdInfo> adQueue = new ArrayList<AdInfo>();

    /**
     * Created on the first load with the posId current at that moment and reused for later loads.
     */
    private AdLoader adRequest;
    private String posId;
    private AdLoader.AdRequestListener requestListener;

    private CommonAdLoadListener loadListener;
    private PreloadListener preloadListener;
    private WebViewReadyListener webViewListener;
    
    private Context context;
    /**
     * Set by startLoad and cleared when the ad list request ends; while true, another startLoad
     * fails with 119.
     */
    private boolean loading = false;

    /**
     * Batch size sent with every request; default 10.
     */
    private int adNum = 10;

    /**
     * Last ad taken from the queue; getPkg and getPosId read it.
     */
    private AdInfo currentItem = null;
    private LoadMode loadMode = LoadMode.LOAD;

    private int requestMode = 1;
    public CommonAdView(Context context) {
        this(context, null);
    }

    public CommonAdView(Context context, AttributeSet attrs){
        super(context, attrs);
        this.context = context;
        viewController = new CommonAdControllerCenter(context);
        // Both paths clear loading first, so a new startLoad is accepted even while the shown ad
        // is still rendering.
        requestListener = new AdLoader.AdRequestListener() {
                @Override
                public void onSuccess(CommonUtils resp) {
                    loading = false;
                    if (null != resp) {
                        // A response may add nothing; if the queue is then still empty neither
                        // mode branch runs and no listener is told.
                        adQueue.addAll(resp.getAppList());
                        new StringBuilder("CommonAd ad response load success:").append(adQueue.size()).append(" loadmode:")
                                .append(loadMode);
                        Logger.debug();
                        if (adQueue.size() > 0) {
                        	switch(loadMode){
                        	case LOAD:
                                // Only the head is shown; the rest wait for
                                // ViewCallback.onAdFailed to ask for them.
                                loadNextAd();
                        		break;
                        	case PRELOAD:
                                if (adQueue == null || adQueue.isEmpty()) {
                                    notifyPreload(2, AdLoader.NO_AD, 0);
                                    return;
                                }
                                viewController.setPreloadCallback(new CommonAdControllerCenter.PreloadCallback() {
                                    @Override
                                    public void onPreloadDone(int num) {
                                        notifyPreload(1, 0, num);
                                    }
                                });
                                // The controller gets a copy, so its preload cannot change
                                // adQueue.
                                viewController.preloadAds(new ArrayList<AdInfo>(adQueue));
                        		break;
                        		default:
                        			break;
                        	}
                        }
                    } else {
                        // A null response is routed to onFailure, which reports the default code
                        // NO_AD.
                        onFailure(resp);
                    }
                }

                @Override
                public void onFailure(CommonUtils resp) {
                    loading = false;
                    // NO_AD is used when there is no response object; otherwise the response's own
                    // code is reported.
                    int code = AdLoader.NO_AD;
                    if (resp != null){
                        code = resp.getCode();
                        new StringBuilder("CommonAd ad response load error:").append(code).append(" loadmode:")
                                .append(loadMode);
                        Logger.debug();
                    }
                    // Only the current mode's listener hears of the failure; in PRELOAD mode the
                    // load listener gets nothing.
                    switch(loadMode){
                    case LOAD:
                        notifyLoad(2, null, code);
                    	break;
                    case PRELOAD:
                        notifyPreload(2,code, 0);
                    	break;
                	default:
                		break;
                    }
                }
        };
    }

    /**
     * Installed anew on every startLoad; maps controller events onto notifyLoad types 1, 2, 4 and
     * 5.
     */
    private class ViewCallback implements CommonAdControllerCenter.AdViewListener{

        @Override
        public void onAdClicked() {
            notifyLoad(5 ,null, 0);
        }

        @Override
        public void onAdImpression() {
            notifyLoad(4 ,null, 0);
        }
        
        @Override
        public void onAdShown(View v) {
            Logger.debug();
            notifyLoad(1, v , 0);
        }

        @Override
        public void onAdFailed(int code){
            "CommonAd onViewPrepareFailed:".concat(String.valueOf(code));
            Logger.debug();
            // A render failure stays hidden while ads remain, e.g. with three queued ads where the
            // first two fail and the third shows, the caller only gets onLoaded; a failure is
            // reported only when the queue is empty, with that last code.
            if (adQueue != null && !adQueue.isEmpty()) {
                loadNextAd();
                return;
            }
            notifyLoad(2 ,null, code);
        }

    }

    private enum LoadMode{
    	LOAD,
    	PRELOAD
    }

    public interface WebViewReadyListener{
        void onWebViewReady();
    }
    
    public interface PreloadListener{
    	void onPreloadFailed(int code);
        void onPreloaded(int num);
    }

    public interface CommonAdLoadListener {
        void onLoaded(CommonAdView view);
        void onLoadFailed(CommonAdView view, int code);
        void onClicked();
        void onImpression();
    }

    /**
     * type 1 passes the preloaded count and type 2 the failure code; nothing is posted without a
     * preload listener.
     */
    private void notifyPreload(final int type, final int code, final int num){
        if (preloadListener != null) {
            MainThreadHelper.runOnMainThread(new Runnable() {
                @Override
                public void run()
                {
                    if(type == 1){
                    	preloadListener.onPreloaded(num);
                        Logger.debug();
                    }else if(type == 2){
                    	preloadListener.onPreloadFailed(code);
                        new StringBuilder("CommonAd ad notifyPreloadResult failed:").append(code);
                        Logger.debug();
                    }
                }
            });
        }
    }

    /**
     * type 1 swaps in the shown view, 2 reports failure, 3 is web view ready, and 4 and 5 forward
     * to onImpression and onClicked. Every type needs loadListener, including 3, which calls
     * webViewListener.
     */
    private void notifyLoad(final int type , final View v, final int code) {
        if (loadListener != null) {
            MainThreadHelper.runOnMainThread(new Runnable() {
                @Override
                public void run()
                {
                    // The shown view replaces everything in the layout before onLoaded fires, and
                    // success is reported with the code passed in, which ViewCallback sets to 0.
                    if(type == 1){
                        removeAllViews();
                        addView(v);
                        loadListener.onLoaded(CommonAdView.this);
                        AdReporter.report(Events.EventType.BS_LOAD_SUCCESS, posId, code, 0);
                        Logger.debug();
                    }else if(type == 2){
                        loadListener.onLoadFailed(CommonAdView.this, code);
                        AdReporter.report(Events.EventType.BS_LOAD_FAIL, posId, code, 0);
                        new StringBuilder("CommonAd ad notifyResult view failed:").append(code);
                        Logger.debug();
                    }else if(type == 3){
                    	if(null!=webViewListener){
                    		webViewListener.onWebViewReady();
                    	}
                    }else if(type == 4){
                        if(null!=loadListener){
                          loadListener.onImpression();
                        }
                    }else if(type == 5){
                        if(null!=loadListener){
                            loadListener.onClicked();
                        }
                    }
                }
            });
        }
    }

    /**
     * With an empty queue this reports NO_AD; otherwise the removed head becomes currentItem
     * before the controller renders it.
     */
    private void loadNextAd(){
        if (adQueue == null || adQueue.isEmpty()) {
        	notifyLoad(2,null, AdLoader.NO_AD);
        	return;
        }
        currentItem = adQueue.remove(0);
        viewController.selectController(currentItem);
    }

    /**
     * Checks run in order and the first failure wins: no network gives 115, API level below 14
     * gives 127, empty posId gives 129. The code goes out through notifyLoad, so it is lost
     * without a load listener.
     */
    private boolean checkLoadable() {
        int errorCode;
        if (!NetworkUtil.isNetworkAvailable(context)) {
            errorCode = 115;
        }else if(Build.VERSION.SDK_INT < 14){
            errorCode = 127;
        }else if(TextUtils.isEmpty(posId)){
            errorCode = 129;
        }else{
            return true;
        }
        notifyLoad(2, null, errorCode);
        return false;
    }

    /**
     * Count and request mode are reapplied on every call, so setAdNum and setRequestMode take
     * effect on the next load.
     */
    private void prepareLoader(){
    	if(adRequest == null){
    		adRequest = new AdLoader(posId);
    		adRequest.setListener(requestListener);
    	}
		adRequest.setRequestCount(adNum);
        adRequest.setRequestMode(requestMode);
		if(loadMode == LoadMode.PRELOAD){
			adRequest.enablePreload();
		}
        adRequest.load();
    }

    /**
     * Answers from the controller centre's state, not from adQueue.
     */
    public boolean isReady(){
        if (null != viewController) {
            return viewController.isAdReady();
        }
        return false;
    }

    public void startLoad(){
        if(!checkLoadable()){
            return;
        }
    	// The loadability check runs first, so a missing network or posId reports its own code
    	// even while a request is in flight.
    	if (loading) {
    		notifyLoad(2, null, 119);
    		return;
    	}
		Logger.debug();

		loading = true;
		// A preload listener turns the load into a preload: the ads' materials are fetched and
		// counted, and no view is shown.
		loadMode = preloadListener != null ? LoadMode.PRELOAD : LoadMode.LOAD;
    	viewController.setListener(new ViewCallback());

        // 上报广告请求行为
        AdReporter.report(Events.EventType.BS_LOAD, posId, 0, 0);
    	prepareLoader();
    }

    public void pause() {
        if (null != viewController) {
            viewController.pauseAd();
        }
    }

    /*****
     * 继续播放广告
     */
    public void resume() {
        if (null != viewController) {
            viewController.resumeAd();
        }
    }

    /**
     * Destroys the current ad in the controller; adQueue and currentItem are kept.
     */
    public void stop() {
        if (null != viewController) {
            viewController.destroyAd();
        }
    }

    /**
     * Empty string until an ad has been taken from the queue.
     */
    public String getPkg() {
        if (currentItem != null) {
            return currentItem.getPkg();
        }
        return "";
    }
    
    /**
     * Gives the position of the ad in use, not the value passed to setPosId, and "0" before any ad
     * has been taken.
     */
    public String getPosId(){
         if(currentItem != null){
             return currentItem.getPos();
         }
         return "0";
    }

    /**
     * 设置一次批量请求的广告数量
     */
    public void setAdNum(int adNum) {
        this.adNum = adNum;
    }

    public void setCommonAdLoadListener(CommonAdLoadListener listener){
        this.loadListener = listener;
    }
    
    /**
     * Passing null puts the next startLoad back in LOAD mode.
     */
    public void setCommonAdPreLoadListener(PreloadListener listener){
    	this.preloadListener = listener;
    }

    /**
     * 设置视频默认是否播放声音
     * @param is   false：播放声音，   true： 不播放声音
     */
    public void setDefaultMute(boolean is){
        if(null != viewController){
            viewController.setMuted(is);
        }
    }
    
    /**
     * Has to be set before startLoad or checkLoadable fails with 129; the AdLoader built at the
     * first load is not given a later value.
     */
    public void setPosId(String posId){
    	this.posId = posId;
    	viewController.setPosId(posId);
    }
    
    public void setRequestMode(int mode){
        requestMode = mode;
    }
  
    public void setWebViewReadyListener(WebViewReadyListener l){
    	this.webViewListener = l;
    }

    
}
