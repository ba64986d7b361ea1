/*
 * Holds one parsed VAST ad: creative text, candidate media files, companion ads, and per-event
 * tracking URL maps that VastEventTracker reads. bindAd copies selected values onto the SDK's
 * AdInfo. chooseMediaFile picks a rendition, preferring vp8 on supported devices, then mp4, then
 * the file whose size best matches the screen, and getVideoUrl caches that pick. The maps returned
 * by getReportEventUrls and getTrackingEvents are created lazily and returned as is, so callers
 * fill them and trackers read them. The fired marks on progress entries also live in them.
 */
package com.sdk.impression;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.sdk.ad.AdResources;
import com.sdk.ad.SdkManager;
import com.sdk.imp.internal.AdEventReporter;
import com.sdk.imp.internal.loader.AdConfig;
import com.sdk.imp.internal.loader.AdInfo;
import com.sdk.impression.VastEventTracker.TrackingEvent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class VastModel implements Serializable {

	/**
	 * Values compared exactly against Build.MODEL. A listed model never gets the vp8 preference in
	 * chooseMediaFile.
	 */
	private static final String[] blockedModels = new String[]{ "X907" };

	private int wrapperFrequency;
	private boolean wrapper;


	/**
	 * One candidate rendition. chooseMediaFile reads its encode, width, height and URL. encode
	 * must equal "vp8" or "mp4" exactly to win the encoding passes.
	 */
	public static final class MediaFile implements Serializable{

		private boolean landscape;
		private String videoUrl;
		private String videoType;
		private int videoWidth;
		private int videoHeight;
		private int bitrate;
	private String id;
	private String delivery;
	private boolean scalable;
	private boolean maintainAspectRatio;
	private String encode;

		public MediaFile(){
			super();
		}
		
		
		public String getVideoUrl() {
			return videoUrl;
		}

		public void setVideoUrl(String videoUrl) {
			this.videoUrl = videoUrl;
		}

		public void setVideoType(String videoType) {
			this.videoType = videoType;
		}

		public int getVideoWidth() {
			return videoWidth;
		}

		public void setVideoWidth(int videoWidth) {
			this.videoWidth = videoWidth;
		}

		public void setBitrate(int bitrate) {
			this.bitrate = bitrate;
		}

		public int getVideoHeight() {
			return videoHeight;
		}

		public void setVideoHeight(int videoHeight) {
			this.videoHeight = videoHeight;
		}


		public void setId(String id) {
			this.id = id;
		}


		public void setDelivery(String delivery) {
			this.delivery = delivery;
		}


		public void setScalable(boolean scalable) {
			this.scalable = scalable;
		}


		public void setMaintainAspectRatio(boolean maintainAspectRatio) {
			this.maintainAspectRatio = maintainAspectRatio;
		}


		public void setEncode(String encode) {
			this.encode = encode;
		}

		public void setLandscape(boolean landscape) {
			this.landscape = landscape;
		}

		public boolean isReady() {
			return ready;
		}

		public void markReady() {
			this.ready = true;
		}
		private boolean ready;


		@Override
		public String toString() {
			return "MediaFile{" +
	                "videoWidth=" + videoWidth +
		                ", videoHeight=" + videoHeight +
		                ", bitrate=" + bitrate +
		                ", id='" + id + '\'' +
		                ", delivery='" + delivery + '\'' +
		                ", scalable=" + scalable +
		                ", maintainAspectRatio=" + maintainAspectRatio +
		                ", videoUrl='" + videoUrl + '\'' +
		                ", videoType='" + videoType + '\'' +
		                ", encode='" + encode + '\'' +
		                ", isLandscape='" + landscape + '\'' +
		                '}';
	}
	}

	/**
	 * One offset-based tracking URL. The fired flag is an ordinary field, so it is kept when the
	 * model is serialized and restored.
	 */
	public static final class LinearTracking implements  Serializable {
		public LinearTracking() {
			super();
		}
		
		@Override
		public String toString() {
			return "LinearTracking{" +
	                "event='" + event + '\'' +
		                ", offset='" + offset + '\'' +
		                ", trackingUrl='" + trackingUrl + '\'' +
		                '}';
	}
	
		private String event;
		public String getOffset() {
			return offset;
		}


		public void setEvent(String event) {
			this.event = event;
		}


	public String getTrackingUrl() {
			return trackingUrl;
		}


	public void setOffset(String offset) {
			this.offset = offset;
		}


	public void setTrackingUrl(String trackingUrl) {
			this.trackingUrl = trackingUrl;
		}


	public boolean isFired() {
			return fired;
		}


	public void markFired() {
			this.fired = true;
		}
	private boolean fired;
	private String offset;
	private String trackingUrl;
	}
	
	/**
	 * A non-static inner class, so each instance holds a reference to its VastModel. It must be
	 * created through a model instance, and serializing it also serializes that model.
	 */
	public final class CompanionAds implements Serializable{
	
		public CompanionAds() {
			super();
		}
		private int width;
		private int height;
		private String id;
		private List<String> staticResources;
		private Map<TrackingEvent, List<String>> reportUrls;
		public int getWidth() {
			return width;
		}
		public void setStaticResources(List<String> staticResources) {
			this.staticResources = staticResources;
		}
		public void setId(String id) {
			this.id = id;
		}
		
		public void setWidth(int width) {
			this.width = width;
		}
		public int getHeight() {
			return height;
		}
		public void setHeight(int height) {
			this.height = height;
		}
		
		public List<String> getStaticResources() {
			return staticResources;
		}
		
		/**
		 * Created lazily and never returned as null. fireEvent in the tracker looks up companion
		 * URLs here by event.
		 */
		public Map<TrackingEvent, List<String>> getReportUrls() {
			if(reportUrls==null){
				reportUrls = new HashMap<TrackingEvent, List<String>>();
			}
			return reportUrls;
		}


		@Override
		public String toString() {
			return "CompanionAds{" +
	                "adWidth=" + width +
		                ", adHeight=" + height +
		                ", adId=" + id +
		                ", staticResourceList=" + staticResources +
		                ", companionReportUrls=" + reportUrls +
		                '}';
}
	}
	
	@Override
	public String toString() {
		return "VastModel{" +
				"id='" + id + '\'' +
				", adTitle='" + adTitle + '\'' +
				", description='" + description + '\'' +
				", button='" + buttonText + '\'' +
				", clickThrough='" + clickThrough + '\'' +
				", mediaFile=" + mediaFiles +
				", companionAds=" + companionAds +
				", iconUrl='" + iconUrl + '\'' +
				", vastTag='" + vastTag + '\'' +
				", videoUrl='" + (selectedMediaFile != null?selectedMediaFile.getVideoUrl():"null") + '\'' +
				", isWapperType=" + wrapper +
				", ad=" + ad +
				", vastAdTagUrl='" + vastAdTagUrl + '\'' +
				", wapperFrequency=" + wrapperFrequency +
				", reportEventUrls=" + reportEventUrls +
				'}';
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Caches the chosen file on the first call that finds one. A null choice is not cached, so the
	 * next call tries again and returns null until a file matches.
	 */
	public String getVideoUrl(Context context) {
		if(this.selectedMediaFile == null){
			this.selectedMediaFile = this.chooseMediaFile(context);
		}
		return (this.selectedMediaFile != null) ? selectedMediaFile.getVideoUrl() : null;
	}
	public AdInfo getAd() {
		return ad;
	}

	/**
	 * Sets the ad before any copy, so ad must be non-null whenever title, adParameters or
	 * clickThrough is non-empty, or skipOffset is positive. skipOffset is copied only when it is
	 * above 0.
	 */
	public void bindAd(AdInfo ad) {
		this.ad = ad;
		if(!TextUtils.isEmpty(adTitle)){
			ad.setTitle(adTitle);
		}
		if(skipOffset > 0){
			ad.setCtype(skipOffset);
		}
		if(!TextUtils.isEmpty(adParameters)){
			ad.setDurl(adParameters);
		}
		if(!TextUtils.isEmpty(clickThrough)){
			ad.setCurl(clickThrough);
		}
	}

	private String adId;

	public String getAdId() {
		return adId;
	}

	public void setAdId(String adId) {
		this.adId = adId;
	}

	private boolean impressed = false;
	private boolean skippable = false;

	private AdInfo ad;

	public List<MediaFile> getMediaFiles() {
		return mediaFiles;
	}

	public void setMediaFiles(List<MediaFile> mediaFiles) {
		this.mediaFiles = mediaFiles;
	}
	
	private List<MediaFile> mediaFiles;
	private MediaFile selectedMediaFile;

	public List<CompanionAds> getCompanionAds() {
		return companionAds;
	}

	public void setCompanionAds(List<CompanionAds> companionAds) {
		this.companionAds = companionAds;
	}
	
	private List<CompanionAds> companionAds;
	
	
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getButtonText() {
		return buttonText;
	}

	/**
	 * If the button text is empty, use the brand_learn_more_text is default. <br />
	 * @param button
	 */
	public void setButtonText(String button) {
		// Any exception while loading the default string is swallowed, and buttonText then keeps
		// its previous value.
		if(!TextUtils.isEmpty(button)) {
			this.buttonText = button.trim();
		} else {
			try {
				this.buttonText =  SdkManager.getContext().getResources().getString(AdResources.StringIds.brand_learn_more_text);
			}catch (Exception e) {}
		}
	}


	private String id;
	private String adTitle;
	private String description;
	private String buttonText;
	private String clickThrough;
	
	
	private String iconUrl;
	private String vastTag;
	private String vastAdTagUrl;
	private double aspectRatio;
	private int screenArea;

	private Map<TrackingEvent, List<String>> reportEventUrls;


	public boolean isSkippable() {
		return skippable;
	}

	public String getClickThrough() {
		return clickThrough;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public boolean isWrapper() {
		return wrapper;
	}


	public boolean isFirstQuartileReached() {
		return this.firstQuartileReached;
	}
	
	public String getAdTitle() {
		return adTitle;
	}
	
	public void setAdTitle(String adTitle) {
		this.adTitle = adTitle;
	}
	
	/**
	 * Sets the flag even without a bound ad, but only reports the impression, with the ad's
	 * position, when an ad is bound.
	 */
	public void markImpressed() {
		this.impressed = true;
		if(this.ad != null){
			AdEventReporter.reportImpression(ad.getPos(), this.ad, null);
		}
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	/**
	 * Stores into skippable, which isSkippable returns.
	 */
	public void setPlayable(boolean playable) {
		this.skippable = playable;
	}
	public void setClickThrough(String clickThrough) {
		this.clickThrough = clickThrough;
	}
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
	public void setVastTag(String vastTag) {
		this.vastTag = vastTag;
	}
	public void setWrapper(boolean wrapper) {
		this.wrapper = wrapper;
	}
	public String getVastAdTagUrl() {
		return this.vastAdTagUrl;
	}
	public void setVastAdTagUrl(String vastAdTagUrl) {
		this.vastAdTagUrl = vastAdTagUrl;
	}
	public int getWrapperFrequency() {
		return wrapperFrequency;
	}
	public void setWrapperFrequency(int wrapperFrequency) {
		this.wrapperFrequency = wrapperFrequency;
	}

	public boolean isLandscapeMedia() {
		if (this.selectedMediaFile != null) {
			return this.selectedMediaFile.isReady();
		}
		return false;
	}
	
	/**
	 * Returns an already chosen file without storing anything itself. vp8 needs API level 10 or
	 * higher and a model not in the blocked list. Both encoding passes return the first match in
	 * list order without checking its URL.
	 */
	public MediaFile chooseMediaFile(Context context) {
		if (this.selectedMediaFile != null) 
			return this.selectedMediaFile;
		
		List<MediaFile> mediaFiles = this.mediaFiles;
		if (mediaFiles == null || mediaFiles.isEmpty()) {
			return null;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 && isDeviceSupported()) {
			MediaFile mediaFile = findByEncoding(mediaFiles, "vp8");
			if (mediaFile != null) {
				return mediaFile;
			}
		}

		MediaFile mediaFile = findByEncoding(mediaFiles, "mp4");
		if (mediaFile != null) {
			return mediaFile;
		}

		// Refreshes aspectRatio and screenArea before scoring. A null context leaves them as they
		// were.
		this.measureDisplay(context);
		
		double target = Double.POSITIVE_INFINITY;
		MediaFile closest = null;

		// pick the file whose size best matches the screen
		Iterator<MediaFile> iterator = mediaFiles.iterator();
		while (iterator.hasNext()) {
			MediaFile item = iterator.next();
			String videoUrl = item.getVideoUrl();

			if (TextUtils.isEmpty(videoUrl)) {
				// Removes the entry from the model's own list, the one getMediaFiles returns, not
				// from a copy.
				iterator.remove();
				continue;
			}

			int mediaWidth = item.getVideoWidth();
			int mediaHeight = item.getVideoHeight();
			// Files without positive dimensions are skipped but kept in the list. Because the
			// comparison below is strict, a tie keeps the earlier file.
			if (mediaWidth <= 0 || mediaHeight <= 0) {
				continue;
			}

			double currentScore = this.calculateScore(mediaWidth, mediaHeight);
			if (currentScore < target) {
				target = currentScore;
				closest = item;
			}
		}
		return closest;
	}
	private static MediaFile findByEncoding(List<MediaFile> mediaFiles, String encoding) {
		if (mediaFiles == null || mediaFiles.isEmpty() || TextUtils.isEmpty(encoding)) {
			return null;
		}

		for (MediaFile mediaFile : mediaFiles) {
			if (encoding.equals(mediaFile.encode)) {
				return mediaFile;
			}
		}
		return null;
	}

	/** Lower is better: weighted log distance of aspect ratio and area from the screen's. */
	private double calculateScore(int width, int height) {
		// Taking the log makes half and double the screen's value cost the same. For example, a
		// 1920x1080 screen at density 3 gives aspectRatio 1.78 and screenArea 640*360=230400. A
		// 1280x720 file then scores 0*70 + ln(4)*30 ≈ 41.6, while 640x360 scores 0 and wins.
		double ratio = ((double) width / (double) height) / aspectRatio;
		double coverage = (double) (width * height) / screenArea;

		final int COST_RATIO = 70; 
		final int COST_AREA = 30;

		return Math.abs(Math.log(ratio)) * COST_RATIO + Math.abs(Math.log(coverage)) * COST_AREA;
	}
	
	
	/**
	 * Uses raw pixel sizes, sorted into long and short sides so orientation does not matter. The
	 * area is stored in density-independent units squared, and a density of 0 or less is treated
	 * as 1.
	 */
	private void measureDisplay(Context context) {
		if(context == null) return;
		int screenWidth;
		int screenHeight;
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float density = metrics.density;
		density = (density <= 0.0f) ? 1.0f : density;

		int maxSize = Math.max(screenWidth, screenHeight);
		int minSize = Math.min(screenWidth, screenHeight);

		aspectRatio = (double) maxSize / (double) minSize;
		screenArea = (int) (maxSize / density * (minSize / density));
	}
	
	private static boolean isDeviceSupported() {
        //check blocked models
		if(blockedModels != null && blockedModels.length > 0){
			for(String model : blockedModels){
				if(Build.MODEL.equals(model)){
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * A null or unparseable string is ignored and the previous value kept, so "30.5" gives 30.5
	 * while "00:00:30" leaves 0.
	 */
	public void setDurationSeconds(String durationSeconds) {
		try{
			this.durationSeconds = Double.valueOf(durationSeconds);
		}catch (Exception e) {
		}
	}

	public double getDurationSeconds() {
		return durationSeconds;
	}
	
	public int getSkipOffset() {
		return skipOffset;
	}
	/**
	 * Accepts only whole-number strings: "5" gives 5, while "5.0" or null keep the previous value.
	 */
	public void setSkipOffset(String skipOffset) {
		try{
			this.skipOffset = Integer.valueOf(skipOffset);
		}catch (Exception e) {
		}
	}
	
	/**
	 * Whether more than an hour has passed since the time stored for the key.
	 */
	public static boolean isOlderThanOneHour(String key) {
		long timeLong = System.currentTimeMillis();
		String k = CommonUtils.md5(key);
		long oldTimeLong = AdConfig.getLong(k,0L);
		if (timeLong - oldTimeLong > 3600000L)
			return true;
		return false;
	}
	
	private int skipOffset = 0;
	private double durationSeconds = 0;
	private long timestamp;
	private boolean inlineAd = false;
	private boolean firstQuartileReached = false;
	private boolean linear = false;
	private boolean vpaid = false;
	private boolean ready = false;
	private boolean cached = false;
	private Map<TrackingEvent, List<LinearTracking>> linearTrackings;

	private boolean fallbackEnabled = false;
	private String adParameters;
	/**
	 * isInlineAd returns what setLinear stores, and isLinear returns what setHasNonLinearAds
	 * stores.
	 */
	public boolean isInlineAd() {
		return inlineAd;
	}
	public void setHasNonLinearAds(boolean hasNonLinearAds) {
		this.linear = hasNonLinearAds;
	}
	/**
	 * Created lazily and never returned as null. The tracker looks up each event's URL list here,
	 * including ERROR.
	 */
	public Map<TrackingEvent, List<String>> getReportEventUrls() {
		if(reportEventUrls == null)
			reportEventUrls = new HashMap<VastEventTracker.TrackingEvent, List<String>>();
		return reportEventUrls;
	}
	public void setAdParameters(String adParameters) {
		this.adParameters = adParameters;
	}
	/**
	 * Stores into firstQuartileReached, which isFirstQuartileReached returns.
	 */
	public void setHasCompanionAds(boolean hasCompanionAds) {
		this.firstQuartileReached = hasCompanionAds;
	}
	/**
	 * Created lazily and never returned as null. trackProgress reads its PROGRESS list, and the
	 * fired marks on those entries persist in this map.
	 */
	public Map<TrackingEvent, List<LinearTracking>> getTrackingEvents() {
		if(linearTrackings == null) 
			linearTrackings = new HashMap<VastEventTracker.TrackingEvent, List<LinearTracking>>();
		return linearTrackings;
	}
	public void setLinear(boolean linear) {
		this.inlineAd = linear;
	}
	public boolean isLinear() {
		return linear;
	}
	public boolean isVpaid() {
		return vpaid;
	}
	/**
	 * Stores into vpaid, which isVpaid returns.
	 */
	public void setHasExtensions(boolean hasExtensions) {
		this.vpaid = hasExtensions;
	}
	public void setReady(boolean ready) {
		this.ready = ready;
	}
	public void setCached(boolean cached) {
		this.cached = cached;
	}
}
