/*
 * Maps the device's active network to a short label, reading it from the system connectivity
 * service through the app's context.
 */
package com.altero.pugpig.net.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.altero.pugpig.app.Application;

public class KGAnalyticsUtils {

    /** "WiFi", "Mobile", "Other" or "None" for the active connection; null without an app context. */
    public static String nameForConnection() {
        Context context = Application.context();
        if (context == null) {
            return null;
        }
        // No connectivity service gives null, as a missing context does, so null means the label
        // could not be worked out rather than that there is no network.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return null;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A network that exists but is not connected counts as "None", the same as having no
        // network at all.
        if (info == null || !info.isConnected()) {
            return "None";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "WiFi";
            case ConnectivityManager.TYPE_MOBILE:
                return "Mobile";
            // Any other network type, such as ethernet, is reported as "Other".
            default:
                return "Other";
        }
    }
}
