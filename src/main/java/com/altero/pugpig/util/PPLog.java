package com.altero.pugpig.util;

import android.util.Log;

import com.altero.pugpig.ui.PPConfig;

/**
 * Debug logging, written only when the Config "Show Debug Log" setting is on.
 */
public class PPLog {

    public static void Log(String format, Object... args) {
        boolean enabled;
        // Any runtime failure while reading the setting counts as off, so the check itself cannot
        // make a log call throw.
        try {
            enabled = PPConfig.showDebugLog();
        } catch (RuntimeException e) {
            enabled = false;
        }
        if (enabled) {
            Log.d(Helper.TAG, Helper.format(format, args));
        }
    }
}
