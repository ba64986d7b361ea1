/*
 * Hosts one common ad inside an inflated layout. selectController picks a native, banner or video
 * controller by the ad's style (1, 2 or 3) and binds the ad, and ControlListener turns that
 * controller's events into numbered events that dispatchEvent delivers on the main thread. A
 * prepared view replaces whatever the container held, and the root view goes to the
 * AdViewListener. preloadAds walks a list one ad at a time, warming video ads through temporary
 * controllers and native ads through their background image, then reports how many succeeded.
 * Pause, resume, mute and destroy forward to the current controller.
 */
package com.sdk.impression;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.sdk.ad.AdResources;
import com.sdk.ad.ErrorCode;
import com.sdk.ad.LoadPolicy;
import com.sdk.imp.cache.ResourceCache;
import com.sdk.imp.internal.AdEventReporter;
import com.sdk.imp.internal.loader.AdInfo;
import com.sdk.utils.BackgroundExecutor;
import com.sdk.utils.Logger;
import com.sdk.utils.MainThreadHelper;

import java.util.List;

public final class CommonAdControllerCenter {

	private Context context;
	/**
	 * Root of the inflated layout; onAdShown receives it, and banner controllers use it as their
	 * placeholder.
	 */
	private View rootView;
	private AdViewListener listener;
	private CloseListener closeListener;
	private BaseAdController adController;
	/**
	 * Only MODE_VIDEO changes behaviour, by giving the container a black background.
	 */
	private int showMode = ShowMode.MODE_NONE;

	private RelativeLayout container = null;
	/**
	 * Read when a controller is created, so later changes do not reach an existing controller.
	 */
	String posId;
	/**
	 * Not reset between preloadAds calls, so the reported number covers every call on this
	 * instance.
	 */
	private int preloadedCount = 0;
	private PreloadCallback preloadCallback = null;

	public CommonAdControllerCenter(Context context) {

		this.context = context;

		LayoutInflater inflater = LayoutInflater.from(context);
		rootView = inflater.inflate(AdResources.LayoutIds.common_ad_layout, null);
		container = rootView.findViewById(AdResources.IdRes.common_ad_container);
	}

	// event: 1 view prepared, 2 prepare failed, 3-5 forwarded controller events
	private void dispatchEvent(final int event, final View view, final int code) {

		// With no listener nothing is queued, so close events meant for closeListener are dropped
		// as well.
		if (listener == null) {
			return;
		}
		
		MainThreadHelper.runOnMainThread(new Runnable() {

			@Override
			public void run() {
				
				switch (event) {
				case 1:
					if (container == null) {
						return;
					}
					// Only video gets a black backdrop. The container is cleared so only
					// one ad view is shown at a time.
					if (showMode == ShowMode.MODE_VIDEO) {
						container.setBackgroundColor(context.getResources().getColor(AdResources.ColorRes.common_ad_black_bg));
					}
					container.removeAllViews();
					container.addView(view);
					listener.onAdShown(rootView);
					break;
				case 2:
					listener.onAdFailed(code);
					break;
				case 3:
					if (closeListener != null) {
						closeListener.onDismiss();
					}
					break;
				case 4:
					if (listener != null) {
						listener.onAdImpression();
					}
					break;
				case 5:
					if (listener != null) {
						listener.onAdClicked();
					}
					break;
				default:
					break;
				}
			}
		});
	}
	
	private static boolean isVideoStyle(AdInfo ad) {
		return ad.getStyle() == 3;
	}

	private static boolean isNativeStyle(AdInfo ad) {
		return ad.getStyle() == 1;
	}

	interface ShowMode {

		int MODE_NONE = 1;
		int MODE_NATIVE = 2;
		int MODE_BANNER = 3;
		int MODE_VIDEO = 4;

		int[] MODES = new int[]{MODE_NONE, MODE_NATIVE, MODE_BANNER, MODE_VIDEO};
	}


	public void setListener(AdViewListener listener) {
		this.listener = listener;
	}

	public void setPreloadCallback(PreloadCallback callback) {
		preloadCallback = callback;
	}

	/**
	 * An unsupported style reports 108 through onAdFailed and keeps adController as it was.
	 */
	public void selectController(final AdInfo ad) {

		if (isNativeStyle(ad)) {
			Logger.log();
			showMode = ShowMode.MODE_NATIVE;
			adController = new NativeAdController(context, posId, new ControlListener());
		} 
		else if (ad.getStyle() == 2) {
			Logger.log();
			showMode = ShowMode.MODE_BANNER;
			// The root view is the banner's placeholder, so it is hidden when the banner loads or
			// fails and shown when its webview loads.
			adController = new BannerAdController(context, posId, new ControlListener());
			((BannerAdController)adController).setPlaceholder(rootView);
		} else if(isVideoStyle(ad)) {
			Logger.log();
			showMode = ShowMode.MODE_VIDEO;
			adController = new VideoAdController(context, posId, new ControlListener());
		} 
		else {

			new StringBuilder("CommonAdControllerCenter commonAdControl not support appshowtype:").append(ad.getStyle());
			Logger.log();
			dispatchEvent(2, null, 108);

			BackgroundExecutor.execute(new Runnable() {
				public void run() {
					AdEventReporter.reportAdEvent(posId, ad, LoadPolicy.ABANDON);
				}
			});
			// The failure may already have moved on to the next ad and its controller, which
			// must not be handed this ad.
			return;
		}


		if (adController != null) {
			adController.bindData(ad);
		}
	}

	public void setPosId(String posId) {
		this.posId = posId;
	}

	/**
	 * Consumes the given list, removing entries as it goes, and resumes from callbacks, so one ad
	 * is in flight at a time. onPreloadDone fires once the list is empty, or at once for an empty
	 * or null list. Example: for [video A, banner B, native C with image], A is bound and the call
	 * returns; A prepared makes the count 1, B is skipped, C's image loads and the count reaches
	 * 2, then onPreloadDone(2).
	 */
	public void preloadAds(final List<AdInfo> ads) {

		while (ads != null && !ads.isEmpty()) {
			final AdInfo ad = ads.remove(0);

			if (isVideoStyle(ad)) {

				new StringBuilder("CommonAdControllerCenter preLoadAds:").append(ad.getPkg());
				Logger.log();
				
				VideoAdController tempController = new VideoAdController(context, posId, new BaseAdController.AdEventListener() {

					@Override
					public void onViewPrepareFailed(int code) {
						
						new StringBuilder("CommonAdControllerCenter preLoadAds failed:").append(ad.getPkg());
						Logger.log();
						preloadAds(ads);
					}
					
					@Override
					public void onWebViewReady() {	
					}
					
					@Override
					public void onAdClicked() {
					}
					
					@Override
					public void onAdImpression() {	
					}
					
					@Override
					public void onViewPrepared(View view) {
						
						new StringBuilder("CommonAdControllerCenter preLoadAds success:").append(ad.getPkg());
						Logger.log();
						// For the temporary controller, onViewPrepared means success and
						// onViewPrepareFailed means failure, as in ControlListener.
						preloadedCount++;
						preloadAds(ads);
					}
				});
				tempController.bindData(ad);
				return;
			}
			if (isNativeStyle(ad)) {

				String imgUrl = ad.getBagp();

				if (!TextUtils.isEmpty(imgUrl)) {

					ResourceCache.load(context, imgUrl, false, new ResourceCache.DownloadCallback() {

						@Override
						public void onError(String url, ErrorCode errorCode) {

							// A failed image still moves on to the next ad but is not counted.
							preloadAds(ads);
						}

						@Override
						public void onSuccess(String url, String pathName, boolean fromNetwork) {

							preloadedCount++;
							preloadAds(ads);
						}

					});
					return;
				}
				// Native ads without an image need nothing and are not counted.
				continue;
			}
			new StringBuilder("CommonAdControllerCenter preLoadAds:").append(ad.getPkg()).append(" donnt need preload");
			Logger.log();
		}

		new StringBuilder("CommonAdControllerCenter preLoadAds adlist is empty:").append(preloadedCount);
		Logger.log();
		if (preloadCallback != null) {
			preloadCallback.onPreloadDone(preloadedCount);
		}
	}

	public void setMuted(boolean muted) {
		if (adController != null) {
			adController.setMuted(muted);
		}
	}

	/**
	 * For a banner this is true once bindData has built its view, before the banner has loaded.
	 */
	public boolean isAdReady() {
		return adController != null && adController.isReady();
	}

	public void pauseAd() {
		if (adController != null) {
			adController.pause();
		}
	}

	public void resumeAd() {
		if (adController != null) {
			adController.resume();
		}
	}

	/**
	 * The controller stays referenced after release, so later pause, resume or mute calls still
	 * reach it.
	 */
	public void destroyAd() {
		if (adController != null) {
			adController.release();
		}
	}

	public interface AdViewListener {

		void onAdImpression();
	    void onAdFailed(int code);//加载失败时的回调
		void onAdShown(View adView);// 广告展示时的回调
		void onAdClicked();

	}

	public interface CloseListener {
		void onDismiss();
	}
	
	public interface PreloadCallback {
		void onPreloadDone(int preloadedCount);
	}

	/**
	 * Maps controller events to dispatchEvent codes: onViewPrepareFailed 2, onViewPrepared 1,
	 * onWebViewReady 3, onAdImpression 4, onAdClicked 5.
	 */
	final class ControlListener implements BaseAdController.AdEventListener {

		@Override
		public void onViewPrepareFailed(int code) {
			new StringBuilder("CommonAdControllerCenter CommonAdControlInterfaceImp onViewPrepareFailed:").append(code);
			Logger.log();
			dispatchEvent(2, null, code);
		}

		@Override
		public void onViewPrepared(View view) {
			new StringBuilder("CommonAdControllerCenter CommonAdControlInterfaceImp onViewPrepared:").append(view);
			Logger.log();
			dispatchEvent(1, view, 0);
		}

		@Override
		public void onWebViewReady() {
			// Event 3 calls closeListener.onDismiss.
			dispatchEvent(3, null, 0);
		}

		@Override
		public void onAdImpression() {
			dispatchEvent(4, null, 0);
		}

		@Override
		public void onAdClicked() {
			dispatchEvent(5, null, 0);
		}

	}

}
