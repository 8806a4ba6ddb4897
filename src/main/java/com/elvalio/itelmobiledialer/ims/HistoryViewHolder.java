package com.elvalio.itelmobiledialer.ims;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Views of one history row: the day header and the conversation's latest message.
 */
final class HistoryViewHolder {
	LinearLayout headerLayout;
	TextView headerText;
	LinearLayout content;
	TextView name;
	ImageView typeIcon;
	TextView number;
	TextView time;
	ImageView contactImage;
	TextView message;
	TextView notification;
}
