/*
 * Records, in one static list, which StandardViewController hooks run and in what order as
 * Robolectric drives an Activity through create, start, resume, pause, stop, restart and destroy.
 * Recorder overrides each hook to append a string, some with a flag checked at that moment:
 * whether Application has a context and delegate, whether the root view exists, whether this
 * controller is on top. The first test checks a full cycle. The second presents another Recorder
 * through a ViewLauncher and checks where the launcher's title and callbacks fall around init and
 * viewDidLoad.
 */
package com.altero.pugpig.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.RunnableWith;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.StandinApp;

/** The view controller calls a StandardViewController makes from the Activity life cycle. */
@RunWith(RobolectricTestRunner.class)
public class ViewControllerLifecycleTest {

    /**
     * Static, so every Recorder writes to the same list, including one Robolectric builds from a
     * started Intent.
     */
    static final List<String> calls = new ArrayList<String>();

    /**
     * Public, static and with a no-argument constructor, because Robolectric creates the activity
     * from its class.
     */
    public static class Recorder extends StandardViewController {
        public Recorder() {
            super(R.layout.plainview);
        }

        /**
         * Not called from this class, yet the second test expects "initWithTitle Sport", so the
         * launcher's argument reaches it from outside.
         */
        private void initWithTitle(String title) {
            calls.add("initWithTitle " + title);
        }

        @Override
        public void init() {
            // Both flags are expected true, so Application is set up before init runs.
            calls.add("init app=" + (Application.context() != null) + " delegate=" + (Application.delegate() != null));
        }

        @Override
        public void setContentView(int layoutResID) {
            // Logged before the superclass runs; the expected order puts it after init and before
            // "onCreate returned", so both run inside super.onCreate.
            calls.add("setContentView");
            super.setContentView(layoutResID);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Added only after super.onCreate returns, which separates the hooks run inside
            // onCreate from those run later.
            calls.add("onCreate returned");
        }

        @Override
        public void viewDidLoad() {
            // A found root view shows the layout is inflated before viewDidLoad.
            calls.add("viewDidLoad view=" + (findViewById(R.id.root) != null));
        }

        @Override
        public void viewWillAppear() {
            // True only when this controller is already both the top view controller and the top
            // activity as it is about to appear.
            calls.add("viewWillAppear top=" + (Application.topViewController() == this && Application.topActivity() == this));
        }

        @Override
        public void viewDidAppear() {
            calls.add("viewDidAppear");
        }

        @Override
        public void viewWillDisappear() {
            calls.add("viewWillDisappear");
        }

        @Override
        public void viewDidDisappear() {
            calls.add("viewDidDisappear");
        }

        @Override
        public void viewDidUnload() {
            // The root view is still found, so viewDidUnload runs before the views are gone.
            calls.add("viewDidUnload view=" + (findViewById(R.id.root) != null));
        }
    }

    @Before
    public void clear() {
        StandinApp.newProcess();
        // The list is static and would otherwise carry entries from the previous test.
        calls.clear();
    }

    @Test
    public void lifecycleCallsComeInTheOrderControllersRelyOn() {
        // setup() creates, starts and resumes, giving the load and appear entries; pause and stop
        // give the disappear pair.
        ActivityController<Recorder> controller = Robolectric.buildActivity(Recorder.class).setup();
        controller.pause().stop();
        assertEquals(Arrays.asList("init app=true delegate=true", "setContentView", "onCreate returned",
                "viewDidLoad view=true", "viewWillAppear top=true", "viewDidAppear",
                "viewWillDisappear", "viewDidDisappear"), calls);

        calls.clear();
        // A restart appears again without another viewDidLoad; finish() comes before destroy, and
        // viewDidUnload is expected only at the very end.
        controller.restart().resume();
        controller.get().finish();
        controller.pause().stop().destroy();
        assertEquals(Arrays.asList("viewWillAppear top=true", "viewDidAppear",
                "viewWillDisappear", "viewDidDisappear", "viewDidUnload view=true"), calls);
        assertNull(Application.topViewController());
    }

    @Test
    public void presentedControllerGetsItsLauncherArgumentsBeforeInitAndOnLoadAfterViewDidLoad() {
        // The presenter's own entries are wiped by calls.clear() below, so the assertion covers
        // only the presented controller.
        Recorder presenter = Robolectric.buildActivity(Recorder.class).setup().get();
        ViewLauncher launcher = ViewLauncher.launcherForClass(Recorder.class, "Sport");
        // Expected after initWithTitle and before init; onLoad is expected after viewDidLoad and
        // before viewWillAppear.
        launcher.onInit(new RunnableWith<Recorder>() {
            public void run(Recorder r) {
                calls.add("onInit");
            }
        });
        launcher.onLoad(new RunnableWith<Recorder>() {
            public void run(Recorder r) {
                calls.add("onLoad");
            }
        });
        calls.clear();

        presenter.presentViewController(launcher);
        // Stays true from presentViewController until the presented activity is set up, and is
        // false once it is on top.
        assertTrue(PPAppUtils.topViewControllerIsPresenting());
        // The Intent the presenter started carries the launcher's data into the Recorder built
        // from it.
        Intent started = shadowOf(presenter).getNextStartedActivity();
        Recorder presented = Robolectric.buildActivity(Recorder.class, started).setup().get();

        assertEquals(Arrays.asList("initWithTitle Sport", "onInit", "init app=true delegate=true", "setContentView",
                "onCreate returned", "viewDidLoad view=true", "onLoad", "viewWillAppear top=true", "viewDidAppear"), calls);
        assertFalse(PPAppUtils.topViewControllerIsPresenting());
        assertEquals(presented, Application.topViewController());
    }
}
