package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Passes registration and status updates to the about screen while it is open.
 */
final class DialpadReceiver extends BroadcastReceiver
{
	final AboutActivity activity;

	DialpadReceiver(AboutActivity activity)
	{
		super();

		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		Bundle bundle = intent.getExtras();

		if(bundle == null)
		{
			return;
		}

		if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image"))
		{
			activity.setStatusIcon(bundle.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
		}
		else if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_display_status"))
		{
			activity.showMessage(bundle.getString("com.elvalio.itelmobiledialer.message.update_display_status"));
		}
	}
}
