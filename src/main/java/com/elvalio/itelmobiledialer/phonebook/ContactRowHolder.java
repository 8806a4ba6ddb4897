package com.elvalio.itelmobiledialer.phonebook;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of one favourite contact row.
 */
final class ContactRowHolder {
    TextView nameView;
    ImageView callFreeIcon;
    ImageView contactImage;
}
