/*
 * Runnable that writes a captured rate and duration into the GUI's text views with "Rate: " and
 * "Dur: " prefixes. It touches views, so it must run on the UI thread.
 */
package com.elvalio.itelmobiledialer.dialer;

final class RateDurationUpdater implements Runnable
{
	final ITelMobileDialerGUI gui;

	private final String rate;

	private final String duration;

	RateDurationUpdater(ITelMobileDialerGUI gui, String rate, String duration)
	{
		this.gui = gui;
		this.rate = rate;
		this.duration = duration;
	}

	@Override
	public final void run()
	{
		gui.rateText.setText("Rate: " + rate);
		gui.durationText.setText("Dur: " + duration);
	}
}
