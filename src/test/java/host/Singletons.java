package host;

import com.altero.pugpig.util.NotificationCenter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Forgets the shared instances an earlier test of the same JVM left (Robolectric keeps one set of
 * statics for all test classes), so that the next sharedInstance()/sharedManager() call builds a
 * new one for this test's app, as a newly started process would.
 */
public final class Singletons {

    private Singletons() {
    }

    /** Clears each class's static fields of its own type and unregisters the old instances. */
    public static void forget(Class<?>... classes) {
        try {
            for (Class<?> cls : classes) {
                for (Field f : cls.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && f.getType() == cls) {
                        f.setAccessible(true);
                        Object old = f.get(null);
                        if (old != null) {
                            NotificationCenter.removeObserver(old);
                        }
                        f.set(null, null);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
