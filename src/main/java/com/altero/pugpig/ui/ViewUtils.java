package com.altero.pugpig.ui;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Arrays;

/**
 * Places views by frame, as on iOS, under any parent: each frame becomes layout params of the
 * parent's kind (margins, AbsoluteLayout x/y, gravity or rules) and the view is measured and laid
 * out at once, so getLeft/getWidth report the frame straight away. Frame sizes of MATCH_PARENT (-1)
 * and WRAP_CONTENT (-2) are kept as such. Autoresizing masks use the PPViewUtils flags; they are
 * honoured in RelativeLayout and FrameLayout parents.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /** Gives the view the frame within its current parent (or ready for one). A null view is ignored. */
    public static void setViewFrame(View view, Rect frame) {
        // A null frame is ignored too.
        if (view == null || frame == null) {
            return;
        }
        ViewParent p = view.getParent();
        // A view with no parent gets plain margin params and is measured with no parent size.
        place(p instanceof ViewGroup ? (ViewGroup) p : null, view, frame, 0, false);
    }

    public static void addSubview(ViewGroup parent, View child, Rect frame) {
        addSubview(parent, child, frame, 0);
    }

    /** Adds the child (taking it from any other parent) with the frame and autoresizing mask. */
    public static void addSubview(ViewGroup parent, View child, Rect frame, int autoresizingMask) {
        // False when the child is already in this parent. It then keeps its place in the child
        // order and only its params change.
        boolean add = child.getParent() != parent;
        // addView throws for a child that still has a parent, so it is removed from the old one
        // first.
        if (add && child.getParent() instanceof ViewGroup) {
            ((ViewGroup) child.getParent()).removeView(child);
        }
        place(parent, child, frame, autoresizingMask, add);
    }

    /** Rounds the view's corners: a plain colour background is redrawn rounded, others are clipped (API 21+). */
    public static void setCornerRadius(View view, final float radius) {
        Drawable background = view.getBackground();
        // A missing background becomes a transparent rounded one.
        if (background == null || background instanceof ColorDrawable) {
            GradientDrawable rounded = new GradientDrawable();
            rounded.setColor(background == null ? Color.TRANSPARENT : ((ColorDrawable) background).getColor());
            rounded.setCornerRadius(radius);
            view.setBackgroundDrawable(rounded);
        } else if (background instanceof GradientDrawable) {
            ((GradientDrawable) background).setCornerRadius(radius);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            view.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View v, Outline outline) {
                    // The outline is read from the view's current size, so it follows resizes.
                    outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
                }
            });
            view.setClipToOutline(true);
        }
    }

    /** Pixels per density-independent pixel of the screen. */
    public static float screenDensity() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    /** The colour of a plain colour background, else transparent. */
    public static int getBackgroundColor(View view) {
        Drawable background = view.getBackground();
        return background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : Color.TRANSPARENT;
    }

    public static void disableViewOverscroll(View view) {
        view.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    // One axis of a frame resolved against the parent: the layout param size, the margins, where the
    // view sits (0 start, 1 centre, 2 end) and the position and size it is laid out at right now.
    private static final class Axis {
        int size, startMargin, endMargin, gravity, layoutStart, layoutSize;

        /**
         * The flex flags are the autoresizing bits for this axis: start margin, size and end
         * margin.
         */
        Axis(float origin, float length, int parentSize, int padding, boolean flexStart, boolean flexSize, boolean flexEnd) {
            int start = Math.round(origin);
            // MATCH_PARENT and WRAP_CONTENT pass through. Other lengths are rounded, and negative
            // ones become 0.
            size = (length == ViewGroup.LayoutParams.MATCH_PARENT || length == ViewGroup.LayoutParams.WRAP_CONTENT)
                    ? (int) length : Math.max(0, Math.round(length));
            // This is the space after the view. It is 0 when the parent size is unknown or the
            // size is MATCH_PARENT or WRAP_CONTENT. Example: parent 320, origin 10, width 100
            // gives 210.
            int end = parentSize > 0 && size >= 0 ? Math.max(0, parentSize - start - size) : 0;
            // The view stretches with the parent and keeps both margins, so the params become
            // MATCH_PARENT. The example is laid out 100 wide now, with margins 10 and 210.
            if (flexSize) {
                startMargin = start;
                endMargin = end;
                // A MATCH_PARENT or WRAP_CONTENT length fills what is left after the start margin.
                layoutSize = size >= 0 ? size : Math.max(0, parentSize - start - end);
                size = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutStart = start;
            } else if (flexStart && flexEnd) {
                gravity = 1;
                layoutStart = parentSize > 0 && size >= 0 ? (parentSize - size) / 2 : start;
            } else if (flexStart) {
                gravity = 2;
                endMargin = end;
                layoutStart = parentSize > 0 && size >= 0 ? parentSize - end - size : start;
            } else {
                startMargin = start;
                layoutStart = start;
            }
            if (!flexSize) {
                // A fixed MATCH_PARENT fills from the origin to the parent's end. WRAP_CONTENT
                // stays negative and is measured unspecified.
                layoutSize = size == ViewGroup.LayoutParams.MATCH_PARENT ? Math.max(0, parentSize - start) : size;
            }
            // Margins are measured inside the parent's padding, but layout positions are in parent
            // coordinates.
            layoutStart += padding;
        }
    }

    private static void place(ViewGroup parent, View view, Rect frame, int mask, boolean add) {
        // Masks are honoured only in these parents. Elsewhere every flag counts as off.
        boolean masked = parent instanceof RelativeLayout || parent instanceof FrameLayout;
        // These are content sizes. They are 0 or less before the parent is laid out, which Axis
        // treats as unknown.
        int parentW = parent == null ? 0 : parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        int parentH = parent == null ? 0 : parent.getHeight() - parent.getPaddingTop() - parent.getPaddingBottom();
        Axis h = new Axis(frame.origin.x, frame.size.width, parentW, parent == null ? 0 : parent.getPaddingLeft(),
                masked && (mask & PPViewUtils.FlexibleLeftMargin) != 0, masked && (mask & PPViewUtils.FlexibleWidth) != 0,
                masked && (mask & PPViewUtils.FlexibleRightMargin) != 0);
        Axis v = new Axis(frame.origin.y, frame.size.height, parentH, parent == null ? 0 : parent.getPaddingTop(),
                masked && (mask & PPViewUtils.FlexibleTopMargin) != 0, masked && (mask & PPViewUtils.FlexibleHeight) != 0,
                masked && (mask & PPViewUtils.FlexibleBottomMargin) != 0);

        ViewGroup.LayoutParams old = view.getLayoutParams();
        ViewGroup.LayoutParams params;
        if (parent instanceof AbsoluteLayout) {
            // AbsoluteLayout places by x/y, so end margins are dropped.
            params = new AbsoluteLayout.LayoutParams(h.size, v.size, h.startMargin, v.startMargin);
        } else if (parent instanceof RelativeLayout) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(h.size, v.size);
            lp.setMargins(h.startMargin, v.startMargin, h.endMargin, v.endMargin);
            if (h.gravity == 1) lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
            if (h.gravity == 2) lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            if (v.gravity == 1) lp.addRule(RelativeLayout.CENTER_VERTICAL);
            if (v.gravity == 2) lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params = lp;
        } else if (parent instanceof FrameLayout) {
            // Gravity is built from both axes. Start or end margins still offset the view from the
            // edge it is pinned to.
            int gravity = (h.gravity == 1 ? Gravity.CENTER_HORIZONTAL : h.gravity == 2 ? Gravity.RIGHT : Gravity.LEFT)
                    | (v.gravity == 1 ? Gravity.CENTER_VERTICAL : v.gravity == 2 ? Gravity.BOTTOM : Gravity.TOP);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(h.size, v.size, gravity);
            lp.setMargins(h.startMargin, v.startMargin, h.endMargin, v.endMargin);
            params = lp;
        } else if (parent != null && !(parent instanceof ScrollView) && old != null && !add) {
            // A layout that decides positions itself (LinearLayout, lists...) keeps its own params
            // and only takes the size.
            params = copyOf(old);
            params.width = h.size;
            params.height = v.size;
        } else {
            // Used when there is no parent, for a ScrollView, and for a new child of another
            // layout. Only start margins are set.
            ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(h.size, v.size);
            lp.setMargins(h.startMargin, v.startMargin, 0, 0);
            params = lp;
        }
        // Unchanged params are not set again: that would request a new layout every time a view
        // is placed from inside onLayout.
        if (add) {
            parent.addView(view, params);
        } else if (!sameParams(old, params)) {
            view.setLayoutParams(params);
        }

        // A view already at the frame is not laid out again: doing so from inside its own onLayout
        // would call that onLayout again.
        if (view.getLeft() == h.layoutStart && view.getTop() == v.layoutStart && view.getWidth() == h.layoutSize
                && view.getHeight() == v.layoutSize && (view.isInLayout() || !view.isLayoutRequested())) {
            return;
        }
        // A negative size (WRAP_CONTENT) is measured unspecified, so the view chooses its own
        // size.
        int wSpec = h.layoutSize >= 0 ? View.MeasureSpec.makeMeasureSpec(h.layoutSize, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int hSpec = v.layoutSize >= 0 ? View.MeasureSpec.makeMeasureSpec(v.layoutSize, View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(wSpec, hSpec);
        // Laid out at the measured size, which for WRAP_CONTENT can differ from the frame.
        view.layout(h.layoutStart, v.layoutStart, h.layoutStart + view.getMeasuredWidth(), v.layoutStart + view.getMeasuredHeight());
    }

    private static ViewGroup.LayoutParams copyOf(ViewGroup.LayoutParams p) {
        // A copy lets sameParams compare old against new. Editing old in place would make them
        // equal and skip setLayoutParams.
        if (p instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) p;
            LinearLayout.LayoutParams copy = new LinearLayout.LayoutParams(lp.width, lp.height, lp.weight);
            copy.gravity = lp.gravity;
            copy.setMargins(lp.leftMargin, lp.topMargin, lp.rightMargin, lp.bottomMargin);
            return copy;
        }
        // Other kinds are changed in place; sameParams then sees them as new.
        return p;
    }

    private static boolean sameParams(ViewGroup.LayoutParams a, ViewGroup.LayoutParams b) {
        // The same object counts as changed, so params edited in place are always applied again.
        // Null old params always count as changed.
        if (a == null || a == b || a.getClass() != b.getClass() || a.width != b.width || a.height != b.height) {
            return false;
        }
        if (a instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams ma = (ViewGroup.MarginLayoutParams) a, mb = (ViewGroup.MarginLayoutParams) b;
            if (ma.leftMargin != mb.leftMargin || ma.topMargin != mb.topMargin
                    || ma.rightMargin != mb.rightMargin || ma.bottomMargin != mb.bottomMargin) {
                return false;
            }
        }
        // AbsoluteLayout params carry no margins, so x and y are compared instead.
        if (a instanceof AbsoluteLayout.LayoutParams) {
            AbsoluteLayout.LayoutParams aa = (AbsoluteLayout.LayoutParams) a, ab = (AbsoluteLayout.LayoutParams) b;
            return aa.x == ab.x && aa.y == ab.y;
        }
        if (a instanceof FrameLayout.LayoutParams) {
            return ((FrameLayout.LayoutParams) a).gravity == ((FrameLayout.LayoutParams) b).gravity;
        }
        if (a instanceof RelativeLayout.LayoutParams) {
            return Arrays.equals(((RelativeLayout.LayoutParams) a).getRules(), ((RelativeLayout.LayoutParams) b).getRules());
        }
        if (a instanceof LinearLayout.LayoutParams) {
            return ((LinearLayout.LayoutParams) a).weight == ((LinearLayout.LayoutParams) b).weight
                    && ((LinearLayout.LayoutParams) a).gravity == ((LinearLayout.LayoutParams) b).gravity;
        }
        // Other kinds are compared by size and margins only.
        return true;
    }
}
