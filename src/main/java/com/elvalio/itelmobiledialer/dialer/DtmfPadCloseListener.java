/*
 * Callback that sets the call screen's handle image to the closed-pad drawable when the DTMF pad
 * reports that it has closed, keeping the icon in step with the pad.
 */
package com.elvalio.itelmobiledialer.dialer;

import com.elvalio.itelmobiledialer.customview.DtmfPadClosedListener;
import com.elvalio.mobiledialer.city_telecom.oxygen.R;

final class DtmfPadCloseListener implements DtmfPadClosedListener
{

	final CallFrameGUIActivity activity;

	DtmfPadCloseListener(CallFrameGUIActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onDtmfPadClosed()
	{
		activity.handle.setImageResource(R.drawable.ic_callframe_dtmfpad_close);
	}
}
