/*
 * Shows a document's pages in web views laid side by side in a sideways-scrolling strip, keeping
 * only the current page and its neighbours loaded and reusing the views of pages further away.
 * Swipes, flings and the position setters all go through goToSlot or animatePaneInPage into settle
 * and setPosition, which set pageNumber and paneNumber, refill the window of loaded pages through
 * updateWindow and recompute the fractional numbers that observers see. Page HTML is read (off the
 * main thread for non-file URLs), handed to load-event targets as an editable StringBuilder, then
 * loaded; a per-slot generation counter drops any result that arrives after its slot has been
 * reused. After each load a script measures the content and gives its size to the pane manager,
 * which can change pane counts and so trigger a reposition. While snapshotting, a separate web
 * view behind the strip steps through the pages that lack snapshots and captures each pane as a
 * half-size bitmap.
 */
package com.altero.pugpig.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.webkit.ValueCallback;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.UserDefaults;

import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The paged document control. Pages of the data source are shown in web views laid side by side
 * in a strip that scrolls sideways: a swipe or setPageNumber/setPaneNumber moves it one page (or
 * pane) at a time. Only the current page and its neighbours are held in web views.
 * <p>
 * Panes come from the pane manager: side-by-side panes are scrolled through like pages, panes below
 * one another by swiping up or down. Control events: 2 after layout; 1 << 22 and 1 << 23 before a
 * page loads in the foreground or background, with the page's HTML as a StringBuilder that targets
 * may change; 1 << 25 when a web view becomes the current page's, with that WebView. Observable
 * keys: pageNumber, paneNumber, fractionalPageNumber, fractionalPaneNumber. While snapshotting, an
 * extra web view behind the pages renders the pages one by one for the pane manager's snapshots.
 */
public class PagedDocControlEx extends PagedDocControl {

    /**
     * Sent at the end of every layoutSubviews pass, with the control as its argument.
     */
    static final int EVENT_LAYOUT = 2;
    /**
     * Sent from showPage with the page's HTML in a StringBuilder; a target's edits to it are what
     * gets loaded. The background variant is used when the slot is not the current page's or is
     * the snapshot view.
     */
    static final int EVENT_LOAD_FOREGROUND = 1 << 22;
    static final int EVENT_LOAD_BACKGROUND = 1 << 23;
    /**
     * Sent by setMainView with the WebView that now shows the current page.
     */
    public static final int EVENT_PAGE_VIEW_READY = 1 << 25;
    /**
     * Snapshots are half the view's size in each dimension, e.g. a 1080×1920 view gives a 540×960
     * bitmap.
     */
    private static final float SNAPSHOT_SCALE = 0.5f;
    /**
     * Returns "contentWidth,contentHeight,viewportWidth" in CSS pixels as one comma-joined string,
     * falling back to documentElement when there is no body; parseContentSize turns it into view
     * pixels.
     */
    private static final String CONTENT_SIZE_SCRIPT = "(function(){var d=document.documentElement,b=document.body||d;"
            + "return [Math.max(d.scrollWidth,b.scrollWidth),Math.max(d.scrollHeight,b.scrollHeight),"
            + "window.innerWidth||d.clientWidth].join(',');})()";
    /**
     * Shared by every instance and created lazily in pageReader(); it has a single thread, so
     * remote page reads run one after another.
     */
    private static ExecutorService pageReader;

    /** A web view and the page it holds (-1 when free). */
    private static final class PageSlot {
        /**
         * Fixed for the slot's whole life; the slot itself is reused for different pages.
         */
        final WebView view;
        /**
         * -1 marks the slot as free: freeSlot picks such slots first, slotForPage never returns
         * them, and positionPageViews hides them.
         */
        int page = -1;
        /**
         * The URL the page was loaded from; setDataSource uses it under page monitoring to find
         * the page's number in the new source.
         */
        URL url;
        /**
         * Bumped on every load and release. Async work captures the value and gives up when it has
         * changed, so a late read, measurement or snapshot never touches a page the slot no longer
         * holds.
         */
        int generation;
        /**
         * Set by webViewDidFinishLoad; until then scripts are queued and pane scroll positions are
         * not applied to the view.
         */
        boolean loaded;
        /** For panes below one another: the pane of the page to show. */
        int paneInPage;
        /**
         * Scripts from runScriptOnPageNumber that arrived before the page finished loading; they
         * run in order on finish and are dropped on reload or release.
         */
        final ArrayList<String> pendingScripts = new ArrayList<String>();

        PageSlot(WebView view) {
            this.view = view;
        }
    }

    /** The strip the page views scroll in; its scrollX is the scroll position. */
    private final class PageStrip extends ViewGroup {
        PageStrip(Context context) {
            super(context);
        }

        /**
         * Gives every page view exactly the strip's size, so each web view covers one screen.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
            setMeasuredDimension(w, h);
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            }
        }

        /**
         * Child positions come from stripX rather than from child order, so layout is left to
         * positionPageViews.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            positionPageViews();
        }
    }

    /**
     * Dispatches the control events listed in the class comment to the registered targets.
     */
    private final Control.EventManager events = new Control.EventManager(this);
    /**
     * Main-thread handler for delayed snapshot steps, the remeasure pass and for posting
     * background page reads back.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each detector is fed every touch in dispatchTouchEvent, before the strip or the pages handle
     * it.
     */
    private final ArrayList<GestureDetector> gestureDetectors = new ArrayList<GestureDetector>();
    /**
     * Capacity 3 matches the window of the current page and its two neighbours; freeSlot grows it
     * and releaseMemory shrinks it.
     */
    private final ArrayList<PageSlot> slots = new ArrayList<PageSlot>(3);
    private PageStrip strip;
    private PagedDocThumbnailControl navigator;
    /**
     * The page the main view was last announced for; with mainWebView it decides whether
     * EVENT_PAGE_VIEW_READY fires again.
     */
    private int mainPage = -1;
    private boolean initialised;
    private boolean destroyed;
    private boolean scrollEnabled = true;
    private boolean monitorPageUpdates;
    private String storagePath;
    private int backgroundColor = Color.WHITE;
    /**
     * Starting at -1 makes the first layout count as a size change.
     */
    private int lastWidth = -1, lastHeight = -1;
    /**
     * Guards against layoutSubviews running again from inside itself.
     */
    private boolean inLayoutSubviews;

    /** Scroll position of the strip, and the slot (page, or pane side by side) it rests on. */
    private float stripX;
    /**
     * Index of the strip position the control rests on; at rest stripX equals currentSlot times
     * the width.
     */
    private int currentSlot;
    /**
     * For panes below one another: which pane of the current page is showing, counted from 0.
     */
    private int currentPaneInPage;
    /**
     * A page and pane-in-page asked for while the strip moves there; settle and updateWindow use
     * it, and settle resets pendingPage to -1.
     */
    private int pendingPage = -1, pendingPaneInPage;
    /**
     * At most one animation runs, either the strip's sideways scroll or a page's scroll through
     * its panes.
     */
    private ValueAnimator animator;

    private int touchSlop;
    /**
     * Four times the system minimum (at least 1), so only a firm flick moves on a slot, e.g. a
     * system value of 50 px/s gives 200 px/s.
     */
    private int minimumFlingVelocity;
    private VelocityTracker velocityTracker;
    /**
     * lastX and lastY hold the previous finger position; each move scrolls by the difference from
     * it.
     */
    private float downX, downY, lastX, lastY;
    /** 0 none, 1 sideways (pages), 2 up or down (panes of the page). */
    private int dragAxis;

    private boolean snapshotting;
    /**
     * An extra web view added behind the strip rather than into slots, so freeSlot never reuses it
     * and positionPageViews never moves it.
     */
    private PageSlot snapshotSlot;
    /**
     * Pages already tried in this round, so a page whose snapshot fails is not tried again and
     * again; cleared when the source, font size or control size changes.
     */
    private final HashSet<Integer> snapshotAttempted = new HashSet<Integer>();
    private final Runnable snapshotStep = new Runnable() {
        @Override
        public void run() {
            snapshotNextPage();
        }
    };
    /**
     * Measures every loaded page again. It is posted 300 ms after a font or size change, with any
     * earlier post removed, so a burst of changes gives a single pass.
     */
    private final Runnable remeasure = new Runnable() {
        @Override
        public void run() {
            for (PageSlot slot : slots) {
                if (slot.page >= 0 && slot.loaded) {
                    measureContent(slot, null);
                }
            }
        }
    };

    public PagedDocControlEx(Context context) {
        super(context);
        // Each constructor calls initControl; the initialised flag makes a later explicit call do
        // nothing.
        initControl();
    }

    public PagedDocControlEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl();
    }

    public PagedDocControlEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initControl();
    }

    /** Builds the control's views; later calls do nothing. */
    public void initControl() {
        if (initialised) {
            return;
        }
        initialised = true;
        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
        // ViewConfiguration values are already scaled to the screen density.
        minimumFlingVelocity = Math.max(configuration.getScaledMinimumFlingVelocity(), 1) * 4;
        strip = new PageStrip(getContext());
        strip.setBackgroundColor(backgroundColor);
        // The inherited scrollView field is set to the strip.
        scrollView = strip;
        addView(strip);
    }

    // ----- data -----

    /** Shows the pages of the data source (null for none). With page monitoring on, the reader stays on the same page URL and pages whose URL is unchanged are not reloaded. */
    public void setDataSource(DocumentDataSource newDataSource) {
        // Stops an animation first so that its end callback does not settle on a slot index worked
        // out for the old source.
        cancelAnimation();
        // The current page's URL is taken from the old source before it is replaced, so the reader
        // can follow that page to its new number.
        URL currentURL = (monitorPageUpdates && dataSource != null && pageNumber >= 0) ? dataSource.urlForPageNumber(pageNumber) : null;
        dataSource = newDataSource;
        // A negative page count is taken as no pages.
        numberOfPages = newDataSource == null ? 0 : Math.max(0, newDataSource.numberOfPages());
        if (paneManager != null) {
            paneManager.setDataSource(newDataSource);
        }
        // Pages of the new source may lack snapshots, so the attempts are forgotten and the
        // snapshot view gives up its page.
        snapshotAttempted.clear();
        releaseSlot(snapshotSlot);
        // Under monitoring, a slot whose URL is found in the new source keeps its loaded web view
        // and is only renumbered, e.g. a page that moved from 4 to 5 gets slot.page 5 without
        // reloading. Every other slot is freed.
        for (PageSlot slot : slots) {
            int page = (monitorPageUpdates && newDataSource != null && slot.url != null) ? newDataSource.pageNumberForURL(slot.url) : -1;
            if (page >= 0 && slot.page >= 0) {
                slot.page = page;
            } else {
                releaseSlot(slot);
            }
        }
        // The page is the followed URL's new number if it is found, otherwise the old page number
        // clamped to the new range, e.g. page 9 of a new five-page source becomes page 4.
        int page = -1;
        if (numberOfPages > 0) {
            page = currentURL != null ? newDataSource.pageNumberForURL(currentURL) : -1;
            page = clamp(page >= 0 ? page : pageNumber, 0, numberOfPages - 1);
        }
        pendingPage = -1;
        currentPaneInPage = 0;
        // With no pages the strip goes back to slot 0.
        currentSlot = page < 0 ? 0 : firstSlotOfPage(page);
        stripScrollTo(currentSlot * getWidth());
        // A new source with pages is a new page even at the same number.
        setPosition(page, page < 0 ? -1 : firstPaneOfPage(page), page >= 0);
        // Restarting snapshotting also frees the snapshot view and waits a second before the new
        // round.
        if (snapshotting) {
            startSnapshotting();
        }
    }

    /**
     * The new manager gets the current data source and image store, and the pane size once the
     * control has a size.
     */
    public void setPaneManager(DocumentPaneManagement newPaneManager) {
        paneManager = newPaneManager;
        if (paneManager != null) {
            paneManager.setDataSource(dataSource);
            paneManager.setImageStore(imageStore);
            updatePaneSize();
        }
        // The pane direction may have changed, and that decides whether page views may scroll.
        applyScrollEnabled();
        // Keeps the same page and its pane index under the new manager's pane numbering.
        repositionAfterPaneChange();
    }

    public void setImageStore(DocumentImageStore newImageStore) {
        imageStore = newImageStore;
        if (paneManager != null) {
            // The pane manager is kept on the same image store as the control.
            paneManager.setImageStore(newImageStore);
        }
    }

    /** Links the thumbnail strip that shows and chooses this control's pages. */
    public void setNavigator(PagedDocThumbnailControl thumbnailControl) {
        // The previous navigator is unlinked so it stops following this control.
        if (navigator != null && navigator != thumbnailControl) {
            navigator.setPageControl(null);
        }
        navigator = thumbnailControl;
        if (navigator != null) {
            navigator.setPageControl(this);
            // Pushes the current source, counts and pane to the new navigator at once.
            syncNavigator();
        }
    }

    /** Keeps the pages' local storage and databases in the folder. */
    public void enableStorage(String dirPath) {
        // A null path leaves the views' storage settings as they are, since applyStorage does
        // nothing without a path.
        storagePath = dirPath;
        if (dirPath != null) {
            FileManager.createDirectoryAtPath(dirPath, true);
        }
        // Includes the snapshot view; views made later get the same settings in createWebView.
        for (PageSlot slot : allSlots()) {
            applyStorage(slot.view);
        }
    }

    public void setMonitorPageUpdates(boolean monitor) {
        // Only read by setDataSource, so it takes effect at the next source change.
        monitorPageUpdates = monitor;
    }

    /** Whether pugpig://onImageClick commands from the pages reach the delegate. */
    public void setImageViewingEnabled(boolean enabled) {
        imageViewingEnabled = enabled;
    }

    /** Whether a page may be scrolled up and down inside its pane. */
    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
        // Affects the page views in slots only; the snapshot view always scrolls.
        applyScrollEnabled();
    }

    /** Whether the control answers touches; when off, touches go to the views below it. */
    public void setUserInteractionEnabled(boolean enabled) {
        userInteractionEnabled = enabled;
        if (!enabled) {
            // A drag in progress is finished at once and settles like a lifted finger.
            endDrag();
        }
    }

    /** The pages' text scale (1 = normal). */
    public void setFontSize(float newFontSize) {
        // Zero or negative values are taken as 1.
        newFontSize = newFontSize > 0 ? newFontSize : 1;
        // An unchanged scale costs no re-measuring or new snapshots.
        if (newFontSize == fontSize) {
            return;
        }
        fontSize = newFontSize;
        for (PageSlot slot : allSlots()) {
            // Text zoom is a percentage, e.g. a scale of 1.25 gives 125.
            slot.view.getSettings().setTextZoom(Math.round(fontSize * 100));
        }
        // Pane size depends on the scale, so the panes are re-sized, snapshots redone and pages
        // measured again after 300 ms to let them reflow.
        updatePaneSize();
        snapshotAttempted.clear();
        handler.removeCallbacks(remeasure);
        handler.postDelayed(remeasure, 300);
        if (snapshotting) {
            startSnapshotting();
        }
    }

    /** Takes the text scale saved under "fontSize" (1 when unset). */
    public void initFontSizeFromUserDefaults() {
        float saved = new UserDefaults().floatForKey("fontSize");
        // Any saved value that is not positive gives a scale of 1.
        setFontSize(saved > 0 ? saved : 1);
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        // Kept so that views created later get the same colour.
        backgroundColor = color;
        // strip is null until initControl has run.
        if (strip != null) {
            strip.setBackgroundColor(color);
        }
    }

    // ----- position -----

    @Override
    public int numberOfPanes() {
        if (numberOfPages == 0) {
            return 0;
        }
        // Without a pane manager every page is a single pane.
        return paneManager == null ? numberOfPages : paneManager.numberOfPanes(orientation());
    }

    @Override
    public void setPageNumber(int page, boolean animated) {
        if (numberOfPages == 0) {
            return;
        }
        // Out-of-range numbers are clamped, e.g. 20 in a twelve-page document goes to page 11.
        page = clamp(page, 0, numberOfPages - 1);
        // Records that the page should open at its first pane when the strip settles there.
        pendingPage = page;
        pendingPaneInPage = 0;
        goToSlot(firstSlotOfPage(page), animated);
    }

    public void setPaneNumber(int pane) {
        setPaneNumber(pane, false);
    }

    public void setPaneNumber(int pane, boolean animated) {
        if (numberOfPages == 0) {
            return;
        }
        // Out-of-range panes are clamped to the first or last pane.
        pane = clamp(pane, 0, numberOfPanes() - 1);
        int page = pageOfPane(pane);
        // Side by side, every pane is its own strip slot.
        if (!panesBelowOneAnother()) {
            goToSlot(pane, animated);
        } else if (page == pageNumber && !animated) {
            cancelAnimation();
            setPosition(page, pane, false);
        } else if (page == pageNumber) {
            // Animates within the current page, from its current scroll to the target pane.
            animatePaneInPage(pane - firstPaneOfPage(page));
        } else {
            // Another page: the strip moves to it and settle then opens it at the requested pane
            // via pendingPage.
            pendingPage = page;
            pendingPaneInPage = pane - firstPaneOfPage(page);
            goToSlot(page, animated);
        }
    }

    /** Scrolls to a position between panes (e.g. 2.5 = half way from pane 2 to 3). */
    public void setFractionalPaneNumber(float pane) {
        if (numberOfPages == 0) {
            return;
        }
        cancelAnimation();
        // Clamped as a float, so the fraction is kept inside the range.
        pane = Math.max(0, Math.min(pane, numberOfPanes() - 1));
        int whole = (int) Math.floor(pane);
        // A whole number, or a control with no width to scroll through, goes to the nearest pane
        // without a fraction.
        if (pane == whole || getWidth() == 0) {
            setPaneNumber(Math.round(pane), false);
        } else if (!panesBelowOneAnother()) {
            // Side by side, pane and slot coincide, e.g. 2.5 at a width of 1080 scrolls the strip
            // to 2700.
            stripScrollTo(pane * getWidth());
        } else {
            // Below one another: the page is made current first, then its view is scrolled by the
            // fraction of screen heights, e.g. pane 5.5 on a page whose panes start at 4 scrolls
            // down 1.5 heights.
            int page = pageOfPane(whole);
            PageSlot slot = slotForPage(page);
            if (page != pageNumber) {
                setPaneNumber(firstPaneOfPage(page), false);
            }
            if (slot != null) {
                slot.view.scrollTo(0, Math.round((pane - firstPaneOfPage(page)) * getHeight()));
            }
            // Scrolling the web view does not go through stripScrollTo, so the fractions are
            // updated here.
            updateFractions();
        }
    }

    /** Scrolls to a position between pages (e.g. 1.5 = the middle of page 1). */
    public void setFractionalPageNumber(float page) {
        if (numberOfPages == 0) {
            return;
        }
        page = Math.max(0, Math.min(page, numberOfPages - 1));
        int whole = (int) Math.floor(page);
        // The page's fraction is spread over its panes, e.g. 1.5 where page 1 has four panes
        // starting at 3 gives pane 3 + 0.5 × 4 = 5.
        setFractionalPaneNumber(firstPaneOfPage(whole) + (page - whole) * panesOfPage(whole));
    }

    /** The current page number as an Integer, or null without pages. */
    public Object savePosition() {
        // Only the page is kept; the pane within it is not.
        return pageNumber >= 0 ? Integer.valueOf(pageNumber) : null;
    }

    /** Goes to a position from savePosition. */
    public void restorePosition(Object position) {
        // Any Number works; other values are ignored.
        if (position instanceof Number) {
            setPageNumber(((Number) position).intValue(), false);
        }
    }

    @Override
    public void runScriptOnPageNumber(String script, int page) {
        // Only pages held in web views (the current page and its neighbours) take scripts; for
        // other pages, and for a null script, nothing is done.
        PageSlot slot = slotForPage(page);
        if (slot == null || script == null) {
            return;
        }
        if (slot.loaded) {
            slot.view.evaluateJavaScriptFromString(script, null);
        } else {
            // Runs when webViewDidFinishLoad sees the page finish.
            slot.pendingScripts.add(script);
        }
    }

    // ----- events and gestures -----

    public void addActionForControlEvents(Object target, String action, int controlEvents) {
        events.addActionForControlEvents(target, action, controlEvents);
    }

    public void removeActionForControlEvents(Object target, String action, int controlEvents) {
        events.removeActionForControlEvents(target, action, controlEvents);
    }

    /** The listener sees every touch on the control, including those on the pages. */
    public void addGestureListener(GestureDetector.SimpleOnGestureListener listener) {
        // A new detector is made per listener; there is no call that removes one.
        gestureDetectors.add(new GestureDetector(getContext(), listener));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false lets the touch go to the views below; the gesture listeners do not see
        // it either.
        if (!userInteractionEnabled || destroyed) {
            return false;
        }
        // Detectors see every event, even those a page's web view goes on to handle.
        for (GestureDetector detector : gestureDetectors) {
            detector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Velocity is tracked from the first event, so a fling is measured from the finger's down
        // point.
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = lastY = ev.getY();
                dragAxis = 0;
                // A touch during a sideways animation catches the strip where it is and becomes a
                // sideways drag at once.
                if (animator != null && animator.isRunning() && !panesBelowOneAnother()) {
                    cancelAnimation();
                    dragAxis = 1;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                detectDrag(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragAxis != 0) {
                    // A tap that never became a drag only drops its velocity tracker.
                    endDrag();
                } else {
                    clearVelocity();
                }
                break;
        }
        // Returning true takes the gesture away from the page's web view; later events arrive in
        // onTouchEvent.
        return dragAxis != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The down event was already added by onInterceptTouchEvent, which sees every down.
        if (ev.getActionMasked() != MotionEvent.ACTION_DOWN) {
            trackVelocity(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Claiming the down event keeps the rest of the gesture coming here.
                return true;
            case MotionEvent.ACTION_MOVE:
                // Moves with more than one finger are ignored.
                if (ev.getPointerCount() > 1) {
                    return true;
                } else if (dragAxis == 1) {
                    // The strip moves opposite to the finger: 30 px to the left gives stripX + 30.
                    stripScrollTo(stripX - (ev.getX() - lastX));
                } else if (dragAxis == 2) {
                    PageSlot slot = slotForPage(pageNumber);
                    if (slot != null) {
                        // The deepest scroll shows the last pane, e.g. three panes at a height of
                        // 1920 allow up to 3840.
                        int max = (panesOfPage(pageNumber) - 1) * getHeight();
                        slot.view.scrollTo(0, clamp(Math.round(slot.view.getScrollY() - (ev.getY() - lastY)), 0, max));
                        updateFractions();
                    }
                } else {
                    // A touch that no page took can still start a drag here.
                    detectDrag(ev);
                }
                lastX = ev.getX();
                lastY = ev.getY();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                return true;
        }
        return true;
    }

    /** Starts a drag once the finger has moved past the touch slop, sideways or (for panes below one another) up or down. */
    private void detectDrag(MotionEvent ev) {
        // Two fingers are a pinch, not a swipe.
        if (dragAxis != 0 || ev.getPointerCount() > 1) {
            return;
        }
        // The drag follows whichever axis moved more, and a sideways drag needs more than one
        // slot.
        float dx = Math.abs(ev.getX() - downX), dy = Math.abs(ev.getY() - downY);
        if (dx > touchSlop && dx > dy && numberOfSlots() > 1) {
            dragAxis = 1;
        } else if (dy > touchSlop && dy > dx && panesBelowOneAnother() && pageNumber >= 0 && panesOfPage(pageNumber) > 1) {
            dragAxis = 2;
        }
        if (dragAxis != 0) {
            lastX = ev.getX();
            lastY = ev.getY();
            if (getParent() != null) {
                // Stops parents such as scroll containers from taking the drag over.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
    }

    private void clearVelocity() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    /** Ends a drag by moving on to the next pane or page after a fling, else to the nearest. */
    private void endDrag() {
        // Velocities are in pixels per second; a negative value means the finger moved left or up,
        // i.e. forward.
        float vx = 0, vy = 0;
        if (velocityTracker != null) {
            velocityTracker.computeCurrentVelocity(1000);
            vx = velocityTracker.getXVelocity();
            vy = velocityTracker.getYVelocity();
        }
        clearVelocity();
        int axis = dragAxis;
        dragAxis = 0;
        if (axis == 1 && getWidth() > 0) {
            float position = stripX / getWidth();
            // E.g. at 2.3 slots with a 200 px/s minimum: -500 px/s goes to 3, +500 px/s to 2, and
            // a slow release rounds to 2.
            int target = vx < -minimumFlingVelocity ? (int) Math.floor(position) + 1
                    : vx > minimumFlingVelocity ? (int) Math.ceil(position) - 1 : Math.round(position);
            // Never more than one slot from where the drag began, e.g. a drag from slot 2 to 4.6
            // lands on 3 at most.
            goToSlot(clamp(target, currentSlot - 1, currentSlot + 1), true);
        } else if (axis == 2 && getHeight() > 0) {
            PageSlot slot = slotForPage(pageNumber);
            // Without a web view for the page, the drag ends at the recorded pane.
            float position = slot != null ? slot.view.getScrollY() / (float) getHeight() : currentPaneInPage;
            int target = vy < -minimumFlingVelocity ? (int) Math.floor(position) + 1
                    : vy > minimumFlingVelocity ? (int) Math.ceil(position) - 1 : Math.round(position);
            // The pane in the page is also limited to one step from where the drag began.
            animatePaneInPage(clamp(target, currentPaneInPage - 1, currentPaneInPage + 1));
        }
    }

    // ----- snapshots -----

    /** Starts (after a short pause) rendering the pages that have no snapshots yet, nearest the current page first. */
    public void startSnapshotting() {
        snapshotting = true;
        // Any queued step and any page in the snapshot view are dropped so the round starts fresh,
        // one second later.
        handler.removeCallbacks(snapshotStep);
        releaseSlot(snapshotSlot);
        handler.postDelayed(snapshotStep, 1000);
    }

    public void stopSnapshotting() {
        snapshotting = false;
        handler.removeCallbacks(snapshotStep);
        releaseSlot(snapshotSlot);
    }

    private void snapshotNextPage() {
        // Needs a pane manager, pages and a laid-out size to work out panes.
        if (!snapshotting || destroyed || paneManager == null || numberOfPages == 0 || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        int orientation = orientation();
        // Pages are tried outward from the current one, e.g. from 5: 5, 4, 6, 3, 7, 2 and so on; d
        // up to the page count reaches every page.
        int start = Math.max(pageNumber, 0);
        for (int d = 0; d < numberOfPages; d++) {
            for (int page : new int[]{start + d, start - d - 1}) {
                // Skips pages tried in this round and pages that already have snapshots for this
                // orientation.
                if (page >= 0 && page < numberOfPages && !snapshotAttempted.contains(page)
                        && !paneManager.hasSnapshotsForPageNumber(page, orientation)) {
                    snapshotAttempted.add(page);
                    // Made on first need and put at index 0 of the control, so it draws beneath
                    // the strip; it must scroll so each pane can be brought into view.
                    if (snapshotSlot == null) {
                        snapshotSlot = new PageSlot(createWebView());
                        snapshotSlot.view.setScrollEnabled(true);
                        addView(snapshotSlot.view, 0);
                    }
                    // One page at a time. The chain goes on through webViewDidFinishLoad,
                    // measureContent and snapshotPanes back to snapshotStep, and ends when no page
                    // is left.
                    snapshotSlot.page = page;
                    snapshotSlot.view.setVisibility(VISIBLE);
                    loadPage(snapshotSlot);
                    return;
                }
            }
        }
    }

    /** Scrolls the snapshot view to each pane of its page in turn and keeps a picture of it. */
    private void snapshotPanes(final PageSlot slot, final int index) {
        // Captured so that a reload or release during the waits abandons this chain.
        final int generation = slot.generation;
        final int page = slot.page;
        if (page < 0 || paneManager == null) {
            return;
        }
        final int orientation = orientation();
        // Once every pane is done, the next page is picked 100 ms later.
        if (index >= panesOfPage(page)) {
            handler.postDelayed(snapshotStep, 100);
            return;
        }
        // Pane i is brought into view at i heights or i widths.
        if (panesBelowOneAnother()) {
            slot.view.scrollTo(0, index * getHeight());
        } else {
            slot.view.scrollTo(index * getWidth(), 0);
        }
        // Waits 300 ms for the web view to draw at its new scroll position before capturing.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (slot.generation != generation || !snapshotting) {
                    return;
                }
                Bitmap snapshot = captureView(slot.view, SNAPSHOT_SCALE);
                if (snapshot != null) {
                    // Stored under the pane's document-wide number: the page's first pane plus the
                    // index.
                    paneManager.setSnapshotForPaneNumber(snapshot, firstPaneOfPage(page) + index, orientation);
                    if (navigator != null) {
                        // Repaints the thumbnails so the new snapshot shows.
                        navigator.invalidate();
                    }
                }
                // Steps run from posted runnables, so the chain does not deepen the stack.
                snapshotPanes(slot, index + 1);
            }
        }, 300);
    }

    private static Bitmap captureView(View view, float scale) {
        // E.g. 1080×1920 at 0.5 gives 540×960; a view with no size gives no bitmap.
        int w = Math.round(view.getWidth() * scale), h = Math.round(view.getHeight() * scale);
        if (w <= 0 || h <= 0) {
            return null;
        }
        try {
            // RGB_565 has no alpha, so the white fill shows where the page is transparent.
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            // Scaling first makes the later translation in view pixels come out scaled too.
            canvas.scale(scale, scale);
            // A web view draws its content where it is scrolled to.
            canvas.translate(-view.getScrollX(), -view.getScrollY());
            view.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError e) {
            // Out of memory, the pane gets no snapshot and snapshotPanes goes on to the next one.
            return null;
        }
    }

    // ----- web view delegate -----

    @Override
    public void webViewDidFinishLoad(WebView webView) {
        final PageSlot slot = slotForView(webView);
        // Ignores views this control does not hold and slots freed since the load started.
        if (slot == null || slot.page < 0) {
            return;
        }
        slot.loaded = true;
        // The snapshot view is measured first, so the pane counts match the content before any
        // pane is captured.
        if (slot == snapshotSlot) {
            measureContent(slot, new Runnable() {
                @Override
                public void run() {
                    snapshotPanes(slot, 0);
                }
            });
            return;
        }
        if (panesBelowOneAnother()) {
            // The pane scroll could not be applied before the page loaded, so it is applied now.
            slot.view.scrollTo(0, slot.paneInPage * getHeight());
        }
        positionPageViews();
        // Queued scripts run once each, in the order they were added.
        ArrayList<String> scripts = new ArrayList<String>(slot.pendingScripts);
        slot.pendingScripts.clear();
        for (String script : scripts) {
            slot.view.evaluateJavaScriptFromString(script, null);
        }
        // The measured size may change the page's pane count and the current position.
        measureContent(slot, null);
    }

    @Override
    public void webViewDidFailLoadWithError(WebView webView, Exception error) {
        PageSlot slot = slotForView(webView);
        Helper.Log("PagedDocControlEx: page %d failed to load: %s", slot != null ? slot.page : -1, error);
        if (slot != null && slot == snapshotSlot) {
            // The snapshot chain goes on to the next page; this page stays in snapshotAttempted
            // and is not tried again this round.
            handler.postDelayed(snapshotStep, 100);
        }
    }

    // ----- lifecycle -----

    /** Redoes the layout (after a size change, for the new orientation's panes) and sends event 2. */
    public void layoutSubviews() {
        // Also reached from onLayout, and the steps below may lay out again.
        if (inLayoutSubviews || destroyed) {
            return;
        }
        inLayoutSubviews = true;
        try {
            int w = getWidth(), h = getHeight();
            // A new size can mean a new orientation, so pane sizes, pane numbering, snapshot
            // attempts and page measurements are all redone.
            if (w != lastWidth || h != lastHeight) {
                lastWidth = w;
                lastHeight = h;
                snapshotAttempted.clear();
                updatePaneSize();
                repositionAfterPaneChange();
                handler.removeCallbacks(remeasure);
                handler.postDelayed(remeasure, 300);
            } else if (animator == null && dragAxis == 0) {
                stripScrollTo(currentSlot * w);
            }
            events.sendActionsForControlEvents(EVENT_LAYOUT, this);
        } finally {
            inLayoutSubviews = false;
        }
    }

    /** Drops the neighbouring pages' web views and the snapshots held in memory. */
    public void releaseMemory() {
        // Walks backwards so that removing by index does not skip a slot.
        for (int i = slots.size() - 1; i >= 0; i--) {
            PageSlot slot = slots.get(i);
            // The current page's view stays; the snapshot view is not in slots and is not touched.
            if (slot.page != pageNumber) {
                releaseSlot(slot);
                // The delegate is removed before destroy so no more load callbacks reach the
                // control.
                slot.view.setDelegate(null);
                slot.view.destroy();
                slots.remove(i);
            }
        }
        if (paneManager != null) {
            paneManager.releaseMemory();
        }
        if (imageStore != null) {
            imageStore.releaseMemory();
        }
    }

    /** Releases the web views; the control is not used after this. */
    public void destroy() {
        // Snapshots and animations are stopped before destroyed is set; removing every callback
        // also drops pending remeasure passes, snapshot steps and page reads posted back.
        stopSnapshotting();
        cancelAnimation();
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        for (PageSlot slot : allSlots()) {
            // The bump makes any pending measureContent callback give up.
            slot.generation++;
            slot.view.setDelegate(null);
            slot.view.destroy();
        }
        slots.clear();
        snapshotSlot = null;
        mainWebView = null;
        currentPageView = null;
        if (navigator != null) {
            navigator.setPageControl(null);
            navigator = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The strip and snapshot view fill the control; other children get the exact sizes in
        // their layout params, with match or wrap (negative values) taken as the full size.
        int w = MeasureSpec.getSize(widthMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(w, h);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            boolean own = child == strip || (snapshotSlot != null && child == snapshotSlot.view);
            int cw = own || lp == null || lp.width < 0 ? w : lp.width;
            int ch = own || lp == null || lp.height < 0 ? h : lp.height;
            child.measure(MeasureSpec.makeMeasureSpec(cw, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(ch, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l, h = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The strip and the snapshot view always cover the whole control.
            if (child == strip || (snapshotSlot != null && child == snapshotSlot.view)) {
                child.layout(0, 0, w, h);
            } else {
                // Other views (borders) keep the frame their layout params give.
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                // With margin params a child sits at its margins; otherwise it keeps its current
                // position.
                int x = lp instanceof MarginLayoutParams ? ((MarginLayoutParams) lp).leftMargin : child.getLeft();
                int y = lp instanceof MarginLayoutParams ? ((MarginLayoutParams) lp).topMargin : child.getTop();
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            }
        }
        // The first layout, and any size change, starts a full layoutSubviews pass.
        if (w != lastWidth || h != lastHeight) {
            layoutSubviews();
        }
    }

    // ----- paging -----

    private int orientation() {
        return orientationForSize(new Size(getWidth(), getHeight()));
    }

    private boolean panesBelowOneAnother() {
        return paneManager != null && paneManager.isVertical();
    }

    private int panesOfPage(int page) {
        // A page counts as at least one pane even if the manager reports none.
        return paneManager == null ? 1 : Math.max(1, paneManager.numberOfPanesForPageNumber(page, orientation()));
    }

    private int firstPaneOfPage(int page) {
        // Without a pane manager, pane and page numbers are the same.
        return paneManager == null ? page : paneManager.paneNumberForPageNumber(page, orientation());
    }

    private int pageOfPane(int pane) {
        return paneManager == null ? pane : paneManager.pageNumberForPaneNumber(pane, orientation());
    }

    /** Slots are the strip's positions: panes when they lie side by side, else pages. */
    private int numberOfSlots() {
        // E.g. three pages with 2, 1 and 3 panes have six slots side by side but three below one
        // another.
        return panesBelowOneAnother() ? numberOfPages : numberOfPanes();
    }

    private int firstSlotOfPage(int page) {
        // With those counts, page 2 starts at slot 3 side by side.
        return panesBelowOneAnother() ? page : firstPaneOfPage(page);
    }

    private int lastSlotOfPage(int page) {
        // Page 2 then ends at slot 5 side by side; below one another a page is a single slot.
        return panesBelowOneAnother() ? page : firstPaneOfPage(page) + panesOfPage(page) - 1;
    }

    private int pageOfSlot(int slot) {
        return panesBelowOneAnother() ? slot : pageOfPane(slot);
    }

    /**
     * Cancels first so two animations never drive the strip at once.
     */
    private void goToSlot(final int slot, boolean animated) {
        cancelAnimation();
        int w = getWidth();
        // Jumps when not animated, when there is no width, or when already exactly there; settle
        // still runs so the position and loaded pages update.
        if (!animated || w == 0 || slot == currentSlot && stripX == slot * w) {
            stripScrollTo(slot * w);
            settle(slot);
            return;
        }
        // A long way is not scrolled page by page: start from the target's neighbour, with the
        // target and its neighbours already loading.
        if (Math.abs(slot - stripX / w) > 1) {
            // E.g. from slot 1 to 6: the strip jumps to slot 5 and animates one width, while
            // updateWindow starts loading page 6 and its neighbours.
            stripScrollTo((slot > currentSlot ? slot - 1 : slot + 1) * w);
            updateWindow(pageOfSlot(slot));
        }
        // Starts from the current stripX, so a released drag glides on from where it was let go.
        animator = ValueAnimator.ofFloat(stripX, slot * w);
        animator.setDuration(300);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                stripScrollTo((Float) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // Android calls onAnimationEnd after a cancel too, so the flag stops a cancelled
            // animation from settling.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animator = null;
                if (!cancelled) {
                    settle(slot);
                }
            }
        });
        animator.start();
    }

    /** Scrolls the current page (panes below one another) to one of its panes. */
    private void animatePaneInPage(final int index) {
        cancelAnimation();
        // The page and the target are fixed now, because the current page can change before the
        // animation ends.
        final PageSlot slot = slotForPage(pageNumber);
        final int page = pageNumber;
        final int target = clamp(index, 0, panesOfPage(page) - 1);
        // Without a loaded view the position is set at once; webViewDidFinishLoad scrolls to the
        // pane when the page arrives.
        if (slot == null || !slot.loaded || getHeight() == 0) {
            setPosition(page, firstPaneOfPage(page) + target, false);
            return;
        }
        animator = ValueAnimator.ofInt(slot.view.getScrollY(), target * getHeight());
        animator.setDuration(300);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                slot.view.scrollTo(0, (Integer) animation.getAnimatedValue());
                updateFractions();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animator = null;
                // If another page became current meanwhile, the end of this scroll changes
                // nothing.
                if (!cancelled && page == pageNumber) {
                    setPosition(page, firstPaneOfPage(page) + target, false);
                }
            }
        });
        animator.start();
    }

    private void cancelAnimation() {
        if (animator != null) {
            // Cleared before cancelling, so the end callback that cancel triggers finds animator
            // already null.
            ValueAnimator running = animator;
            animator = null;
            running.cancel();
        }
    }

    /** Rests on the slot: its page (and pane) become the current ones. */
    private void settle(int slot) {
        int count = numberOfSlots();
        // No slots means no pages, so the position becomes -1.
        if (count == 0) {
            setPosition(-1, -1, false);
            return;
        }
        // Clamped so an edge fling past the first or last slot settles on it.
        slot = clamp(slot, 0, count - 1);
        currentSlot = slot;
        stripScrollTo(slot * getWidth());
        int page = pageOfSlot(slot);
        int pane = slot;
        if (panesBelowOneAnother()) {
            // The pane in the page is the pending request if this is the requested page, else the
            // same pane if the page did not change, else the first.
            int inPage = page == pendingPage ? pendingPaneInPage : page == pageNumber ? currentPaneInPage : 0;
            pane = firstPaneOfPage(page) + clamp(inPage, 0, panesOfPage(page) - 1);
        }
        pendingPage = -1;
        setPosition(page, pane, false);
    }

    /** Makes the page and pane current, loads the pages around it and tells the observers. */
    private void setPosition(int page, int pane, boolean notifyAnyway) {
        // notifyAnyway forces notifications even when the numbers stay the same, as for a new data
        // source.
        boolean pageChanged = notifyAnyway || page != pageNumber;
        boolean paneChanged = notifyAnyway || pane != paneNumber;
        if (pageChanged) {
            // The pageNumber notification wraps the paneNumber one, so observers of either see
            // both values already updated.
            willChangeValueForKey("pageNumber");
        }
        if (paneChanged) {
            willChangeValueForKey("paneNumber");
        }
        pageNumber = page;
        paneNumber = pane;
        // Counted from the page's first pane; no page gives 0.
        currentPaneInPage = page >= 0 ? Math.max(0, pane - firstPaneOfPage(page)) : 0;
        if (page >= 0) {
            // Slot follows from the pane's layout: the page when panes are below one another, the
            // pane itself when they are side by side.
            currentSlot = panesBelowOneAnother() ? page : pane;
        }
        // Runs before slotForPage so that the page has a slot if it is in range.
        updateWindow(page);
        PageSlot slot = slotForPage(page);
        if (slot != null && panesBelowOneAnother()) {
            slot.paneInPage = currentPaneInPage;
            if (slot.loaded) {
                // Only a loaded view can be scrolled; an unloaded one keeps paneInPage for
                // webViewDidFinishLoad.
                slot.view.scrollTo(0, currentPaneInPage * getHeight());
            }
        }
        updateFractions();
        if (paneChanged) {
            didChangeValueForKey("paneNumber");
        }
        if (pageChanged) {
            didChangeValueForKey("pageNumber");
        }
        // The navigator is updated after every position change.
        syncNavigator();
    }

    /** After pane counts change, stays on the same page and pane of it. */
    private void repositionAfterPaneChange() {
        if (numberOfPages == 0) {
            return;
        }
        cancelAnimation();
        // With no current page, the first page is used.
        int page = Math.max(pageNumber, 0);
        // The pane index is kept but clamped to the new count, e.g. pane index 3 on a page that
        // now has two panes becomes 1.
        int pane = firstPaneOfPage(page) + clamp(currentPaneInPage, 0, panesOfPage(page) - 1);
        currentSlot = panesBelowOneAnother() ? page : pane;
        stripScrollTo(currentSlot * getWidth());
        setPosition(page, pane, false);
    }

    private void stripScrollTo(float x) {
        int w = getWidth();
        // Clamped to the strip's length, e.g. five slots at 1080 give 0 to 4320.
        x = Math.max(0, Math.min(x, Math.max(0, numberOfSlots() - 1) * w));
        stripX = x;
        if (strip != null) {
            strip.scrollTo(Math.round(x), 0);
        }
        // Every scroll repositions the page views and updates the fractions.
        positionPageViews();
        updateFractions();
    }

    /** Works out the fractional page and pane from the scroll position and tells the observers. */
    private void updateFractions() {
        float pane = 0, page = 0;
        int w = getWidth();
        if (numberOfPages > 0) {
            // With no width, the current slot is used as the position.
            float slot = w > 0 ? stripX / w : currentSlot;
            if (!panesBelowOneAnother()) {
                pane = slot;
                // E.g. side by side at slot 4.5, where page 1 has four panes starting at 3: page =
                // 1 + (4.5 - 3) / 4 = 1.375.
                int p = pageOfPane(clamp((int) Math.floor(slot), 0, numberOfPanes() - 1));
                page = p + (slot - firstPaneOfPage(p)) / panesOfPage(p);
            } else {
                // Below one another the pane runs between the two pages' shown panes, e.g. page 2
                // showing pane 5 and page 3 starting at 7, at slot 2.5, gives 5 + 0.5 × 2 = 6.
                int p = clamp((int) Math.floor(slot), 0, numberOfPages - 1);
                float here = firstPaneOfPage(p) + paneOffsetInPage(p);
                float next = p + 1 < numberOfPages ? firstPaneOfPage(p + 1) + paneOffsetInPage(p + 1) : here;
                pane = here + (slot - p) * (next - here);
                page = slot;
            }
        }
        // Observers are told only when a value actually changes.
        if (pane != fractionalPaneNumber) {
            willChangeValueForKey("fractionalPaneNumber");
            fractionalPaneNumber = pane;
            didChangeValueForKey("fractionalPaneNumber");
        }
        if (page != fractionalPageNumber) {
            willChangeValueForKey("fractionalPageNumber");
            fractionalPageNumber = page;
            didChangeValueForKey("fractionalPageNumber");
        }
    }

    /** How far down its panes the page is scrolled (panes below one another). */
    private float paneOffsetInPage(int page) {
        PageSlot slot = slotForPage(page);
        if (slot == null || !slot.loaded || getHeight() == 0) {
            // Without a loaded view the current page counts as at its recorded pane and other
            // pages as at the top.
            return page == pageNumber ? currentPaneInPage : 0;
        }
        return slot.view.getScrollY() / (float) getHeight();
    }

    /** Puts each page's web view where its page is in the strip. A page with panes side by side keeps its view in sight and scrolls the content instead. */
    private void positionPageViews() {
        int w = getWidth(), h = getHeight();
        for (PageSlot slot : slots) {
            // Free slots and pages no longer in range are hidden.
            if (slot.page < 0 || slot.page >= numberOfPages) {
                slot.view.setVisibility(INVISIBLE);
                continue;
            }
            slot.view.setVisibility(VISIBLE);
            int first = firstSlotOfPage(slot.page), last = lastSlotOfPage(slot.page);
            // The view's x is clamped between the page's first and last slot positions, e.g. slots
            // 3 to 5 at width 1000 with stripX 3400 give x 3400, and 5800 gives 5000.
            int x = Math.round(Math.max(first * w, Math.min(stripX, last * w)));
            // Laid out again only when moved or resized.
            if (slot.view.getLeft() != x || slot.view.getWidth() != w || slot.view.getHeight() != h) {
                slot.view.layout(x, 0, x + w, h);
            }
            // The content scroll makes up the rest: in the 3400 example the view's content is
            // scrolled 400 px.
            if (last > first && slot.view.getScrollX() != x - first * w) {
                slot.view.scrollTo(x - first * w, slot.view.getScrollY());
            }
        }
    }

    /** Holds the page and its neighbours in web views, reusing the views of pages further away. */
    private void updateWindow(int page) {
        if (page < 0 || numberOfPages == 0) {
            // With no page, every slot is freed and there is no main view.
            for (PageSlot slot : slots) {
                releaseSlot(slot);
            }
            setMainView(null, -1);
            return;
        }
        for (PageSlot slot : slots) {
            // Pages more than one away are freed first so their views can be reused below.
            if (slot.page >= 0 && Math.abs(slot.page - page) > 1) {
                releaseSlot(slot);
            }
        }
        // The current page is set up first, then the next, then the previous.
        for (int wanted : new int[]{page, page + 1, page - 1}) {
            if (wanted >= 0 && wanted < numberOfPages && slotForPage(wanted) == null) {
                PageSlot slot = freeSlot();
                slot.page = wanted;
                // A requested page opens straight at its requested pane.
                slot.paneInPage = wanted == pendingPage ? pendingPaneInPage : 0;
                loadPage(slot);
            }
        }
        // The current page's view becomes the main view.
        setMainView(slotForPage(page).view, page);
        positionPageViews();
    }

    /** Makes the view the current page's; event 1 << 25 tells of a new view or a view given another page. */
    private void setMainView(WebView view, int page) {
        // Only a new view, or the same view given another page, counts as a change.
        if (view != mainWebView || page != mainPage) {
            mainWebView = view;
            currentPageView = view;
            mainPage = page;
            if (view != null) {
                // Nothing is sent when the main view is cleared.
                events.sendActionsForControlEvents(EVENT_PAGE_VIEW_READY, view);
            }
        }
    }

    private PageSlot freeSlot() {
        // A free slot is reused before any new web view is made.
        for (PageSlot slot : slots) {
            if (slot.page < 0) {
                return slot;
            }
        }
        PageSlot slot = new PageSlot(createWebView());
        slots.add(slot);
        // New page views go into the strip and are placed by positionPageViews.
        strip.addView(slot.view);
        return slot;
    }

    private void releaseSlot(PageSlot slot) {
        // Slots that are already free, and null, are left alone.
        if (slot != null && slot.page >= 0) {
            slot.page = -1;
            slot.url = null;
            // The bump cancels pending reads, measurements and snapshot steps for the old page.
            slot.generation++;
            slot.loaded = false;
            slot.pendingScripts.clear();
            slot.view.stopLoading();
            slot.view.setVisibility(INVISIBLE);
        }
    }

    private PageSlot slotForPage(int page) {
        for (PageSlot slot : slots) {
            // Free slots (-1) never match, even when asked for page -1.
            if (slot.page == page && page >= 0) {
                return slot;
            }
        }
        return null;
    }

    private PageSlot slotForView(WebView view) {
        // Also finds the snapshot view, so its load callbacks reach the snapshot code.
        for (PageSlot slot : allSlots()) {
            if (slot.view == view) {
                return slot;
            }
        }
        return null;
    }

    private ArrayList<PageSlot> allSlots() {
        // A copy, so callers can loop over it while slots change.
        ArrayList<PageSlot> all = new ArrayList<PageSlot>(slots);
        if (snapshotSlot != null) {
            all.add(snapshotSlot);
        }
        return all;
    }

    private WebView createWebView() {
        WebView view = new WebView(getContext());
        view.setDelegate(this);
        // Panes below one another are shown by scrolling the view, so it must scroll whatever
        // scrollEnabled says.
        view.setScrollEnabled(scrollEnabled || panesBelowOneAnother());
        // Views made after a font change get the current text scale.
        view.getSettings().setTextZoom(Math.round(fontSize * 100));
        view.setBackgroundColor(backgroundColor);
        applyStorage(view);
        return view;
    }

    private void applyStorage(WebView view) {
        if (storagePath != null) {
            // Local storage and databases are only turned on when a path is set.
            view.setLocalStorageEnabled(true);
            view.setDatabaseStorageEnabled(true, storagePath);
        }
    }

    private void applyScrollEnabled() {
        for (PageSlot slot : slots) {
            slot.view.setScrollEnabled(scrollEnabled || panesBelowOneAnother());
        }
    }

    /**
     * Reads the page's HTML (files at once, other URLs off the main thread), lets the load event
     * targets change it, then loads it with the page URL as base.
     */
    private void loadPage(final PageSlot slot) {
        // The new generation is captured so a read that finishes after the slot moves on is
        // dropped by showPage.
        final int generation = ++slot.generation;
        final URL url = dataSource != null ? dataSource.urlForPageNumber(slot.page) : null;
        slot.url = url;
        slot.loaded = false;
        slot.pendingScripts.clear();
        // File URLs, and a null URL, are read at once on the main thread.
        if (url == null || "file".equals(url.getProtocol())) {
            showPage(slot, generation, DataUtils.dataWithContentsOfURL(url));
            return;
        }
        // Other URLs are read on the shared thread and the result is posted back to the main
        // thread.
        pageReader().execute(new Runnable() {
            @Override
            public void run() {
                final byte[] data = DataUtils.dataWithContentsOfURL(url);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showPage(slot, generation, data);
                    }
                });
            }
        });
    }

    private void showPage(PageSlot slot, int generation, byte[] data) {
        // Drops the result if the control is destroyed or the slot was reused or freed meanwhile.
        if (destroyed || slot.generation != generation || slot.page < 0) {
            return;
        }
        // Read as UTF-8; no data gives an empty page.
        StringBuilder html = new StringBuilder(data != null ? new String(data, Charset.forName("UTF-8")) : "");
        // A neighbour or snapshot page is a background load; only the current page's is
        // foreground.
        boolean background = slot.page != pageNumber || slot == snapshotSlot;
        events.sendActionsForControlEvents(background ? EVENT_LOAD_BACKGROUND : EVENT_LOAD_FOREGROUND, html);
        // A target's work during the event may have reloaded or freed the slot, in which case this
        // load is skipped.
        if (slot.generation == generation) {
            // The page URL serves as base, so relative links and resources resolve against it.
            slot.view.loadHTMLString(html.toString(), slot.url);
        }
    }

    /** Measures the page's content in its view and gives the size to the pane manager. */
    private void measureContent(final PageSlot slot, final Runnable then) {
        // Captured so a reply for a page the slot no longer holds is ignored.
        final int generation = slot.generation;
        final int page = slot.page;
        slot.view.evaluateJavaScriptFromString(CONTENT_SIZE_SCRIPT, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                if (slot.generation != generation || destroyed) {
                    return;
                }
                Size content = parseContentSize(value, slot.view.getWidth());
                // Needs a pane manager and a laid-out control to give the size to.
                if (content != null && paneManager != null && getWidth() > 0) {
                    int orientation = orientation();
                    int before = paneManager.numberOfPanesForPageNumber(page, orientation);
                    paneManager.setContentSizeForPageNumber(content, page, orientation);
                    // Repositions only when the page's pane count actually changed.
                    if (paneManager.numberOfPanesForPageNumber(page, orientation) != before) {
                        repositionAfterPaneChange();
                    }
                }
                // The follow-up runs even when the size could not be read, so the snapshot chain
                // still goes on.
                if (then != null) {
                    then.run();
                }
            }
        });
    }

    /** "scrollWidth,scrollHeight,innerWidth" in CSS pixels, as view pixels. */
    static Size parseContentSize(String value, int viewWidth) {
        if (value == null) {
            return null;
        }
        // Quotes are stripped, so a value wrapped as a quoted string parses the same.
        String[] parts = value.replace("\"", "").split(",");
        try {
            float cssWidth = Float.parseFloat(parts[2]);
            // Scale is view pixels per CSS pixel, e.g. "980,3000,360" in a 1080-wide view gives 3
            // and a size of 2940×9000.
            float scale = cssWidth > 0 && viewWidth > 0 ? viewWidth / cssWidth : 1;
            return new Size(Float.parseFloat(parts[0]) * scale, Float.parseFloat(parts[1]) * scale);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private void updatePaneSize() {
        // Skipped until the control has a size.
        if (paneManager != null && getWidth() > 0 && getHeight() > 0) {
            paneManager.setPaneSize(new Size(getWidth(), getHeight()), fontSize);
        }
    }

    private void syncNavigator() {
        if (navigator != null) {
            // The whole state is pushed on every sync, not only what changed.
            navigator.setDataSource(dataSource);
            navigator.setPaneManager(paneManager);
            navigator.setPageOrientation(orientation());
            navigator.setNumberOfPages(numberOfPages);
            navigator.setNumberOfPanes(numberOfPanes());
            // Pane -1 (no pages) is not sent.
            if (paneNumber >= 0) {
                navigator.setPaneNumber(paneNumber);
            }
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    /**
     * Synchronized so that two first calls still make only one executor; the thread is a daemon
     * and does not keep the process alive.
     */
    private static synchronized ExecutorService pageReader() {
        if (pageReader == null) {
            pageReader = Executors.newSingleThreadExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "PagedDocControlEx");
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        return pageReader;
    }
}
