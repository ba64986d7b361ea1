package com.sdk.imp.banner;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sdk.imp.view.BannerWebView;

import java.util.Map;

/**
 * A banner kind that BannerFactory creates by class name. It renders the markup given under
 * "Html-Response-Body" and reports to a BannerContainerListener.
 */
public abstract class BannerContainer {

    public abstract void loadBanner(Context context, BannerContainerListener listener, Map<String, String> params);

    /**
     * Loads the markup into the web view. When the page finishes, loadedView is reported once
     * through onLoaded. A link the user follows is not opened in the banner: it is reported as
     * onImpression (the user took up the ad) followed by onClick with its URL.
     */
    protected static void loadHtml(BannerWebView webView, String html, final View loadedView,
                                   final BannerContainerListener listener) {
        webView.setWebViewClient(new WebViewClient() {
            private boolean finished = false;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                listener.onImpression();
                listener.onClick(Uri.parse(url));
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!finished) {
                    finished = true;
                    listener.onLoaded(loadedView);
                }
            }
        });
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    public interface BannerContainerListener {
        void onShow();

        void onError(int errorCode);

        void onClick(Uri uri);

        void onLoaded(View view);

        void onExpanded();

        /**
         * The user took up the ad: a link in it or the ad itself was clicked.
         */
        void onImpression();
    }
}
