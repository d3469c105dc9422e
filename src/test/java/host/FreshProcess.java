package host;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.NotificationCenter;

import java.lang.reflect.Field;
import java.net.URL;

/**
 * Gives a test a newly started app process as far as com.altero.pugpig.app.Application goes.
 * <p>
 * Robolectric reuses one sandbox, and so one set of static fields, for all test classes with the
 * same SDK and modes in a JVM, yet gives every test a new android.app.Application. Application
 * initialises once per process and holds its context weakly, so from the second test on
 * {@code Application.initialise(...)} does nothing and {@code Application.context()} is a dead
 * context or null, and the delegate is whatever an earlier test left. {@link #start()} forgets
 * that initialisation, and the URL handler factory it installed (the JVM accepts one only once),
 * so the next Application.initialise or view controller onCreate runs in full for this test's
 * Application. Call it first in {@code @Before}. Needs {@code --add-opens java.base/java.net=ALL-UNNAMED}
 * (pom.xml sets it for the tests).
 */
public final class FreshProcess {

    private FreshProcess() {
    }

    public static void start() {
        try {
            set(URL.class, "factory", null);
            set(Application.class, "initialised", false);
            set(Application.class, "context", null);
            set(Application.class, "delegate", null);
            set(Application.class, "topViewController", null);
            set(Application.class, "topActivity", null);
            // A new process has no notification observers: earlier tests' screens stop listening.
            Field registrations = NotificationCenter.class.getDeclaredField("registrations");
            registrations.setAccessible(true);
            ((java.util.List<?>) registrations.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Class<?> cls, String name, Object value) throws ReflectiveOperationException {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
