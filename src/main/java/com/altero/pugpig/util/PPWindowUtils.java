package com.altero.pugpig.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Build;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.altero.pugpig.app.Application;

/**
 * System bar (status and navigation bar) helpers for the top activity's window.
 */
public class PPWindowUtils {

    /**
     * Shows or hides the status and navigation bars of the top activity.
     */
    public static void showSystemBars(boolean show) {
        Activity activity = topActivity();
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        // LAYOUT_STABLE is kept in both states so content does not jump when the bars show or
        // hide.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (!show) {
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // With sticky immersive, a swipe shows the bars only briefly and the hidden state
                // stays. The flag exists from KitKat on.
                flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
        }
        // This sets the flags rather than adding them, so any other system UI flags on the decor
        // view are cleared.
        decor.setSystemUiVisibility(flags);
    }

    /**
     * When the top activity's window draws under translucent system bars, pads the container so its
     * content clears them: the status bar at the top, the navigation bar at the bottom in portrait
     * or at the right in landscape (orientation as in Configuration.orientation). Otherwise removes
     * that padding.
     */
    public static void resizeContainerForSystemBars(View container, int orientation) {
        if (container == null) {
            return;
        }
        int top = 0, right = 0, bottom = 0;
        Activity activity = topActivity();
        Window window = activity != null ? activity.getWindow() : null;
        // The translucent bar flags exist from KitKat on. Earlier versions and a missing window
        // give all-zero padding.
        if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int windowFlags = window.getAttributes().flags;
            if ((windowFlags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0) {
                top = dimension("status_bar_height");
            }
            if ((windowFlags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0) {
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    right = getNavigationBarHeight();
                } else {
                    bottom = getNavigationBarHeight();
                }
            }
        }
        // Left padding is kept, while top, right and bottom are overwritten. Padding set elsewhere
        // on those three sides is lost.
        container.setPadding(container.getPaddingLeft(), top, right, bottom);
    }

    /**
     * The height of the on-screen navigation bar; 0 on devices with hardware navigation keys.
     */
    public static int getNavigationBarHeight() {
        Context context = DataUtils.context();
        // A device with a hardware menu key is taken to have no on-screen bar.
        if (context == null || ViewConfiguration.get(context).hasPermanentMenuKey()) {
            return 0;
        }
        return dimension("navigation_bar_height");
    }

    /**
     * Tints the action-bar/toolbar overflow ("more options") button of the activity, if it shows
     * one. A null activity is ignored.
     */
    public static void setOverflowButtonColor(Activity activity, final int color) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        final String description = overflowDescription(activity);
        // The overflow button may be added after the menu is built; look again after layout.
        decor.post(new Runnable() {
            @Override
            public void run() {
                tintOverflow(decor, description, color);
            }
        });
        // Also tints a button already present. setColorFilter replaces the filter, so the second
        // pass is harmless.
        tintOverflow(decor, description, color);
    }

    private static void tintOverflow(View view, String description, int color) {
        if (view instanceof ImageView) {
            CharSequence cd = view.getContentDescription();
            // The button is found by content description, so it must match the platform's text in
            // the current locale.
            if (cd != null && description != null && description.contentEquals(cd)) {
                ((ImageView) view).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                tintOverflow(group.getChildAt(i), description, color);
            }
        }
    }

    private static String overflowDescription(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("action_menu_overflow_description", "string", "android");
        // English fallback, used when the platform string cannot be found.
        return id != 0 ? res.getString(id) : "More options";
    }

    private static int dimension(String name) {
        Context context = DataUtils.context();
        if (context == null) {
            return 0;
        }
        Resources res = context.getResources();
        int id = res.getIdentifier(name, "dimen", "android");
        // A dimension the platform does not define gives 0.
        return id != 0 ? res.getDimensionPixelSize(id) : 0;
    }

    private static Activity topActivity() {
        try {
            // A failure getting the top activity counts as no activity, so callers just return.
            return Application.topActivity();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
