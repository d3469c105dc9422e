/*
 * Reports connectivity and notifies observers when it changes, through a broadcast receiver
 * registered on the application context only while observers exist. The static observer list pairs
 * a weak reference with a method name and is guarded by its own lock. The first addObserver
 * registers the receiver, and a removeObserver that empties the list unregisters it. On each
 * broadcast, the receiver re-reads reachability, records it in lastReachable and calls every live
 * observer by reflection, outside the lock.
 */
package com.altero.pugpig.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dispatch;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Network connectivity, from the ConnectivityManager. Observers name a method of theirs (no
 * parameters, any access, may be declared in a superclass) that is called on the main thread
 * whenever connectivity changes. Observers are held weakly.
 */
public class NetworkReachability {

    /**
     * Each entry is a two-element array: a WeakReference to the target, then the method name.
     * Adding the same target twice means it is called twice.
     */
    private static final ArrayList<Object[]> observers = new ArrayList<Object[]>();
    private static BroadcastReceiver receiver;
    /**
     * A Boolean rather than a boolean, so null can mean that no reading has been taken yet.
     */
    private static Boolean lastReachable;

    /** True when there is a connected network (also when there is no application context to ask). */
    public static boolean isNetworkReachable() {
        Context context = applicationContext();
        ConnectivityManager manager = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a context or a connectivity service, the network is assumed reachable.
        if (manager == null) {
            return true;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Calls target.methodName() on every change of connectivity until removeObserver(target). */
    public static void addObserver(Object target, String methodName) {
        synchronized (observers) {
            observers.add(new Object[]{new WeakReference<Object>(target), methodName});
            // receiver is still null if an earlier startListening found no context, so a later
            // addObserver tries again.
            if (receiver == null) {
                startListening();
            }
        }
    }

    public static void removeObserver(Object target) {
        synchronized (observers) {
            Iterator<Object[]> it = observers.iterator();
            while (it.hasNext()) {
                Object o = ((WeakReference) it.next()[0]).get();
                // Targets that have been garbage-collected are pruned in the same pass.
                if (o == null || o == target) {
                    it.remove();
                }
            }
            if (observers.isEmpty()) {
                stopListening();
            }
        }
    }

    private static void startListening() {
        Context context = applicationContext();
        if (context == null) {
            return;
        }
        lastReachable = isNetworkReachable();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                boolean reachable = isNetworkReachable();
                // A sticky broadcast is delivered at registration; only real changes are passed on.
                if (lastReachable != null && lastReachable == reachable && isInitialStickyBroadcast()) {
                    return;
                }
                lastReachable = reachable;
                notifyObservers();
            }
        };
        // Registered on the application context so it outlives any activity. stopListening
        // unregisters from the same context.
        context.getApplicationContext().registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static void stopListening() {
        Context context = applicationContext();
        if (receiver != null && context != null) {
            try {
                context.getApplicationContext().unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                // was not registered
            }
        }
        receiver = null;
    }

    private static Context applicationContext() {
        try {
            return Application.context();
        } catch (NullPointerException e) {
            return null; // not initialised yet
        }
    }

    private static void notifyObservers() {
        // Targets are copied under the lock and called after it is released, so a callback can add
        // or remove observers without a concurrent modification error. The strong references last
        // only for this call.
        ArrayList<Object[]> targets = new ArrayList<Object[]>();
        synchronized (observers) {
            for (Object[] o : observers) {
                Object target = ((WeakReference) o[0]).get();
                if (target != null) {
                    targets.add(new Object[]{target, o[1]});
                }
            }
        }
        for (Object[] t : targets) {
            try {
                // The method is looked up on the runtime class each time. Only a missing method is
                // caught and logged; any other error from the call propagates.
                Dispatch.invokeMethod(Dispatch.method(t[0].getClass(), (String) t[1]), t[0]);
            } catch (NoSuchMethodError e) {
                com.altero.pugpig.util.Helper.Log("NetworkReachability: no method %s on %s", t[1], t[0].getClass().getName());
            }
        }
    }
}
