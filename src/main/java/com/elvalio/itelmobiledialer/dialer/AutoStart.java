/*
 * Boot-time broadcast receiver that opens RootActivity unless the saved autostart choice is
 * something other than the yes option.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvalio.mobiledialer.city_telecom.oxygen.R;

public class AutoStart extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent receivedIntent) {
		// The preference stores a radio-button view id, so the default and the test both compare
		// against that id; a stored value of another type throws ClassCastException, which is
		// swallowed and leaves the default, so the app still starts.
		int autoStart = R.id.auto_start_yes;
		
		try {
			 autoStart = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getInt("autostart", R.id.auto_start_yes);
		} catch (ClassCastException e) {
		}
		if (R.id.auto_start_yes == autoStart) {
			
			Intent intent = new Intent(context, RootActivity.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			// A receiver's context is not an activity, so the new-task flag is needed to start one
			// from here.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);

		}
	}

}
