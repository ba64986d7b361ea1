/*
 * Static holder for the SDK's context, channel and state flags, which also forwards load and
 * response errors to a stats listener. init records the context and channel, then on a background
 * thread sets the EU flag and personalization in AdConfig, registers the screen-state receiver and
 * only then marks the SDK initialized. start is init with an empty channel.
 */
package com.sdk.ad;

import android.content.Context;
import android.text.TextUtils;

import com.sdk.imp.internal.loader.AdConfig;
import com.sdk.utils.BackgroundExecutor;
import com.sdk.utils.Logger;
import com.sdk.utils.internal.ScreenStateReceiver;

import java.util.Hashtable;
import java.util.Map;

public abstract class SdkManager {

    private static    Context appContext;
    private static    String  channel;
    /**
     * Written by the background task and read through isInitialized, hence volatile; false until
     * every init step finishes without throwing, so it can still be false just after init returns.
     */
    private static volatile boolean initialized;
    /**
     * 状态上报监听器, 如果不设置不会进行上报
     */
    private static    EventListener               statListener;
    private static    Map<String, String> extras  = new Hashtable<String, String>();
    /**
     * Public and writable directly; isEnabled only reads it. Defaults to true.
     */
    public static volatile boolean enabled = true;

    public static Context getContext() {
        return appContext;
    }

    /**
     * 初始化SDK
     *
     * @param context       上下文
     * @param channel       渠道号
     */
    public static void init(final Context context, String channel, final boolean isEuUser, final boolean isPersonalizationEnabled) {
        // The context is stored as given, so the application-context fallback in setupLoaderCache
        // and initLoader does not apply after init.
        SdkManager.appContext = context;
        SdkManager.channel = channel;
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // A throwable in any step skips the remaining ones, including the receiver
                // registration and the initialized flag.
                try {
                    setupLoaderCache(appContext, isEuUser);
                    initLoader(appContext, isPersonalizationEnabled);
                    ScreenStateReceiver.register(appContext);
                    initialized = true;
                } catch (Throwable e) {
                    // 初始化异常被忽略
                }
            }
        });
    }

    /**
     * 初始化广告数据加载服务
     *
     * @param context                  应用的context
     */
    public static void initLoader(Context context, boolean isPersonalizationEnabled) {
        // Fills appContext only when none is stored, using the application context; with no
        // context at all, personalization is left unset.
        if (context != null && appContext == null) {
            appContext = context.getApplicationContext();
        }

        if (appContext == null) {
            return;
        }

        AdConfig.setPersonalizationEnabled(isPersonalizationEnabled);
    }

    public static void notifyLoadError(String postId, int errorCode, long costTime, int isNet) {
        // Reports without a posId are dropped, and nothing is sent when no listener is set.
        if (TextUtils.isEmpty(postId)) {
            Logger.error();
            return;
        }
        if (SdkManager.statListener != null) {
            new StringBuilder("posid is :").append(postId).append("errorCode is ").append(errorCode).append(" isNet:").append(isNet);
            Logger.error();
            SdkManager.statListener.onReport(postId, errorCode, costTime, isNet);
        }
    }

    /**
     * Same guards as notifyLoadError, except an empty posId is dropped without logging; the
     * exception text and data error code are passed on.
     */
    public static void notifyResponseError(String postId, int responseCode, long costTime, String exception, int dataErrorCode) {
        if (TextUtils.isEmpty(postId)) {
            return;
        }
        if (SdkManager.statListener != null) {
            new StringBuilder("posid is :").append(postId).append(" responseCode is ").append(responseCode).append(" costTime:")
                    .append(costTime).append(" exception: ").append(exception).append(" dataCode:").append(dataErrorCode);
            Logger.error();
            SdkManager.statListener.onReport(postId, responseCode, costTime, exception, dataErrorCode);
        }
    }

    /**
     * 初始化SDK
     *
     * @param context 上下文
     * @return 总是返回true
     */
    public static boolean start(Context context, boolean isEuUser, boolean isPersonalizationEnabled) {
        // init repeats this assignment; true is returned whether or not the background
        // initialization later succeeds.
        SdkManager.appContext = context;
        SdkManager.init(context, "", isEuUser, isPersonalizationEnabled);
        return true;
    }

    /**
     * 获取渠道
     */
    public static String getChannel() {
        return channel;
    }

    /**
     * @param context 上下文
     */
    public static void setupLoaderCache(Context context, boolean isEuUser) {
        if (context != null && appContext == null) {
            appContext = context.getApplicationContext();
        }

        if (appContext == null) {
            return;
        }
        AdConfig.setEuUser(isEuUser);
    }

    /**
     * 判断SDK是否初始化.
     */
    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * 判断所有广告相关的接口是否可用
     */
    public static boolean isEnabled() {
        return enabled;
    }
}
