/*
 * Keeps one broadcast receiver per process, registered on the application context, and relays
 * screen-off, screen-on and volume broadcasts to weakly held listeners. The static userPresent
 * flag makes screen-on reach listeners once per unlock. Screen-off clears the flag; a user-present
 * broadcast, or a screen-on with the keyguard unlocked, sets it. Call register before relying on
 * callbacks; unregister takes effect only once every listener entry has been removed.
 */
package com.sdk.impression;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ScreenReceiver extends BroadcastReceiver {

    private static ScreenReceiver instance;

    /**
     * Weak references let listeners be collected without being removed. Cleared entries stay in
     * the list, are skipped on dispatch, and still count toward the size checked by unregister.
     */
    private static final List<WeakReference<ScreenListener>> listeners = new ArrayList<>();

    private static boolean userPresent = false;

    public static void register(Context context) {
        if (context == null) {
            return;
        }
        // Repeated register calls do nothing while a receiver is registered.
        if (instance == null) {
            instance = new ScreenReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction("android.media.VOLUME_CHANGED_ACTION");
            filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            context.getApplicationContext().registerReceiver(instance, filter);
        }
    }

    public static void addListener(ScreenListener listener) {
        listeners.add(new WeakReference<ScreenListener>(listener));
    }

    public static void unregister(Context context) {
        if (context == null) {
            return;
        }
        if (instance != null) {
            // While entries remain, the receiver stays registered and instance is kept.
            if (listeners.size() == 0) {
                context.getApplicationContext().unregisterReceiver(instance);
                instance = null;
            }
        }
    }

    public static void removeListener(ScreenListener listener) {
        // Matches by identity and removes only the first match. The break is required, because
        // continuing the for-each after removing from the ArrayList would throw
        // ConcurrentModificationException.
        for (WeakReference<ScreenListener> current : listeners) {
            if (current.get() == listener) {
                listeners.remove(current);
                break;
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Read once, so every listener gets the same broadcast.
        boolean wasPresent = userPresent;
        for (WeakReference<ScreenListener> current : listeners) {
            if (current == null) {
                continue;
            }
            ScreenListener handler = current.get();
            if (handler == null) {
                continue;
            }
            String action = intent.getAction();

            // userPresent changes only inside this loop, so a broadcast that arrives with no live
            // listener leaves the flag as it was.
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                userPresent = false;
                handler.onScreenOff();
                continue;
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                if (wasPresent) {
                    continue;
                }
            } else if ("android.media.VOLUME_CHANGED_ACTION".equals(action)) {
                handler.onVolumeChanged();
                continue;
            } else if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                continue;
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                if (wasPresent) {
                    continue;
                }
                // Before API 16, or without a KeyguardManager, locked stays true and screen-on is
                // never relayed; only user-present then triggers onScreenOn.
                boolean locked = true;
                if (context != null) {
                    KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                    if (km != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            locked = km.isKeyguardLocked();
                        }
                    }
                }
                if (locked) {
                    continue;
                }
            } else {
                continue;
            }
            // Reached only by user-present, or by screen-on with the keyguard unlocked, when the
            // user was not yet marked present.
            userPresent = true;
            handler.onScreenOn();
        }
    }

    public interface ScreenListener {

        void onVolumeChanged();

        void onScreenOn();

        void onScreenOff();
    }
}
