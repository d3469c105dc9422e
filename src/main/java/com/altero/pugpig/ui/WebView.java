/*
 * Extends the platform web view to load HTML against a tracked base URL, serve resources from the
 * Pugpig cache, hand link clicks to a WebViewDelegate and run JavaScript synchronously.
 * loadHTMLString sets isLoading and activeBaseURLString. The inner WebViewClient's onPageFinished
 * then schedules delegateRunnable, and the picture listener or a 500 ms delay reports the finished
 * load. stringByEvaluatingJavaScriptFromString pushes a slot onto pendingJsResults and starts the
 * script by whatever path the API level allows; it then pumps the looper in blockWithMessagePump
 * until a callback or the JavaScriptForwarder bridge opens jsEventWait. bringToFront is deferred:
 * from KitKat on it waits for invalidate calls to settle, below KitKat for the looper to go idle,
 * with a one-second fallback in both. Touch, scroll and reflective access to platform internals
 * restrict scrolling, keep vertical drags from the parent and filter one private handler message.
 */
package com.altero.pugpig.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.widget.FrameLayout;

import com.altero.pugpig.net.PugpigURLCacheProtocol;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.URLUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;

/**
 * Registered as an idle handler of the current looper while attached, so queueIdle can run the
 * pre-KitKat bring-to-front step.
 */
public class WebView extends android.webkit.WebView implements MessageQueue.IdleHandler {

    /**
     * Installed by initControl; routes navigations to the delegate, serves cached resources and
     * ends the loading state when the base URL finishes.
     */
    private class WebViewClient extends android.webkit.WebViewClient {

        public WebViewClient() {
        }

        /**
         * Returning true stops the web view from navigating itself, and the delegate is told
         * instead. While a load is in progress only pugpig: URLs are handed over, so other
         * navigations during the load proceed normally. Returns false, letting the web view load,
         * when there is no delegate or the string does not parse as a URL.
         */
        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String urlString) {
            // pugpig: urls are passed to the delegate even while loading
            URL url = URLUtils.URLWithString(urlString);
            final boolean pugpigSchema = (url != null && url.getProtocol().equals("pugpig"));
            if ((!isLoading || pugpigSchema) && delegate != null && url != null) {
                final WebView webView = (WebView) view;
                // Posted rather than called directly so the delegate runs after this callback
                // returns; delegate is checked again because setDelegate may change it in between.
                Dispatch.mainQueue().post(new Runnable() {
                    @Override
                    public void run() {
                        if (delegate != null) {
                            URLRequest request = new URLRequest(url);
                            // The navigation type passed to the delegate is always 0.
                            int navigationType = 0;
                            delegate.webViewShouldStartLoadWithRequest(webView, request, navigationType);
                        }
                    }
                });

                return true;
            }
            return false;
        }

        /**
         * A non-null cache response is served to the page in place of a network load; returning
         * the super result keeps the default loading.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, String urlString) {
            URL url = URLUtils.URLWithString(urlString);

            // If we can't init the url, or if Pugpig Cache Protocol returns null, fall back to the super-class implementation
            if (url != null && PugpigURLCacheProtocol.canInitWithURL(url)) {
                WebResourceResponse resp = PugpigURLCacheProtocol.responseForURL(url);
                if (resp != null) {
                    return resp;
                }
            }

            return super.shouldInterceptRequest(view, urlString);
        }

        @Override
        public void onPageFinished(android.webkit.WebView view, String url) {
            if (isLoading) {
                if (activeBaseURLString != null) {
                    if (url.equals(activeBaseURLString)) {
                        isLoading = false;

                        if (delegate != null) {
                            final WebView fView = (WebView) view;
                            // The runnable clears delegateRunnable before reporting, so
                            // isLoading() stays true until the delegate is actually told.
                            delegateRunnable = new Runnable() {
                                public void run() {
                                    delegateRunnable = null;
                                    if (delegate != null) {
                                        delegate.webViewDidFinishLoad(fView);
                                    }
                                }
                            };

                            // The 500 ms delay is only an upper bound: onNewPicture in
                            // startPictureListener removes and runs this runnable as soon as a new
                            // picture arrives.
                            postDelayed(delegateRunnable, 500);
                        }
                    }
                }
            }
        }

        /**
         * Reported whatever the loading state; the message joins description and code, so
         * description x with code -2 gives "x (ErrorCode=-2)".
         */
        @Override
        public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
            if (delegate != null) {
                String details = String.format("%s (ErrorCode=%d)", description, errorCode);
                delegate.webViewDidFailLoadWithError((WebView) view, new Exception(details));
            }
        }
    }

    /**
     * Black holder for the page's fullscreen custom view; because it consumes every touch, touches
     * never reach the views beneath it.
     */
    private final class CustomViewContainer extends FrameLayout {

        private CustomViewContainer(Context context) {
            super(context);
            setBackgroundColor(Color.BLACK);
        }

        @Override
        public boolean onTouchEvent(@NonNull MotionEvent event) {
            return true;
        }
    }

    /**
     * Bridge object called by the javascript: URL that stringByEvaluatingJavaScriptFromString
     * builds on API 17 and 18. Both methods write into the last slot of pendingJsResults, which
     * belongs to the innermost pending evaluation, and then open jsEventWait to end the wait in
     * blockWithMessagePump.
     */
    private static final class JavaScriptForwarder {

        private WebView webView;

        private JavaScriptForwarder(WebView webView) {
            this.webView = webView;
        }

        @JavascriptInterface
        public void forwardJSResult(String result) {
            if (result == null) {
                result = "";
            }
            // Setting the slot rather than appending keeps one entry per pending call, so nested
            // evaluations each take back their own value.
            webView.pendingJsResults.set(webView.pendingJsResults.size() - 1, result);
            webView.jsEventWait.open();
        }

        @JavascriptInterface
        public void forwardJSError(String result) {
            if (result == null) {
                result = "";
            }
            // The error text is logged and also stored as the evaluation result, so the caller
            // receives it like an ordinary string.
            Helper.Log("Exception in javascript: %s", result);
            webView.pendingJsResults.set(webView.pendingJsResults.size() - 1, result);
            webView.jsEventWait.open();
        }
    }

    /**
     * Receives load start, finish and failure callbacks; may be null, and every use checks for
     * that.
     */
    private WebViewDelegate delegate;
    /**
     * True from loadHTMLString until the base URL finishes or stopLoading runs; while true,
     * onTouchEvent swallows all touches and only pugpig: URLs reach the delegate.
     */
    private boolean isLoading;
    /**
     * Pending finish notification; non-null means the page finished but the delegate has not yet
     * been told, which isLoading() still counts as loading.
     */
    private Runnable delegateRunnable;

    /**
     * Non-null only while at least one synchronous evaluation is pending; opened when the
     * innermost result is available.
     */
    private ConditionVariable jsEventWait;
    /**
     * Stack of result slots, one per nested stringByEvaluatingJavaScriptFromString call; the last
     * entry belongs to the innermost call.
     */
    private ArrayList<String> pendingJsResults = new ArrayList<>(4);

    /**
     * Set by bringToFront and cleared once the view has been raised or detached; while set,
     * touches are swallowed.
     */
    private boolean pendingBringToFront = false;
    /**
     * The fallback raises the view after one second if nothing else has done so.
     */
    private Runnable pendingBringToFrontFallback = null;
    /**
     * Raises the view once invalidates settle from KitKat on, or 50 ms after the looper goes idle
     * below KitKat.
     */
    private Runnable pendingBringToFrontAction = null;
    /**
     * Lets the pre-KitKat branch of bringToFront run its style scripts only on the first request.
     */
    private boolean firstBringToFront = true;

    protected boolean userInteractionEnabled = true;
    protected boolean scrollEnabled;
    protected boolean pagingEnabled;
    /**
     * Base URL string of the current load, compared with the URL passed to onPageFinished;
     * stopLoading clears it.
     */
    protected String activeBaseURLString = null;

    /**
     * Reflected private selection flags read by isSelectionInProgress; each stays null when the
     * platform lacks that field.
     */
    private Field rSelectingText;
    private Field rSelectionStarted;
    /**
     * Platform's internal provider object, fetched by reflection in initControl; null when
     * getWebViewProvider cannot be called.
     */
    private Object rWebViewProvider;

    /**
     * Invalidate gaps are learned only after 50 ms of rendering; gaps of 100 ms or more are
     * ignored, and 100 ms also caps the wait.
     */
    private final int pendingBringToFrontRenderDurationMin = 50;
    private final int pendingBringToFrontInvalidateGapMax = 100;
    /**
     * Longest gap learned so far; the next two fields hold the times of the first and the latest
     * invalidate since bringToFront, in milliseconds of wall-clock time.
     */
    private long pendingBringToFrontInvalidateGap = 0;
    private long pendingBringToFrontFirstInvalidate = 0;
    private long pendingBringToFrontLastInvalidate = 0;

    /**
     * Closes any custom view first, then detaches the view from its parent before the platform
     * destroy, so the destroyed view does not stay in the hierarchy; removeViewInLayout removes it
     * without requesting a layout pass.
     */
    @SuppressWarnings("WeakerAccess")
    @Override
    public void destroy() {
        hideCustomView();
        ViewParent parent = getParent();
        if (parent != null) {
            if (ViewGroup.class.isAssignableFrom(parent.getClass())) {
                ViewGroup vg = (ViewGroup) parent;
                vg.removeViewInLayout(this);
            }
        }

        super.destroy();
    }

    /**
     * Besides stopping the platform load, this cancels a pending finish notification so the
     * delegate does not hear about an abandoned load. It also blanks the page when content came
     * through loadHTMLString. activeBaseURLString is cleared before about:blank loads, so
     * onPageFinished never treats that page as the tracked load.
     */
    @Override
    public void stopLoading() {
        super.stopLoading();
        isLoading = false;

        if (delegateRunnable != null) {
            // The runnable is only removed while the view has a handler, that is while it is
            // attached.
            if (getHandler() != null) {
                getHandler().removeCallbacks(delegateRunnable);
                delegateRunnable = null;
            }
        }

        if (activeBaseURLString != null) {
            activeBaseURLString = null;
            loadUrl("about:blank");
        }

        // Resets scroll to the origin and drops cached drawing, animation and disappearing-child
        // state left from the previous page.
        scrollTo(0, 0);
        invalidate();
        clearAnimation();
        destroyDrawingCache();
        clearDisappearingChildren();

        resetWebViewRendering();
    }

    /**
     * This should reset WebViewCore
     */
    private void resetWebViewRendering() {
        // send message 7 to the private handler, where that field exists
        try {
            // Each reflective step here fails on platforms without the field, and the exception is
            // swallowed, so the step simply has no effect.
            Field mPrivateHandler = android.webkit.WebView.class.getDeclaredField("mPrivateHandler");
            mPrivateHandler.setAccessible(true);
            ((Handler) mPrivateHandler.get(WebView.this)).sendEmptyMessage(7);
        } catch (Exception ignored) {
        }

        // clear the skip-draw flag of the provider's WebViewCore, where it exists
        if (rWebViewProvider != null) {
            Field mcore = null;
            try {
                // The provider's core object is reached through two private fields; a missing
                // field stops the chain with no effect.
                mcore = rWebViewProvider.getClass().getDeclaredField("mWebViewCore");
                mcore.setAccessible(true);
                Object core = mcore.get(rWebViewProvider);
                Field mskipDraw = core.getClass().getDeclaredField("m_skipDrawFlag");
                mskipDraw.setAccessible(true);
                mskipDraw.setBoolean(core, false);
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
            }

        }

    }

    /**
     * Final step of a deferred bringToFront: raises the view through the platform implementation,
     * clears the pending flag and cancels any scheduled action. Because the fallback and the
     * action both check the flag first, each request raises the view at most once.
     */
    private void rendered() {
        if (pendingBringToFront) {
            super.bringToFront();
            pendingBringToFront = false;
            if (pendingBringToFrontAction != null) {
                removeCallbacks(pendingBringToFrontAction);
            }
            pendingBringToFrontAction = null;
        }
    }

    /**
     * From KitKat on, each invalidate while a bringToFront is pending reschedules the raise, so
     * the view is raised once invalidates stop arriving for about 1.5 times the learned gap.
     * Example: invalidates come 0, 30, 60 and 90 ms after bringToFront. At 60 ms the total exceeds
     * 50, so the 30 ms gap is learned and the wait becomes 45 ms. If nothing follows the one at 90
     * ms, the view is raised at about 135 ms.
     */
    @Override
    @SuppressWarnings("WeakerAccess")
    public void invalidate() {
        super.invalidate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && pendingBringToFront) {

            long currentTime = System.currentTimeMillis();
            long gap = currentTime - pendingBringToFrontLastInvalidate;
            long totalTime = currentTime - pendingBringToFrontFirstInvalidate;

            // once rendering has run for a minimum time, track the largest gap between invalidates below the maximum
            if (totalTime > pendingBringToFrontRenderDurationMin) {
                if (gap > pendingBringToFrontInvalidateGap && gap < pendingBringToFrontInvalidateGapMax) {
                    pendingBringToFrontInvalidateGap = gap;
                }
            }

            // wait 1.5 times the tracked gap, capped at the maximum
            long renderWait = (long) (1.5f * pendingBringToFrontInvalidateGap);
            // A zero wait, when no gap has been learned yet, becomes the 100 ms maximum, and so
            // does anything above it, such as 1.5 times a 99 ms gap.
            renderWait = (renderWait > 0 && renderWait <= pendingBringToFrontInvalidateGapMax) ?
                    renderWait : pendingBringToFrontInvalidateGapMax;

            // replace any render action scheduled by an earlier invalidate
            if (pendingBringToFrontAction != null) {
                removeCallbacks(pendingBringToFrontAction);
            }

            pendingBringToFrontAction = new Runnable() {
                @Override
                public void run() {
                    pendingBringToFrontAction = null;
                    if (pendingBringToFront) {
                        rendered();
                    }
                }
            };
            postDelayed(pendingBringToFrontAction, renderWait);

            pendingBringToFrontLastInvalidate = currentTime;
        }
    }

    /**
     * Does not raise the view at once. It marks the request pending and lets invalidate (KitKat
     * on) or queueIdle (below KitKat) decide when, with a one-second fallback either way. A
     * repeated call cancels the previous fallback and action and restarts the timing.
     */
    @Override
    @SuppressWarnings("WeakerAccess")
    public void bringToFront() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            // initialize the wait for invalidate of web view to bring it to front
            long currentTime = System.currentTimeMillis();

            pendingBringToFrontFirstInvalidate = currentTime;
            pendingBringToFrontLastInvalidate = currentTime;
            pendingBringToFrontInvalidateGap = 0;

            if (pendingBringToFrontFallback != null) {
                removeCallbacks(pendingBringToFrontFallback);
            }

            if (pendingBringToFrontAction != null) {
                removeCallbacks(pendingBringToFrontAction);
            }
            pendingBringToFrontAction = null;

            pendingBringToFront = true;

            long renderCancelAfter = 1000;
            pendingBringToFrontFallback = new Runnable() {
                @Override
                public void run() {
                    pendingBringToFrontFallback = null;
                    if (pendingBringToFront) {
                        Helper.Log("BringToFront: FALLBACK");
                        rendered();
                    }
                }
            };
            // After one second the view is raised even if invalidates never settle; the log line
            // marks that case.
            postDelayed(pendingBringToFrontFallback, renderCancelAfter);

        } else {

            if (pendingBringToFrontFallback != null) {
                removeCallbacks(pendingBringToFrontFallback);
            }

            if (pendingBringToFrontAction != null) {
                removeCallbacks(pendingBringToFrontAction);
            }
            pendingBringToFrontAction = null;

            pendingBringToFront = true;

            pendingBringToFrontFallback = new Runnable() {
                @Override
                public void run() {
                    pendingBringToFrontFallback = null;
                    // The fallback only calls queueIdle directly, so the raise still happens
                    // through the 50 ms action rather than at once.
                    if (pendingBringToFront)
                        queueIdle();
                }
            };
            postDelayed(pendingBringToFrontFallback, 1000);

            // empty post at the end of the queue
            post(new Runnable() {
                @Override
                public void run() {
                }
            });

            if (firstBringToFront) {
                firstBringToFront = false;
                // On the first request only, two scripts set and then clear the body's clear
                // style; below KitKat each one runs synchronously through
                // stringByEvaluatingJavaScriptFromString.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    evaluateJavaScriptFromString("document.body.style.clear = 'both'", null);
                    evaluateJavaScriptFromString("document.body.style.clear = ''", null);
                }
            }

        }
    }

    @SuppressWarnings("WeakerAccess")
    public void setUserInteractionEnabled(boolean newUserInteractionEnabled) {
        userInteractionEnabled = newUserInteractionEnabled;
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isUserInteractionEnabled() {
        return userInteractionEnabled;
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isBringingToFront() {
        return pendingBringToFront;
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isLoading() {
        // Counts the gap between onPageFinished and the delegate's finish callback as still
        // loading.
        return isLoading || delegateRunnable != null;
    }

    @Override
    public void onPause() {
        // The platform pause and resume are only called from HONEYCOMB on; on older levels these
        // overrides do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.onPause();
        }
    }

    @Override
    public void onResume() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.onResume();
        }
    }

    @Override
    @SuppressWarnings("WeakerAccess")
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Uses the calling thread's queue, so attach and detach must happen on the same looper
        // thread for the removal to match the registration.
        Looper.myQueue().addIdleHandler(this);
    }

    @Override
    @SuppressWarnings("WeakerAccess")
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Looper.myQueue().removeIdleHandler(this);
        // Detaching drops any pending bringToFront entirely, so a reattached view has to be
        // brought to front again.
        pendingBringToFront = false;
        if (pendingBringToFrontFallback != null) {
            removeCallbacks(pendingBringToFrontFallback);
            pendingBringToFrontFallback = null;
        }

        if (pendingBringToFrontAction != null) {
            removeCallbacks(pendingBringToFrontAction);
            pendingBringToFrontAction = null;
        }

    }

    /**
     * Below KitKat, the first idle moment after bringToFront schedules the raise 50 ms later; the
     * null check on the action means only one is scheduled at a time. The action rechecks the
     * flag, the action and the parent before raising, and clears the pending state whether or not
     * it raised the view. Returning true keeps this handler registered for every later idle
     * period.
     */
    @Override
    public boolean queueIdle() {
        // bring to front
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && pendingBringToFront && pendingBringToFrontAction == null) {
            if (getParent() != null) {
                pendingBringToFrontAction = new Runnable() {
                    @Override
                    public void run() {
                        if (pendingBringToFront && pendingBringToFrontAction != null && getParent() != null) {
                            WebView.super.bringToFront();
                            invalidate();
                            getParent().requestLayout();
                        }
                        pendingBringToFront = false;
                        pendingBringToFrontAction = null;
                    }
                };

                postDelayed(pendingBringToFrontAction, 50);
            }
        }
        return true;
    }

    /**
     * Each constructor ends with initControl, so every instance gets the same client, settings and
     * reflective setup.
     */
    @SuppressWarnings("WeakerAccess")
    WebView(Context context) {
        super(context);
        initControl();
    }

    @SuppressWarnings("WeakerAccess")
    WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl();
    }

    @SuppressWarnings("WeakerAccess")
    WebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initControl();
    }

    @SuppressWarnings("WeakerAccess")
    WebView initWithFrame(Rect frame) {
        // Applies the frame through ViewUtils and returns this so creation and sizing can be
        // chained.
        ViewUtils.setViewFrame(this, frame);
        return this;
    }

    /**
     * State of the page's fullscreen custom view: showCustomView sets all three together and
     * hideCustomView clears them together, and a non-null customView means one is showing.
     */
    private WebChromeClient.CustomViewCallback customViewCallback;
    private FrameLayout customViewContainer;
    private View customView;

    private void initControl() {

        // The picture listener lets a new picture end the 500 ms wait before webViewDidFinishLoad.
        startPictureListener();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // enable web contents debugging for debuggable apps
            Context context = getContext();
            if (context != null) {
                context = context.getApplicationContext();
                if (context != null) {
                    ApplicationInfo info = context.getApplicationInfo();
                    // Remote debugging of the page is switched on only when the app is built
                    // debuggable.
                    if ((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                        setWebContentsDebuggingEnabled(true);
                    }

                }
            }
        }

        // reset the layer type, where setLayerType exists
        try {
            // Looked up by reflection, so levels without setLayerType skip the call quietly;
            // LAYER_TYPE_NONE turns off any hardware or software layer.
            Method m = getClass().getMethod("setLayerType", int.class, Paint.class);
            m.invoke(this, View.LAYER_TYPE_NONE, null);
        } catch (Exception e) {
        }

        try {
            // The provider is fetched before the handler and selection steps, because both look
            // inside it when it exists.
            Method getWebViewProvider = android.webkit.WebView.class.getDeclaredMethod("getWebViewProvider");
            rWebViewProvider = getWebViewProvider.invoke(this);
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }

        try {
            // With a provider, the private handler field is looked up on the provider's class and
            // read from the provider; otherwise it is looked up on the platform WebView class and
            // read from this view.
            Class webViewClass = (rWebViewProvider != null) ? rWebViewProvider.getClass() : android.webkit.WebView.class;
            Object requestOwner = (rWebViewProvider != null) ? rWebViewProvider : this;
            final Field mPrivateHandler = webViewClass.getDeclaredField("mPrivateHandler");
            mPrivateHandler.setAccessible(true);

            // wrap the private handler so that message 113 is discarded
            final Handler original = (Handler) mPrivateHandler.get(requestOwner);

            // only when the field exists and is set
            if (original != null) {
                // Every other message goes to the original handler. The replacement is bound to
                // the looper of the thread running this code, so the view must be constructed on
                // the thread whose looper the original used.
                Handler filteringHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (msg.what != 113) {
                            original.handleMessage(msg);
                        }
                    }
                };

                mPrivateHandler.set(requestOwner, filteringHandler);
            }
        } catch (Exception ex) {
        }

        scrollEnabled = true;
        pagingEnabled = false;

        initSelectionTracking();

        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        // touchSlop is the vertical distance a finger must move before onTouchEvent starts
        // tracking a drag.
        touchSlop = configuration.getScaledTouchSlop();

        ViewUtils.disableViewOverscroll(this);

        getSettings().setJavaScriptEnabled(true);
        // Replaces the default client, so all navigation, cache serving and load-finish handling
        // go through the inner WebViewClient.
        setWebViewClient(new WebViewClient());

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            setInitialScale(100);
        }

        // Overview mode, wide viewport and zoom are all off, so pages lay out at the view's width
        // and cannot be zoomed by the user.
        getSettings().setLoadWithOverviewMode(false);
        getSettings().setUseWideViewPort(false);
        getSettings().setSupportZoom(false);
        getSettings().setBuiltInZoomControls(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // File URLs may not read other file URLs or other origins; these setters exist only
            // from JELLY_BEAN.
            getSettings().setAllowFileAccessFromFileURLs(false);
            getSettings().setAllowUniversalAccessFromFileURLs(false);
        }

        getSettings().setPluginState(WebSettings.PluginState.ON);

        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(@NonNull ConsoleMessage consoleMessage) {
                // Returning false leaves the message to the default console handling as well.
                Helper.Log("Web console %s - %s (line %d) - %s", consoleMessage.messageLevel().name(), consoleMessage.sourceId(), consoleMessage.lineNumber(), consoleMessage.message());
                return false;
            }

            @Override
            public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
                showCustomView(view, callback);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                showCustomView(view, callback);
            }

            @Override
            public void onHideCustomView() {
                hideCustomView();
            }

        });

        setHorizontalFadingEdgeEnabled(false);
        setVerticalFadingEdgeEnabled(false);

        setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
        setScrollbarFadingEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);

        // Below API 17 every public method of the bridge's object would be reachable from the page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // The bridge is registered only from API 17 up to KitKat, the one range whose
            // evaluation path calls PugpigAndroid.
            addJavascriptInterface(new JavaScriptForwarder(this), "PugpigAndroid");
        }

        // non-transparent background for both the view and its drawing cache
        setBackgroundColor(Color.WHITE);
        // The drawing cache is also filled with white, so cached images have no transparent areas.
        setDrawingCacheBackgroundColor(Color.WHITE);

    }

    // same like on textView
    private Point startTouch = new Point();
    /**
     * startTouch is the touch-down position; trackingTouches is set once a vertical drag passes
     * touchSlop and cleared on up, cancel and the next down.
     */
    private int touchSlop;
    private boolean trackingTouches = false;

    /**
     * Must run after rWebViewProvider is set, since the second lookup uses it. When the first
     * lookup finds mSelectingText but not mSelectionStarted, the second lookup is skipped, and
     * isSelectionInProgress then always reports false.
     */
    private void initSelectionTracking() {
        try {
            rSelectingText = android.webkit.WebView.class.getDeclaredField("mSelectingText");
            rSelectingText.setAccessible(true);
            rSelectionStarted = android.webkit.WebView.class.getDeclaredField("mSelectionStarted");
            rSelectionStarted.setAccessible(true);
        } catch (NoSuchFieldException e) {
        }

        // Depending on android's version this fields might be in WebViewClassic or in WebViewClassic.Provider instead of it.
        if (rSelectingText == null && rWebViewProvider != null) {
            try {
                rSelectingText = rWebViewProvider.getClass().getDeclaredField("mSelectingText");
                rSelectingText.setAccessible(true);
                rSelectionStarted = rWebViewProvider.getClass().getDeclaredField("mSelectionStarted");
                rSelectionStarted.setAccessible(true);
            } catch (NoSuchFieldException e) {
            }
        }
    }

    /**
     * Renders the visible page into a new bitmap of the view's size on a white background. Returns
     * null for a zero-sized view, a failed allocation or, below KitKat, when no picture can be
     * captured. The captured picture is in page units, so below KitKat the canvas is scaled by
     * getScale first.
     */
    public Bitmap getImageFromView() {

        if (getWidth() > 0 && getHeight() > 0) {

            Bitmap bitmap = BitmapUtils.createBitmap(getWidth(), getHeight(), BitmapUtils.preferredConfig);
            if (bitmap == null) {
                return null;
            }

            Canvas canvas = new Canvas(bitmap);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                canvas.clipRect(0, 0, getWidth(), getHeight());
                canvas.drawColor(Color.WHITE);
                draw(canvas);
            } else {
                Picture picture = capturePicture();
                if (picture != null) {
                    float scale = getScale();
                    canvas.scale(scale, scale);
                    canvas.clipRect(0, 0, getWidth(), getHeight());
                    canvas.drawColor(Color.WHITE);
                    canvas.drawPicture(picture);
                } else {
                    bitmap = null;
                }
            }
            return bitmap;
        } else {
            return null;
        }
    }

    /**
     * Works like getImageFromView, but the bitmap has the rect's size and the drawing is shifted
     * left by rect.origin.x; origin.y is not applied. Below KitKat the shift is divided by the
     * scale because it is applied after scaling: with scale 2 and origin x 200, the picture moves
     * 100 page units, which is 200 pixels.
     */
    public Bitmap getImageFromViewInRect(Rect rect) {

        if (getWidth() > 0 && getHeight() > 0) {
            Bitmap bitmap = BitmapUtils.createBitmap(rect.size.width, rect.size.height, BitmapUtils.preferredConfig);
            if (bitmap == null) {
                return null;
            }

            Canvas canvas = new Canvas(bitmap);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                canvas.clipRect(0.0f, 0.0f, rect.size.width, rect.size.height);
                canvas.drawColor(Color.WHITE);
                canvas.translate(-rect.origin.x, 0);
                draw(canvas);
            } else {
                Picture picture = capturePicture();
                if (picture != null) {
                    float scale = getScale();
                    canvas.scale(scale, scale);
                    canvas.clipRect(0.0f, 0.0f, rect.size.width, rect.size.height);
                    canvas.drawColor(Color.WHITE);
                    canvas.translate(-rect.origin.x / scale, 0);
                    canvas.drawPicture(picture);
                } else {
                    bitmap = null;
                }
            }
            return bitmap;
        } else {
            return null;
        }
    }

    /**
     * Makes js fit inside a double-quoted JavaScript string literal for the javascript: URLs
     * below. Backslashes must be doubled first; otherwise the backslashes added for quotes and
     * newlines would be doubled as well. Example: say "hi" becomes say \"hi\".
     */
    private String escapeJavaScriptStringForEval(String js) {
        js = js.replaceAll("\\\\", "\\\\\\\\");   // Search for all occurrences of backslash and escape (needs to be first!)
        js = js.replaceAll("\"", "\\\\\"");   // Search for all occurrences of quote and escape
        js = js.replaceAll("\n", "\\\\n");  // Search for all occurrences of newline and escape
        return js;
    }

    /**
     * Runs js and blocks the calling thread until the result is back, pumping the looper meanwhile
     * so the callbacks that deliver the result can still run. Nested calls made from messages
     * handled in the pump push their own slot; jsEventWait is shared, closed by each new call and
     * dropped when the last slot is taken. From KitKat the value comes from evaluateJavascript, on
     * API 17 and 18 from the PugpigAndroid bridge, and below that the result is "".
     */
    public String stringByEvaluatingJavaScriptFromString(String js) {
        if (jsEventWait != null) {
            // Re-entrant call from inside our message pump: pump until the outer evaluation is done.
            blockWithMessagePump();
        }

        // The slot is pushed before the script starts, so a callback always finds a last entry to
        // write into.
        pendingJsResults.add("");

        if (jsEventWait == null) {
            jsEventWait = new ConditionVariable(false);
        } else {
            // Closing the shared variable makes this call wait for its own result even if an
            // earlier call had opened it.
            jsEventWait.close();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(js, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    if (jsEventWait == null) {
                        return; // the evaluation already returned without waiting for this result
                    }
                    if (value == null) {
                        value = "";
                    }
                    // A JavaScript null or undefined result arrives as the text null and becomes
                    // an empty string.
                    if (value.contentEquals("null")) {
                        value = "";
                    }
                    // Results arrive JSON-encoded, so a string result arrives with its quotes;
                    // only the quotes are stripped, and escapes inside the string are kept as they
                    // are.
                    if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                        // Remove quotes from strings.
                        value = value.substring(1, value.length() - 1);
                    }
                    pendingJsResults.set(pendingJsResults.size() - 1, value);
                    jsEventWait.open();
                }
            });
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            String escapedJs = escapeJavaScriptStringForEval(js);
            // eval runs the escaped source inside the page; its result, or the exception text,
            // reaches JavaScriptForwarder, which fills the slot and opens jsEventWait.
            String call = String.format("javascript:try { PugpigAndroid.forwardJSResult(eval(\"%s\")); } catch(e) { PugpigAndroid.forwardJSError(e.toString()); }", escapedJs);
            loadUrl(call);
        } else {
            // No bridge below API 17: the script runs, and its result is returned as "".
            loadUrl(String.format("javascript:void(eval(\"%s\"))", escapeJavaScriptStringForEval(js)));
            jsEventWait.open();
        }

        // Returns only after jsEventWait opens, or when the pump's fallback gives up.
        blockWithMessagePump();

        // Takes this call's own slot; when none remain, jsEventWait is dropped, so late callbacks
        // see null and the next call creates a new one.
        String result = pendingJsResults.remove(pendingJsResults.size() - 1);
        if (pendingJsResults.isEmpty()) {
            jsEventWait = null;
        }

        return result;
    }

    /**
     * From KitKat on this is asynchronous and the handler gets the raw JSON-encoded value. Below
     * KitKat it blocks, and the handler gets the already unquoted string before this method
     * returns.
     */
    public void evaluateJavaScriptFromString(String js, ValueCallback<String> completionHandler) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(js, completionHandler);
        } else {
            String result = stringByEvaluatingJavaScriptFromString(js);
            if (completionHandler != null) {
                completionHandler.onReceiveValue(result);
            }
        }
    }

    /**
     * Waits for jsEventWait while dispatching the current looper's messages by hand through
     * MessageQueue's private next method. This lets the thread's own callbacks, including
     * evaluateJavascript's, run while it waits.
     */
    void blockWithMessagePump() {
        // Pull messages from the current looper's queue one at a time until jsEventWait is signalled.
        // If that fails, just do a simple block.
        try {
            MessageQueue queue = Looper.myQueue();
            Method queueNext = MessageQueue.class.getDeclaredMethod("next");
            queueNext.setAccessible(true);
            Field queueMessages = MessageQueue.class.getDeclaredField("mMessages");
            queueMessages.setAccessible(true);
            Field messageWhen = Message.class.getDeclaredField("when");
            messageWhen.setAccessible(true);

            // Each round waits 1 ms for the signal, plus 10 ms more when the previous round
            // dispatched nothing, so an idle wait polls about every 11 ms.
            boolean queueEmpty = true; // Wait a little longer when nothing was processed, to avoid spinning.

            // Now step through the message queue.
            while (!jsEventWait.block(1)) {
                if (queueEmpty) {
                    if (jsEventWait.block(10)) {
                        break;
                    }
                }
                queueEmpty = true;

                // It's not in a signalled state so process a message on the queue

                synchronized (queue) {
                    // Only take the head message once it is due.
                    long now = SystemClock.uptimeMillis();
                    // The head message is peeked under the queue's lock. An empty queue or a head
                    // not yet due skips the round, because next would otherwise block the thread
                    // until a message is due.
                    Message msg = (Message)queueMessages.get(queue);
                    if (msg == null) {
                        continue;
                    }
                    long when = messageWhen.getLong(msg);
                    if (now < when) {
                        continue;
                    }
                }

                // next hands back the head message that the check above found due.
                Message msg = (Message)queueNext.invoke(queue);
                if (msg != null) {
                    queueEmpty = false;
                    Handler target = msg.getTarget();
                    if (target == null) {
                        // Quit was called, abort
                        return;
                    }
                    // Dispatching and recycling here take the place of the looper's own loop for
                    // this one message.
                    target.dispatchMessage(msg);
                    try {
                        msg.recycle();
                    } catch (IllegalStateException e) {
                        // It doesn't matter if this fails.
                    }
                }
            }
        } catch (Exception e) {
            // Something has gone wrong, this is a fallback. On the main thread it can't wait for
            // an evaluateJavascript result, which is delivered on that thread, so it returns without it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || Looper.myLooper() != Looper.getMainLooper()) {
                jsEventWait.block();
            }
        }
    }

    void setScrollEnabled(boolean newScrollEnabled) {
        scrollEnabled = newScrollEnabled;
    }

    void setPagingEnabled(boolean newPagingEnabled) {
        pagingEnabled = newPagingEnabled;
    }

    @SuppressWarnings("SameParameterValue")
    boolean isPagingEnabled() {
        return pagingEnabled;
    }

    @SuppressWarnings("SameParameterValue")
    void setMediaPlaybackRequiresUserAction(boolean mediaPlaybackRequiresUserAction) {
        WebSettings s = getSettings();
        try {
            // Called by reflection, so levels without setMediaPlaybackRequiresUserGesture skip it
            // quietly.
            Method m = s.getClass().getMethod("setMediaPlaybackRequiresUserGesture", boolean.class);
            m.invoke(s, mediaPlaybackRequiresUserAction);
        } catch (Exception e) {
        }
    }

    @SuppressWarnings("SameParameterValue")
    void setLocalStorageEnabled(boolean localStorageEnabled) {
        getSettings().setDomStorageEnabled(localStorageEnabled);
    }

    @SuppressWarnings("SameParameterValue")
    void setDatabaseStorageEnabled(boolean databaseStorageEnabled, String databaseStoragePath) {
        getSettings().setDatabaseEnabled(databaseStorageEnabled);
        // The database path is set even when database storage is disabled.
        getSettings().setDatabasePath(databaseStoragePath);
    }

    /**
     * Changing the delegate cancels a pending finish notification, so a new delegate is not told
     * about a load it did not see; as in stopLoading, this only happens while a handler exists.
     */
    void setDelegate(WebViewDelegate newDelegate) {
        delegate = newDelegate;
        if (delegateRunnable != null) {
            if (getHandler() != null) {
                getHandler().removeCallbacks(delegateRunnable);
                delegateRunnable = null;
            }
        }
    }

    void loadHTMLString(String html, URL baseURL) {
        if (html == null) {
            html = "";
        }
        String baseURLString;
        if (baseURL == null) {
            baseURLString = null;
        } else if (baseURL.getProtocol().equals("file")) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                baseURLString = "file:/" + baseURL.getFile();
            } else {
                // From API 11 on the file base URL uses "//"
                baseURLString = "file://" + baseURL.getFile();
            }
        } else {
            baseURLString = baseURL.toString();
        }

        isLoading = true;
        activeBaseURLString = baseURLString;
        // Null MIME type, encoding and history URL leave the platform defaults in place.
        loadDataWithBaseURL(baseURLString, html, null, null, null);
    }

    @Override
    @SuppressWarnings("WeakerAccess")
    public boolean isOpaque() {
        // Always report the view as opaque.
        return true;
    }

    /**
     * A new picture cuts the finish wait short: the delayed runnable is removed and run at once,
     * and the runnable clears delegateRunnable itself. The runnable runs even when the view has no
     * handler.
     */
    private void startPictureListener() {
        setPictureListener(new PictureListener() {
            @Override
            public void onNewPicture(android.webkit.WebView webView, Picture picture) {
                if (delegateRunnable != null) {
                    if (getHandler() != null) {
                        getHandler().removeCallbacks(delegateRunnable);
                    }
                    delegateRunnable.run();
                }
            }
        });
    }

    private void stopPictureListener() {
        setPictureListener(null);
    }

    public Point contentOffset() {
        return new Point(getScrollX(), getScrollY());
    }

    public void setContentOffset(Point contentOffset) {
        scrollTo((int)contentOffset.x, (int)contentOffset.y);
    }

    /**
     * The animated flag is ignored; the jump is always immediate.
     */
    void setContentOffset(Point contentOffset, Boolean animated) {
        scrollTo((int)contentOffset.x, (int)contentOffset.y);
    }

    Size contentSize() {
        return new Size(contentWidth(), contentHeight());
    }

    /**
     * getContentWidth is reached by reflection; where it is missing or the call fails, the view's
     * own width is used.
     */
    private int contentWidth() {
        try {
            Method getContentWidth = android.webkit.WebView.class.getMethod("getContentWidth");
            return (Integer)getContentWidth.invoke(this);
        } catch (Exception e) {
            // Fallback to whatever the view is
        }
        return getWidth();
    }

    private int contentHeight() {
        // getContentHeight is in page units, so it is multiplied by the scale and rounded down:
        // 1000 units at scale 1.5 give 1500 pixels.
        return (int)Math.floor(getContentHeight() * getScale());
    }

    @Override
    @SuppressWarnings("WeakerAccess")
    public void scrollTo(int x, int y) {
        // inScrollTo marks scrolls made through this method, which onScrollChanged accepts;
        // scrolls from other sources are reverted there.
        inScrollTo = true;
        super.scrollTo(x, y);
        inScrollTo = false;
    }
    private boolean inScrollTo = false;
    private boolean inOverScroll = false;
    private int lastScrollX = 0;
    private int lastScrollY = 0;

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // inOverScroll marks scroll changes that come from the platform's overscroll handling;
        // onScrollChanged accepts them only when x did not change.
        inOverScroll = true;
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        inOverScroll = false;
    }

    /**
     * Stops a running fling so it does not keep moving the view after onScrollChanged resets it.
     * The WebView's own method is tried only when the provider's could not be called.
     */
    private void abortPendingScrollAnimation() {
        // Try the provider's abortAnimation first, then the WebView's own.
        boolean foundAbort = false;

        if (rWebViewProvider != null) {
            try {
                Method abortAnimation = rWebViewProvider.getClass().getDeclaredMethod("abortAnimation");
                abortAnimation.setAccessible(true);
                abortAnimation.invoke(rWebViewProvider);
                foundAbort = true;
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }

        if (!foundAbort) {
            try {
                Method abortAnimation = android.webkit.WebView.class.getDeclaredMethod("abortAnimation");
                abortAnimation.setAccessible(true);
                abortAnimation.invoke(this);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }

    }

    /**
     * Three cases, in order. With scrolling disabled, any vertical offset snaps y back to 0. A
     * change made neither through scrollTo nor by an overscroll that keeps x is reverted to the
     * last accepted position. Otherwise the position is recorded and passed on. The scrollTo calls
     * made here re-enter with inScrollTo set, so they land in the last branch. Example: after
     * scrollTo(0, 300), a platform move to (40, 300) goes back to (0, 300).
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (!scrollEnabled && t != 0) {
            // If we've been told not to scroll, while panning around with flings, we poke the scroll back to 0
            abortPendingScrollAnimation();
            scrollTo(l, 0);
        } else if (!inScrollTo && (!inOverScroll || l != oldl)) {
            // Scrolls not made through scrollTo are undone
            scrollTo(lastScrollX, lastScrollY);
        } else {
            lastScrollX = l;
            lastScrollY = t;
            super.onScrollChanged(l, t, oldl, oldt);
        }
    }

    private boolean isSelectionInProgress() {
        try {
            if (rSelectingText != null && rSelectionStarted != null) {
                // Reads both flags from the provider when one exists, otherwise from this view;
                // both must be true, and a failed read counts as no selection.
                if (rSelectingText.getBoolean(rWebViewProvider!=null ? rWebViewProvider : this)
                        && rSelectionStarted.getBoolean(rWebViewProvider!=null ? rWebViewProvider : this)) {
                    return true;
                }
            }
        } catch (IllegalAccessException e) {
        }
        return false;
    }

    /**
     * Returning true without calling super swallows the touch entirely. When interaction is
     * disabled, cancels still pass through so the platform can end a gesture already in progress.
     */
    @Override
    @SuppressWarnings("WeakerAccess")
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches are consumed while loading or pending bringToFront
        if (isLoading || pendingBringToFront) {
            return true;
        }

        int action = ev.getAction() & MotionEvent.ACTION_MASK;

        if (!userInteractionEnabled && action != MotionEvent.ACTION_CANCEL) {
            return true;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                startTouch.x = ev.getX();
                startTouch.y = ev.getY();
                trackingTouches = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // While text is being selected, moves pass through unchanged so the selection can
                // follow the finger.
                if (!isSelectionInProgress()) {
                    if (!trackingTouches) {
                        float y = ev.getY();
                        int diffY = (int)Math.abs(y - startTouch.y);
                        // Only vertical distance is measured: with touchSlop 16, a move from y 100
                        // to y 117 starts tracking, and one to y 116 does not.
                        if (diffY > touchSlop) {
                            // Vertical move without a selection in progress: keep the parent from intercepting it.
                            ViewGroup parent = (ViewGroup)getParent();
                            if (parent != null) {
                                parent.requestDisallowInterceptTouchEvent(true);
                            }
                            trackingTouches = true;
                        }
                    } else {
                        // Keep the horizontal position fixed so the view doesn't actually scroll sideways.
                        ev.setLocation(startTouch.x, ev.getY());
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                trackingTouches = false;
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Only one custom view can show at a time; a second request is refused at once through its own
     * callback. The view is wrapped in a black CustomViewContainer that fills the activity's decor
     * view, the window goes fullscreen and this view is hidden. The casts require getContext() to
     * be an Activity and the decor view to be a FrameLayout.
     */
    private void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }

        Activity activity = (Activity) getContext();

        Window window = activity.getWindow();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        customViewContainer = new CustomViewContainer(getContext());
        customViewContainer.addView(view, params);
        customViewCallback = callback;
        customView = view;
        ((FrameLayout) window.getDecorView()).addView(customViewContainer, params);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setVisibility(INVISIBLE);
    }

    /**
     * Undoes showCustomView and tells the platform through the saved callback. It does nothing
     * when no custom view is showing, which lets destroy call it unconditionally.
     */
    private void hideCustomView() {
        if (customView == null) {
            return;
        }

        Activity activity = (Activity) getContext();
        Window window = activity.getWindow();
        setVisibility(VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            customView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ((FrameLayout) window.getDecorView()).removeView(customViewContainer);

        customViewCallback.onCustomViewHidden();
        customViewCallback = null;
        customViewContainer = null;
        customView = null;
    }
}
