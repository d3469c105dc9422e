package com.altero.pugpig.app;

import android.content.Context;
import android.content.Intent;

import com.altero.pugpig.util.RunnableWith;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Describes a view controller to present: its class, the arguments for its initWith... method,
 * and callbacks run when it is initialised (before init/viewDidLoad) and when its view has loaded.
 * presentViewController starts the class's Activity; the launcher travels to it through a
 * process-wide registry keyed by an Intent extra.
 */
public class ViewLauncher {
    static final String EXTRA_LAUNCHER_ID = "com.altero.pugpig.app.ViewLauncher.id";

    private static final HashMap<Integer, ViewLauncher> launchers = new HashMap<Integer, ViewLauncher>();
    private static int nextId = 1;

    private final int id;
    private final Class<?> controllerClass;
    private final Object[] initArgs;
    private RunnableWith onInit;
    private RunnableWith onLoad;

    private ViewLauncher(Class<?> controllerClass, Object[] initArgs) {
        synchronized (launchers) {
            id = nextId++;
        }
        this.controllerClass = controllerClass;
        this.initArgs = initArgs != null ? initArgs : new Object[0];
    }

    /**
     * A launcher for the controller class; initArgs (if any) are passed to the controller's
     * initWith... method whose parameters accept them.
     */
    public static ViewLauncher launcherForClass(Class<?> cls, Object... initArgs) {
        return new ViewLauncher(cls, initArgs);
    }

    /** Runs with the new controller after its initWith... method, before init() and viewDidLoad. */
    public <T extends ViewController> void onInit(RunnableWith<T> r) {
        onInit = r;
    }

    /** Runs with the new controller after its viewDidLoad. */
    public <T extends ViewController> void onLoad(RunnableWith<T> r) {
        onLoad = r;
    }

    /** The Intent that starts the controller's Activity and carries this launcher. */
    Intent intent(Context context) {
        synchronized (launchers) {
            launchers.put(id, this);
        }
        return new Intent(context, controllerClass).putExtra(EXTRA_LAUNCHER_ID, id);
    }

    /** The launcher an Activity was started with, or null. */
    static ViewLauncher launcherForIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_LAUNCHER_ID)) {
            return null;
        }
        synchronized (launchers) {
            return launchers.get(intent.getIntExtra(EXTRA_LAUNCHER_ID, 0));
        }
    }

    /** Forgets the launcher once its controller has finished. */
    void release() {
        synchronized (launchers) {
            launchers.remove(id);
        }
    }

    /** Calls the controller's matching initWith... method, then the onInit callback. */
    @SuppressWarnings("unchecked")
    void controllerWillInit(ViewController controller) {
        if (initArgs.length > 0) {
            Method method = initMethod(controller.getClass());
            if (method == null) {
                throw new IllegalArgumentException(controller.getClass().getName() + " has no initWith... method for the launcher's arguments");
            }
            try {
                method.setAccessible(true);
                method.invoke(controller, initArgs);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                throw cause instanceof RuntimeException ? (RuntimeException)cause : new IllegalStateException(cause);
            }
        }
        if (onInit != null) {
            onInit.run(controller);
        }
    }

    @SuppressWarnings("unchecked")
    void controllerDidLoad(ViewController controller) {
        if (onLoad != null) {
            onLoad.run(controller);
        }
    }

    private Method initMethod(Class<?> cls) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().startsWith("initWith") && accepts(m.getParameterTypes())) {
                    return m;
                }
            }
        }
        return null;
    }

    private boolean accepts(Class<?>[] types) {
        if (types.length != initArgs.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Object arg = initArgs[i];
            Class<?> type = types[i];
            if (arg == null) {
                if (type.isPrimitive()) {
                    return false;
                }
            } else {
                // The boxed class of a primitive parameter, e.g. Integer for int.
                Class<?> boxed = type.isPrimitive() ? Array.get(Array.newInstance(type, 1), 0).getClass() : type;
                if (!boxed.isInstance(arg)) {
                    return false;
                }
            }
        }
        return true;
    }
}
