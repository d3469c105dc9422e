/*
 * Defines key-value observing and a helper that an owner object can hand the work to. Observers
 * register for a key with option bits. The owner calls willChangeValueForKey before changing a
 * value and didChangeValueForKey after it, because the old value read in the first call is kept
 * per key and taken back out by the second. Each change builds one Dictionary per observer and
 * calls that observer's observeValueForKeyPath through Dispatch. Observers are held weakly;
 * cleared ones are skipped when notifying and dropped whenever registrations are added or removed.
 */
package com.altero.pugpig.util;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Key-value observing: an object announces changes of a key, and each observer registered for the
 * key gets observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context)
 * called by reflection (any access, declared in its class or a superclass).
 * <p>
 * Options: 1 = put the new value in the change under "new", 2 = put the old value under "old",
 * 8 = also notify before the change, with "notificationIsPrior" = true.
 */
public interface Observable {

    void addObserver(Object observer, String keyPath, int options, Object context);

    void removeObserver(Object observer, String keyPath);

    void willChangeValueForKey(String key);

    void didChangeValueForKey(String key);

    /**
     * Does the observing work for an owner object. Values are read through the owner's no-argument
     * method named key, getKey or isKey (if there is one), and only when an observer asked for them.
     * Observers are held weakly.
     */
    public static class ObservationManager implements Observable {

        private static final int OptionNew = 1;
        private static final int OptionOld = 2;
        private static final int OptionPrior = 8;

        private final Object owner;
        private final ArrayList<Observation> observations = new ArrayList<Observation>();
        /**
         * Holds the value read in willChangeValueForKey until the matching didChangeValueForKey
         * removes it. A key with no entry gives null under "old", and a second will call for the
         * same key overwrites the first value.
         */
        private final HashMap<String, Object> oldValues = new HashMap<String, Object>();

        public ObservationManager(Object owner) {
            this.owner = owner;
        }

        @Override
        public void addObserver(Object observer, String keyPath, int options, Object context) {
            if (observer == null || keyPath == null) {
                return;
            }
            synchronized (observations) {
                // Registering the same observer for the same key again replaces the registration.
                removeMatching(observer, keyPath);
                observations.add(new Observation(observer, keyPath, options, context));
            }
        }

        @Override
        public void removeObserver(Object observer, String keyPath) {
            synchronized (observations) {
                removeMatching(observer, keyPath);
            }
        }

        @Override
        public void willChangeValueForKey(String key) {
            ArrayList<Observation> list = observationsForKey(key);
            // The options of all observers of the key are OR-ed together, so the owner's getter
            // runs at most once. For example, observers with options 1 and 3 combine to 3, so the
            // old value is read because bit 2 is set.
            int options = combinedOptions(list);
            Object oldValue = null;
            if ((options & OptionOld) != 0) {
                oldValue = valueForKey(key);
                synchronized (oldValues) {
                    oldValues.put(key, oldValue);
                }
            }
            // A prior notification carries "notificationIsPrior" and, only for observers that
            // asked for it, "old". It never carries "new", since the value has not changed yet.
            if ((options & OptionPrior) != 0) {
                for (Observation o : list) {
                    if ((o.options & OptionPrior) != 0) {
                        Dictionary change = new Dictionary();
                        change.setBool(true, "notificationIsPrior");
                        if ((o.options & OptionOld) != 0) {
                            change.setObject(oldValue, "old");
                        }
                        notify(o, key, change);
                    }
                }
            }
        }

        @Override
        public void didChangeValueForKey(String key) {
            // The entry is always removed here, so a value saved for one change cannot leak into
            // the next change of the same key.
            Object oldValue;
            synchronized (oldValues) {
                oldValue = oldValues.remove(key);
            }
            ArrayList<Observation> list = observationsForKey(key);
            // The new value is read only when some observer set bit 1. Observers without bit 1 get
            // no "new" entry even when others do.
            Object newValue = (combinedOptions(list) & OptionNew) != 0 ? valueForKey(key) : null;
            // The list is a copy taken under the lock, so an observer can add or remove
            // registrations from inside its callback without disturbing this loop.
            for (Observation o : list) {
                Dictionary change = new Dictionary();
                if ((o.options & OptionNew) != 0) {
                    change.setObject(newValue, "new");
                }
                if ((o.options & OptionOld) != 0) {
                    change.setObject(oldValue, "old");
                }
                notify(o, key, change);
            }
        }

        private void removeMatching(Object observer, String keyPath) {
            Iterator<Observation> it = observations.iterator();
            while (it.hasNext()) {
                Observation o = it.next();
                Object target = o.observer.get();
                // A registration matches by observer identity and key path equality. Registrations
                // whose observer has been collected are removed on every pass as well.
                if (target == null || (target == observer && o.keyPath.equals(keyPath))) {
                    it.remove();
                }
            }
        }

        private ArrayList<Observation> observationsForKey(String key) {
            ArrayList<Observation> list = new ArrayList<Observation>();
            synchronized (observations) {
                for (Observation o : observations) {
                    if (o.keyPath.equals(key) && o.observer.get() != null) {
                        list.add(o);
                    }
                }
            }
            return list;
        }

        private static int combinedOptions(ArrayList<Observation> list) {
            int options = 0;
            for (Observation o : list) {
                options |= o.options;
            }
            return options;
        }

        private Object valueForKey(String key) {
            // An empty key has no first letter to capitalise, so no value is read.
            if (owner == null || key.length() == 0) {
                return null;
            }
            // For example, the key "title" tries title(), then getTitle(), then isTitle(), each
            // searched up the superclasses. The first one with a non-void return wins. Only
            // methods with no parameters can match.
            String cap = Character.toUpperCase(key.charAt(0)) + key.substring(1);
            for (String name : new String[]{key, "get" + cap, "is" + cap}) {
                Method m = Dispatch.declaredMethod(owner.getClass(), name);
                if (m != null && m.getReturnType() != void.class) {
                    return Dispatch.invokeMethod(m, owner);
                }
            }
            return null;
        }

        private void notify(Observation o, String key, Dictionary change) {
            Object observer = o.observer.get();
            if (observer == null) {
                return;
            }
            // The observer method must take exactly these four parameter types, or the observer is
            // skipped without notice. An exception thrown inside it propagates out of the will or
            // did call.
            Method m = Dispatch.declaredMethod(observer.getClass(), "observeValueForKeyPath",
                    String.class, Object.class, Dictionary.class, Object.class);
            if (m != null) {
                Dispatch.invokeMethod(m, observer, key, owner, change, o.context);
            }
        }

        private static class Observation {
            final WeakReference<Object> observer;
            final String keyPath;
            final int options;
            final Object context;

            Observation(Object observer, String keyPath, int options, Object context) {
                this.observer = new WeakReference<Object>(observer);
                this.keyPath = keyPath;
                this.options = options;
                this.context = context;
            }
        }
    }
}
