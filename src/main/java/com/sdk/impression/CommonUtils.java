/*
 * Static helpers for ad navigation, hashing and streams, plus a small holder that carries either
 * an int code or a list of ads. openUri resolves a URI to an activity through canHandleIntent and
 * startIntent. Along the way it may rewrite the URI to a market or fallback link, or end in the
 * in-app web page opened by openInBrowser. The check helpers throw NullPointerException or
 * IllegalStateException rather than returning error values.
 */
package com.sdk.impression;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.sdk.imp.scheme.BrowserScheme;
import com.sdk.imp.internal.loader.AdInfo;
import com.sdk.imp.webview.MarketAppWebActivity;
import com.sdk.utils.Logger;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.List;

public final class CommonUtils {

    /**
     * Set only by the list constructor; stays null when the holder was built with a code.
     */
    private List<AdInfo> appList;

    /**
     * Set only by the int constructor; stays 0 when the holder was built with a list.
     */
    private int code;

    public CommonUtils(int code) {
        this.code = code;
    }

    public CommonUtils(List<AdInfo> appList) {
        this.appList = appList;
    }

    public final List<AdInfo> getAppList() {
        return appList;
    }

    public final int getCode() {
        return code;
    }


    /**
     * Throws NullPointerException with the given message on null; otherwise it always returns
     * true, so the result tells the caller nothing.
     */
    private static boolean requireNonNull(Object object, String message) {
        if (object == null) {
            throw new NullPointerException(message);
        }
        return true;
    }

    public static void checkNotNull(Object reference) {
        requireNonNull(reference, "Object can not be null.");
    }

    public static void checkNotNull(Object reference, String errorMessage) {
        requireNonNull(reference, errorMessage);
    }

    public static void checkState(boolean expression, String message) {
        if (!expression) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * True when at least one activity resolves the intent. A NullPointerException, for example
     * from a null context, is caught and reported as false, so callers can't tell it apart from an
     * intent nothing handles.
     */
    public static boolean canHandleIntent(Context context, Intent intent) {
        try {
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> resolvedActivities = packageManager.queryIntentActivities(intent, 0);
            if (!resolvedActivities.isEmpty()) {
                return true;
            }
        } catch (NullPointerException ex) {
        }
        return false;
    }

    /**
     * Loops until it starts an activity, throws, or leaves for the browser. A URI that no activity
     * resolves throws at once. If the second check fails, the intent's browser_fallback_url extra
     * is used. A missing extra turns a non-market URI into a market details URI for the intent's
     * package and retries, while a market URI throws. An http or https fallback breaks out to
     * openInBrowser, and any other scheme is retried as the new URI.
     */
    public static void openUri(Context context, Uri uri) throws Exception {
        open:
        while (true) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            requireNonNull(context, "Object can not be null.");
            requireNonNull(uri, "Object can not be null.");
            if (canHandleIntent(context, intent)) {
                requireNonNull(context, "Object can not be null.");
                requireNonNull(intent, "Object can not be null.");
                if (canHandleIntent(context, intent)) {
                    String errorMessage = "Unable to open intent: ".concat(String.valueOf(intent));
                    // A context that isn't an Activity has no task to start into, so the new-task
                    // flag is required.
                    if (!(context instanceof Activity)) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    startIntent(context, intent, errorMessage);
                    return;
                } else {
                    String uriString = intent.getStringExtra("browser_fallback_url");
                    if (TextUtils.isEmpty(uriString)) {
                        if ("market".equalsIgnoreCase(intent.getScheme())) {
                            throw new Exception("Device could not handle neither intent nor market url.\nIntent: " + intent.toString());
                        }
                        requireNonNull(intent, "Object can not be null.");
                        uri = (Uri.parse("market://details?id=" + intent.getPackage()));
                        continue;
                    }
                    uri = Uri.parse(uriString);
                    String scheme = uri.getScheme();
                    if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                        break open;
                    }
                }
            } else {
                throw new Exception("Could not handle application specific action: " + uri + "\n\tYou may be running in the emulator or another device which does not have the required application.");
            }
        }
        openInBrowser(context, uri);
    }

    /**
     * Each failure inside the try comes back as a plain Exception whose message is errorMessage, a
     * newline, and the cause's message. ActivityNotFoundException is wrapped first so it takes the
     * same path. Null arguments caught by the first two checks escape as NullPointerException,
     * since they run outside the try.
     */
    public static void startIntent(Context context, Intent intent, String errorMessage) throws Exception {
        requireNonNull(context, "Object can not be null.");
        requireNonNull(intent, "Object can not be null.");
        try {
            requireNonNull(context, "Object can not be null.");
            requireNonNull(intent, "Object can not be null.");
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                throw new Exception(e);
            }
        } catch (Exception ex) {
            throw new Exception(errorMessage + "\n" + ex.getMessage());
        }
    }

    /**
     * Shows the URI in MarketAppWebActivity with a fixed title, not in an external browser app.
     */
    public static void openInBrowser(Context context, Uri uri) {
        requireNonNull(context, "Object can not be null.");
        requireNonNull(uri, "Object can not be null.");
        "Final URI to show in browser: ".concat(String.valueOf(uri));
        Logger.logDebug();
        MarketAppWebActivity.start(context, uri.toString(), "title");
    }

    public static Intent parseNavigateIntent(Uri uri) throws Exception {
        requireNonNull(uri, "Object can not be null.");
        if (BrowserScheme.OPEN_NATIVE_BROWSER.matches(uri)) {
            String host = uri.getHost();
            if ("navigate".equals(host)) {
                String queryParameter;
                // getQueryParameter throws UnsupportedOperationException for a non-hierarchical
                // URI, and that is turned into a checked Exception.
                try {
                    queryParameter = uri.getQueryParameter("url");
                } catch (UnsupportedOperationException e) {
                    "Could not handle url: ".concat(String.valueOf(uri));
                    Logger.logWarning();
                    throw new Exception("Passed-in URL did not create a hierarchical URI.");
                }
                if (queryParameter != null) {
                    Uri goToUri = Uri.parse(queryParameter);
                    return new Intent(Intent.ACTION_VIEW, goToUri);
                }
                throw new Exception("URL missing 'url' query parameter.");
            }
            throw new Exception("URL missing 'navigate' host parameter.");
        }
        throw new Exception("URL does not have mobnativebrowser:// scheme.");
    }


    /**
     * Returns the lowercase hex MD5 of the UTF-8 bytes. The 16 digest bytes become 32 characters,
     * each byte padded to two digits, so a byte of -1 prints as ff. Any failure, including a null
     * string, gives an empty string.
     */
    public static String md5(String string) {
        String md5Value = "";
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(string.getBytes("UTF-8"));
            byte[] msgDigest = digester.digest();
            if (msgDigest != null && msgDigest.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (byte b : msgDigest) {
                    sb.append(String.format("%02x", b));
                }
                md5Value = sb.toString();
            }
        } catch (Exception e) {
        }
        return md5Value;
    }

    /**
     * A null closeable is ignored and an IOException from close is dropped; unchecked exceptions
     * still propagate.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
        }
    }

    /**
     * 16 KiB, the chunk size copyStream reads at a time.
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 16;

    /**
     * Copies until read returns -1 and then flushes out, but closes neither stream, so callers
     * still own both. A null stream is reported as IOException.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        if (in == null || out == null) {
            throw new IOException("Unable to copy from or to a null stream.");
        }
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        int read;
        while ((read = in.read(buffer)) != -1) {
            // Only the read count is written, since the last chunk usually fills just part of the
            // buffer.
            out.write(buffer, 0, read);
        }
        out.flush();
    }

}
