/*
 * Gathers the resource ids used by the ad SDK's views into five nested holders, each field copying
 * one id from the host app's generated R class. SDK code reads ids through these holders and not
 * through R itself. So the layouts, views, drawables, string and color are wired up here only
 * once, and a resource missing from the app stops this class from compiling.
 */
package com.sdk.ad;

import com.jz.shooter.bubble.R;

/** The SDK's resource ids, taken from the app's R. */
public final class AdResources {
    /**
     * Layout ids, each field named exactly as its R.layout entry, so renaming a layout means
     * changing both names.
     */
    public static final class LayoutIds {
        public static final int activity_video_detail = R.layout.activity_video_detail;
        public static final int brand_vc_video = R.layout.brand_vc_video;
        /**
         * The portrait and landscape variants are separate layouts with separate ids; nothing here
         * picks between them, so the caller must choose which one to inflate.
         */
        public static final int brand_vc_video_landscape = R.layout.brand_vc_video_landscape;
        public static final int common_ad_layout = R.layout.common_ad_layout;
        public static final int common_native_ad_layout = R.layout.common_native_ad_layout;
        public static final int common_video_ad_layout = R.layout.common_video_ad_layout;
        public static final int common_video_default = R.layout.common_video_default;
    }

    /**
     * View ids, named as in R.id. An id exists in R only while some layout declares it, so
     * removing a view from every layout breaks the matching field here.
     */
    public static final class IdRes {
        public static final int app_download_info = R.id.app_download_info;
        public static final int brand_vc_button_learn_more = R.id.brand_vc_button_learn_more;
        public static final int brand_vc_button_mute_unmute = R.id.brand_vc_button_mute_unmute;
        public static final int brand_vc_button_seconds = R.id.brand_vc_button_seconds;
        public static final int brand_vc_mp4_viewer = R.id.brand_vc_mp4_viewer;
        public static final int brand_vc_mp4_viewer_container = R.id.brand_vc_mp4_viewer_container;
        public static final int brand_vc_mp4_viewer_cover = R.id.brand_vc_mp4_viewer_cover;
        public static final int brand_vc_mp4_viewer_shadow = R.id.brand_vc_mp4_viewer_shadow;
        public static final int brand_vc_progress_bar = R.id.brand_vc_progress_bar;
        public static final int brand_vc_replay_button = R.id.brand_vc_replay_button;
        public static final int brand_vc_replay_layout = R.id.brand_vc_replay_layout;
        public static final int brand_vc_sponsored_view = R.id.brand_vc_sponsored_view;
        public static final int btn_calltoaction = R.id.btn_calltoaction;
        public static final int button_skip = R.id.button_skip;
        public static final int close_layout = R.id.close_layout;
        public static final int common_ad_container = R.id.common_ad_container;
        public static final int item_rating = R.id.item_rating;
        public static final int iv_close = R.id.iv_close;
        public static final int iv_cover_image = R.id.iv_cover_image;
        public static final int iv_icon = R.id.iv_icon;
        public static final int iv_icon_layout = R.id.iv_icon_layout;
        public static final int iv_replay = R.id.iv_replay;
        public static final int native_cta = R.id.native_cta;
        public static final int native_des = R.id.native_des;
        public static final int native_icon_image = R.id.native_icon_image;
        public static final int native_main_image = R.id.native_main_image;
        public static final int native_title = R.id.native_title;
        public static final int rl_parent = R.id.rl_parent;
        public static final int tv_download_num = R.id.tv_download_num;
        public static final int tv_title = R.id.tv_title;
        public static final int tv_title_layout = R.id.tv_title_layout;
        public static final int video_cta = R.id.video_cta;
        public static final int video_desc = R.id.video_desc;
        public static final int video_icon_image = R.id.video_icon_image;
        public static final int video_title = R.id.video_title;
    }

    /**
     * Drawable ids copied from R.drawable under the same names.
     */
    public static final class DrawableIds {
        public static final int brand_volume_off = R.drawable.brand_volume_off;
        public static final int brand_volume_on = R.drawable.brand_volume_on;
        public static final int common_ad_default_icon = R.drawable.common_ad_default_icon;
    }

    /**
     * The single string resource the SDK reads through this class, from R.string.
     */
    public static final class StringIds {
        public static final int brand_learn_more_text = R.string.brand_learn_more_text;
    }

    /**
     * The single color resource, from R.color, kept apart from the drawables because it lives in a
     * different R table.
     */
    public static final class ColorRes {
        public static final int common_ad_black_bg = R.color.common_ad_black_bg;
    }
}
