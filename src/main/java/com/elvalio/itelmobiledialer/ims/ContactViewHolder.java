/*
 * Plain holder for the five views of one friends row; it has no behaviour.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of one friends row.
 */
final class ContactViewHolder {
	TextView name;
	ImageView state;
	TextView status;
	TextView notification;
	ImageView contactImage;
}
