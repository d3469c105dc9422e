package com.altero.pugpig.ui;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * A view that sends actions to targets when control events happen. Events are bit masks; the
 * ones in use are 2 (value changed / selection / after layout), 1 << 22 and 1 << 23 (a page
 * loading in the foreground or background) and 1 << 25 (a page's web view is ready).
 */
public interface Control {

    /** Calls target's method named action whenever one of the given events is sent. */
    void addActionForControlEvents(Object target, String action, int controlEvents);

    void removeActionForControlEvents(Object target, String action, int controlEvents);

    /** Sends the events with the control itself as the argument. */
    void sendActionsForControlEvents(int controlEvents);

    /**
     * Keeps a control's target-action pairs. An action is a method name on the target, found on
     * the target's class or any superclass whatever its access: a method with one parameter that
     * accepts the argument is preferred, otherwise one with no parameters is called.
     */
    public static class EventManager {

        private static class Action {
            final Object target;
            final String action;
            /**
             * Bit mask of events; an action left with no bits is removed.
             */
            int events;

            Action(Object target, String action, int events) {
                this.target = target;
                this.action = action;
                this.events = events;
            }
        }

        private final Object _owner;
        private final ArrayList<Action> _actions = new ArrayList<>();

        public EventManager(Object owner) {
            _owner = owner;
        }

        public void addActionForControlEvents(Object target, String action, int events) {
            // Null targets, null actions and an empty mask are ignored.
            if (target == null || action == null || events == 0) {
                return;
            }
            for (Action a : _actions) {
                // Targets match by identity, so re-adding a pair only adds bits: adding 2, then 1
                // << 22, leaves one action for both.
                if (a.target == target && a.action.equals(action)) {
                    a.events |= events;
                    return;
                }
            }
            _actions.add(new Action(target, action, events));
        }

        /** A null action removes every action of the target for the given events. */
        public void removeActionForControlEvents(Object target, String action, int events) {
            // Walks backwards so removing an entry does not skip the next one.
            for (int i = _actions.size() - 1; i >= 0; i--) {
                Action a = _actions.get(i);
                if (a.target == target && (action == null || a.action.equals(action))) {
                    // Only the given bits are cleared: removing 2 from an action on 2 | 1 << 22
                    // keeps it for 1 << 22.
                    a.events &= ~events;
                    if (a.events == 0) {
                        _actions.remove(i);
                    }
                }
            }
        }

        /**
         * Calls every action registered for any of the events, in the order they were added,
         * passing arg to actions that take one argument.
         */
        public void sendActionsForControlEvents(int events, Object arg) {
            // A copy, so targets may add or remove actions while being called.
            for (Action a : new ArrayList<>(_actions)) {
                // Skips actions that an earlier target removed during this same send.
                if ((a.events & events) != 0 && _actions.contains(a)) {
                    invoke(a.target, a.action, arg);
                }
            }
        }

        private static void invoke(Object target, String name, Object arg) {
            Method oneArg = null, noArg = null;
            // The search stops at the first one-argument match. A match in a superclass still
            // beats a no-argument method found lower down.
            for (Class<?> c = target.getClass(); c != null && oneArg == null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (!m.getName().equals(name)) {
                        continue;
                    }
                    Class<?>[] params = m.getParameterTypes();
                    if (params.length == 1 && accepts(params[0], arg)) {
                        oneArg = m;
                        break;
                    } else if (params.length == 0 && noArg == null) {
                        noArg = m;
                    }
                }
            }
            Method method = oneArg != null ? oneArg : noArg;
            if (method == null) {
                // An unknown action name fails when events are sent, not when it is added.
                throw new IllegalArgumentException(target.getClass().getName() + " has no action " + name);
            }
            try {
                method.setAccessible(true);
                if (method == oneArg) {
                    method.invoke(target, arg);
                } else {
                    method.invoke(target);
                }
            } catch (InvocationTargetException e) {
                // Unwraps the action's own exception so callers see it as thrown.
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                if (cause instanceof Error) throw (Error) cause;
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        private static boolean accepts(Class<?> type, Object arg) {
            if (arg == null) {
                // Null can go to any object parameter but never to a primitive one.
                return !type.isPrimitive();
            }
            if (type.isPrimitive()) {
                // Primitive parameters are compared through their wrappers, so an int parameter
                // accepts an Integer. The last case is char.
                type = type == int.class ? Integer.class : type == float.class ? Float.class
                        : type == boolean.class ? Boolean.class : type == long.class ? Long.class
                        : type == double.class ? Double.class : type == short.class ? Short.class
                        : type == byte.class ? Byte.class : Character.class;
            }
            return type.isInstance(arg);
        }
    }
}
