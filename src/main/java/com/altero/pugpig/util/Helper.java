package com.altero.pugpig.util;

import android.util.Log;

import java.util.IllegalFormatException;

/**
 * Always-on logging.
 */
public class Helper {

    static final String TAG = "Reader";

    /**
     * Logs a printf-style message. A format that does not match its arguments is logged as is.
     */
    public static void Log(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    static String format(String format, Object... args) {
        if (format == null) {
            return "null";
        }
        // Without args the text is logged untouched, so a literal "%", as in "100%", cannot break
        // formatting.
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            return format;
        }
    }
}
