package com.sdk.utils;

/**
 * The SDK's log calls. Their messages were stripped from every call site, so each level is kept
 * as a call that has nothing left to write.
 */
public class Logger {
    public static void d() {
        // No message reaches this level.
    }

    public static void debug() {
        // No message reaches this level.
    }

    public static void e() {
        // No message reaches this level.
    }

    public static void error() {
        // No message reaches this level.
    }

    public static void log() {
        // No message reaches this level.
    }

    public static void logBeforeFilter() {
        // No message reaches this level.
    }

    public static void logDebug() {
        // No message reaches this level.
    }

    public static void logError() {
        // No message reaches this level.
    }

    public static void logStatus() {
        // No message reaches this level.
    }

    public static void logWarning() {
        // No message reaches this level.
    }

    public static void warn() {
        // No message reaches this level.
    }
}
