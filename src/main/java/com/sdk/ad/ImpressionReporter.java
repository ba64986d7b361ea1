package com.sdk.ad;

import com.sdk.imp.internal.AdEventReporter;
import com.sdk.utils.Logger;


/**
 * Impression callback bound to one NativeAd.
 */
class ImpressionReporter implements NativeAd.ImpressionListener {
    final NativeAd owner;

    ImpressionReporter(NativeAd nativeAd) {
        owner = nativeAd;
    }

    @Override
    public void onImpression() {
        // The show interaction is dispatched on every impression, but the impression is reported
        // at most once per NativeAd.
        owner.dispatchInteraction(owner.showCode);
        if (owner.adData == null || owner.impressionReported) {
            return;
        }

        // The flag is set before reporting, so repeated impressions do not report again.
        owner.impressionReported = true;
        new StringBuilder("to report imp pkg:").append(owner.adData.getPkg());
        Logger.e();
        AdEventReporter.reportImpression(owner.posId, owner.adData, null);
    }
}
