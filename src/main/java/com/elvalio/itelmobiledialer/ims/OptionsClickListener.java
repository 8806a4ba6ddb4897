/*
 * Opens the options panel of SendMessageActivity and, on every tap, attaches new call, SMS and IMS
 * listeners to its buttons. Those listeners reach the activity through this object's parent. The
 * IMS button is always hidden. The SMS button follows SignallingManager.smsEnabled as read at tap
 * time, and the button area then plays the activity's options animation.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;
import android.widget.ImageButton;

import com.elvalio.itelmobiledialer.signalling.SignallingManager;
import com.elvalio.mobiledialer.city_telecom.oxygen.R;

final class OptionsClickListener implements android.view.View.OnClickListener
{
	final SendMessageActivity parent;
	
	OptionsClickListener(SendMessageActivity context) {
		parent = context;
	}
	@Override
	public final void onClick(View v) {
		parent.optionsPanel.setVisibility(View.VISIBLE);
		View view = parent.findViewById(R.id.options_buttons);

		final ImageButton callButton = (ImageButton) view
				.findViewById(R.id.call_button);
		callButton.setOnClickListener(new CallClickListener(this));

		final ImageButton smsButton = (ImageButton) view.findViewById(R.id.sms_button);
		smsButton.setOnClickListener(new SmsClickListener(this));
		
		final ImageButton imsButton = (ImageButton) view.findViewById(R.id.ims_button);
		imsButton.setVisibility(View.GONE);
		imsButton.setOnClickListener(new ImsClickListener(this));

		if (SignallingManager.smsEnabled)
		{
			smsButton.setVisibility(View.VISIBLE);
		} 
		else {

			smsButton.setVisibility(View.GONE);
		}

		view.startAnimation(parent.getOptionsAnimation());
	}
	
}
