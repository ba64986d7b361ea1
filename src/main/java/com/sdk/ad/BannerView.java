/*
 * A RelativeLayout that hosts one banner ad driven by a BannerController. loadAd gives the
 * controller the position id and show type and installs a fresh callback handler; each controller
 * event comes back through that handler, which reports it with the milliseconds since loadAd and
 * passes it to notifyListener. notifyListener posts to the main thread, swaps a shown view into
 * the layout and picks which BannerListener or WebViewPrepareListener method to call. Attaching to
 * a window starts the controller's web-view preparation on a background thread.
 */
package com.sdk.ad;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebViewDatabase;
import android.widget.RelativeLayout;

import com.sdk.impression.BannerController;
import com.sdk.imp.internal.AdReporter;
import com.sdk.imp.internal.loader.AdInfo;
import com.sdk.utils.BackgroundExecutor;
import com.sdk.utils.Logger;
import com.sdk.utils.MainThreadHelper;

import java.util.HashMap;

public class BannerView extends RelativeLayout {
	private BannerListener bannerListener;
	private Context context;
	/**
	 * Set on the first attach that finds a controller, so later attaches skip the controller's
	 * web-view preparation.
	 */
	boolean attachHandled = false;
	private String posId;

	/**
	 * Set by loadAd; each callback reports now minus this value, e.g. a load started at 1000 ms
	 * and prepared at 1350 ms reports 350.
	 */
	private long loadStartTime;

	private int requestMode = 1;
	BannerController bannerController;
	private WebViewPrepareListener prepareListener;

	public interface WebViewPrepareListener {
		void onLoaded();
		void onFailed(int code);
	}

	public interface BannerListener {
		void onBannerPrepared(BannerView bannerView);
		void onBannerLoaded(BannerView bannerView, int showType);
		void onBannerFailed(BannerView bannerView, int code);
		void onBannerClicked(BannerView bannerView);
	}

	/**
	 * Each of its callbacks both notifies listeners and reports an event timed from the loadAd
	 * that installed it.
	 */
	private class BannerEventHandler implements BannerController.Callback {

		@Override
		public void onAdReady() {
			Logger.debug();
			notifyResult(ON_PREPARED, 0);
			HashMap<String, String> params = new HashMap<>();
			long costTime = System.currentTimeMillis()-loadStartTime;
			AdReporter.report(Events.EventType.BannerView_onAdPrepared, posId, 0, costTime, params);
		}

		@Override
		public void onAdError(int code) {
			Logger.debug();
			// A prepare error reaches onBannerFailed.
			notifyResult(ON_PREPARE_FAILED, code);
			HashMap<String, String> params = new HashMap<>();
			long costTime = System.currentTimeMillis()-loadStartTime;
			AdReporter.report(Events.EventType.BannerView_onAdPrepareFail, posId, code, costTime, params);
		}

		@Override
		public void onAdFailed(int code){
			"banner view onFailed:".concat(String.valueOf(code));
			Logger.debug();
			// ON_FAILED reaches only the WebViewPrepareListener, never the BannerListener.
			notifyResult(ON_FAILED,code);
			HashMap<String, String> params = new HashMap<>();
			long costTime = System.currentTimeMillis()-loadStartTime;
			AdReporter.report(Events.EventType.BannerView_onFailed, posId, code, costTime, params);

		}

		@Override
		public void onAdShown(View v, int type) {
			"banner view onLoaded:".concat(String.valueOf(v));
			Logger.debug();
			// The view to add and the controller's show type are carried through to
			// onBannerLoaded.
			notifyListener(ON_LOADED,v,0, type);
			HashMap<String, String> params = new HashMap<>();
			long costTime = System.currentTimeMillis()-loadStartTime;
			AdReporter.report(Events.EventType.BannerView_onLoaded, posId, 0, costTime, params);
		}

		@Override
		public void onAdClicked() {
			Logger.debug();
			notifyResult(ON_CLICKED, 0);
			HashMap<String, String> params = new HashMap<>();
			long costTime = System.currentTimeMillis()-loadStartTime;
			AdReporter.report(Events.EventType.BannerView_onClicked, posId, 0, costTime, params);
		}
	}
	public BannerView(final Context context) {
		this(context, null);
	}

	public BannerView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		// When this returns early, bannerController stays null, and loadAd later fails with code 129
		// through ON_FAILED.
		if (WebViewDatabase.getInstance(context) == null) {
			Logger.error();
			return;
		}
		bannerController = new BannerController(context);
	}


	/**
	 * Event codes that notifyListener compares to choose a branch; they are only compared, never
	 * combined.
	 */
	private static final int ON_LOADED = 0x0;
	private static final int ON_CLICKED = 0x2;
	private static final int ON_FAILED = 0x1;
	private static final int ON_PREPARED = 0x3;
	private static final int ON_PREPARE_FAILED = 0x4;
	private void notifyResult(final int type, final int code) {
		notifyListener(type, null, code, 0);
	}

	private void notifyListener(final int  type, final View v, final int code, final int showType){
		// With no BannerListener set nothing is delivered at all, including to the
		// prepareListener.
		if (bannerListener != null) {
			// Layout changes and listener calls are posted to the main thread whatever thread
			// reported the event.
			MainThreadHelper.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					if(type == ON_LOADED) {
						removeAllViews();
						addView(v);
						// Success reaches the BannerListener one way or the other: onBannerLoaded
						// here when the controller needs web-view preparation, onBannerPrepared
						// under ON_PREPARED when it does not.
						if(bannerController != null && bannerController.isNeedPrepareWebView()){
							Logger.debug();
							bannerListener.onBannerLoaded(BannerView.this, showType);
						}
						if(prepareListener != null){
							prepareListener.onLoaded();
						}
					} else if(type == ON_FAILED){
						if (prepareListener != null){
							prepareListener.onFailed(code);
						}
					} else if(type == ON_CLICKED) {
						bannerListener.onBannerClicked(BannerView.this);
					} else if(type == ON_PREPARED){
						if(bannerController != null && !bannerController.isNeedPrepareWebView()) {
							Logger.debug();
							bannerListener.onBannerPrepared(BannerView.this);
						}
					} else if(type == ON_PREPARE_FAILED){
						bannerListener.onBannerFailed(BannerView.this, code);
					}
				}
			});
		}
	}

	public void loadAd() {
		// A null or empty posId fails the same way, so setPosId has to come before loadAd.
		if (bannerController == null || TextUtils.isEmpty(posId)) {
			notifyResult(ON_FAILED, 129);
			return;
		}

		// Taken before the callback is installed, so every elapsed time the handler reports is
		// measured from this point.
		loadStartTime = System.currentTimeMillis();
		Logger.debug();
		bannerController.setPosId(posId);
		bannerController.setShowType(requestMode);
		bannerController.setCallback(new BannerEventHandler());
		bannerController.loadAd();
		HashMap<String, String> params = new HashMap<>();
		AdReporter.report(Events.EventType.BannerView_loadAd, posId, 0, 0, params);
	}

	public void destroy() {
		Logger.debug();
		removeAllViews();
		if (null != bannerController) {
			bannerController.destroy();
		}
	}
	
	/**
	 * Nothing is reset; a reload restarts the timer and installs a new handler exactly like
	 * loadAd.
	 */
	public void reload() {
		loadAd();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The flag check and the controller's preparation run on a background thread, off the UI
		// thread.
		BackgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (bannerController != null && !attachHandled) {
					attachHandled = true;
					bannerController.onWebViewPrepared();
				}
			}
		});
	}

/**
 * 设置BannerListener
 */
    public void setBannerAdListener(BannerListener bannerListener) {
        this.bannerListener = bannerListener;
    }
    
    /**
     * Hands an already built ad to the controller; ignored when the controller was never created.
     */
    public void setCommonRawAd(AdInfo info){
    	if(bannerController != null){
    		bannerController.addAd(info);
    	}
    }

	/**
	 * 设置广告位的posId
	 */

	public void setPosId(String posId) {
		this.posId = posId;
	}

	public void setPrepareWebviewListener(WebViewPrepareListener listener){
		this.prepareListener = listener;
	}

	public void setRequestMode(int mode){
		requestMode = mode;
	}
}
