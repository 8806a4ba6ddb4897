package com.elvalio.itelmobiledialer.dialer;

import android.os.CountDownTimer;
import com.elvalio.itelmobiledialer.media.MediaDataReceiver;

final class SignalQualityTimer extends CountDownTimer
{

	final CallFrameGUIActivity activity;

	SignalQualityTimer(CallFrameGUIActivity activity)
	{
		// Runs for 1,000,000 ms with a tick every 1000 ms; onFinish starts it again for a longer
		// call.
		super(1000000, 1000);

		this.activity = activity;
	}

	@Override
	public final void onFinish()
	{
		start();
	}

	@Override
	public final void onTick(long millisUntilFinished)
	{
		// Rate the link by what was decoded since the last tick, in 160-byte units
		int frameCount = MediaDataReceiver.getDecodedByteCount() / 160;

		// Good needs at least 81 units (12,960 bytes). Medium needs 61 to 80 units (9,760 to
		// 12,959 bytes).
		if(frameCount > 80)
		{
			activity.linkQualityText.setText("Good");
			activity.linkQualityImage.setBackgroundResource(android.R.drawable.presence_online);
		}
		else if(frameCount > 60)
		{
			activity.linkQualityText.setText("Medium");
			activity.linkQualityImage.setBackgroundResource(android.R.drawable.presence_away);
		}
		else
		{
			activity.linkQualityText.setText("Bad");
			activity.linkQualityImage.setBackgroundResource(android.R.drawable.presence_busy);
		}

		// Without this reset the count keeps growing and the rating drifts toward Good.
		MediaDataReceiver.resetDecodedByteCount();
	}
}
