package com.sdk.imp.view;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * The web view a banner's markup is shown in, with scripts on and no scroll bars.
 */
public class BannerWebView extends WebView {

    public BannerWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
    }

    /**
     * A WebView is taken out of its parent before it is destroyed.
     */
    @Override
    public void destroy() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        super.destroy();
    }
}
