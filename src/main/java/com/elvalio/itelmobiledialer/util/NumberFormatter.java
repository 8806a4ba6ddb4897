package com.elvalio.itelmobiledialer.util;

import android.content.SharedPreferences;

public final class NumberFormatter {

    private NumberFormatter() {
    }

    /**
     * Makes a typed number dialable: drops spaces, dashes and brackets.
     */
    public static String format(String number, SharedPreferences prefs) {
        if (number == null) {
            return "";
        }
        return number.replaceAll("[\\s\\-()\\[\\]]", "");
    }
}
