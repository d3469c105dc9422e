/*
 * Helper statics that map rectangle-based layout onto Android views. They build layout params from
 * rectangles and resizing flags, and do rectangle and point arithmetic on Rect, Point and Size
 * values. They also move, swap and remove views in their parents, and dim image buttons. Most
 * frame work is passed to ViewUtils unless the container or the view's existing layout params
 * allow a direct path here. The methods keep no state, and the six flag constants are single bits
 * meant to be OR-ed into one mask for addSubview.
 */
package com.altero.pugpig.ui;

import android.graphics.Matrix;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.altero.pugpig.util.PPColorUtils;

public class PPViewUtils {
	
	public static final int FlexibleLeftMargin		= 1;		/* 00000001	*/
	public static final int FlexibleWidth			= 2;		/* 00000010 */
	public static final int FlexibleRightMargin		= 4;		/* 00000100 */
	public static final int FlexibleTopMargin		= 8;		/* 00001000 */
	public static final int FlexibleHeight			= 16;		/* 00010000 */
	public static final int FlexibleBottomMargin	= 32;		/* 00100000	*/
	
	/**
	 * Shrinks the view by the inset on every side, sets that inset as margins and lays it out at
	 * the origin. For example, width 100, height 50 and inset 5 give 90 by 40 params, 5-pixel
	 * margins and a layout of (0,0,90,40); any existing params are replaced with LinearLayout
	 * ones.
	 */
	public static void setViewFrame(final View view, float width, float height, float inset) {
		
		LinearLayout.LayoutParams params = 
			new LinearLayout.LayoutParams((int)(width - inset * 2), (int) (height - inset * 2));
		params.setMargins((int)inset, (int)inset, (int)inset, (int)inset);
		view.setLayoutParams(params);
		
		view.layout(0,0, params.width, params.height);
	}
	
	/**
	 * When the view already has LinearLayout params, only the frame size is used: the origin is
	 * ignored and no inset applies. Views with other params go to ViewUtils.
	 */
	public static View setViewFrame(final View view, Rect frame) {
		
		if (view.getLayoutParams() instanceof LinearLayout.LayoutParams) {
				setViewFrame(view, frame.size.width, frame.size.height, 0.0f);
			} else {
				ViewUtils.setViewFrame(view, frame);
			}
		return view;
	}
	
	public static void addSubview(ViewGroup subviewContainer, View view, Rect rect, int autoresizingMask) {
		addSubview(subviewContainer, view, rect, autoresizingMask, -1);
	}
	
	/**
	 * Only FrameLayout containers with a non-zero mask take this path. Flexible top and bottom
	 * margins give CENTER, a flexible top margin alone pins to BOTTOM, a flexible bottom margin
	 * alone pins to TOP, and neither leaves gravity 0. Flexible width or height becomes
	 * MATCH_PARENT; otherwise the rect size is truncated to whole pixels.
	 */
	public static void addSubview(ViewGroup subviewContainer, View view, Rect rect, int autoresizingMask, int atIndex) {
		if (subviewContainer instanceof FrameLayout && autoresizingMask != 0) {
			
			int gravity = 0;
			if ((autoresizingMask & FlexibleTopMargin) != 0 && (autoresizingMask & FlexibleBottomMargin) != 0)
				gravity = Gravity.CENTER;
			else if ((autoresizingMask & FlexibleTopMargin) != 0)
				gravity = Gravity.BOTTOM;
			else if ((autoresizingMask & FlexibleBottomMargin) != 0)
				gravity = Gravity.TOP;
			
			int width = ((autoresizingMask & FlexibleWidth) != 0 ? 
							ViewGroup.LayoutParams.MATCH_PARENT : (int)(rect.size.width));
			int height = ((autoresizingMask & FlexibleHeight) != 0 ? 
					ViewGroup.LayoutParams.MATCH_PARENT : (int)(rect.size.height));
			
			
			ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
					width, height, gravity);
		    
		    int left = (int)rect.origin.x;
		    int top = (int)rect.origin.y;
		    int right = left + (int)rect.size.width;
		    int bottom = top + (int)rect.size.height;
		    // Places the view at once from the rect; the FrameLayout params then decide its place
		    // on the container's next layout pass.
		    view.layout(left, top, right, bottom); 
		    
			// A negative index, as the four-argument overload passes, appends the view at the end.
			if (atIndex >= 0) 
				subviewContainer.addView(view, atIndex, params);
			else
				subviewContainer.addView(view, params);
			
		} else {
			ViewUtils.addSubview(subviewContainer, view, rect, autoresizingMask);
		}
	}
	
	public static void addSubview(ViewGroup subviewContainer, View view, Rect rect) {
		ViewUtils.addSubview(subviewContainer, view, rect);
	}
	
	public static void setAutoresizingMask(View view, int mask) {
	}

	/**
	 * Applies only the two views' scroll offsets, not their positions: with toView scrolled 100
	 * down and fromView unscrolled, y 20 becomes 120.
	 */
	public static Point convertPoint(View toView, Point srcPoint,
			View fromView) {
		return new Point((toView.getScrollX() + srcPoint.x - fromView.getScrollX()), 
				(toView.getScrollY() + srcPoint.y - fromView.getScrollY()));
	}

	public static Rect convertRect(View toView, Rect srcRect, View fromView) {
		return new Rect(toView.getScrollX() + srcRect.origin.x - fromView.getScrollX(), 
			toView.getScrollY() + srcRect.origin.y - fromView.getScrollY(), 
			srcRect.size.width, srcRect.size.height);
	}

	/**
	 * Uses translation, which adds to the laid-out left and top, so the center lands on newCenter
	 * only when the view sits at (0,0). A null view is ignored.
	 */
	public static void setCenter(View view, Point newCenter) {
		if(view != null) {
			view.setTranslationX(newCenter.x - (view.getWidth() * 0.5f));
			view.setTranslationY(newCenter.y - (view.getHeight() * 0.5f));
		}
	}

	/**
	 * Moves the origin in by x and y and shrinks the size by twice each, so (0,0,100,50) inset by
	 * 10 and 5 gives (10,5,80,40). Negative values grow the rect.
	 */
	public static Rect rectInset(Rect rect, float x, float y) {
		Rect r = new Rect();
		r.origin.x = rect.origin.x + x;
		r.origin.y = rect.origin.y + y;
		r.size.width = rect.size.width - x * 2;
		r.size.height = rect.size.height - y * 2;
		return r;
	}
	
	/**
	 * Edges count as inside, so a point on the right or bottom border matches.
	 */
	public static boolean rectContainsPoint(Rect rect, Point point) {
		return rect.origin.x <= point.x && point.x <= rect.origin.x + rect.size.width &&
			rect.origin.y <= point.y && point.y <= rect.origin.y + rect.size.height;
	}
	
	public static boolean rectIntersectsRect(Rect rect1, Rect rect2) {
		return rectContainsPoint(rect1, rect2.origin) ||
			rectContainsPoint(rect1, new Point(rect2.origin.x + rect2.size.width, rect2.origin.y + rect2.size.height)) ||
			rectContainsPoint(rect2, rect1.origin) ||
			rectContainsPoint(rect2, new Point(rect1.origin.x + rect1.size.width, rect1.origin.y + rect1.size.height));
	}

	public static void removeFromSuperView(View view) {
		ViewGroup parent = (view != null) ? (ViewGroup) view.getParent()	: null;
		if (parent != null)
			parent.removeView(view);
	}
	
	/**
	 * The view must have a ViewGroup parent; newView takes the old view's child index.
	 */
	public static View replaceView(View view, View newView) {
		ViewGroup parent = (ViewGroup) view.getParent();
		int i = parent.indexOfChild(view);
		parent.removeView(view);
		parent.addView(newView, i);
		return newView;
	}
	
	/**
	 * Reads only the translate and scale entries of the view's matrix: translation 10 and scale 2
	 * on a 100-wide view give x 10 and width 200.
	 */
	public static Rect bounds(View view) {
		float[] matrix = new float[9];
		view.getMatrix().getValues(matrix);
		
		return new Rect(matrix[Matrix.MTRANS_X], matrix[Matrix.MTRANS_Y],
				view.getWidth() * matrix[Matrix.MSCALE_X], view.getHeight() * matrix[Matrix.MSCALE_Y]);
	}

	/**
	 * Takes the smaller origin and the larger far edge on each axis, so (0,0,10,10) and
	 * (5,5,10,10) give (0,0,15,15).
	 */
	public static Rect rectUnion(Rect rect1, Rect rect2) {
		Rect rect = new Rect();
		rect.origin.x = rect1.origin.x < rect2.origin.x ? rect1.origin.x : rect2.origin.x;
		rect.origin.y = rect1.origin.y < rect2.origin.y ? rect1.origin.y : rect2.origin.y;
		rect.size.width = ((rect1.origin.x + rect1.size.width > rect2.origin.x + rect2.size.width)	?
				rect1.origin.x + rect1.size.width : rect2.origin.x + rect2.size.width) - rect.origin.x;
		rect.size.height = ((rect1.origin.y + rect1.size.height > rect2.origin.y + rect2.size.height)	?
				rect1.origin.y + rect1.size.height : rect2.origin.y + rect2.size.height) - rect.origin.y;
		return rect;
	}

	// 1 = landscape, 2 = portrait
	public static int orientationForSize(Size size) {
		// A square size counts as portrait and returns 2.
		return (size.width > size.height) ? 1 : 2;
	}

	public static Rect getViewFrame(View view) {
		return new Rect(view.getLeft(), view.getTop(), view.getWidth(), view.getHeight());
	}
	
	public static void setButtonEnabled(final ImageView button, boolean isEnabled) {
		// Newer platforms use the view's enabled state. Older ones tint the drawable with the
		// theme's SecondaryColor at alpha 128 when disabled or 255 when enabled, and toggle
		// clickability.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			button.setEnabled(isEnabled);
		else {
				if (!isEnabled) {
					button.getDrawable().setColorFilter(
							PPColorUtils.colorWithAlpha(PPTheme.currentTheme().colorForKey("SecondaryColor"), 128),
							android.graphics.PorterDuff.Mode.SRC_IN);
					button.setClickable(false);
				} else {
					button.getDrawable().setColorFilter(
							PPColorUtils.colorWithAlpha(PPTheme.currentTheme().colorForKey("SecondaryColor"), 255),
							android.graphics.PorterDuff.Mode.SRC_IN);
					button.setClickable(true);
				}
		}
	}
}
