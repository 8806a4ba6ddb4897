/*
 * Holds the views of one message row, found once in newView and reused by bindView, so binds skip
 * repeated findViewById lookups.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

final class MessageViewHolder {
	TextView messageReceived;
	TextView messageSent;
	ImageView deliveryStatusIcon;
	TextView deliveryStatusText;
	RelativeLayout receivedLayout;
	RelativeLayout sentLayout;
	TextView timeReceived;
	TextView timeSent;
}
