/*
 * Client view of the advertising ID service: the ID and limit-ad-tracking flag.
 */
package com.sdk.utils.internal.advertising;

import android.os.IInterface;
import android.os.RemoteException;

public interface AdvertisingIdService extends IInterface {
    String getId() throws RemoteException;

    boolean isLimitAdTrackingEnabled() throws RemoteException;
}
