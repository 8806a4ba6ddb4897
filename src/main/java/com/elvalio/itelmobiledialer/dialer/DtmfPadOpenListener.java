/*
 * Callback that sets the call screen's handle image to the open-pad drawable when the DTMF pad
 * reports that it has opened, keeping the icon in step with the pad.
 */
package com.elvalio.itelmobiledialer.dialer;

import com.elvalio.itelmobiledialer.customview.DtmfPadOpenedListener;
import com.elvalio.mobiledialer.city_telecom.oxygen.R;

final class DtmfPadOpenListener implements DtmfPadOpenedListener
{

	final CallFrameGUIActivity activity;

	DtmfPadOpenListener(CallFrameGUIActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onDtmfPadOpened()
	{
		activity.handle.setImageResource(R.drawable.ic_callframe_dtmfpad_open);
	}
}
