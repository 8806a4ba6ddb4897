package com.elvalio.itelmobiledialer.signalling;

import java.util.ArrayList;

/**
 * What the operator's provisioning reply enables for this dialer.
 */
public final class StunInfo {
	public boolean IM = false;
	public boolean CALLTHROUGH = false;
	public boolean AUTO_PROVISION = false;
	public ArrayList advertisementTexts = new ArrayList();
	public int mobileTopUpServerPort = 0;
}
