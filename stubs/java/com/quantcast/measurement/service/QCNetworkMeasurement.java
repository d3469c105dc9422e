/*
 * Stand-in for the Quantcast measurement SDK's QCNetworkMeasurement (not served by any
 * repository). It records the sessions it is given in a list that tests can read and sends
 * nothing anywhere. Nothing is recorded while QuantcastClient collection is disabled.
 */
package com.quantcast.measurement.service;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class QCNetworkMeasurement {

    /** One recorded call: "start" (apiKey, networkCode, labels) or "stop" (labels). */
    public static class Event {
        public final String type;
        public final String apiKey;
        public final String networkCode;
        public final List<String> appLabels;
        public final List<String> networkLabels;

        Event(String type, String apiKey, String networkCode, String[] appLabels, String[] networkLabels) {
            this.type = type;
            this.apiKey = apiKey;
            this.networkCode = networkCode;
            this.appLabels = appLabels == null ? Collections.<String>emptyList() : Arrays.asList(appLabels.clone());
            this.networkLabels = networkLabels == null ? Collections.<String>emptyList() : Arrays.asList(networkLabels.clone());
        }
    }

    /** Every session start and stop recorded so far, oldest first. */
    public static final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());

    public static void activityStart(Context context, String apiKey, String networkCode, String userId,
                                     String[] appLabels, String[] networkLabels, boolean directedAtKids) {
        if (QuantcastClient.isCollectionEnabled()) {
            events.add(new Event("start", apiKey, networkCode, appLabels, networkLabels));
        }
    }

    public static void activityStop(String[] appLabels, String[] networkLabels) {
        if (QuantcastClient.isCollectionEnabled()) {
            events.add(new Event("stop", null, null, appLabels, networkLabels));
        }
    }
}
