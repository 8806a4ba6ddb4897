/*
 * Reads the active network from ConnectivityManager to say whether any, Wi-Fi or mobile connection
 * is up. It also hands out random non-negative ints from one shared Random.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Random;

public final class NetworkUtil {
    private static final Random random = new Random();

    private NetworkUtil() {
    }

    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The result is null when the service or an active network is missing, and each check
        // below then reports false.
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // A Wi-Fi network that is still connecting doesn't count, because isConnected must hold as
        // well.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMobileDataConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static int randomInt() {
        // The range is 0 to Integer.MAX_VALUE - 1, never negative.
        return random.nextInt(Integer.MAX_VALUE);
    }
}
