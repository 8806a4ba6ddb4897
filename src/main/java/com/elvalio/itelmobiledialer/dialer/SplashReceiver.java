package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Handles the service's "splash_intent" broadcasts on the main screen: the operator code request,
 * the missing network and the operator's name and website.
 */
final class SplashReceiver extends BroadcastReceiver
{
	final ITelMobileDialerGUI gui;

	SplashReceiver(ITelMobileDialerGUI gui)
	{
		super();

		this.gui = gui;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		Bundle bundle = intent.getExtras();

		if(bundle == null)
		{
			return;
		}

		if(bundle.containsKey("get_operator"))
		{
			gui.showOperatorDialog();
		}
		else if(bundle.containsKey("newtork_unavialble"))
		{
			gui.showNetworkDialog();
		}
		else
		{
			if(bundle.containsKey("operator_name"))
			{
				gui.updateOperatorName(bundle.getString("operator_name"));
			}
			if(bundle.containsKey("operator_website"))
			{
				gui.updateOperatorWebsite(bundle.getString("operator_website"));
			}
		}
	}
}
