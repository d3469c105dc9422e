package com.altero.pugpig.app;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.altero.pugpig.util.NotificationCenter;

/**
 * The life cycle shared by the three view controller bases: each base owns one helper and calls
 * it from its Activity callbacks, and the helper makes the ViewController calls, keeps
 * Application's top view controller, and presents other controllers.
 */
final class ViewControllerHelper {

    /** True from presentViewController until a controller appears (read by PPAppUtils). */
    static boolean isPresenting = false;

    private static android.app.Application watchedApplication;

    private final Activity activity;
    private final ViewController controller;
    private final int layoutResID;
    private ViewLauncher launcher;
    private int orientation;
    private boolean loaded;
    private boolean unloaded;

    /**
     * @param activity the base, which is also the ViewController
     * @param layoutResID the layout set as content view in onCreate, or 0 for none
     */
    ViewControllerHelper(Activity activity, int layoutResID) {
        this.activity = activity;
        this.controller = (ViewController)activity;
        this.layoutResID = layoutResID;
    }

    /** First thing in onCreate, before super.onCreate. */
    void willCreate() {
        Application.initialiseFromActivity(activity);
        watchActivities(activity.getApplication());
        orientation = activity.getResources().getConfiguration().orientation;
        launcher = ViewLauncher.launcherForIntent(activity.getIntent());
        if (launcher != null) {
            launcher.controllerWillInit(controller);
        }
        controller.init();
    }

    /** After super.onCreate. */
    void didCreate() {
        if (layoutResID != 0) {
            activity.setContentView(layoutResID);
        }
    }

    /** onPostCreate: the subclass's onCreate has returned. */
    void postCreate() {
        if (!loaded) {
            loaded = true;
            controller.viewDidLoad();
            if (launcher != null) {
                launcher.controllerDidLoad(controller);
            }
        }
    }

    void resume() {
        isPresenting = false;
        Application.topViewController = controller;
        Application.topActivity = activity;
        controller.viewWillAppear();
    }

    void postResume() {
        controller.viewDidAppear();
    }

    void pause() {
        controller.viewWillDisappear();
    }

    void stop() {
        controller.viewDidDisappear();
        if (activity.isFinishing()) {
            unload();
        }
    }

    void destroy() {
        unload();
        if (activity.isFinishing() && launcher != null) {
            launcher.release();
        }
        if (Application.topViewController == controller) {
            Application.topViewController = null;
        }
        if (Application.topActivity == activity) {
            Application.topActivity = null;
        }
    }

    /** viewDidUnload once, and only after viewDidLoad. */
    private void unload() {
        if (loaded && !unloaded) {
            unloaded = true;
            controller.viewDidUnload();
        }
    }

    void lowMemory() {
        controller.didReceiveMemoryWarning();
    }

    /** onTrimMemory: memory is short while the app is running (not just hidden). */
    void trimMemory(int level) {
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW && level != ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            controller.didReceiveMemoryWarning();
        }
    }

    /**
     * willRotate with the new orientation now; didRotate with the old one after the next layout
     * pass, when the views have their new size.
     */
    void configurationChanged(Configuration newConfig) {
        final int from = orientation;
        if (newConfig.orientation == from) {
            return;
        }
        orientation = newConfig.orientation;
        controller.willRotateToInterfaceOrientation(orientation);
        final View decor = activity.getWindow().getDecorView();
        decor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                decor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                controller.didRotateFromInterfaceOrientation(from);
            }
        });
        decor.requestLayout();
    }

    ViewGroup view() {
        return activity.findViewById(android.R.id.content);
    }

    void present(ViewLauncher launcher) {
        activity.startActivity(launcher.intent(activity));
        isPresenting = true;
    }

    /**
     * Counts started activities of the whole app and posts Application.DidBecomeActiveNotification
     * when the app comes back to the foreground (the count leaves 0 after having dropped to 0).
     */
    private static void watchActivities(android.app.Application app) {
        if (watchedApplication == app) {
            return;
        }
        watchedApplication = app;
        app.registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
            private int started;
            private boolean inBackground;

            public void onActivityStarted(Activity a) {
                if (started++ == 0 && inBackground) {
                    inBackground = false;
                    NotificationCenter.postNotification(Application.DidBecomeActiveNotification, null);
                }
            }

            public void onActivityStopped(Activity a) {
                // An activity recreated for a configuration change does not leave the app.
                started = Math.max(started - 1, 0);
                if (started == 0 && !a.isChangingConfigurations()) {
                    inBackground = true;
                }
            }

            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            public void onActivityResumed(Activity a) {
            }

            public void onActivityPaused(Activity a) {
            }

            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }

            public void onActivityDestroyed(Activity a) {
            }
        });
    }
}
