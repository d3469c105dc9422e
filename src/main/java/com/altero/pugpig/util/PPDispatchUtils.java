package com.altero.pugpig.util;

/**
 * Debounced delayed calls.
 */
public class PPDispatchUtils {

    /**
     * Cancels any pending request for the same target and selector (whatever its argument), then
     * calls the selector on the target from the main thread after the delay.
     */
    public static void performNewSelectorAfterDelay(Object target, String selector, Object arg, double seconds) {
        // Cancelling first makes repeated calls within the delay collapse into one run, the last,
        // with the last argument.
        Dispatch.cancel(target, selector, null, false);
        Dispatch.performSelectorAfterDelay(target, selector, arg, seconds);
    }
}
