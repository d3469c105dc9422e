package com.altero.pugpig.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;

/**
 * A view controller on a plain Activity. In onCreate it initialises the application, applies the
 * ViewLauncher it was presented with, calls init() and sets the layout given to the constructor;
 * the other Activity callbacks become the ViewController calls (see ViewControllerHelper).
 */
public class StandardViewController extends Activity implements ViewController {
    private final ViewControllerHelper helper;

    /** Without a layout: the subclass builds its views in view(). */
    public StandardViewController() {
        this(0);
    }

    /** @param layoutResID the layout set as content view in onCreate */
    public StandardViewController(int layoutResID) {
        helper = new ViewControllerHelper(this, layoutResID);
    }

    // ----- ViewController: subclasses override what they need -----

    public void init() {
    }

    public void viewDidLoad() {
    }

    public void viewWillAppear() {
    }

    public void viewDidAppear() {
    }

    public void viewWillDisappear() {
    }

    public void viewDidDisappear() {
    }

    public void viewDidUnload() {
    }

    public void didReceiveMemoryWarning() {
    }

    public void willRotateToInterfaceOrientation(int toInterfaceOrientation) {
    }

    public void didRotateFromInterfaceOrientation(int fromInterfaceOrientation) {
    }

    public Context getContext() {
        return this;
    }

    public ViewGroup view() {
        return helper.view();
    }

    public void presentViewController(ViewLauncher launcher) {
        helper.present(launcher);
    }

    public void dismissViewController() {
        finish();
    }

    // ----- Activity life cycle, mapped by ViewControllerHelper -----

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        helper.willCreate();
        super.onCreate(savedInstanceState);
        helper.didCreate();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        helper.postCreate();
    }

    @Override
    protected void onResume() {
        super.onResume();
        helper.resume();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        helper.postResume();
    }

    @Override
    protected void onPause() {
        helper.pause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        helper.stop();
    }

    @Override
    protected void onDestroy() {
        helper.destroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        helper.lowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        helper.trimMemory(level);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        helper.configurationChanged(newConfig);
    }
}
