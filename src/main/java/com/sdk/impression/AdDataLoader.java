package com.sdk.impression;

import com.sdk.imp.internal.loader.AdInfo;

/**
 * Hands one ad's data to the object that shows it (NativeAdController gives it to its NativeAd).
 */
public final class AdDataLoader {

    public interface AdEventListener {
        void onAdDataLoaded(AdInfo adInfo);
    }
}
