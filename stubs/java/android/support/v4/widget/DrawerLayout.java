// Stand-in for support-v4's android.support.v4.widget.DrawerLayout, which support-v4 r7 lacks.
// A FrameLayout whose child with layout_gravity start (or left) is a drawer at the left edge that
// slides in over the other children: openDrawer/closeDrawer animate it, the content is dimmed
// while it shows and a tap there closes it, and while unlocked it can be dragged open from the
// left edge and dragged closed. Only the members the project uses are provided.
package android.support.v4.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
    public static final int LOCK_MODE_UNLOCKED = 0;
    public static final int LOCK_MODE_LOCKED_CLOSED = 1;

    private static final int STATE_IDLE = 0;
    private static final int STATE_DRAGGING = 1;
    private static final int STATE_SETTLING = 2;
    private static final int SCRIM_ALPHA = 0x99;
    private static final long SETTLE_DURATION_MS = 250;

    /** Told about the drawer's movement. */
    public interface DrawerListener {
        /** @param slideOffset 0 (closed) to 1 (open) */
        void onDrawerSlide(View drawerView, float slideOffset);

        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        /** @param newState 0 idle, 1 dragging, 2 settling */
        void onDrawerStateChanged(int newState);
    }

    private final Paint scrimPaint = new Paint();
    private final int touchSlop;
    private final int edgeSize;
    private float offset;
    private boolean opened;
    private int state = STATE_IDLE;
    private int lockMode = LOCK_MODE_UNLOCKED;
    private Drawable shadow;
    private DrawerListener listener;
    private ValueAnimator animator;
    private float downX, downY, downOffset;
    private boolean dragging;

    public DrawerLayout(Context context) {
        this(context, null);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        edgeSize = (int)(20 * getResources().getDisplayMetrics().density + 0.5f);
        // The drawer is drawn (and, from API 21, touched) above the content.
        setChildrenDrawingOrderEnabled(true);
    }

    /** Drawn beside the drawer's open edge while it shows (gravity: only start/left is used). */
    public void setDrawerShadow(Drawable shadowDrawable, int gravity) {
        shadow = shadowDrawable;
        invalidate();
    }

    public void setDrawerListener(DrawerListener listener) {
        this.listener = listener;
    }

    /** LOCK_MODE_LOCKED_CLOSED closes the drawer and stops the user dragging it. */
    public void setDrawerLockMode(int lockMode) {
        this.lockMode = lockMode;
        // Mode 2, which in support-v4 (LOCK_MODE_LOCKED_OPEN) opens the drawer and keeps it open,
        // only stops a drag here.
        if (lockMode != LOCK_MODE_UNLOCKED) {
            dragging = false;
            if (lockMode == LOCK_MODE_LOCKED_CLOSED) {
                settleTo(0);
            }
        }
    }

    /** True once the drawer has fully opened, until it has fully closed again. */
    public boolean isDrawerOpen(View drawer) {
        // The argument is ignored here, whereas support-v4 reports the given view's own state and
        // throws IllegalArgumentException for a view that is not a drawer.
        return opened;
    }

    public void openDrawer(View drawer) {
        // Any view opens the one left drawer here (closeDrawer likewise), whereas support-v4
        // throws IllegalArgumentException for a view that is not a drawer.
        settleTo(1);
    }

    public void closeDrawer(View drawer) {
        settleTo(0);
    }

    /**
     * Only a start or left child counts here; support-v4 also handles end or right drawers, which
     * here stay ordinary FrameLayout children.
     */
    private View drawer() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int gravity = ((LayoutParams)child.getLayoutParams()).gravity;
            // Gravity.START's horizontal bits are those of Gravity.LEFT.
            if (gravity != LayoutParams.UNSPECIFIED_GRAVITY && (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) {
                return child;
            }
        }
        return null;
    }

    private float drawerRight(View drawer) {
        return drawer.getRight() + drawer.getTranslationX();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        applyOffset();
    }

    /** Places the drawer for the current offset; a closed drawer is invisible. */
    private void applyOffset() {
        View drawer = drawer();
        if (drawer != null) {
            drawer.setTranslationX(-drawer.getWidth() * (1 - offset));
            int visibility = offset > 0 ? VISIBLE : INVISIBLE;
            if (drawer.getVisibility() != visibility) {
                drawer.setVisibility(visibility);
            }
            invalidate();
        }
    }

    private void setOffset(float newOffset) {
        offset = Math.max(0, Math.min(1, newOffset));
        applyOffset();
        View drawer = drawer();
        if (listener != null && drawer != null) {
            listener.onDrawerSlide(drawer, offset);
        }
    }

    /** Changes the state; on becoming idle, reports a completed open or close. */
    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            if (listener != null) {
                listener.onDrawerStateChanged(newState);
            }
        }
        View drawer = drawer();
        if (newState == STATE_IDLE && drawer != null) {
            if (offset == 1 && !opened) {
                opened = true;
                if (listener != null) {
                    listener.onDrawerOpened(drawer);
                }
            } else if (offset == 0 && opened) {
                opened = false;
                if (listener != null) {
                    listener.onDrawerClosed(drawer);
                }
            }
        }
    }

    private void stopAnimation() {
        ValueAnimator running = animator;
        animator = null;
        if (running != null) {
            running.cancel();
        }
    }

    /** Animates the drawer to offset target (0 or 1). */
    private void settleTo(final float target) {
        stopAnimation();
        if (offset == target) {
            setState(STATE_IDLE);
            return;
        }
        final ValueAnimator settle = ValueAnimator.ofFloat(offset, target);
        settle.setDuration((long)(SETTLE_DURATION_MS * Math.abs(target - offset)));
        settle.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator a) {
                if (animator == settle) {
                    setOffset((Float)a.getAnimatedValue());
                }
            }
        });
        settle.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                if (animator == settle) {
                    animator = null;
                    setOffset(target);
                    setState(STATE_IDLE);
                }
            }
        });
        animator = settle;
        setState(STATE_SETTLING);
        settle.start();
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        View drawer = drawer();
        int d = drawer != null ? indexOfChild(drawer) : -1;
        if (d < 0) {
            return i;
        }
        if (i == childCount - 1) {
            return d;
        }
        return i < d ? i : i + 1;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean isShownDrawer = offset > 0 && child == drawer();
        if (isShownDrawer) {
            // Dim everything drawn so far (the content).
            scrimPaint.setColor(((int)(SCRIM_ALPHA * offset)) << 24);
            canvas.drawRect(0, 0, getWidth(), getHeight(), scrimPaint);
        }
        boolean result = super.drawChild(canvas, child, drawingTime);
        if (isShownDrawer && shadow != null) {
            int right = (int)drawerRight(child);
            shadow.setBounds(right, child.getTop(), right + shadow.getIntrinsicWidth(), child.getBottom());
            shadow.setAlpha((int)(255 * offset));
            shadow.draw(canvas);
        }
        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View drawer = drawer();
        if (drawer == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                // A touch on the dimmed content is the drawer layout's (a tap closes the drawer).
                return offset > 0 && ev.getX() > drawerRight(drawer);
            case MotionEvent.ACTION_MOVE:
                return startsDrag(ev);
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View drawer = drawer();
        if (drawer == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                return offset > 0 || (lockMode == LOCK_MODE_UNLOCKED && ev.getX() < edgeSize);
            case MotionEvent.ACTION_MOVE:
                if (startsDrag(ev) && drawer.getWidth() > 0) {
                    setOffset(downOffset + (ev.getX() - downX) / drawer.getWidth());
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    endDrag();
                } else if (offset > 0 && ev.getX() > drawerRight(drawer)) {
                    settleTo(0);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    endDrag();
                }
                return true;
            default:
                return true;
        }
    }

    private void startGesture(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        downOffset = offset;
        dragging = false;
    }

    /**
     * Whether the gesture drags the drawer: while unlocked, a horizontal move past the touch slop
     * that opens a closed drawer from the left edge or closes a shown one.
     */
    private boolean startsDrag(MotionEvent ev) {
        if (dragging) {
            return true;
        }
        if (lockMode != LOCK_MODE_UNLOCKED) {
            return false;
        }
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) {
            return false;
        }
        boolean fromEdge = downOffset == 0 && downX < edgeSize && dx > 0;
        boolean closing = downOffset > 0 && dx < 0;
        if (!fromEdge && !closing) {
            return false;
        }
        dragging = true;
        stopAnimation();
        downX = ev.getX();
        downOffset = offset;
        setState(STATE_DRAGGING);
        return true;
    }

    private void endDrag() {
        dragging = false;
        settleTo(offset > 0.5f ? 1 : 0);
    }
}
