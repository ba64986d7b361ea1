/*
 * Fires VAST tracking URLs and reports playback events to the SDK's event server for one
 * VastModel, as the player moves through view shown, quartiles, progress, completion and user
 * actions. The public trackEvent, trackViewShown, trackProgress and onPlayComplete calls lead into
 * a private trackEvent that checks one-shot flags kept on the instance. It then fills in URL
 * macros and issues GET requests through HttpClient. When reportToServer is set, it also logs a
 * vast_play or vast_click event through AdEventReporter. Quartile events back-fill any earlier
 * quartiles that were missed, so creative view, start, first, mid, third and complete keep their
 * order. Companion events take the separate fireEvent path and are logged with companion=true.
 */
package com.sdk.impression;

import android.content.Context;
import android.text.TextUtils;

import com.sdk.imp.click.ClickHandler;
import com.sdk.imp.internal.AdEventReporter;
import com.sdk.imp.internal.loader.AdInfo;
import com.sdk.utils.HttpClient;
import com.sdk.utils.Logger;
import com.sdk.utils.MainThreadHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance tracks one playback. Apart from the paused/resumed pair, the guard flags are only
 * ever set to true, so events that have fired once stay suppressed for the life of the tracker.
 */
public final class VastEventTracker {
	
	private VastModel vastModel;
	private String posId = "";
	private AdInfo adInfo;
	private String lockPackage;
	private boolean reportEnabled = true;
	private boolean logEnabled = true;
	/**标签是否支持Vast服务器上报 标签是单体VastTag时不上报服务器*/
	private boolean reportToServer = true;
	
	/**
	 * created guards CREATE_VIEW in trackEvent, and createSent guards it separately in fireEvent,
	 * so the main and companion creative views can each be sent once.
	 */
	private boolean created, createSent;
	private boolean showed;
	private boolean unmuted, muted;
	private boolean clicked = false;
	private boolean closed = false;
	private boolean skipped, fullScreen, exitFullScreen;
	private boolean firstQuartile, midpoint, thirdQuartile;

    private boolean clickTrackingFired;
    /**视频播放完成*/
    private boolean playCompleteFired;
	private boolean viewShown;
	/**
	 * Firing one of these clears the other, so pause and resume may alternate many times, but the
	 * same one cannot be sent twice in a row.
	 */
	private boolean paused, resumed;
	private boolean completed, completedFlag;
	private boolean callbackInvoked = false;
	
	/**
	 * Sent as both duration and playtime in every companion event log built by fireEvent.
	 */
	private int companionDuration;
	
	private VastModel.CompanionAds companionAds;
	
	
	
    /**
     * Keys of the URL maps in VastModel. eventId is the numeric code put in the "event" parameter
     * of server logs, and the ids skip 18 and 19.
     */
    public enum TrackingEvent {
    	CREATE_VIEW (0),
        SHOW (1),
        PLAY_COMPLETE (2),
        PUSH_BACK(3),
    	PAUSE (4),
    	FIRSTQUARTILE (5),
    	MIDPOINT (6),
    	THIRDQUARTILE (7),
    	MUTE(8), 
    	UNMUTE(9), 
    	ERROR(10), 
    	RESUME(11), 
    	FULL_SCREEN(12),
    	EXIT_FULL_SCREEN(13),
    	IMPRESSION(14),
    	START(15),
    	CLOSE(16),
    	CLICK_TRACKING(17),
    	COMPANION_CREATE_VIEW(20),
    	COMPANION_CLICK_TRACKING(21),
    	PROGRESS(22),
    	SKIP(23);
    	
    	
    	
    	private final int eventId;
		private TrackingEvent(int eventId){
    		this.eventId=eventId;
    	}
		
		
		/**
		 * Matching is exact and case-sensitive, so "creativeView" gives CREATE_VIEW and "complete"
		 * gives PLAY_COMPLETE, while "Complete" gives null. Null, empty or unknown names also give
		 * null. SHOW, PUSH_BACK and COMPANION_CREATE_VIEW have no name that maps to them.
		 */
		public static TrackingEvent fromName(String name){
			if(TextUtils.isEmpty(name)){
				return null;
			}
			if("creativeView".equals(name)){
				return CREATE_VIEW;
			}else if("start".equals(name)){
				return START;
			}else if("firstQuartile".equals(name)){
				return FIRSTQUARTILE;
			}else if("midpoint".equals(name)){
				return MIDPOINT;
			}else if("thirdQuartile".equals(name)){
				return THIRDQUARTILE;
			}else if("complete".equals(name)){
				return PLAY_COMPLETE;
			}else if("close".equals(name)){
				return CLOSE;
			}else if("pause".equals(name)){
				return PAUSE;
			}else if("resume".equals(name)){
				return RESUME;
			}else if("mute".equals(name)){
				return MUTE;
			}else if("unmute".equals(name)){
				return UNMUTE;
			}else if("fullscreen".equals(name)){
				return FULL_SCREEN;
			}else if("exitFullscreen".equals(name)){
				return EXIT_FULL_SCREEN;
			}else if("ClickTracking".equals(name)){
				return CLICK_TRACKING;
			}else if("Error".equals(name)){
				return ERROR;
			}else if("Impression".equals(name)){
				return IMPRESSION;
			}else if("CompanionClickTracking".equals(name)){
				return COMPANION_CLICK_TRACKING;
			}else if("progress".equals(name)){
				return PROGRESS;
			}else if("skip".equals(name)){
				return SKIP;
			}
			return null;
		}
    }

    /**
     * A null model throws. When the ad's Base64-decoded content is itself VAST content, server
     * logging is turned off for this tracker. Without an ad, posId stays "" and logging stays on.
     */
    public VastEventTracker(VastModel vastModel) {
		super();
		this.vastModel = vastModel;
		if(vastModel == null){
			throw new IllegalStateException("the vast model is null, please check");
		}
		this.adInfo = vastModel.getAd();
		if(adInfo != null){
			posId = adInfo.getPos();
			this.reportToServer = !MediaUtil.isVastContent(MediaUtil.decodeBase64(adInfo.getAd()));
		}
	}

    /**
     * Hands the bound ad and its position to ClickHandler.handle. Nothing happens when the model
     * has no ad or the context is null.
     */
    public void reportImpression(Context context) {
    	AdInfo ad = this.vastModel.getAd();
    	if(ad != null && context != null) {
    		ClickHandler.handle(context, ad.getPos(), ad);
    	}
    }
    
    /**
     * 触发Vast视频广告事件
     * @param event 上报事件
     * @param duration 视频总播放时间
     * @param playhead 视频已播放到的进度
     */
    private void trackEvent(TrackingEvent event, int duration, long playhead, boolean displaychanged) {
		// Don't signal one-shot events more than once.
        if (event == TrackingEvent.CREATE_VIEW && this.created) {
            return;
        }
        if (event == TrackingEvent.SKIP && this.skipped) {
			return;
		}
        if (event == TrackingEvent.MUTE && this.muted) {
			return;
		}
        if (event == TrackingEvent.UNMUTE && this.unmuted) {
			return;
		}
        if (event == TrackingEvent.FULL_SCREEN && this.fullScreen) {
			return;
		}
        if (event == TrackingEvent.EXIT_FULL_SCREEN && this.exitFullScreen) {
			return;
		}
        
        if (event == TrackingEvent.RESUME && this.resumed) {
			return;
		}
        if (event == TrackingEvent.PAUSE && this.paused) {
			return;
		}
        
        // The first quartile first makes sure trackViewShown has run, so creative view, start and
        // impression go out before it. trackViewShown never sends FIRSTQUARTILE itself, so this
        // cannot loop.
        if(event == TrackingEvent.FIRSTQUARTILE){
        	if(!this.viewShown){
        		this.trackViewShown(duration);
        	}
        	if(this.firstQuartile){
        		return;
        	}
        }
        if(event == TrackingEvent.MIDPOINT){
        	if(!this.firstQuartile){
        		// Back-fill for a missed quartile: a midpoint that arrives first sends the first
        		// quartile with a playhead of 25% of duration, so duration 40 gives playhead 10.
        		// The chain recurses, so a PLAY_COMPLETE with nothing sent yet cascades third,
        		// mid, first and view shown, and each goes out before the event that asked for it.
        		this.trackEvent(TrackingEvent.FIRSTQUARTILE, duration, (int)(duration * 0.25f), displaychanged);
        	}
        	if(this.midpoint){
        		return;
        	}
        }
        if(event == TrackingEvent.THIRDQUARTILE){
        	if(!this.midpoint){
        		this.trackEvent(TrackingEvent.MIDPOINT, duration, (int)(duration * 0.5f), displaychanged);
        	}
        	if(this.thirdQuartile){
        		return;
        	}
        }
        if(event == TrackingEvent.PLAY_COMPLETE){
        	if(!this.thirdQuartile){
        		this.trackEvent(TrackingEvent.THIRDQUARTILE, duration, (int)(duration * 0.75f), displaychanged);
        	}
        	// playCompleteFired is only set by onPlayComplete after its own call returns, so
        	// PLAY_COMPLETE sent directly through the public trackEvent is not deduplicated here.
        	if(this.playCompleteFired){
        		return;
        	}
        }

        // URLs go out before the guard flags are set. START, IMPRESSION, CLOSE, CLICK_TRACKING,
        // ERROR and PROGRESS have no guard in this method and fire on every call.
        this.fireTrackingUrls(event, duration, playhead);
        
        if(event == TrackingEvent.SKIP){
        	this.skipped = true;
		}
        // Unlike pause and resume, mute and unmute each fire at most once per tracker, however
        // often the sound is toggled.
        if (event == TrackingEvent.MUTE) 
        	this.muted = true;
        if (event == TrackingEvent.UNMUTE)
        	this.unmuted = true;
        if (event == TrackingEvent.FULL_SCREEN) 
        	this.fullScreen = true;
        if (event == TrackingEvent.EXIT_FULL_SCREEN)
        	this.exitFullScreen = true;
        	
        if (event == TrackingEvent.CREATE_VIEW) {
            this.created = true;
        }

        if (event == TrackingEvent.MIDPOINT) {
            this.midpoint = true; 
        }
        if (event == TrackingEvent.FIRSTQUARTILE) {
            this.firstQuartile = true; 
        }
        if (event == TrackingEvent.THIRDQUARTILE) {
            this.thirdQuartile = true; 
        }
        if(event == TrackingEvent.RESUME){
        	this.resumed = true;
        	this.paused = false;
        }
        if(event == TrackingEvent.PAUSE){
        	this.paused = true;
        	this.resumed = false;
        }
        
        if (event == TrackingEvent.CLICK_TRACKING && displaychanged) {
			postEmptyTask();
		}
        
        // The server log comes after the URLs have fired. sendEventLog itself drops the log when
        // duration is negative.
        if(reportToServer){
        	this.sendEventLog(event, false, duration, playhead);
        }
    }
    
	public VastModel getVastModel() {
		return vastModel;
	}
	
	
	
	
	/**
	 * A negative duration suppresses the log entirely. A click is logged as "vast_click" with
	 * event "0". Every other event is logged as "vast_play" with its eventId, and a companion
	 * CREATE_VIEW is swapped for COMPANION_CREATE_VIEW, giving "20" instead of "0". Both
	 * CREATE_VIEW and a click therefore carry "0", and only the log name tells them apart.
	 */
	private void sendEventLog(TrackingEvent event, boolean companion, int duration, long playhead) {
		if(duration < 0){
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("duration", String.valueOf(duration));
		params.put("playtime", String.valueOf(playhead));
		if(this.lockPackage != null && !this.lockPackage.isEmpty()){
			params.put("lockpkg", this.lockPackage);
		}
		boolean clickPinged = (event == TrackingEvent.CLICK_TRACKING);
		String strEvent = null;
		if(clickPinged){
			strEvent = "0";
		}else{
			if(event == TrackingEvent.CREATE_VIEW){
				event = (companion) ? TrackingEvent.COMPANION_CREATE_VIEW : TrackingEvent.CREATE_VIEW;
			}
			strEvent = String.valueOf(event.eventId);
		}
		params.put("event", strEvent);
		AdEventReporter.reportEvent(clickPinged?"vast_click":"vast_play", vastModel.getAd(), posId, params);
	}
	
	/**
	 * Static, so errors can be reported without a tracker. Every occurrence of ERRORCODE in each
	 * URL becomes the code, so 405 turns "e=ERRORCODE" into "e=405". Empty entries are dropped,
	 * and a model with no ERROR list sends nothing.
	 */
	public static void fireErrorUrls(VastModel vastModel,int errorCode){
		if(vastModel == null){
			return;
		}
		 List<String> errorList = vastModel.getReportEventUrls().get(TrackingEvent.ERROR);
		 if(errorList != null && errorList.size() > 0){
			 List<String> replacedErrorList = new ArrayList<String>();
			 for(int i=0; i< errorList.size(); i++){
				 String error = errorList.get(i);
				 if(!TextUtils.isEmpty(error)){
					 String t = error.replaceAll("ERRORCODE", String.valueOf(errorCode));
					 replacedErrorList.add(t);
				 }
			 }
			 fireUrls(replacedErrorList);
		 }
	}
	
	/**
	 * Issues one HttpClient.get per entry, in list order. A null or empty list is a no-op.
	 */
	private static void fireUrls(List<String> errorList){
		if(errorList == null || errorList.isEmpty()){
			return;
		}
		for (String error : errorList) {
			HttpClient.get(error);
		}
	}
	
	
	/**
	 * Each URL gets {DURATION}, {CONTENTPLAYHEAD} clamped to duration, a fresh {CACHEBUSTING}
	 * value per URL, and {TIMESTAMP} in Unix seconds. With duration 30 and playhead 35, the
	 * content playhead becomes 30. {LOCKPKG} is left untouched when no lock package is set.
	 */
	private void fireTrackingUrls(TrackingEvent event, int duration, long playhead) {
		
		if(this.vastModel == null){
			return;
		}
        List<String> list = this.vastModel.getReportEventUrls().get(event);
		if(list != null && list.size() > 0){
			List<String> replacedUrls = new ArrayList<String>();
			for (String url : list) {
				url = url.replace("{DURATION}", String.valueOf(duration));
				if(playhead > duration){
					Logger.debug();
				}
				long contentPlayhead = (playhead>duration)?(duration):playhead;
				url = url.replace("{CONTENTPLAYHEAD}", String.valueOf(contentPlayhead));
				url = url.replace("{CACHEBUSTING}", MediaUtil.generateRandomId());
				url = url.replace("{TIMESTAMP}", String.valueOf(System.currentTimeMillis()/1000));
				if(this.lockPackage != null && !this.lockPackage.isEmpty()){
					url = url.replace("{LOCKPKG}", lockPackage);
				}
				replacedUrls.add(url);
			}
			fireUrls(replacedUrls);
		}
	}
	
	
	/**
	 * Companion path, which is independent of the one-shot flags in trackEvent apart from the
	 * createSent guard. It sends the companion URLs for the event when companion ads are set. A
	 * click also sends the linear ClickTracking URLs with duration and playhead 0. Every call ends
	 * with a companion server log when reportToServer is set.
	 */
	public void fireEvent(TrackingEvent event) {
		if(event == TrackingEvent.CREATE_VIEW && createSent){ //companion ads
			return;
		}
		if(this.companionAds != null){
            List<String> list = this.companionAds.getReportUrls().get(event);
			if(list != null && list.size() > 0){
				fireUrls(list);
			}
		}
		if(event == TrackingEvent.CLICK_TRACKING) {
			this.fireTrackingUrls(event, 0, 0);
			this.clickTrackingFired = true;
		}
		if(event == TrackingEvent.COMPANION_CLICK_TRACKING) {
			postEmptyTask();
		}
		if(event == TrackingEvent.CREATE_VIEW){
			this.createSent=true;
		}
		if(reportToServer){
			this.sendEventLog(event, true, companionDuration, companionDuration);
		}
	}
	
	/**
	 * Public entry point, which always passes displaychanged as true.
	 */
	public void trackEvent(TrackingEvent event, int duration, long playhead){
		this.trackEvent(event, duration, playhead, true);
	}
	
	/**
	 * Must be set before fireEvent for companion URLs to go out. Without it, fireEvent only sends
	 * the server log, plus linear click URLs for CLICK_TRACKING.
	 */
	public void setCompanionAds(VastModel.CompanionAds companionAds) {
		this.companionAds = companionAds;
	}
	/**
	 * Used for both the {LOCKPKG} macro and the lockpkg log parameter, so it only affects events
	 * sent after it is set.
	 */
	public void setLockPackage(String lockPackage) {
		this.lockPackage = lockPackage;
	}
	private int playedSeconds;

	public int getPlayedSeconds() {
		return playedSeconds;
	}
	
	
	/**
	 * @param duration 视频总播放时间
	 */
	public void trackViewShown(final int duration) {
		// Runs once per tracker. FIRSTQUARTILE calls this before its own URLs, so view-shown
		// reporting always precedes quartile reporting.
		if(this.viewShown){
			return;
		}

		// The order is creative view, then start, then impression, all with playhead 0. showed
		// keeps start and impression from being sent twice even if creative view was already sent
		// elsewhere.
		if(!this.created){
			this.trackEvent(TrackingEvent.CREATE_VIEW, duration, 0);
		}
		if(!this.showed){
			this.showed = true;
			//开始播放了
			this.trackEvent(TrackingEvent.START, duration, 0);
			this.trackEvent(TrackingEvent.IMPRESSION, duration, 0);
		}
		// Server side, a "view" event with the optional lockpkg is reported, followed by a SHOW
		// log with event id 1.
		if(reportToServer){
			Map<String, String> params = new HashMap<String, String>();
			if(this.lockPackage != null && !this.lockPackage.isEmpty()){
				params.put("lockpkg", this.lockPackage);
			}
			AdEventReporter.reportEvent("view", adInfo, posId, params);
			this.sendEventLog(TrackingEvent.SHOW, false, duration, 0);
		}
		
		viewShown = true;
		MainThreadHelper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if(!callbackInvoked) {
					callbackInvoked = true;
				}
			}
		});
	}
	
	
	private void postEmptyTask(){
		MainThreadHelper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
			}
		});
	}
	
	
	public boolean isCompleted() {
		return this.completed && !this.completedFlag ;
	}
	public VastModel.CompanionAds getCompanionAds() {
		return companionAds;
	}
	
	
	/**
	 * Only the first call does anything, because completed is set before the complete event fires.
	 */
	public void onPlayComplete(int duration) {
		// Passes the full duration as the playhead, so {CONTENTPLAYHEAD} equals the duration, and
		// the PLAY_COMPLETE path back-fills any missed quartiles.
		if(this.completed) {
			return;
		}
		this.completed = true;
		if(this.completed && !this.playCompleteFired){
			this.trackEvent(TrackingEvent.PLAY_COMPLETE, duration, duration);
			MainThreadHelper.runOnMainThread(new Runnable() {
				@Override
				public void run() {
				}
			});
			// Set after trackEvent returns, so the playCompleteFired guard inside trackEvent does
			// not block this first completion.
			this.playCompleteFired = true;
		}
	}

	
	/**
	 * Meant to be called repeatedly during playback. Each PROGRESS entry fires once, when the
	 * playhead reaches its offset as parsed by MediaUtil.parseOffset against duration. Offsets
	 * that parse below 0 or past duration never fire. With a parsed offset of 10, playhead 9 sends
	 * nothing, playhead 12 sends it, and later calls skip it.
	 */
	public void trackProgress(int duration, long playhead) {
		if(this.vastModel == null){
			return;
		}
        List<VastModel.LinearTracking> list = this.vastModel.getTrackingEvents().get(TrackingEvent.PROGRESS);
		if(list != null){
			for(int i = 0; i < list.size(); i++){
				VastModel.LinearTracking tracking = list.get(i);
				long offsetVal = MediaUtil.parseOffset(duration, tracking.getOffset());
				if(offsetVal >= 0 && offsetVal <= duration && playhead >= offsetVal &&  !tracking.isFired()){
					String url = tracking.getTrackingUrl();
					url = url.replace("{DURATION}", String.valueOf(duration));
					if(playhead > duration){
						Logger.debug();
					}
					long contentPlayhead = (playhead > duration) ? duration : playhead;
					url = url.replace("{CONTENTPLAYHEAD}", String.valueOf(contentPlayhead));
					url = url.replace("{CACHEBUSTING}", MediaUtil.generateRandomId());
					url = url.replace("{TIMESTAMP}", String.valueOf(System.currentTimeMillis()/1000));
					if(lockPackage != null && !lockPackage.isEmpty()){
						url = url.replace("{LOCKPKG}", lockPackage);
					}
					HttpClient.get(url);
					// The fired mark lives on the LinearTracking inside the model, so it is shared
					// by every tracker built on the same model.
					tracking.markFired();
				}
			}
		}
	}
}
