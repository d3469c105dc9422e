package com.altero.pugpig.app;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A view controller on the support library's FragmentActivity that sets its own content view.
 * init() runs again in onCreate, once the application is initialised, because subclasses call it
 * from their constructor too. Same life cycle as StandardViewController.
 */
public class FragmentViewController extends FragmentActivity implements ViewController {
    private final ViewControllerHelper helper;

    public FragmentViewController() {
        helper = new ViewControllerHelper(this, 0);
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

    /**
     * Sends &lt;fragment&gt; tags to the support library (FragmentActivity's three-argument
     * onCreateView): the framework Activity would hand them to its own android.app fragments,
     * which cannot create support fragments.
     */
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        if ("fragment".equals(name)) {
            return onCreateView(name, context, attrs);
        }
        return super.onCreateView(parent, name, context, attrs);
    }
}
