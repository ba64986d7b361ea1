/*
 * Full-screen end card for a video ad. launch stores the VAST tracker and orientation in statics
 * and starts this activity or its landscape subclass; every instance reads those statics. onCreate
 * binds the views, picks a companion image, and starts loading it and the icon into weak bitmap
 * references. onResume then fills the cover, icon, title, button and rating area from them,
 * falling back to a frame of the cached video. Taps on the cover, icon or button report a click,
 * while close and back report leaving full screen and notify the finish callback.
 */
package com.sdk.impression;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.sdk.ad.AdResources;
import com.sdk.ad.AdResources.IdRes;
import com.sdk.ad.AdResources.LayoutIds;
import com.sdk.ad.ErrorCode;
import com.sdk.ad.Events;
import com.sdk.ad.IncentiveAd.IncentiveAdListener;
import com.sdk.ad.SdkManager;
import com.sdk.impression.VastEventTracker.TrackingEvent;
import com.sdk.impression.VastModel.CompanionAds;
import com.sdk.imp.cache.ResourceCache;
import com.sdk.imp.cache.ResourceCache.DownloadCallback;
import com.sdk.imp.internal.AdReporter;
import com.sdk.imp.internal.loader.AdInfo;
import com.sdk.imp.cache.CacheStore;
import com.sdk.utils.MainThreadHelper;

import java.lang.ref.WeakReference;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class VideoAdDetailActivity extends Activity implements View.OnClickListener {

    /**
     * Shared by all instances. When it is null, close taps do nothing and back only runs the
     * default handling.
     */
    private static IncentiveAdListener finishCallback;

    /**
     * Set only by launch. onCreate finishes at once without it, and the click and resume code
     * reads it for the ad model and tracking.
     */
    private static VastEventTracker tracker;

    /**
     * Orientation passed to the most recent launch call.
     */
    private static boolean isLandscape;

    private Button ctaButton;

    // 广告Title
    private TextView titleView;

    // ICON
    private ImageView iconView;

    // 关闭按钮
    private ImageView closeView;

    // 封面大图
    private ImageView coverView;

    // 下载标识
    private ViewGroup downloadInfoLayout;

    // 重播图标
    private ImageView replayView;

    // 下载人数
    private TextView downloadNumView;

    // 评分控件
    private RatingBar ratingBar;

    // 广告ICON布局，能够修改是否可见
    private FrameLayout iconLayout;

    // 广告Title布局，能够修改权重
    private FrameLayout titleLayout;

    /**
     * Wall-clock time at onCreate, the base of the click delay reported in onClick.
     */
    private long startTime;

    /**
     * Filled by the companion image download. It is weak, so the bitmap can be collected before
     * onResume, which then falls back to a video frame.
     */
    WeakReference<Bitmap> coverBitmapRef;

    /**
     * Filled by the icon download. When it is empty, onResume shows the cover bitmap in the icon
     * view instead.
     */
    WeakReference<Bitmap> iconBitmapRef;

    public static void setFinishCallback(IncentiveAdListener callback) {
        finishCallback = callback;
    }

    /**
     * Does nothing when launch has not set a tracker.
     */
    private static void dispatchEvent(TrackingEvent event) {
        if (tracker != null) {
            tracker.fireEvent(event);
        }
    }

    /**
     * Returns false and starts nothing when vastTracker is null. landscape picks the landscape
     * subclass. The choice is also kept in the static isLandscape.
     */
    public static boolean launch(Context context, VastEventTracker vastTracker, boolean landscape) {
        if (vastTracker == null) {
            return false;
        }
        tracker = vastTracker;
        isLandscape = landscape;

        Intent intent;
        if (landscape) {
            intent = new Intent(context, VideoAdDetailLandscapeActivity.class);
        } else {
            intent = new Intent(context, VideoAdDetailActivity.class);
        }
        // startActivity from a non-Activity context needs a new task; setFlags also clears any
        // other flags on the intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    @Override
    public void onClick(View v) {
        final int cid = v.getId();
        // The close runs through the main-thread queue. The activity finishes only after
        // EXIT_FULL_SCREEN is tracked with the played seconds and the finish callback has run.
        if (cid == AdResources.IdRes.iv_close || cid == AdResources.IdRes.close_layout) {
            if (finishCallback != null) {
                MainThreadHelper.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        tracker.trackEvent(TrackingEvent.EXIT_FULL_SCREEN, tracker.getPlayedSeconds(), 0L);
                        finishCallback.onFinished();
                        finish();
                    }
                });
            }
        } else if  (cid == AdResources.IdRes.btn_calltoaction
                || cid == AdResources.IdRes.iv_cover_image
                || cid == AdResources.IdRes.iv_icon) {
            // click_from code sent with the click: 1 for the cover, 2 for the icon, 3 for the
            // button. Tapping the icon reports 2.
            int where = 1;
            if (cid == AdResources.IdRes.btn_calltoaction) {
                where = 3;
            } else if (cid == AdResources.IdRes.iv_cover_image) {
                where = 1;
            } else if (cid == AdResources.IdRes.iv_icon) {
                where = 2;
            }
            // Without an ad, or with an empty curl, the tap is ignored and nothing is reported.
            if (tracker.getVastModel().getAd() == null
                    || TextUtils.isEmpty(tracker.getVastModel().getAd().getCurl())) {
                return;
            }
            // The impression is reported first, then the click tracking event, then the click
            // report.
            tracker.reportImpression(this);

            dispatchEvent(TrackingEvent.CLICK_TRACKING);

            AdInfo delivery = tracker.getVastModel().getAd();
            // Milliseconds since onCreate set startTime. For example, a click 4.5 s after opening
            // reports 4500.
            final long clickMillis = System.currentTimeMillis() - startTime;
            HashMap<String, String> extension = new HashMap<String, String>();
            extension.put("click_from", String.valueOf(where));
            // Sends the ad's position, 0 as the third argument, and the delay and click_from map
            // built above.
            AdReporter.report(Events.EventType.REPORT_CLICK, delivery.getPos(), 0, clickMillis, extension);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(LayoutIds.activity_video_detail);
        // Only launch sets tracker, so an activity started any other way, or after the statics are
        // gone, finishes before any view is bound.
        if (tracker == null) {
            this.finish();
            return;
        }

        replayView = findViewById(IdRes.iv_replay);
        // The replay control is hidden on this screen.
        replayView.setVisibility(View.GONE);
        closeView = findViewById(IdRes.iv_close);
        titleView = findViewById(IdRes.tv_title);
        iconView = findViewById(IdRes.iv_icon);
        coverView = findViewById(IdRes.iv_cover_image);
        downloadNumView = findViewById(IdRes.tv_download_num);
        ctaButton = findViewById(IdRes.btn_calltoaction);
        ratingBar = findViewById(IdRes.item_rating);
        downloadInfoLayout = findViewById(IdRes.app_download_info);
        iconLayout = findViewById(IdRes.iv_icon_layout);
        titleLayout = findViewById(IdRes.tv_title_layout);


        iconView.setOnClickListener(this);
        findViewById(IdRes.close_layout).setOnClickListener(this);
        closeView.setOnClickListener(this);
        ctaButton.setOnClickListener(this);
        coverView.setOnClickListener(this);

        // CREATE_VIEW fires only when the tracker already holds companion ads.
        if (tracker.getCompanionAds() != null) {
            dispatchEvent(TrackingEvent.CREATE_VIEW);
        }

        startTime = System.currentTimeMillis();
        VastModel model = tracker.getVastModel();
        if (model != null) {
            List<CompanionAds> ads = model.getCompanionAds();
            if (ads != null && ads.size() > 0) {
                // Pick the companion image whose aspect ratio is closest to 1.2
                CompanionAds companionAd = null;
                float bestRatio = Float.MAX_VALUE;
                for (CompanionAds item : ads) {
                    // Candidates smaller than 300 by 250, or without static resources, are
                    // skipped. A 300 by 250 image has a ratio of exactly 1.2 and ends the search.
                    // Otherwise the smallest distance wins: 320 by 250 (1.28, off by 0.08) beats
                    // 480 by 320 (1.5, off by 0.3). On a tie the earlier item stays, because the
                    // test is strict.
                    if (item.getWidth() < 300 || item.getHeight() < 250) {
                        continue;
                    }
                    if (item.getStaticResources() == null || item.getStaticResources().isEmpty()) {
                        continue;
                    }
                    float sourceRatio = ((float) item.getWidth() / (float) item.getHeight());
                    float targetRatio = 1.2f;
                    if (sourceRatio == targetRatio) {
                        companionAd = item;
                        break;
                    }
                    float diff = sourceRatio - targetRatio;
                    if (Math.abs(diff) < bestRatio) {
                        bestRatio = Math.abs(diff);
                        companionAd = item;
                    }
                }
                if (companionAd != null) {
                    // Records the chosen companion on the tracker.
                    tracker.setCompanionAds(companionAd);
                    List<String> sources = companionAd.getStaticResources();
                    if (sources != null && sources.size() > 0 && !TextUtils.isEmpty(sources.get(0))) {
                        // Only the first static resource is loaded. The callbacks only store the
                        // bitmap and views are filled in onResume, so a bitmap stored after
                        // onResume has run appears at the next resume.
                        ResourceCache.load(SdkManager.getContext(), sources.get(0), false, new DownloadCallback() {
                            @Override
                            public void onSuccess(String uri, String path, boolean isGif) {
                                // Decode failures, including errors such as OutOfMemoryError, are
                                // swallowed and leave the reference as it was.
                                try {
                                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                                    if (bitmap != null) {
                                        coverBitmapRef = new WeakReference<Bitmap>(bitmap);
                                    } else {
                                        coverBitmapRef = null;
                                    }
                                } catch (Throwable e) {
                                }
                            }

                            @Override
                            public void onError(String uri, ErrorCode errorCode) {
                                coverBitmapRef = null;
                            }
                        });
                    } else {
                        coverBitmapRef = null;
                    }
                }
            }

            // Same pattern for the icon. An empty icon URL clears the reference, so onResume uses
            // the cover bitmap instead.
            if (!TextUtils.isEmpty(model.getIconUrl())) {
                ResourceCache.load(SdkManager.getContext(), model.getIconUrl(), false, new DownloadCallback() {
                    @Override
                    public void onSuccess(String uri, String path, boolean isGif) {
                        try {
                            Bitmap bitmap = BitmapFactory.decodeFile(path);
                            if (bitmap != null) {
                                iconBitmapRef = new WeakReference<Bitmap>(bitmap);
                            } else {
                                iconBitmapRef = null;
                            }
                        } catch (Throwable e) {
                        }
                    }

                    @Override
                    public void onError(String uri, ErrorCode errorCode) {
                        iconBitmapRef = null;
                    }
                });
            } else {
                iconBitmapRef = null;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back tracks EXIT_FULL_SCREEN and notifies the callback on the main thread but doesn't
        // call finish itself; the default back handling in super closes the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (finishCallback != null) {
                MainThreadHelper.postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        tracker.trackEvent(TrackingEvent.EXIT_FULL_SCREEN, tracker.getPlayedSeconds(), 0L);
                        finishCallback.onFinished();
                    }
                });
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (tracker != null && tracker.getVastModel() != null) {
            Bitmap localBitmap = null;
            if (coverBitmapRef != null && coverBitmapRef.get() != null) {
                coverView.setImageBitmap(coverBitmapRef.get());
                localBitmap = coverBitmapRef.get();
            } else {
                // Without the downloaded cover, a frame from the cached copy of the video stands
                // in. localBitmap remembers whichever image was shown so the icon can reuse it.
                Bitmap tmpBitmap = MediaUtil.getVideoFrame(CacheStore.get(tracker.getVastModel().getVideoUrl(this)));
                if (tmpBitmap != null) {
                    coverView.setImageBitmap(tmpBitmap);
                    localBitmap = tmpBitmap;
                }
            }
            String ctaText = tracker.getVastModel().getButtonText();
            // An empty text, or the literal string null, keeps the button text from the layout.
            if (!TextUtils.isEmpty(ctaText) && !"null".equals(ctaText.trim())) {
                ctaButton.setText(ctaText);
            }

            String title = tracker.getVastModel().getAdTitle();
            // A missing or literal null title falls back to the description.
            if (TextUtils.isEmpty(title) || "null".equals(title.trim())) {
                title = tracker.getVastModel().getDescription();
            }
            titleView.setText(title);


            if (iconBitmapRef != null && iconBitmapRef.get() != null) {
                iconView.setImageBitmap(iconBitmapRef.get());
            } else if (localBitmap != null) {
                iconView.setImageBitmap(localBitmap);

            }

            VastModel vastModel = tracker.getVastModel();
            // The rating and download area applies only to ads for which isCtype1 or isCtype4
            // holds. Otherwise the area is made invisible but keeps its space. When the icon also
            // has no image, the icon layout is removed and the title layout gets weight 4.
            if (vastModel == null || vastModel.getAd() == null || !(vastModel.getAd().isCtype1() || vastModel.getAd().isCtype4())) {
                downloadInfoLayout.setVisibility(View.INVISIBLE);
                if (iconView.getDrawable() == null) {
                    iconLayout.setVisibility(View.GONE);
                    if (titleLayout != null) {
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 4);
                        titleLayout.setLayoutParams(lp);
                    }
                }
                return;
            }

            // The rating comes from getDurationSeconds. A zero value is replaced by a random value
            // in [4.0, 5.0), for example 4.35 from nextFloat 0.35. It is written back so later
            // resumes show the same rating.
            float rating = (float) vastModel.getDurationSeconds();
            if (rating == 0) {
                rating = (float) (4.0 + new Random().nextFloat() * 1.0);
                vastModel.setDurationSeconds(String.valueOf(rating));
            }
            // A rating below 3.0 hides the rating and download area.
            if (rating >= 3.0) {
                ratingBar.setRating(rating);
                downloadInfoLayout.setVisibility(View.VISIBLE);
                // The count text comes from getAdId. When it is empty, nextInt(9999999) plus
                // 1000000 gives a number from 1000000 to 10999998. That number is formatted with
                // locale grouping and wrapped in parentheses, for example (2,345,678) in an
                // English locale. It is stored back so it stays the same on later resumes.
                String downloadNum = vastModel.getAdId();
                if (TextUtils.isEmpty(downloadNum)) {
                    int num = new Random().nextInt(9999999) + 1000000;
                    downloadNum = "(" + NumberFormat.getInstance().format(num) + ")";
                    vastModel.setAdId(downloadNum);
                }
                downloadNumView.setText(downloadNum);
            } else {
                downloadInfoLayout.setVisibility(View.INVISIBLE);
            }
        }
    }
}
