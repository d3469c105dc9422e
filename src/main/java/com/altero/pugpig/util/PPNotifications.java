package com.altero.pugpig.util;

/**
 * Names of the notifications posted when reader settings change.
 */
public class PPNotifications {

    /** Posted after the text size setting changes. */
    public static final String TextSizeChange = "PPTextSizeChangeNotification";

    /** Posted after night mode is switched on or off. */
    public static final String NightModeChange = "PPNightModeChangeNotification";
}
