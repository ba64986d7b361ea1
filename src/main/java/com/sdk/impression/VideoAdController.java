/*
 * Plays a video ad through an AdLoader and lays an info overlay over the player. bindData releases
 * any earlier loader and creates a new one with skip, replay, mute and finish turned off. It
 * attaches VideoPlayerCallback for playback events and starts loading with VideoLoadHandler. On
 * load success, the handler moves the mute button to the top left and reads the VAST data. From
 * that data it builds either a full info bar or a small call-to-action overlay, adds the overlay
 * to the loader's ad view and passes that view to callback.onViewPrepared. On impression, a wobble
 * animation on the call-to-action starts and repeats until release(). ctaView, adView and
 * rotateAnimator are shared between these handlers and release().
 */
package com.sdk.impression;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sdk.ad.AdLoader;
import com.sdk.ad.AdResources.DrawableIds;
import com.sdk.ad.AdResources.IdRes;
import com.sdk.ad.AdResources.LayoutIds;
import com.sdk.ad.AdResources.StringIds;
import com.sdk.imp.cache.ResourceCache;
import com.sdk.imp.internal.loader.AdInfo;
import com.sdk.utils.DensityUtils;
import com.sdk.utils.Logger;

public final class VideoAdController extends BaseAdController {
    /**
     * Replaced on every bindData; the other controls and release() act on whichever loader was
     * created last.
     */
    AdLoader videoAd;
    ValueAnimator rotateAnimator;
    /**
     * Set by whichever overlay layout was built; stays null when no VAST data arrived, and the
     * wobble animation then skips rotation.
     */
    TextView ctaView;
    private TextView titleView;
    private TextView descView;
    private ImageView iconView;
    private RatingBar ratingBar;
    private View adView;
    private VastModel vastModel;

    public VideoAdController(Context context, String placementId, AdEventListener listener) {
        super(context, placementId, listener);
    }

    @Override
    public final void bindData(AdInfo adInfo) {
        // The previous loader is released before a new one takes its place, so only one loader is
        // live at a time.
        if (videoAd != null) {
            videoAd.release();
        }

        this.videoAd = new AdLoader(context, placementId, null);
        this.videoAd.setSkipEnabled(false);
        this.videoAd.setReplayEnabled(false);
        this.videoAd.setMuteEnabled(false);
        this.videoAd.setFinishEnabled(false);
        this.videoAd.setCanceled(true);
        this.videoAd.setEventListener(new VideoPlayerCallback());
        this.videoAd.loadAdForPlay(adInfo, new VideoLoadHandler());
    }

    @Override
    public final void setMuted(boolean muted) {
        if (this.videoAd != null) {
            // Before bindData there is no loader and the mute request is ignored.
            if (muted) {
                this.videoAd.mute();
            } else {
                this.videoAd.unmute();
            }
        }
    }

    @Override
    public final boolean isReady() {
        return this.videoAd != null && this.videoAd.canShow();
    }

    @Override
    public final void pause() {
        if (this.videoAd != null) {
            this.videoAd.pause();
        }
    }

    @Override
    public final void resume() {
        if (this.videoAd != null) {
            this.videoAd.resume();
        }
    }

    @Override
    public final void release() {
        if (this.videoAd != null) {
            this.videoAd.release();
        }

        // The animator exists only if onImpression created it, which happens only on Honeycomb and
        // later. Listeners are removed first because end() fires onAnimationEnd, whose listener
        // would otherwise start the animation again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && rotateAnimator != null) {
            rotateAnimator.removeAllListeners();
            rotateAnimator.end();
            rotateAnimator.cancel();
        }

        Logger.e();
    }

    final class VideoLoadHandler implements AdLoader.AdControllerListener {
        private VideoLoadHandler() {
        }

        @Override
        public final void onError(int errorCode) {
            "CommonVideoAdController onLoadError errorCode:".concat(String.valueOf(errorCode));
            Logger.e();
            if (callback != null) {
                callback.onViewPrepareFailed(errorCode);
            }
        }

        @Override
        public final void onLoadSuccess(View startBtn, int loadTimeout, int cacheTimeout) {
            // Without a start button the load counts as failed with code -1, even though the
            // loader reported success.
            if (startBtn != null) {
                vastModel = videoAd.getVastModel();
                RelativeLayout.LayoutParams params;
                if (videoAd != null) {
                    params = (RelativeLayout.LayoutParams) videoAd.getMuteView().getLayoutParams();
                    // Passing 0 clears the right-alignment rule so the left rule can take effect,
                    // moving the mute button to the top left as a 26 dp square with 11 dp margins.
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    params.leftMargin = DensityUtils.dpToPx(11, context);
                    params.topMargin = DensityUtils.dpToPx(11, context);
                    params.width = DensityUtils.dpToPx(26, context);
                    params.height = DensityUtils.dpToPx(26, context);
                    videoAd.getMuteView().setLayoutParams(params);
                }

                if (vastModel != null) {
                    String cta = vastModel.getButtonText();
                    String title = vastModel.getAdTitle();
                    String icon = vastModel.getIconUrl();
                    String desc = vastModel.getDescription();
                    // The literal text "null" counts as missing, so a title of " null " gives
                    // hasTitle false.
                    boolean hasTitle = !TextUtils.isEmpty(title) && !"null".equals(title.trim());
                    boolean hasDesc = !TextUtils.isEmpty(desc) && !"null".equals(desc.trim());
                    boolean hasIcon = !TextUtils.isEmpty(icon) && !"null".equals(icon.trim());
                    // The full info bar needs at least two of the three fields. Title and icon
                    // without a description build it; a title alone falls back to the default
                    // call-to-action layout.
                    if ((hasTitle && hasDesc) || (hasTitle && hasIcon) || (hasDesc && hasIcon)) {
                        params = buildExtraAdLayout(title, desc, icon, hasTitle, hasDesc, hasIcon);
                    } else {
                        View defaultView = View.inflate(context, LayoutIds.common_video_default, null);
                        ctaView = defaultView.findViewById(IdRes.video_cta);
                        adView = defaultView;
                        // The default overlay wraps its content at the bottom right, and the
                        // sponsored and logo views are lifted 19 dp from the bottom.
                        params = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        RelativeLayout.LayoutParams sponsoredParams = (RelativeLayout.LayoutParams) videoAd.getSponsoredView().getLayoutParams();
                        sponsoredParams.bottomMargin = DensityUtils.dpToPx(19, context);
                        sponsoredParams.leftMargin = DensityUtils.dpToPx(11, context);
                        videoAd.getSponsoredView().setLayoutParams(sponsoredParams);

                        RelativeLayout.LayoutParams logoParams = (RelativeLayout.LayoutParams) videoAd.getLogoView().getLayoutParams();
                        logoParams.bottomMargin = DensityUtils.dpToPx(19, context);
                        videoAd.getLogoView().setLayoutParams(logoParams);
                    }

                    // An empty or null button text falls back to the learn-more string resource.
                    if (cta != null && !cta.isEmpty()) {
                        ctaView.setText(cta);
                    } else {
                        ctaView.setText(StringIds.brand_learn_more_text);
                    }

                    RelativeLayout adContainer = (RelativeLayout) videoAd.getAdView();
                    adContainer.addView(adView, params);
                    // Tapping the overlay performs a click on the player view, so overlay taps
                    // behave like taps on the video itself.
                    adView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            if (videoAd != null) {
                                videoAd.getAdView().findViewById(IdRes.brand_vc_mp4_viewer).performClick();
                            }
                        }
                    });
                }

                Logger.e();
                "CommonVideoAdController Cache will timeout in minute:".concat(String.valueOf(cacheTimeout));
                Logger.e();
                if (callback != null) {
                    // A load timeout of 0 sets the aspect ratio to 1.7777778, that is 16/9. This
                    // only happens when a callback is present, since the whole block is skipped
                    // otherwise.
                    if (loadTimeout == 0) {
                        videoAd.setAspectRatio(1.7777778f);
                    }
                    callback.onViewPrepared(videoAd.getAdView());
                }
            } else if (callback != null) {
                callback.onViewPrepareFailed(-1);
            }
        }

        /**
         * Builds the bottom info bar and returns its layout params: full width, 66 dp tall,
         * aligned to the parent's bottom. The title line shows the title, or the description when
         * the title is missing. The icon starts as a default drawable and is replaced by the
         * downloaded image when an icon URL exists. With title missing but description and icon
         * present, the description fills the title line and the description line keeps its layout
         * text. The sponsored and logo views get a 78 dp bottom margin, placing them 12 dp above
         * the 66 dp bar.
         */
        private RelativeLayout.LayoutParams buildExtraAdLayout(String title, String desc, String icon,
                boolean hasTitle, boolean hasDesc, boolean hasIcon) {
            View adViewLayout = View.inflate(context, LayoutIds.common_video_ad_layout, null);
            titleView = adViewLayout.findViewById(IdRes.video_title);
            iconView = adViewLayout.findViewById(IdRes.video_icon_image);
            descView = adViewLayout.findViewById(IdRes.video_desc);
            ctaView = adViewLayout.findViewById(IdRes.video_cta);
            ratingBar = adViewLayout.findViewById(IdRes.item_rating);
            adView = adViewLayout;

            if (hasTitle) {
                titleView.setText(title);
            } else {
                titleView.setText(desc);
            }

            iconView.setImageResource(DrawableIds.common_ad_default_icon);
            iconView.setVisibility(View.VISIBLE);
            if (hasIcon) {
                if (!TextUtils.isEmpty(icon) && iconView != null) {
                    ResourceCache.load(context, icon, false, new ImageDownloadCallback(iconView));
                }
                iconView.setVisibility(View.VISIBLE);
            }

            // The description gets its own line only when the title line shows the title
            if (hasDesc && hasTitle) {
                descView.setText(desc);
            }
            // The rating bar is hidden in every case.
            ratingBar.setVisibility(View.GONE);

            RelativeLayout.LayoutParams params;
            params = (RelativeLayout.LayoutParams) videoAd.getSponsoredView().getLayoutParams();
            params.bottomMargin = DensityUtils.dpToPx(78, context);
            params.leftMargin = DensityUtils.dpToPx(11, context);
            videoAd.getSponsoredView().setLayoutParams(params);
            params = (RelativeLayout.LayoutParams) videoAd.getLogoView().getLayoutParams();
            params.bottomMargin = DensityUtils.dpToPx(78, context);
            videoAd.getLogoView().setLayoutParams(params);

            params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(66, context));
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            return params;
        }
    }

    final class VideoPlayerCallback implements AdLoader.VideoEventListener {
        private VideoPlayerCallback() {
        }

        @Override
        public final void onImpression() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Each run swings the call-to-action through 0, -6, 0, 6 and 0 degrees in 85 ms. A
                // repeat count of 6 gives 7 runs, so one burst lasts about 595 ms.
                rotateAnimator = ValueAnimator.ofInt(0, -6, 0, 6, 0);
                rotateAnimator.setDuration(85L);
                rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
                rotateAnimator.setRepeatCount(6);
                rotateAnimator.setInterpolator(new DecelerateInterpolator());
                rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public final void onAnimationUpdate(ValueAnimator animation) {
                        // ofInt produces Integer values, so the cast cannot fail.
                        int progress = (Integer) animation.getAnimatedValue();
                        if (ctaView != null) {
                            ctaView.setRotation(progress);
                            ctaView.invalidate();
                        }
                    }
                });

                rotateAnimator.addListener(new Animator.AnimatorListener() {

                    @Override
                    public final void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public final void onAnimationEnd(Animator animation) {
                        // After each burst the animation starts again after 2000 ms, giving one
                        // burst roughly every 2.6 s until release() removes this listener.
                        if (rotateAnimator != null) {
                            rotateAnimator.setStartDelay(2000L);
                            rotateAnimator.start();
                        }
                    }

                    @Override
                    public final void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public final void onAnimationRepeat(Animator animation) {
                    }
                });

                rotateAnimator.start();
            }

            // The impression is forwarded on every API level, even where no animation was created.
            if (callback != null) {
                callback.onAdImpression();
            }
        }

        @Override
        public final void onReplay() {
        }

        @Override
        public final void onVideoProgress(float sender) {
            Logger.e();
        }

        @Override
        public final void onLearnMore(String serializer) {
            // The learn-more action is what counts as an ad click for the callback.
            if (callback != null) {
                callback.onAdClicked();
            }
        }

        @Override
        public final void onSkip() {
            Logger.e();
        }

        @Override
        public final void onFinished() {
            Logger.e();
        }
    }
}
