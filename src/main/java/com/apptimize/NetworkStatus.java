/*
 * Checks the active network through ConnectivityManager on every isOffline call; nothing is cached
 * between calls.
 */
package com.apptimize;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// Whether the device has no connected network now; requests are skipped while it has none.
class NetworkStatus {
    private final Context context;

    NetworkStatus(Context context) {
        // The application context is held, so a passed Activity is not kept alive by this object.
        this.context = context.getApplicationContext();
    }

    boolean isOffline() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A missing manager and a missing active network both count as offline.
        return info == null || !info.isConnected();
    }
}
