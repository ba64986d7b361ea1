/*
 * Looks up the device's advertising ID and limit-ad-tracking flag by binding to the advertising ID
 * service, reading both through raw Binder transactions, and caching them on a singleton. The
 * first call to getAdvertisingId starts the only background fetch; that thread binds with
 * bindAdvertisingService, waits for the binder, wraps it with asInterface, reads both values and
 * then unbinds. A non-empty ID is stored on the helper and passed to AdConfig. The fetch thread
 * and a runnable posted to the main thread both set done and notifyAll on a shared string-literal
 * lock, so a waiting caller is released by whichever runs first. Main-thread callers never wait,
 * and an empty cached ID is replaced by AdConfig's value.
 */
package com.sdk.utils.internal.advertising;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import com.sdk.ad.SdkManager;
import com.sdk.imp.internal.loader.AdConfig;
import com.sdk.utils.MainThreadHelper;

public final class AdvertisingIdHelper {

    /**
     * Created lazily by getInstance, which is synchronized so concurrent first calls share one
     * object.
     */
    private static AdvertisingIdHelper instance;

    private AdvertisingIdHelper() {
    }

    public static synchronized AdvertisingIdHelper getInstance() {
        if (instance == null) {
            instance = new AdvertisingIdHelper();
        }
        return instance;
    }

    /**
     * Set when the fetch thread finishes or the main-thread release runs; once true,
     * getAdvertisingId skips the lock entirely.
     */
    boolean done = false;
    /**
     * Set by the first caller under the lock so later callers never start a second fetch thread;
     * it is never cleared.
     */
    private boolean fetching = false;

    /**
     * getPackageInfo throws when the package is absent, so any exception means not installed.
     */
    private static boolean isPlayStoreInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns a bound connection, or null when com.android.vending is missing, the bind is refused
     * or a SecurityException is thrown; the caller must unbind a non-null result.
     */
    static AdvertisingServiceConnection bindAdvertisingService(Context context) {
        if (isPlayStoreInstalled(context)) {
            try {
                AdvertisingServiceConnection connection = new AdvertisingServiceConnection();
                Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
                // bindService needs an explicit intent, so the package is named here.
                intent.setPackage("com.google.android.gms");
                if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                    return connection;
                }
                // A refused bind is still unbound.
                context.unbindService(connection);
                return null;
            } catch (SecurityException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * A binder from this process that already implements AdvertisingIdService is used directly;
     * any other binder is wrapped in a proxy that marshals calls. A null binder gives null.
     */
    public static IInterface asInterface(IBinder obj) {
        if (obj == null) {
            return null;
        }
        final IInterface iInterface = obj.queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        if ((iInterface == null) || !(iInterface instanceof AdvertisingIdService)) {
            return new AdvertisingIdServiceProxy(obj);
        }
        return iInterface;
    }

    /**
     * Client side of the service: each call writes the interface token, transacts with a fixed
     * code, then reads the exception header before the result.
     */
    static final class AdvertisingIdServiceProxy implements AdvertisingIdService {
        private IBinder remote;

        AdvertisingIdServiceProxy(IBinder binder) {
            this.remote = binder;
        }

        @Override
        public IBinder asBinder() {
            return this.remote;
        }

        @Override
        public boolean isLimitAdTrackingEnabled() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            boolean b = false;
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                data.writeInt(0);
                this.remote.transact(2, data, reply, 0);
                reply.readException();
                // Any non-zero int counts as enabled.
                b = (reply.readInt() != 0);
            } catch (SecurityException e) {
                // Unknown counts as limited, so an opt-out is never lost.
                b = true;
            } finally {
                // Parcels come from a pool and go back to it even when transact throws.
                reply.recycle();
                data.recycle();
            }
            return b;
        }

        @Override
        public String getId() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                this.remote.transact(1, data, reply, 0);
                reply.readException();
                // May return null, which the caller treats like an empty ID.
                return reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }

    /**
     * Stays empty until a fetch returns a non-empty ID.
     */
    String advertisingId = "";
    /**
     * Only written together with a non-empty advertisingId.
     */
    boolean limitAdTracking = false;

    public final String getAdvertisingId() {
        // Unlocked check first; the second check under the lock stops two callers from both
        // starting a fetch.
        if (!this.done) {
            synchronized ("AdvertisingIdHelper") {
                if (!this.done) {
                    if (!this.fetching) {
                        this.fetching = true;
                        new Thread(new Runnable() {
                            public final void run() {
                                // Results are held in locals so a failed call never publishes a
                                // partial pair.
                                String adId = null;
                                boolean limitAdTracking = false;
                                final Context context = SdkManager.getContext();
                                final AdvertisingServiceConnection connection = AdvertisingIdHelper.bindAdvertisingService(context);
                                if (connection != null) {
                                    try {
                                        // waitForBinder blocks until onServiceConnected delivers
                                        // the binder; any failure here leaves adId null.
                                        AdvertisingIdService service = (AdvertisingIdService) AdvertisingIdHelper.asInterface(connection.waitForBinder());
                                        adId = service.getId();
                                        limitAdTracking = service.isLimitAdTrackingEnabled();
                                    } catch (Exception e) {
                                    } finally {
                                        // Unbinding in finally releases the connection even when a
                                        // call fails.
                                        try {
                                            context.unbindService(connection);
                                        } catch (IllegalArgumentException e) {
                                        }
                                    }
                                    // A null or empty ID leaves the cached values and AdConfig
                                    // unchanged.
                                    if (!TextUtils.isEmpty(adId)) {
                                        AdvertisingIdHelper.this.advertisingId = adId;
                                        AdvertisingIdHelper.this.limitAdTracking = limitAdTracking;
                                        AdConfig.setAdvertisingId(adId);
                                    }
                                }
                                try {
                                    synchronized ("AdvertisingIdHelper") {
                                        // Written under the lock so threads woken by notifyAll see
                                        // the new value.
                                        AdvertisingIdHelper.this.done = true;
                                        "AdvertisingIdHelper".notifyAll();
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }).start();
                        // Releases waiting callers even if the lookup never finishes
                        MainThreadHelper.postDelayedToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    synchronized ("AdvertisingIdHelper") {
                                        done = true;
                                        "AdvertisingIdHelper".notifyAll();
                                    }
                                } catch (Exception e) {
                                }
                            }
                        });
                    }
                    // A main-thread caller returns at once with whatever is cached, so it never
                    // blocks the UI thread.
                    if (!MainThreadHelper.isOnMainThread()) {
                        try {
                            "AdvertisingIdHelper".wait();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
        // Covers both a failed fetch and a main-thread caller that did not wait.
        if (TextUtils.isEmpty(this.advertisingId)) {
            this.advertisingId = AdConfig.getAdvertisingId();
        }
        return advertisingId;
    }
}
