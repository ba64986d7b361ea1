/*
 * Adapts a banner view's callbacks to a caller's BannerListener. The constructor picks the image
 * banner class, or the HTML banner class when isMraid is set. It creates that class through
 * BannerFactory by name and stores the HTML body and position id as load parameters. load() passes
 * the context, this controller and those parameters to the banner. Banner events come back through
 * the BannerContainerListener methods and are forwarded to the caller; onShow and onExpanded are
 * only logged.
 */
package com.sdk.impression;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.sdk.imp.banner.BannerContainer;
import com.sdk.imp.banner.BannerFactory;
import com.sdk.imp.banner.ImageBannerView;
import com.sdk.imp.banner.mraid.HtmlBannerView;
import com.sdk.utils.Logger;

import java.util.HashMap;
import java.util.Map;

public final class BannerContainerController implements BannerContainer.BannerContainerListener {
    private BannerContainer bannerView;
    private Map<String, String> params;
    private BannerListener listener;
    private String htmlBody;
    private String posId;
    private Context context;

    public BannerContainerController(Context context, BannerListener listener, String htmlBody, boolean isMraid, String posId) {
        this.context = context;
        this.listener = listener;
        this.htmlBody = htmlBody;
        this.posId = posId;
        String className = ImageBannerView.class.getName();
        if (isMraid) {
            className = HtmlBannerView.class.getName();
        }

        try {
            "banner create class name =".concat(String.valueOf(className));
            Logger.e();
            // If creation throws, error 123 goes to the listener and bannerView stays null, so a
            // later load() reports 123 again instead of loading.
            this.bannerView = BannerFactory.create(className);
            this.params = new HashMap<>();
            this.params.put("Html-Response-Body", htmlBody);
            this.params.put("posid", posId);
        } catch (Exception ex) {
            notifyError(123);
        }
    }

    /**
     * With a null listener, every error, including the one raised during construction, is dropped.
     */
    private void notifyError(int errorCode) {
        if (this.listener != null) {
            this.listener.onError(errorCode);
        }
    }

    @Override
    public final void onShow() {
        Logger.e();
    }

    @Override
    public final void onError(int errorCode) {
        "banner custom load failed ,and error = ".concat(String.valueOf(errorCode));
        Logger.e();
        notifyError(errorCode);
    }

    @Override
    public final void onClick(Uri uri) {
        Logger.e();
        // Clicks that arrive with a null uri are not forwarded.
        if (this.listener != null && uri != null) {
            this.listener.onClick(uri);
        }
    }

    @Override
    public final void onLoaded(View view) {
        Logger.e();
        if (this.listener != null) {
            this.listener.onLoaded(view);
        }
    }

    @Override
    public final void onExpanded() {
        Logger.e();
    }

    /**
     * The banner's impression, not its own onShow, is what reaches the listener as onShow.
     */
    @Override
    public final void onImpression() {
        Logger.e();
        if (this.listener != null) {
            this.listener.onShow();
        }
    }

    public final void load() {
        if (this.bannerView != null) {
            Logger.e();
            this.bannerView.loadBanner(this.context, this, this.params);
        } else {
            notifyError(123);
        }
    }

    public interface BannerListener {
        void onShow();

        void onError(int errorCode);

        void onClick(Uri uri);

        void onLoaded(View view);
    }
}
