package com.altero.pugpig.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

/**
 * Main-thread and background queues, and calls of methods named at run time ("selectors").
 * <p>
 * A selector names a method of the target with no parameter or one object parameter. It is looked
 * up in the target's class and then up its superclasses, whatever its access (private methods of a
 * superclass included).
 */
public class Dispatch {

    /**
     * Created lazily under the class lock; replaced when it is bound to a looper other than the
     * current main looper.
     */
    private static Handler mainHandler;
    /**
     * One handler on one daemon thread for every caller; the class lock makes sure only one thread
     * is started.
     */
    private static Handler globalHandler;
    /**
     * Delayed requests not yet run or cancelled, guarded by its own lock. A request is taken out
     * by identity, so two requests with equal fields stay distinct.
     */
    private static final ArrayList<PendingRequest> pending = new ArrayList<PendingRequest>();

    /**
     * A handler for the main (UI) thread.
     */
    public static synchronized Handler mainQueue() {
        Looper main = Looper.getMainLooper();
        if (mainHandler == null || mainHandler.getLooper() != main) {
            mainHandler = new Handler(main);
        }
        return mainHandler;
    }

    /**
     * A handler for a shared background thread. The priority is not used: all work runs on one
     * background thread, in the order posted.
     */
    public static synchronized Handler globalQueue(int priority) {
        if (globalHandler == null) {
            HandlerThread thread = new HandlerThread("Dispatch.globalQueue");
            thread.setDaemon(true);
            thread.start();
            globalHandler = new Handler(thread.getLooper());
        }
        return globalHandler;
    }

    /**
     * Runs the block on the main thread, after the work already queued there.
     */
    public static void dispatchOnMainThread(Runnable runnable) {
        mainQueue().post(runnable);
    }

    /**
     * Calls the selector on the target from the main thread after the delay. A null arg calls the
     * no-parameter method if there is one; otherwise the one-parameter method that accepts arg.
     */
    public static void performSelectorAfterDelay(Object target, String selector, Object arg, double seconds) {
        PendingRequest request = new PendingRequest(target, selector, arg);
        synchronized (pending) {
            // Added before posting, so a cancel issued right after this call still finds the
            // request.
            pending.add(request);
        }
        // Fractions of a millisecond are dropped and negative delays run at once: 1.5 s gives 1500
        // ms, 0.0009 s gives 0.
        mainQueue().postDelayed(request, Math.max(0L, (long) (seconds * 1000.0)));
    }

    /**
     * Calls the selector on the target from the main thread, as soon as the main thread is free.
     */
    public static void performSelectorOnMainThread(final Object target, final String selector, final Object arg) {
        mainQueue().post(new Runnable() {
            @Override
            public void run() {
                performSelector(target, selector, arg);
            }
        });
    }

    /**
     * Cancels every delayed request made with performSelectorAfterDelay for the target.
     */
    public static void cancelPreviousPerformRequest(Object target) {
        cancel(target, null, null, false);
    }

    /**
     * Cancels the delayed requests for the target and selector whose argument equals arg.
     */
    public static void cancelPreviousPerformRequestsWithSelector(Object target, String selector, Object arg) {
        cancel(target, selector, arg, true);
    }

    /**
     * Finds a method by name and parameter types in cls or a superclass. The spec is either the
     * parameter types, or one Class[] of them; a trailing Boolean flag is accepted and not used.
     *
     * @throws NoSuchMethodError when there is no such method
     */
    public static Method method(Class<?> cls, String name, Object... spec) {
        ArrayList<Class<?>> types = new ArrayList<Class<?>>();
        if (spec != null) {
            for (Object o : spec) {
                if (o instanceof Class[]) {
                    types.addAll(Arrays.asList((Class<?>[]) o));
                } else if (o instanceof Class) {
                    types.add((Class<?>) o);
                }
            }
        }
        Class<?>[] parameterTypes = types.toArray(new Class<?>[0]);
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                // The first class walking up that declares the method wins, so a subclass override
                // is found before the superclass version.
                Method m = c.getDeclaredMethod(name, parameterTypes);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
                // try the superclass
            }
        }
        // The message lists the parameter types, for example "Foo.bar[class java.lang.String]".
        throw new NoSuchMethodError((cls == null ? "null" : cls.getName()) + "." + name + types);
    }

    /**
     * Invokes the method on the target. Exceptions thrown by the method are rethrown unchecked.
     */
    public static Object invokeMethod(Method method, Object target, Object... args) {
        try {
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            // Rethrows the method's own exception rather than the reflection wrapper. Errors and
            // unchecked exceptions pass through as they are; checked ones are wrapped.
            throw unchecked(e.getCause());
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    // ----- shared with the rest of the package -----

    /**
     * Calls the selector on the target now, on this thread. With a non-null arg a one-parameter
     * method that accepts it is preferred, else the no-parameter one; with a null arg the other way
     * round. Returns false (and logs) when the target has no such method.
     */
    static boolean performSelector(Object target, String selector, Object arg) {
        if (target == null || selector == null) {
            return false;
        }
        Method m = selectorMethod(target.getClass(), selector, arg);
        if (m == null) {
            Log.w(Helper.TAG, "No method " + selector + " on " + target.getClass().getName());
            return false;
        }
        if (m.getParameterTypes().length == 0) {
            invokeMethod(m, target);
        } else {
            // Narrows a Number to the primitive parameter type, for example Double 2.7 to an int
            // parameter gives 2.
            invokeMethod(m, target, convert(m.getParameterTypes()[0], arg));
        }
        return true;
    }

    /**
     * Cancels delayed requests for target; a null selector matches every selector, and arg is
     * compared only when matchArg is set.
     */
    static void cancel(Object target, String selector, Object arg, boolean matchArg) {
        synchronized (pending) {
            Iterator<PendingRequest> it = pending.iterator();
            while (it.hasNext()) {
                PendingRequest r = it.next();
                // Targets are compared by identity, selectors by equals, and args by
                // Objects.equals.
                if (r.target == target
                        && (selector == null || selector.equals(r.selector))
                        && (!matchArg || Objects.equals(arg, r.arg))) {
                    // Both steps are needed. Dropping the request from pending stops a run that
                    // was already dequeued; removeCallbacks takes it off the main queue.
                    it.remove();
                    mainQueue().removeCallbacks(r);
                }
            }
        }
    }

    /**
     * Finds a method declared by cls or a superclass, any access, made accessible, or null.
     */
    static Method declaredMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, parameterTypes);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
                // try the superclass
            }
        }
        return null;
    }

    /**
     * Throws RuntimeExceptions and Errors directly and returns only a wrapper for checked ones, so
     * callers write "throw unchecked(t)".
     */
    static RuntimeException unchecked(Throwable t) {
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return new RuntimeException(t);
    }

    private static Method selectorMethod(Class<?> cls, String name, Object arg) {
        Method oneArg = null;
        Method noArg = null;
        // Subclasses are searched first and the walk stops once both shapes are found, so the most
        // derived declaration of each is used.
        for (Class<?> c = cls; c != null && (oneArg == null || noArg == null); c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Skipping bridge methods keeps an erased duplicate from being picked over the
                // declared method.
                if (m.isBridge() || !m.getName().equals(name)) {
                    continue;
                }
                Class<?>[] p = m.getParameterTypes();
                if (p.length == 0 && noArg == null) {
                    noArg = m;
                } else if (p.length == 1 && oneArg == null && accepts(p[0], arg)) {
                    oneArg = m;
                }
            }
        }
        Method m = arg != null ? (oneArg != null ? oneArg : noArg) : (noArg != null ? noArg : oneArg);
        if (m != null) {
            m.setAccessible(true);
        }
        return m;
    }

    private static boolean accepts(Class<?> type, Object arg) {
        if (arg == null) {
            // A null arg never goes to a primitive parameter.
            return !type.isPrimitive();
        }
        if (!type.isPrimitive()) {
            return type.isInstance(arg);
        }
        if (type == boolean.class) {
            return arg instanceof Boolean;
        }
        if (type == char.class) {
            return arg instanceof Character;
        }
        // Every other primitive accepts any Number, since convert narrows it before the call.
        return arg instanceof Number;
    }

    private static Object convert(Class<?> type, Object arg) {
        // Boolean and Character args pass unchanged; reflection unboxes them for boolean and char
        // parameters.
        if (!type.isPrimitive() || !(arg instanceof Number)) {
            return arg;
        }
        Number n = (Number) arg;
        if (type == int.class) return n.intValue();
        if (type == long.class) return n.longValue();
        if (type == float.class) return n.floatValue();
        if (type == double.class) return n.doubleValue();
        if (type == short.class) return n.shortValue();
        if (type == byte.class) return n.byteValue();
        return arg;
    }

    private static class PendingRequest implements Runnable {
        final Object target;
        final String selector;
        final Object arg;

        PendingRequest(Object target, String selector, Object arg) {
            this.target = target;
            this.selector = selector;
            this.arg = arg;
        }

        @Override
        public void run() {
            synchronized (pending) {
                // Removed before the call, so a cancel made during the call finds nothing. A false
                // result means the request was cancelled.
                if (!pending.remove(this)) {
                    return; // cancelled
                }
            }
            performSelector(target, selector, arg);
        }
    }
}
