package com.sdk.imp.view.banner;

import android.content.Context;
import android.net.Uri;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.sdk.imp.banner.BannerContainer;
import com.sdk.imp.view.BannerWebView;

/**
 * The root view of a rich banner, holding its ClickableAdView.
 */
public class BannerLayoutHost extends FrameLayout {

    public BannerLayoutHost(Context context, ClickableAdView clickableView) {
        super(context);
        addView(clickableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Holds the banner's web view. Once it has a click listener, a tap anywhere on the banner is
     * a click on this view rather than on the page.
     */
    public static class ClickableAdView extends FrameLayout {
        private final BannerWebView webView;
        private final BannerContainer.BannerContainerListener listener;

        public ClickableAdView(Context context, BannerWebView webView, BannerContainer.BannerContainerListener listener) {
            super(context);
            this.webView = webView;
            this.listener = listener;
            addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return hasOnClickListeners();
        }

        /**
         * Reports the ad's click URL as the banner's click.
         */
        public void handleClickUrl(String url) {
            listener.onImpression();
            listener.onClick(Uri.parse(url));
        }

        public void destroy() {
            webView.destroy();
        }
    }
}
