package parse;

import com.parse.Parse;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * ParseApplication as Robolectric creates it for each test (it takes the Test-prefixed class in its
 * place): the Parse SDK, set up once per process, forgets what an earlier test of the JVM set up
 * (Parse.destroy, less closing the offline queue, which never started here). Its requests are
 * retried at once, not for half a minute, so that none outlives its test as none outlives a process.
 */
public class TestParseApplication extends ParseApplication {
    @Override
    public void onCreate() {
        try {
            Field queue = Parse.class.getDeclaredField("eventuallyQueue");
            queue.setAccessible(true);
            // The queue is cleared before destroy, so destroy has no offline queue to close.
            queue.set(null, null);
            Method destroy = Parse.class.getDeclaredMethod("destroy");
            destroy.setAccessible(true);
            destroy.invoke(null);
            Method retryDelay = Class.forName("com.parse.ParseRequest").getMethod("setDefaultInitialRetryDelay", long.class);
            // This lets the method be invoked even if ParseRequest itself is not public.
            retryDelay.setAccessible(true);
            retryDelay.invoke(null, 0L);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // This call comes only after the reset, so the setup here starts from a blank SDK.
        super.onCreate();
    }
}
