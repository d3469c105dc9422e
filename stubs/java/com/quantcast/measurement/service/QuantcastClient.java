/*
 * Stand-in for the Quantcast measurement SDK's QuantcastClient (not served by any repository).
 * It only keeps the two switches the app sets; it sends nothing anywhere.
 */
package com.quantcast.measurement.service;

public class QuantcastClient {

    private static volatile boolean loggingEnabled;
    private static volatile boolean collectionEnabled = true;

    public static void enableLogging(boolean enable) {
        // Only stored; the Quantcast SDK also starts logging.
        loggingEnabled = enable;
    }

    public static void setCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    /** Whether sessions are recorded (true until setCollectionEnabled(false)). */
    public static boolean isCollectionEnabled() {
        return collectionEnabled;
    }

    /** Whether enableLogging(true) was called. */
    public static boolean isLoggingEnabled() {
        return loggingEnabled;
    }
}
