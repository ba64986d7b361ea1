/*
 * Relays screen-on and screen-off broadcasts to a static list of listeners. register attaches one
 * shared receiver instance to a context. addListener and removeListener change the list under a
 * lock, and onReceive calls each listener from a copy taken under that same lock.
 */
package com.sdk.utils.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ScreenStateReceiver extends BroadcastReceiver
{
    private static ScreenStateReceiver instance;
    /**
     * Public, but add, remove and the copy in onReceive all hold lock. A listener added twice is
     * called twice.
     */
    public static List<ScreenStateListener> listeners = new ArrayList<ScreenStateListener>();
    private static final Object lock = new Object();
    /**
     * Each call registers the same receiver with the given context again. A null context does
     * nothing.
     */
    public static void register( Context context )
    {
        if( context == null )
            return;

        //listen on screen on and screen off
        IntentFilter filter = new IntentFilter();
        filter.addAction( Intent.ACTION_SCREEN_OFF );
        filter.addAction( Intent.ACTION_SCREEN_ON );

        //register the broadcast receiver to intercept these actions
        if( instance == null )
            instance = new ScreenStateReceiver();

        context.registerReceiver( instance, filter );
    }

    public static void addListener( ScreenStateListener listener )
    {
    	synchronized(lock)
    	{
    		listeners.add(listener);
    	}
    }
    public static void removeListener( ScreenStateListener listener )
    {
    	synchronized(lock)
    	{
    		// ArrayList.remove drops only the first matching entry.
    		listeners.remove(listener);
    	}
    }
   
    public void onReceive( Context context, Intent intent )
    {
        String action = intent.getAction();
        // A copy, so a listener may add or remove listeners while it is called.
        List<ScreenStateListener> current;
        synchronized(lock)
        {
        	current = new ArrayList<ScreenStateListener>(listeners);
        }
        // Any action other than the two registered ones is ignored after the copy is taken.
        if( Intent.ACTION_SCREEN_OFF.equals( action ) )
        {
        	Iterator<ScreenStateListener> iter = current.iterator();
        	while(iter.hasNext()){
        		iter.next().onScreenOff();
        	}
        }
        else if( Intent.ACTION_SCREEN_ON.equals( action ) )
        {
        	Iterator<ScreenStateListener> iter = current.iterator();
        	while(iter.hasNext()){
        		iter.next().onScreenOn();
        	}
        }
    }
    
    public interface ScreenStateListener {
    	public void onScreenOn();
    	public void onScreenOff();
    }

    

}
