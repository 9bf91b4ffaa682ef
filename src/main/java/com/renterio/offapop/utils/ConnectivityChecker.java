/*
 * Wraps the ConnectivityManager test for whether the device is online at this moment.
 */
package com.renterio.offapop.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityChecker {

    /**
     * Kept only to look up the system service; each isConnected call reads the current network
     * state afresh.
     */
    private final Context context;

    public ConnectivityChecker(Context context) {
        this.context = context;
    }

    /**
     * True when the active network is available and connected; the same test the services make
     * inline.
     */
    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network, for example in airplane mode; the check below
        // turns that into false.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isAvailable() && info.isConnected();
    }
}
