/*
 * Checks connectivity through the application-wide context, so a caller needs no Context of its
 * own.
 */
package com.mivovik.islamicringtonemp3offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * Whether the device has a connected network.
     */
    static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) AndromoApplication.appContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network the info is null, which counts as offline.
        return info != null && info.isConnected();
    }
}
