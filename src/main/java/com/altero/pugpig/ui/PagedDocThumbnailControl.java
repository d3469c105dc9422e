/*
 * A sideways strip of page snapshots whose one piece of scroll state is the pixel offset. Thumb n
 * sits in the middle when the offset equals n times the spacing. Every offset change passes
 * through setOffset, which clamps it to the scroll range and tells observers. A drag moves the
 * offset directly, while a fling runs the OverScroller, which computeScroll reads each frame
 * before snapToNearest eases the strip to the nearest thumb. The content setters call
 * contentChanged to clamp the selection and offset again. A tap maps its x back to a thumb and
 * sends the linked page control to that thumb's pane.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.util.Observable;

import java.util.ArrayList;

/**
 * A strip of page thumbnails (the pane manager's snapshots) that scrolls sideways, one thumb per
 * page, or per pane when all panes are shown. The thumb at the middle of the strip is the
 * position; a tap on a thumb takes the linked page control there. Observable key:
 * fractionalThumbNumber (the scroll position in thumbs).
 */
public class PagedDocThumbnailControl extends View implements Observable {

    /**
     * Takes the Observable calls that this class passes on, and sends the fractionalThumbNumber
     * notices raised in setOffset.
     */
    private final Observable.ObservationManager observers = new Observable.ObservationManager(this);
    /**
     * Extra detectors added through addGestureListener; each one sees every touch before the
     * strip's own detector, and their results are ignored.
     */
    private final ArrayList<GestureDetector> gestureDetectors = new ArrayList<GestureDetector>();
    private final GestureDetector scrollDetector;
    private final OverScroller scroller;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private PagedDocControlEx pageControl;

    private DocumentDataSource dataSource;
    private DocumentPaneManagement paneManager;
    private int numberOfPages;
    private int numberOfPanes;
    private int paneNumber;
    private int thumbNumber;
    /**
     * Starts at 2, which setPageOrientation calls portrait, so thumbSize uses portraitSize until
     * the orientation changes.
     */
    private int pageOrientation = 2;
    private boolean showAllPanes;
    private boolean showReflection;
    private boolean snapEnabled = true;
    private Size portraitSize;
    private Size landscapeSize;
    private float separation;
    private EdgeInsets pageBorders;
    private int pageBorderColor;
    /** Scroll position in pixels: thumb n is in the middle at n times the thumb spacing. */
    private float offset;
    /**
     * Set by onFling and cleared on the next down or when the fling ends; while it is set,
     * onTouchEvent does not snap on lift, so the snap waits for computeScroll.
     */
    private boolean flinging;
    /** Whether the current thumb is outlined. */
    boolean highlightsCurrentThumb = true;

    public PagedDocThumbnailControl(Context context) {
        super(context);
        scroller = new OverScroller(context);
        scrollDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Stops any running fling or snap so the finger takes hold of the strip where it
                // is; returning true lets the detector go on to report scrolls and flings.
                scroller.forceFinished(true);
                flinging = false;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (getParent() != null) {
                    // Keeps an ancestor from taking the rest of the touch stream once a drag has
                    // begun.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                // distanceX is the old x minus the new x, so dragging left gives a positive value
                // and brings later thumbs toward the middle.
                setOffset(offset + distanceX);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                flinging = true;
                // The velocity is negated because the offset grows as the content moves left; the
                // x range 0..maxOffset with no overscroll keeps the fling inside the strip.
                scroller.fling(Math.round(offset), 0, Math.round(-velocityX), 0, 0, Math.round(maxOffset()), 0, 0);
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // This fires only once a tap is known not to be a double tap; a tap in a gap or
                // off the strip gives -1 and is not consumed.
                int thumb = thumbNumberAt(e.getX(), e.getY());
                if (thumb >= 0) {
                    thumbTapped(thumb);
                }
                return thumb >= 0;
            }
        });
    }

    void setPageControl(PagedDocControlEx control) {
        pageControl = control;
    }

    /** A tapped thumb takes the page control to its page (or pane). */
    void thumbTapped(int thumb) {
        // The thumb is selected without scrolling; in page mode the pane manager turns the page
        // into the pane given to the page control.
        setThumbNumber(thumb);
        if (pageControl != null) {
            pageControl.setPaneNumber(paneNumberForThumbNumber(thumb), true);
        }
    }

    // ----- contents -----

    public void setDataSource(DocumentDataSource dataSource) {
        this.dataSource = dataSource;
        invalidate();
    }

    public void setPaneManager(DocumentPaneManagement paneManager) {
        this.paneManager = paneManager;
        invalidate();
    }

    public void setNumberOfPages(int numberOfPages) {
        // Negative counts become 0; contentChanged then clamps the thumb and offset, because the
        // count sets maxOffset.
        this.numberOfPages = Math.max(0, numberOfPages);
        contentChanged();
    }

    public void setNumberOfPanes(int numberOfPanes) {
        this.numberOfPanes = Math.max(0, numberOfPanes);
        contentChanged();
    }

    /** 1 for landscape, 2 for portrait: picks the thumb size and the snapshots. */
    public void setPageOrientation(int orientation) {
        if (orientation != pageOrientation) {
            pageOrientation = orientation;
            contentChanged();
        }
    }

    public void setShowAllPanes(boolean showAllPanes) {
        if (showAllPanes != this.showAllPanes) {
            // The pane is kept before the switch because thumb indexes change meaning. For
            // example, pane 5 on page 2 is thumb 5 with all panes shown and thumb 2 otherwise, and
            // setPaneNumber recomputes and recentres it.
            int pane = paneNumber;
            this.showAllPanes = showAllPanes;
            contentChanged();
            setPaneNumber(pane);
        }
    }

    public boolean showAllPanes() {
        return showAllPanes;
    }

    public void setShowReflection(boolean showReflection) {
        this.showReflection = showReflection;
        invalidate();
    }

    public boolean showReflection() {
        return showReflection;
    }

    /** Whether the strip comes to rest with a thumb in the middle. */
    public void setSnapEnabled(boolean snapEnabled) {
        this.snapEnabled = snapEnabled;
    }

    public boolean isSnapEnabled() {
        return snapEnabled;
    }

    /** Gap between thumbs. */
    public void setPageSeparation(float separation) {
        this.separation = Math.max(0, separation);
        contentChanged();
    }

    public void setPortraitSize(Size size) {
        portraitSize = size;
        contentChanged();
    }

    public void setLandscapeSize(Size size) {
        landscapeSize = size;
        contentChanged();
    }

    public void setPageBorders(EdgeInsets borders) {
        pageBorders = borders;
        invalidate();
    }

    public void setPageBorderColor(int color) {
        pageBorderColor = color;
        invalidate();
    }

    public void setHidden(boolean hidden) {
        setVisibility(hidden ? INVISIBLE : VISIBLE);
    }

    /** Lets the pane manager drop the snapshots it holds in memory; they are read again when drawn. */
    public void releaseMemory() {
        if (paneManager != null) {
            paneManager.releaseMemory();
        }
        invalidate();
    }

    /** The listener sees every touch on the strip. */
    public void addGestureListener(GestureDetector.SimpleOnGestureListener listener) {
        gestureDetectors.add(new GestureDetector(getContext(), listener));
    }

    // ----- position -----

    public int numberOfThumbs() {
        return showAllPanes ? numberOfPanes : numberOfPages;
    }

    public int thumbNumber() {
        return thumbNumber;
    }

    /** Selects the thumb without scrolling. */
    public void setThumbNumber(int thumb) {
        // With no thumbs, the min gives -1 and the max lifts it to 0; the offset is left alone, so
        // the selected thumb may sit away from the middle.
        thumbNumber = Math.max(0, Math.min(thumb, numberOfThumbs() - 1));
        paneNumber = paneNumberForThumbNumber(thumbNumber);
        invalidate();
    }

    public int paneNumber() {
        return paneNumber;
    }

    /** Selects the pane's thumb and scrolls it to the middle. */
    public void setPaneNumber(int pane) {
        paneNumber = Math.max(0, pane);
        // In page mode the thumb is the page that holds the pane, clamped to the thumbs there are.
        thumbNumber = Math.max(0, Math.min(showAllPanes ? paneNumber : pageOfPane(paneNumber), numberOfThumbs() - 1));
        repositionContent();
    }

    public int paneNumberForThumbNumber(int thumb) {
        // With no pane manager, pages and panes are counted one to one.
        if (showAllPanes || paneManager == null) {
            return thumb;
        }
        return paneManager.paneNumberForPageNumber(thumb, pageOrientation);
    }

    /** Scrolls the current thumb to the middle at once. */
    public void repositionContent() {
        scroller.forceFinished(true);
        // By thumbRect, an offset of thumb times spacing puts that thumb's centre at the view's
        // centre.
        setOffset(thumbNumber * spacing());
    }

    public float fractionalThumbNumber() {
        float spacing = spacing();
        // Spacing is 0 when the thumb has no width and there is no gap, for example at zero
        // height; the whole thumb number stands in then.
        return spacing > 0 ? offset / spacing : thumbNumber;
    }

    /** The scroll position in pages. */
    public float fractionalPageNumber() {
        float thumb = fractionalThumbNumber();
        if (!showAllPanes || paneManager == null) {
            return thumb;
        }
        // With all panes shown, the thumb position becomes the page plus the fraction of its panes
        // passed. For example, if the page's pane number is 10 and it has 4 panes, thumb 11.5
        // gives 3 + 1.5 / 4 = 3.375; max(1, ...) avoids dividing by zero.
        int page = Math.max(0, pageOfPane((int) Math.floor(thumb)));
        int panes = Math.max(1, paneManager.numberOfPanesForPageNumber(page, pageOrientation));
        return page + (thumb - paneManager.paneNumberForPageNumber(page, pageOrientation)) / panes;
    }

    /** The middle of the thumb in view's coordinates. */
    public Point centerForThumbNumber(int thumb, View view) {
        // The rect is in this view's coordinates and may lie outside the visible width.
        RectF r = thumbRect(thumb);
        return toView(new Point(r.centerX(), r.centerY()), view);
    }

    /** The middle of the pane's thumb (or of its page's thumb) in view's coordinates. */
    public Point centerForPaneNumber(int pane, View view) {
        return centerForThumbNumber(showAllPanes ? pane : pageOfPane(pane), view);
    }

    /** The thumb under the point (in view's coordinates), or -1. */
    public int thumbNumberForPoint(Point point, View view) {
        float[] d = offsetInView(view);
        // The point is moved into this view's coordinates by subtracting this view's origin in
        // view.
        return thumbNumberAt(point.x - d[0], point.y - d[1]);
    }

    /** The current thumb's snapshot, or null. */
    public Bitmap imageForCurrentThumb() {
        return snapshotForThumb(thumbNumber);
    }

    // ----- observing -----

    @Override
    public void addObserver(Object observer, String keyPath, int options, Object context) {
        observers.addObserver(observer, keyPath, options, context);
    }

    @Override
    public void removeObserver(Object observer, String keyPath) {
        observers.removeObserver(observer, keyPath);
    }

    @Override
    public void willChangeValueForKey(String key) {
        observers.willChangeValueForKey(key);
    }

    @Override
    public void didChangeValueForKey(String key) {
        observers.didChangeValueForKey(key);
    }

    // ----- geometry and drawing -----

    /** The size of one thumb. */
    Size thumbSize() {
        // Orientation 1 takes the landscape size and anything else the portrait size. With no size
        // set, the thumb is 80% of the view height at 3:4, so a height of 200 gives 120 by 160.
        Size size = pageOrientation == 1 ? landscapeSize : portraitSize;
        if (size != null) {
            return size;
        }
        float h = getHeight() * 0.8f;
        return new Size(h * 0.75f, h);
    }

    float gap() {
        return separation;
    }

    private float spacing() {
        // The distance from one thumb's centre to the next.
        return thumbSize().width + gap();
    }

    private float maxOffset() {
        // The offset that centres the last thumb; it is 0 for zero or one thumb.
        return Math.max(0, numberOfThumbs() - 1) * spacing();
    }

    private RectF thumbRect(int thumb) {
        Size size = thumbSize();
        // For example, with a width of 1000, a thumb 120 wide, spacing 130 and offset 260, thumb 2
        // has left = 440 + 260 - 260 = 440, which is centred.
        float left = (getWidth() - size.width) / 2 + thumb * spacing() - offset;
        float top = (getHeight() - size.height) / 2;
        return new RectF(left, top, left + size.width, top + size.height);
    }

    private int thumbNumberAt(float x, float y) {
        float spacing = spacing();
        if (spacing <= 0) {
            return -1;
        }
        Size size = thumbSize();
        // This inverts thumbRect's left edge, and the floor gives a gap to the thumb on its left;
        // the contains test then rejects gaps and points above or below. With the numbers above, x
        // = 445 gives (445 + 260 - 440) / 130 ≈ 2.04, so thumb 2.
        int thumb = (int) Math.floor((x + offset - (getWidth() - size.width) / 2) / spacing);
        RectF r = thumbRect(thumb);
        return thumb >= 0 && thumb < numberOfThumbs() && r.contains(x, y) ? thumb : -1;
    }

    private Point toView(Point point, View view) {
        float[] d = offsetInView(view);
        return new Point(point.x + d[0], point.y + d[1]);
    }

    /** Where this view's origin is in view's coordinates. */
    private float[] offsetInView(View view) {
        // Null or this view needs no shift. For the direct parent, getX and getY give the position
        // including translation. Otherwise the two screen locations are subtracted.
        if (view == null || view == this) {
            return new float[]{0, 0};
        }
        if (view == getParent()) {
            return new float[]{getX(), getY()};
        }
        int[] mine = new int[2], theirs = new int[2];
        getLocationOnScreen(mine);
        view.getLocationOnScreen(theirs);
        return new float[]{mine[0] - theirs[0], mine[1] - theirs[1]};
    }

    private int pageOfPane(int pane) {
        if (paneManager == null) {
            return pane;
        }
        // A negative page from the pane manager is raised to 0.
        return Math.max(0, paneManager.pageNumberForPaneNumber(pane, pageOrientation));
    }

    private Bitmap snapshotForThumb(int thumb) {
        if (paneManager == null || thumb < 0 || thumb >= numberOfThumbs()) {
            return null;
        }
        return paneManager.snapshotForPaneNumber(paneNumberForThumbNumber(thumb), pageOrientation, 0);
    }

    private void setOffset(float newOffset) {
        // The offset is clamped to 0..maxOffset; observers hear only a real change, but the view
        // is redrawn either way.
        newOffset = Math.max(0, Math.min(newOffset, maxOffset()));
        if (newOffset != offset) {
            willChangeValueForKey("fractionalThumbNumber");
            offset = newOffset;
            didChangeValueForKey("fractionalThumbNumber");
        }
        invalidate();
    }

    private void contentChanged() {
        // Clamps the selection to the new thumb count, and passes the current offset through
        // setOffset so it is clamped to the new maxOffset.
        thumbNumber = Math.max(0, Math.min(thumbNumber, numberOfThumbs() - 1));
        setOffset(offset);
    }

    private void snapToNearest() {
        float spacing = spacing();
        if (snapEnabled && spacing > 0) {
            // The offset is rounded to the nearest whole thumb. For example, spacing 130 and
            // offset 200 give 200 / 130 ≈ 1.54, so thumb 2 and target 260, and the scroller eases
            // 60 px over 250 ms; no animation starts when the strip already rests on a thumb.
            int target = Math.round(Math.round(offset / spacing) * spacing);
            if (target != Math.round(offset)) {
                scroller.startScroll(Math.round(offset), 0, target - Math.round(offset), 0, 250);
                postInvalidateOnAnimation();
            }
        }
    }

    @Override
    public void computeScroll() {
        // Called while drawing. Each animation frame moves the offset, and the end of a fling
        // starts the snap. A snap is not flagged as flinging, so it does not trigger another snap.
        if (scroller.computeScrollOffset()) {
            setOffset(scroller.getCurrX());
            if (scroller.isFinished() && flinging) {
                flinging = false;
                snapToNearest();
            }
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        repositionContent();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true in every case keeps the whole gesture coming to this view.
        for (GestureDetector detector : gestureDetectors) {
            detector.onTouchEvent(event);
        }
        scrollDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        // The detector reports a fling on ACTION_UP before this check runs, so a lift that flings
        // skips this snap and snaps later when the fling ends.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !flinging) {
            snapToNearest();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = numberOfThumbs();
        float spacing = spacing();
        if (count == 0 || spacing <= 0) {
            return;
        }
        // Thumb n is at n times spacing in offset units, and the view spans offset ± width/2. The
        // extra thumb on each side covers thumbs that are only partly visible. For example, width
        // 1000, spacing 130 and offset 260 draw thumbs 0 to 7 of the count.
        int first = Math.max(0, (int) Math.floor((offset - getWidth() / 2f) / spacing) - 1);
        int last = Math.min(count - 1, (int) Math.ceil((offset + getWidth() / 2f) / spacing) + 1);
        for (int thumb = first; thumb <= last; thumb++) {
            drawThumb(canvas, thumb, thumbRect(thumb));
        }
    }

    private void drawThumb(Canvas canvas, int thumb, RectF r) {
        Bitmap snapshot = snapshotForThumb(thumb);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
        if (snapshot != null) {
            // A null source rect scales the whole snapshot into the thumb rect.
            canvas.drawBitmap(snapshot, null, r, paint);
            if (showReflection) {
                canvas.save();
                // Mirrors the canvas about the thumb's bottom edge so a faint copy at alpha 60
                // falls just below the thumb; the alpha is reset before later drawing.
                canvas.scale(1, -1, 0, r.bottom);
                paint.setAlpha(60);
                canvas.drawBitmap(snapshot, null, r, paint);
                paint.setAlpha(255);
                canvas.restore();
            }
        } else {
            paint.setColor(Color.LTGRAY); // shows on the white page background
            canvas.drawRect(r, paint);
            paint.setColor(Color.DKGRAY);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(Math.max(10, r.height() / 8));
            // The placeholder shows a 1-based page number; with all panes shown, the thumb is a
            // pane and is mapped to its page.
            int page = showAllPanes ? pageOfPane(thumb) : thumb;
            canvas.drawText(String.valueOf(page + 1), r.centerX(), r.centerY() + paint.getTextSize() / 3, paint);
        }
        if (pageBorders != null && pageBorderColor != 0) {
            paint.setColor(pageBorderColor);
            // Four bands are drawn outside the rect (left, right, top and bottom); the top and
            // bottom bands span the full width, so they fill the corners. A colour of 0 skips the
            // border.
            canvas.drawRect(r.left - pageBorders.left, r.top - pageBorders.top, r.left, r.bottom, paint);
            canvas.drawRect(r.right, r.top - pageBorders.top, r.right + pageBorders.right, r.bottom, paint);
            canvas.drawRect(r.left - pageBorders.left, r.top - pageBorders.top, r.right + pageBorders.right, r.top, paint);
            canvas.drawRect(r.left - pageBorders.left, r.bottom, r.right + pageBorders.right, r.bottom + pageBorders.bottom, paint);
        }
        if (highlightsCurrentThumb && thumb == thumbNumber) {
            // The outline is 2 dp wide, and never less than 2 px.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(2, getResources().getDisplayMetrics().density * 2));
            paint.setColor(Color.WHITE);
            canvas.drawRect(r, paint);
        }
    }
}
