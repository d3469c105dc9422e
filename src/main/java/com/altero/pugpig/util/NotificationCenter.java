package com.altero.pugpig.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Process-wide notifications by name. An observer names one of its methods, taking a Notification
 * or nothing, which is called on the posting thread. Observers and senders are held weakly, so a
 * collected observer simply stops receiving.
 */
public class NotificationCenter {

    private static final ArrayList<Registration> registrations = new ArrayList<Registration>();

    /**
     * Calls observer.methodName(Notification) (or methodName()) for each notification with the
     * given name (null = any name) whose object is sender (null = any object).
     */
    public static void addObserver(Object observer, String methodName, String name, Object sender) {
        // Ignored silently. Adding the same registration twice makes the observer get each
        // matching notification twice.
        if (observer == null || methodName == null) {
            return;
        }
        synchronized (registrations) {
            registrations.add(new Registration(observer, methodName, name, sender));
        }
    }

    /**
     * Removes every registration of the observer.
     */
    public static void removeObserver(Object observer) {
        removeObserver(observer, null, null);
    }

    /**
     * Removes the observer's registrations for the name (null = any) and sender (null = any).
     */
    public static void removeObserver(Object observer, String name, Object sender) {
        synchronized (registrations) {
            Iterator<Registration> it = registrations.iterator();
            while (it.hasNext()) {
                Registration r = it.next();
                Object o = r.observer.get();
                // Registrations whose observer has been collected are also dropped here.
                if (o == null || (o == observer
                        && (name == null || name.equals(r.name))
                        && (sender == null || (r.sender != null && r.sender.get() == sender)))) {
                    it.remove();
                }
            }
        }
    }

    public static void postNotification(String name, Object object) {
        postNotification(name, object, null);
    }

    public static void postNotification(String name, Object object, Dictionary userInfo) {
        postNotification(new Notification(name, object, userInfo));
    }

    public static void postNotification(Notification notification) {
        ArrayList<Object[]> targets = new ArrayList<Object[]>();
        synchronized (registrations) {
            Iterator<Registration> it = registrations.iterator();
            while (it.hasNext()) {
                Registration r = it.next();
                Object o = r.observer.get();
                Object s = r.sender != null ? r.sender.get() : null;
                // Prunes registrations whose observer is gone, or whose sender is gone; the latter
                // could otherwise never match again.
                if (o == null || (r.sender != null && s == null)) {
                    it.remove();
                    continue;
                }
                if ((r.name == null || r.name.equals(notification.name()))
                        && (r.sender == null || s == notification.object())) {
                    // Keeps a strong reference, so the observer cannot be collected before it is
                    // called.
                    targets.add(new Object[]{o, r.methodName});
                }
            }
        }
        // Calls are made outside the lock, so an observer may add, remove or post from its method
        // without deadlock or concurrent modification.
        for (Object[] t : targets) {
            // A method taking the Notification is preferred over a no-parameter one. A missing
            // method is logged and skipped.
            Dispatch.performSelector(t[0], (String) t[1], notification);
        }
    }

    private static class Registration {
        final WeakReference<Object> observer;
        final String methodName;
        final String name;
        final WeakReference<Object> sender;

        Registration(Object observer, String methodName, String name, Object sender) {
            this.observer = new WeakReference<Object>(observer);
            this.methodName = methodName;
            this.name = name;
            this.sender = sender != null ? new WeakReference<Object>(sender) : null;
        }
    }
}
