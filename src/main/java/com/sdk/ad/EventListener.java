package com.sdk.ad;

/**
 * The second overload reports a response error: its code, the exception and the data error code.
 */
public interface EventListener {
    void onReport(String posId, int errorCode, long costTime, int isNet);

    void onReport(String posId, int responseCode, long costTime, String exception, int dataErrorCode);
}
