/*
 * isConnected reads the static context, so it works only after applicationContext has been set.
 */
package com.JalneZo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a connected network. AudioCacheService hands it the application context.
 */
public class ConnectivityChecker {

    static Context applicationContext;

    public static boolean isConnected() {
        // getActiveNetworkInfo returns null when no network is active, and that counts as offline.
        NetworkInfo _network = ((ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return _network != null && _network.isConnected();
    }
}
