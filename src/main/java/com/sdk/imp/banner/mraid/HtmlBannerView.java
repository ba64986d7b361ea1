package com.sdk.imp.banner.mraid;

import android.content.Context;

import com.sdk.imp.banner.BannerContainer;
import com.sdk.imp.view.BannerWebView;
import com.sdk.imp.view.banner.BannerLayoutHost;

import java.util.Map;

/**
 * A rich (MRAID or clickable) banner: the markup is shown in a BannerWebView inside a
 * ClickableAdView, and the loaded view is the BannerLayoutHost holding them.
 */
public class HtmlBannerView extends BannerContainer {

    @Override
    public void loadBanner(Context context, BannerContainerListener listener, Map<String, String> params) {
        BannerWebView webView = new BannerWebView(context);
        BannerLayoutHost host = new BannerLayoutHost(context, new BannerLayoutHost.ClickableAdView(context, webView, listener));
        loadHtml(webView, params.get("Html-Response-Body"), host, listener);
    }
}
