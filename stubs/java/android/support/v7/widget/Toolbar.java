// Stand-in for appcompat-v7's android.support.v7.widget.Toolbar, which is not served. The
// framework's android.widget.Toolbar does the work; this class adds what the project reads from
// the v7 class: the private fields mTitleTextView and mLogoView (PPToolbar reads them by
// reflection on its superclass) and a menu that is a v7 MenuBuilder.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.internal.view.menu.MenuBuilder;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Unlike appcompat's Toolbar, which extends ViewGroup and lays out its own children, this one
 * extends the framework Toolbar and leaves layout to it.
 */
public class Toolbar extends android.widget.Toolbar {
    // No initialisers: the framework constructor may already have set these through setTitle.
    /** The title view, once the framework has created it. */
    private TextView mTitleTextView;
    /** The logo view, once the framework has created it. */
    private ImageView mLogoView;
    private Menu frameworkMenu;
    private MenuBuilder menu;

    public Toolbar(Context context) {
        super(context);
    }

    public Toolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setTitle(CharSequence title) {
        ArrayList<View> before = children();
        super.setTitle(title);
        if (mTitleTextView == null) {
            mTitleTextView = (TextView)addedChild(before, TextView.class);
        }
    }

    @Override
    public void setLogo(Drawable drawable) {
        ArrayList<View> before = children();
        super.setLogo(drawable);
        if (mLogoView == null) {
            mLogoView = (ImageView)addedChild(before, ImageView.class);
        }
    }

    /**
     * The toolbar's menu, as a MenuBuilder over the framework's menu.
     */
    @Override
    public Menu getMenu() {
        Menu m = super.getMenu();
        if (menu == null || frameworkMenu != m) {
            frameworkMenu = m;
            menu = new MenuBuilder(m);
        }
        return menu;
    }

    private ArrayList<View> children() {
        ArrayList<View> views = new ArrayList<View>();
        for (int i = 0; i < getChildCount(); i++) {
            views.add(getChildAt(i));
        }
        return views;
    }

    /** The child of the given type that is not among before (the view the framework just added). */
    private View addedChild(ArrayList<View> before, Class<? extends View> type) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (type.isInstance(child) && !before.contains(child)) {
                return child;
            }
        }
        return null;
    }
}
