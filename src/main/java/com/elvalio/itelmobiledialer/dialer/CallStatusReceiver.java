/*
 * Broadcast receiver that updates the call screen from intent extras. A duration string goes to
 * the timer view. A status string goes to the status view and also drives the call controls, the
 * call finish and the link quality display.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import com.elvalio.itelmobiledialer.media.MediaDataReceiver;

final class CallStatusReceiver extends BroadcastReceiver
{

	final CallFrameGUIActivity activity;

	CallStatusReceiver(CallFrameGUIActivity activity)
	{
		super();

		this.activity = activity;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		// A duration extra takes precedence, so the status extra is read only when no duration is
		// present, and one intent updates just one view.
		String timerValue = intent.getStringExtra("display_duration");
		if(timerValue != null)
		{
			activity.timerView.setText(timerValue);
		}
		else
		{
			String statusValue = intent.getStringExtra("display_status");
			if(statusValue != null)
			{
				activity.statusView.setText(statusValue);

				// "Connected" matches in any letter case, while only the exact text "Call End"
				// finishes the call.
				if(statusValue.equalsIgnoreCase("Connected"))
				{
					activity.showEndCallControls();
				}
				else if(statusValue.equals("Call End"))
				{
					activity.finishCall();
				}

				// On connect, the decoded byte count is reset before the quality timer starts, so
				// the first rating counts only data decoded since the connect.
				if(statusValue.equalsIgnoreCase("connected"))
				{
					MediaDataReceiver.resetDecodedByteCount();
					activity.qualityTimer.start();
					activity.qualityBar.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				String failureReason = intent.getStringExtra("display_status");
				if(failureReason != null)
				{
					activity.finishCall();
				}
			}
		}
	}
}
