package com.sdk.imp.banner;

/**
 * Creates a BannerContainer from its class name.
 */
public final class BannerFactory {

    public static BannerContainer create(String className) throws Exception {
        return Class.forName(className).asSubclass(BannerContainer.class).getDeclaredConstructor().newInstance();
    }
}
