/*
 * Callbacks for an interstitial: load result, display, dismissal and click.
 */
package com.sdk.ad;

public interface InterstitialAdListener {

    void onAdLoaded();

    void onAdLoadFailed(int errorCode);

    void onAdDisplayed();

    void onAdDismissed();

    void onAdClicked();

}
