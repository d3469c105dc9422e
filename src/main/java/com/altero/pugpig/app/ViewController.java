package com.altero.pugpig.app;

import android.content.Context;
import android.view.ViewGroup;

/**
 * An Activity-backed screen with the iOS view controller life cycle. StandardViewController,
 * AppCompatViewController and FragmentViewController turn the Activity callbacks into these
 * calls.
 */
public interface ViewController {

    /** Set-up before the view exists (after the application is initialised). */
    void init();

    /** Once, after onCreate has returned and the content view is set. */
    void viewDidLoad();

    void viewWillAppear();

    void viewDidAppear();

    void viewWillDisappear();

    void viewDidDisappear();

    /** Once, while the views still exist, when the controller goes away. */
    void viewDidUnload();

    void didReceiveMemoryWarning();

    /** @param toInterfaceOrientation the new Configuration orientation */
    void willRotateToInterfaceOrientation(int toInterfaceOrientation);

    /** @param fromInterfaceOrientation the previous Configuration orientation */
    void didRotateFromInterfaceOrientation(int fromInterfaceOrientation);

    /** The Activity itself. */
    Context getContext();

    /** The content view the screen's views are added to. */
    ViewGroup view();

    /** Starts the launcher's controller on top of this one. */
    void presentViewController(ViewLauncher launcher);

    /** Closes this controller. */
    void dismissViewController();
}
