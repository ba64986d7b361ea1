package com.sdk.utils.internal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.sdk.impression.PicksLoadingActivity;

/**
 * This activity stays open until the device is unlocked. It listens for ACTION_USER_PRESENT and
 * finishes itself when that broadcast arrives.
 */
public class PicksTransparentActivity extends Activity
{
	private UserPresentReceiver userPresentReceiver = null;
    
    public static void launch(Context context){
		Intent i = new Intent(context, PicksTransparentActivity.class);
		if (!(context instanceof Activity)) {
			// Calling startActivity() from outside of an Activity context requires the FLAG_ACTIVITY_NEW_TASK flag
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(i);
    }
    

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers at most once per instance. The field is cleared only after the receiver is
		// unregistered.
		if(userPresentReceiver == null){
			userPresentReceiver = new UserPresentReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_USER_PRESENT);
			registerReceiver(userPresentReceiver, filter);
		}
	}

	@Override
	protected void onDestroy() {
		// Closed before the device was unlocked: the receiver is still registered.
		if(userPresentReceiver != null){
			unregisterReceiver(userPresentReceiver);
			userPresentReceiver = null;
		}
		super.onDestroy();
	}
	
	final class UserPresentReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			//once the user has unlocked the device, stop listening and close this activity
			if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
				try {
					// Clearing the field after unregistering makes a repeated broadcast skip the
					// unregister call.
					if(userPresentReceiver != null){
						context.unregisterReceiver(userPresentReceiver);
						userPresentReceiver = null;
					}
					PicksLoadingActivity.unlocked = true;
					PicksTransparentActivity.this.finish();
				} catch (Exception x) {}
			}
		}
	} 

}
