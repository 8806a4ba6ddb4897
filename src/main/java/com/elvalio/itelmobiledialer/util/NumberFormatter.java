package com.elvalio.itelmobiledialer.util;

import android.content.SharedPreferences;

public final class NumberFormatter {

    private NumberFormatter() {
    }

    /**
     * Makes a typed number dialable: drops spaces, dashes and brackets and puts the "country_code"
     * setting in front of a number that has no "+".
     */
    public static String format(String number, SharedPreferences prefs) {
        if (number == null) {
            return "";
        }
        String result = number.replaceAll("[\\s\\-()\\[\\]]", "");
        if (!result.startsWith("+") && prefs != null) {
            String countryCode = prefs.getString("country_code", "");
            if (countryCode != null && countryCode.length() > 0) {
                result = countryCode + result;
            }
        }
        return result;
    }
}
