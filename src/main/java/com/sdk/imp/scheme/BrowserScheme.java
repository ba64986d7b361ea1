package com.sdk.imp.scheme;

import android.net.Uri;

/**
 * The special click URL forms an ad can carry. Each is known by its scheme; the query parameter
 * it carries (url, primaryUrl, link) is read by the caller.
 */
public enum BrowserScheme {
    OPEN_APP_MARKET("market"),
    OPEN_NATIVE_BROWSER("mobnativebrowser"),
    FOLLOW_DEEP_LINK_WITH_FALLBACK("deeplink"),
    US_DEEP_LINK("usdeeplink");

    private final String scheme;

    BrowserScheme(String scheme) {
        this.scheme = scheme;
    }

    public boolean matches(Uri uri) {
        return uri != null && scheme.equalsIgnoreCase(uri.getScheme());
    }
}
