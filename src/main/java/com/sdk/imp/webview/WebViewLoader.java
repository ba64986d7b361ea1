package com.sdk.imp.webview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sdk.imp.internal.AdReporter;
import com.sdk.utils.IntentUtils;

import java.io.Closeable;

/**
 * Loads an HTML answer off screen in a WebView and follows the page (its links, redirects and
 * scripts) until it leads to a target URL. The listener gets one report: code 0 with that URL,
 * or ERROR_PAGE / ERROR_TIMEOUT with the last URL the page reached. The WebView is closed after it.
 * Runs on the main thread.
 */
public final class WebViewLoader implements Closeable {

    static final int ERROR_PAGE = 2;
    static final int ERROR_TIMEOUT = 3;
    static final long TIMEOUT_MS = 10000;

    public interface WebViewLoadListener {
        void onLoadFinished(AdReporter result);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    final WebView webView;
    private WebViewLoadListener listener;
    private String lastUrl;
    private boolean finished;

    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            finish(new AdReporter(ERROR_TIMEOUT, lastUrl));
        }
    };

    public WebViewLoader(Context context) {
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                lastUrl = url;
                if (IntentUtils.isTargetUrl(url)) {
                    finish(new AdReporter(0, url));
                    return true;
                }
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                finish(new AdReporter(ERROR_PAGE, failingUrl));
            }
        });
    }

    public void setListener(WebViewLoadListener listener) {
        this.listener = listener;
    }

    /**
     * Empty mimeType and encoding mean "text/html" and "utf-8"; an empty baseUrl means none.
     */
    public void load(String html, String baseUrl, String mimeType, String encoding) {
        handler.postDelayed(timeout, TIMEOUT_MS);
        webView.loadDataWithBaseURL(TextUtils.isEmpty(baseUrl) ? null : baseUrl, html,
                TextUtils.isEmpty(mimeType) ? "text/html" : mimeType,
                TextUtils.isEmpty(encoding) ? "utf-8" : encoding, null);
    }

    private void finish(AdReporter result) {
        if (finished) {
            return;
        }
        finished = true;
        if (listener != null) {
            listener.onLoadFinished(result);
        }
        close();
    }

    @Override
    public void close() {
        handler.removeCallbacks(timeout);
        webView.stopLoading();
        webView.destroy();
    }
}
