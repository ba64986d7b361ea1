package com.sdk.imp.banner;

import android.content.Context;

import com.sdk.imp.view.BannerWebView;

import java.util.Map;

/**
 * A plain banner: the markup is shown in a BannerWebView, which is itself the loaded view.
 */
public class ImageBannerView extends BannerContainer {

    @Override
    public void loadBanner(Context context, BannerContainerListener listener, Map<String, String> params) {
        BannerWebView webView = new BannerWebView(context);
        loadHtml(webView, params.get("Html-Response-Body"), webView, listener);
    }
}
