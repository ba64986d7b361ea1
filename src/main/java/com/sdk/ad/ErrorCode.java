/*
 * Describes SDK failures as a numeric code with a text message, kept in fifteen shared constants
 * numbered 100 to 114.
 */
package com.sdk.ad;

/**
 * An SDK failure: a code and a message. withMessage and withException give a new ErrorCode with
 * the same code, so the shared constants never change.
 */
public class ErrorCode {
    public static final ErrorCode UNKNOWN_ERROR = new ErrorCode(100, "unknown error");
    public static final ErrorCode EXCEPTION_ERROR = new ErrorCode(101, "exception");
    public static final ErrorCode NOT_WIFI_ERROR = new ErrorCode(102, "not on wifi");
    public static final ErrorCode APP_EXISTED_ERROR = new ErrorCode(103, "app already installed");
    public static final ErrorCode MEDIA_TYPE_ERROR = new ErrorCode(104, "unsupported media type");
    public static final ErrorCode MEDIA_DURATION_ERROR = new ErrorCode(105, "media too long");
    public static final ErrorCode NO_MEDIA_URL_ERROR = new ErrorCode(106, "no media url");
    public static final ErrorCode XML_NO_AD_DATA_ERROR = new ErrorCode(107, "no ad in xml");
    public static final ErrorCode WRAPPER_LIMIT_ERROR = new ErrorCode(108, "wrapper limit reached");
    public static final ErrorCode LRU_INIT_ERROR = new ErrorCode(109, "cache not initialized");
    public static final ErrorCode LRU_PUT_ERROR = new ErrorCode(110, "cache put failed");
    public static final ErrorCode NETWORK_URL_ERROR = new ErrorCode(111, "invalid url");
    public static final ErrorCode NETWORK_MAX_SIZE_ERROR = new ErrorCode(112, "file too large");
    public static final ErrorCode NETWORK_DISK_SPACE_ERROR = new ErrorCode(113, "no disk space");
    public static final ErrorCode NETWORK_OTHER_ERROR = new ErrorCode(114, "network error");

    /**
     * equals is not overridden, so compare getCode() values: a copy made by withMessage is a
     * different object from its constant.
     */
    private final int code;
    private final String message;

    /**
     * Private, so every ErrorCode is either one of the constants or a copy derived from one.
     */
    private ErrorCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorCode withMessage(String message) {
        return new ErrorCode(code, message);
    }

    /**
     * String.valueOf yields the exception's toString(), e.g. NETWORK_OTHER_ERROR.withException(new
     * IOException("timeout")) keeps code 114 with message "java.io.IOException: timeout"; a null
     * exception gives "null" instead of throwing.
     */
    public ErrorCode withException(Exception e) {
        return new ErrorCode(code, String.valueOf(e));
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
