package com.sdk.ad;

/**
 * The second overload also carries the vendor name alongside vendor_id.
 */
public interface EventListener {
    void onReport(String errurl, int errcode, long rid, int vendor_id);

    void onReport(String errurl, int errcode, long rid, String adVendorName, int vendor_id);
}
