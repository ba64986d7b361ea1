/*
 * Passes the service binder from onServiceConnected, which runs on the main thread, to one
 * background thread blocked in waitForBinder, through a queue; each connection can be waited on
 * only once.
 */
package com.sdk.utils.internal.advertising;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class AdvertisingServiceConnection implements ServiceConnection {

    /**
     * Unbounded, so put does not block the main thread; take waits with no timeout if the service
     * never connects.
     */
    private final BlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<>();
    boolean taken = false;

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        try {
            this.binderQueue.put(service);
        } catch (InterruptedException e) {
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
    }

    public final IBinder waitForBinder() throws InterruptedException {
        if (taken) {
            throw new IllegalStateException();
        }
        taken = true;
        return binderQueue.take();
    }

}
