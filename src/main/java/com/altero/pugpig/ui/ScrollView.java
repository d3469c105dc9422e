/*
 * Scrolls children that are laid out in content coordinates over a content area whose size is
 * stored separately. Touches go through dispatchTouchEvent to a GestureDetector first: a drag
 * moves the offset within limits, and a fling hands over to an OverScroller, which computeScroll
 * follows frame by frame. Two flags, _dragging and _decelerating, are shared by the touch code and
 * the scroll code. Their transitions drive interception, so that children lose the gesture once a
 * drag begins, and they drive the delegate calls. Every offset change, from any source, reaches
 * the delegate through onScrollChanged.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.OverScroller;

/**
 * A view that scrolls, on both axes, over children placed at absolute positions (their left and
 * top margins, as ViewUtils sets them). The scrollable area is contentSize; the content offset is
 * the view's own scroll position. Drags and flings scroll within the content; the delegate hears
 * of every offset change and of the start and end of dragging and decelerating.
 */
public class ScrollView extends ViewGroup {

    private ScrollViewDelegate _delegate;
    /**
     * Kept as floats and rounded only when limits or measured sizes are worked out.
     */
    private float _contentWidth, _contentHeight;
    private final OverScroller _scroller;
    private final GestureDetector _gestures;
    /**
     * _dragging is set by beginDragging and cleared by a fling or by the end of the touch.
     * _decelerating is set by a fling and cleared once by endDecelerating.
     */
    private boolean _dragging, _decelerating;

    public ScrollView(Context context) {
        this(context, null);
    }

    public ScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _scroller = new OverScroller(context);
        _gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A touch stops a fling; that touch only stops it, it does not reach the children.
                if (!_scroller.isFinished()) {
                    // The order gives the delegate didEndDecelerating and then willBeginDragging.
                    // Setting _dragging makes the next interception steal the touch from the
                    // children.
                    _scroller.forceFinished(true);
                    endDecelerating();
                    beginDragging();
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // When content fits the view on both axes, no drag starts, so the children keep
                // the whole gesture.
                if (!canScroll()) {
                    return false;
                }
                if (!_dragging) {
                    beginDragging();
                }
                // dx and dy are the distance since the last event, positive when the finger moves
                // left or up, so they add to the offset. For example, with scrollX at 100 and dx
                // of 12.4, the new value is 112; with maxOffsetX at 110 it clamps to 110.
                scrollTo(clamp(getScrollX() + Math.round(dx), maxOffsetX()), clamp(getScrollY() + Math.round(dy), maxOffsetY()));
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                // Only a fling that ends a drag this view began is handled; otherwise the fling is
                // ignored.
                if (!_dragging) {
                    return false;
                }
                // Clearing _dragging here stops dispatchTouchEvent from reporting a second end of
                // dragging on the same UP. The delegate hears didEndDragging(true) and then
                // willBeginDecelerating.
                _dragging = false;
                if (_delegate != null) _delegate.scrollViewDidEndDragging(ScrollView.this, true);
                _decelerating = true;
                if (_delegate != null) _delegate.scrollViewWillBeginDecelerating(ScrollView.this);
                // The velocities are negated because the finger moves opposite to the offset. Each
                // upper bound is never below the current offset, so an offset beyond the content,
                // as setContentOffset can leave it, is still a valid start point.
                _scroller.fling(getScrollX(), getScrollY(), -Math.round(vx), -Math.round(vy),
                        0, Math.max(getScrollX(), maxOffsetX()), 0, Math.max(getScrollY(), maxOffsetY()));
                // This starts the frame loop that computeScroll keeps going.
                postInvalidateOnAnimation();
                return true;
            }
        });
        // A long press would stop the detector reporting scrolls.
        _gestures.setIsLongpressEnabled(false);
    }

    public void setDelegate(ScrollViewDelegate delegate) {
        _delegate = delegate;
    }

    /** The size of the area the children occupy, which may exceed the view's own size. */
    public void setContentSize(Size contentSize) {
        // Only stores the size. The current offset is not clamped; the new limits apply from the
        // next drag or fling.
        _contentWidth = contentSize.width;
        _contentHeight = contentSize.height;
    }

    public Size contentSize() {
        // A new Size each call, so changing it leaves the view unchanged.
        return new Size(_contentWidth, _contentHeight);
    }

    /** Scrolls at once (without limits) so the given content point is at the view's top left. */
    public void setContentOffset(Point contentOffset) {
        // Stopping the fling first keeps computeScroll from moving the offset back onto the
        // fling's path.
        _scroller.forceFinished(true);
        scrollTo(Math.round(contentOffset.x), Math.round(contentOffset.y));
    }

    public Point contentOffset() {
        return new Point(getScrollX(), getScrollY());
    }

    public int numberOfSubviews() {
        return getChildCount();
    }

    public View subviewAtIndex(int index) {
        return getChildAt(index);
    }

    private int maxOffsetX() {
        // For example, a content width of 1000.4 rounds to 1000; in an 800-pixel view that gives
        // 200. Content narrower than the view gives 0.
        return Math.max(0, Math.round(_contentWidth) - getWidth());
    }

    private int maxOffsetY() {
        return Math.max(0, Math.round(_contentHeight) - getHeight());
    }

    private boolean canScroll() {
        // Room on either axis is enough; onScroll then moves both axes, but the clamp holds an
        // axis with no room at 0.
        return maxOffsetX() > 0 || maxOffsetY() > 0;
    }

    private static int clamp(int value, int max) {
        return Math.max(0, Math.min(value, max));
    }

    private void beginDragging() {
        _dragging = true;
        // Stops ancestors from intercepting the rest of this gesture.
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        if (_delegate != null) _delegate.scrollViewWillBeginDragging(this);
    }

    private void endDecelerating() {
        // computeScroll calls this on every frame once the scroller is done, so the guard makes
        // didEndDecelerating fire once per fling.
        if (_decelerating) {
            _decelerating = false;
            if (_delegate != null) _delegate.scrollViewDidEndDecelerating(this);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every event exactly once, whoever ends up handling it.
        _gestures.onTouchEvent(ev);
        // The detector has already run, so a fling detected on this UP has cleared _dragging. Only
        // a drag that ends without a fling is reported here, with decelerate false.
        int action = ev.getActionMasked();
        boolean handled = super.dispatchTouchEvent(ev);
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && _dragging) {
            _dragging = false;
            if (_delegate != null) _delegate.scrollViewDidEndDragging(this, false);
        }
        // Returning true while dragging keeps events coming even when neither a child nor
        // onTouchEvent claimed the touch.
        return handled || _dragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once a drag has begun the children get a cancel and the scroll view takes the gesture.
        return _dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Claiming the touch whenever scrolling is possible keeps later events arriving after a
        // DOWN that no child took.
        return canScroll() || _dragging;
    }

    @Override
    public void computeScroll() {
        // Each step of the fling goes through scrollTo, so the delegate hears every frame through
        // onScrollChanged.
        if (_scroller.computeScrollOffset()) {
            scrollTo(_scroller.getCurrX(), _scroller.getCurrY());
            postInvalidateOnAnimation();
        } else {
            endDecelerating();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // This fires for drags, flings and setContentOffset alike.
        if (_delegate != null) _delegate.scrollViewDidScroll(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An unspecified mode takes the content size. AT_MOST and EXACTLY both take the given
        // size.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Math.round(_contentWidth) : MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Math.round(_contentHeight) : MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                LayoutParams lp = child.getLayoutParams();
                child.measure(childSpec(lp.width, width), childSpec(lp.height, height));
            }
        }
    }

    /**
     * For example, a size of 120 gives EXACTLY 120, and MATCH_PARENT gives exactly this view's
     * measured size. WRAP_CONTENT is left unspecified, so a child takes its natural size,
     * unbounded by the scroll view.
     */
    private static int childSpec(int size, int parentSize) {
        if (size >= 0) return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
        if (size == LayoutParams.MATCH_PARENT) return MeasureSpec.makeMeasureSpec(parentSize, MeasureSpec.EXACTLY);
        return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            // Fixed sizes come from the params, so a child measured elsewhere keeps its frame.
            int w = lp.width >= 0 ? lp.width : lp.width == LayoutParams.MATCH_PARENT ? r - l : child.getMeasuredWidth();
            int h = lp.height >= 0 ? lp.height : lp.height == LayoutParams.MATCH_PARENT ? b - t : child.getMeasuredHeight();
            // Children are placed in content coordinates; the scroll offset shifts them only when
            // drawn.
            int left = getPaddingLeft() + lp.leftMargin, top = getPaddingTop() + lp.topMargin;
            child.layout(left, top, left + w, top + h);
        }
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // onLayout casts to MarginLayoutParams, so any other params must go through
        // generateLayoutParams.
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        if (p instanceof MarginLayoutParams) {
            return new MarginLayoutParams((MarginLayoutParams) p);
        }
        MarginLayoutParams lp = new MarginLayoutParams(p);
        // Carries AbsoluteLayout x and y into the margins, so such children keep their positions.
        if (p instanceof AbsoluteLayout.LayoutParams) {
            lp.leftMargin = ((AbsoluteLayout.LayoutParams) p).x;
            lp.topMargin = ((AbsoluteLayout.LayoutParams) p).y;
        }
        return lp;
    }
}
