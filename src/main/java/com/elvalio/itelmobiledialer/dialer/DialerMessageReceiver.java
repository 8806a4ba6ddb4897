/*
 * Broadcast receiver that turns keyed intent extras into calls on the dialer GUI. Each intent is
 * matched against a fixed chain of extra keys. Only the first key found in that order is acted on,
 * so an intent carrying several keys changes just one thing. String and boolean payloads are read
 * from the same key that selected the branch.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

final class DialerMessageReceiver extends BroadcastReceiver
{
	final ITelMobileDialerGUI gui;

	DialerMessageReceiver(ITelMobileDialerGUI gui)
	{
		super();

		this.gui = gui;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		Bundle bundle = intent.getExtras();

		// Intents without extras are ignored.
		if(bundle != null)
		{
			// Order matters: reset_text is checked first, so it wins over any other key in the
			// same bundle.
			if(bundle.containsKey("com.elvalio.itelmobiledialer.message.reset_text"))
			{
				gui.resetText();
			}
			else if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance"))
			{
				gui.updateBalance(bundle.getString("com.elvalio.itelmobiledialer.message.update_balance"));
			}
			else if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_number"))
			{
				gui.updateNumber(bundle.getString("com.elvalio.itelmobiledialer.message.update_number"));
			}
			else if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_info"))
			{
				gui.updateInfo(bundle.getString("com.elvalio.itelmobiledialer.message.update_info"));
			}
			else if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_operator_name"))
			{
				gui.updateOperatorName(bundle.getString("com.elvalio.itelmobiledialer.message.update_operator_name"));
			}
			else if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_operator_website"))
			{
				gui.updateOperatorWebsite(bundle.getString("com.elvalio.itelmobiledialer.message.update_operator_website"));
			}
			else if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_number"))
			{
				gui.clearNumber();
			}
			else if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_display_status"))
			{
				gui.updateDisplayStatus(bundle.getString("com.elvalio.itelmobiledialer.message.update_display_status"));
			}
			else if(bundle.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image"))
			{
				// Bundle.getBoolean yields false when the key holds a non-boolean value, so a
				// wrongly typed payload reads as false.
				gui.updateRegistrationImage(bundle.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
			}
			else if(bundle.containsKey("com.elvalio.itelmobiledialer.message.enable_call_button"))
			{
				gui.enableCallButton(bundle.getBoolean("com.elvalio.itelmobiledialer.message.enable_call_button"));
			}
			else if(bundle.containsKey("com.elvalio.itelmobiledialer.message.start_ringing"))
			{
				// The ringing keys carry no payload; only their presence is checked.
				gui.ringer.startRinging();
			}
			else if(bundle.containsKey("com.elvalio.itelmobiledialer.message.stop_ringing"))
			{
				gui.ringer.stopRinging();
			}
			else if(bundle.containsKey("rate_duration"))
			{
				gui.updateRateDuration(bundle.getString("rate_duration"));
			}
			else if(bundle.containsKey("startcall"))
			{
				// The number may be null if the startcall key maps to a non-string value, and it
				// is passed on unchanged.
				String number = bundle.getString("startcall");
				gui.startCall(number);
			}
		}
	}
}
