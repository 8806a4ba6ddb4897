/*
 * Updates SendMessageActivity from broadcast extras. A status_changed value other than -1 sets the
 * presence icon. Only when that key is absent or -1 does it check the balance key and then the
 * registration key, so each intent handles at most one update.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

final class StatusBroadcastReceiver extends BroadcastReceiver 
{
	final SendMessageActivity parent;
	
	StatusBroadcastReceiver (SendMessageActivity context) {
		parent = context;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			// -1 is the default when the key is missing. Codes are 1 online, 0 offline, 2 busy and
			// 3 away; a value such as 4 leaves the icon unchanged.
			int newStatus = extras.getInt("status_changed", -1);

			if (newStatus != -1)
			{
				if (newStatus == 1)
				{
					parent.presenceStateImage.setImageResource(android.R.drawable.presence_online);
				} 
				else if (newStatus == 0) 
				{
					parent.presenceStateImage.setImageResource(android.R.drawable.presence_offline);
				}
				else if (newStatus == 2)
				{
					parent.presenceStateImage.setImageResource(android.R.drawable.presence_busy);
				}
				else if (newStatus == 3)
				{
					parent.presenceStateImage.setImageResource(android.R.drawable.presence_away);
				}
			} 
			else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
				String message = extras.getString("com.elvalio.itelmobiledialer.message.update_balance");
				parent.updateBalance(message);
			} 
			else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
				boolean registered = extras.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image");
				parent.updateRegistrationImage(registered);
			}
		}
	}
}
