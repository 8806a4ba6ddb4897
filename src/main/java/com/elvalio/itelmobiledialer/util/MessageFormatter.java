/*
 * Turns emoticon codes in a message into image spans. The characters stay in the returned text,
 * and only their display changes.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.elvalio.mobiledialer.city_telecom.oxygen.R;

/**
 * Shows emoticon codes in a message as their pictures.
 */
public final class MessageFormatter {
    /**
     * CODES and ICONS are parallel: the code at index i is drawn with the drawable at the same
     * index.
     */
    private static final String[] CODES = {":)", ":(", ";)", ":D"};
    private static final int[] ICONS = {
            R.drawable.emo_smile, R.drawable.emo_sad, R.drawable.emo_wink, R.drawable.emo_laugh
    };

    private MessageFormatter() {
    }

    public static CharSequence format(Context context, String text) {
        if (text == null) {
            return "";
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        for (int i = 0; i < CODES.length; i++) {
            int index = text.indexOf(CODES[i]);
            while (index >= 0) {
                builder.setSpan(new ImageSpan(context, ICONS[i]), index, index + CODES[i].length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The search resumes after the end of each match, so matches never overlap: in
                // ":):)" the spans cover 0-2 and 2-4.
                index = text.indexOf(CODES[i], index + CODES[i].length());
            }
        }
        return builder;
    }
}
