/*
 * Saves the chosen status and typed message into StatusChangeFragment's static fields, then sends
 * a local broadcast with the dialer GUI action; the fields are written before the broadcast goes
 * out.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

final class StatusSetClickListener implements android.view.View.OnClickListener 
{
	final StatusChangeFragment parent;
	
	StatusSetClickListener(StatusChangeFragment frag)
	{
		parent = frag;
	}
	
	@Override
	public final void onClick(View v) 
	{
		Intent intent = new Intent(
				"com.elvalio.itelmobiledialer.dialerguiintent");
		String status = StatusChangeFragment.statusForButton(parent.statusGroup.getCheckedRadioButtonId());
	
		StatusChangeFragment.status = status;
		StatusChangeFragment.statusMessage =  parent.statusEditText.getText().toString();
		// The changestatus extra is an empty array, so the values travel only in the static
		// fields.
		intent.putExtra("changestatus", new String[]{});
		android.support.v4.content.LocalBroadcastManager.getInstance(parent.getActivity()).sendBroadcast(intent);
	}

}
