package com.sdk.ad;

/**
 * What an ad's owner may be told about it; AdEventReporter.reportImpression takes one.
 */
public interface AdListener {
}
