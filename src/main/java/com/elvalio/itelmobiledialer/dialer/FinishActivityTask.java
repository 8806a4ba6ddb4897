/*
 * Runnable that blocks the running thread for 200 ms and then finishes the call screen activity.
 */
package com.elvalio.itelmobiledialer.dialer;

final class FinishActivityTask implements Runnable
{
	final CallFrameGUIActivity activity;

	FinishActivityTask(CallFrameGUIActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		try
		{
			Thread.sleep(200);
		}
		catch(InterruptedException e)
		{
			// An interrupt only cuts the wait short; finish still runs.
			e.printStackTrace();
		}

		activity.finish();
	}
}
