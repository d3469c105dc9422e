/*
 * Styles a support Toolbar from theme entries named by a prefix, and fills its action menu from a
 * semicolon-separated list of icon names. Construction reads the prefix attribute and falls back
 * to "Toolbar". styleToolbar then looks up colours, font, navigation icon and icon list, using
 * per-screen defaults when the theme leaves the icon entries blank. setIcons rebuilds the menu
 * from the list and records each item in a map keyed by lowercase name, which the per-icon state
 * setters act on. The list is kept so that refreshIcons, setIconValidity and layout changes can
 * rebuild the menu; clicks go to the delegate first and then to PPToolbarIcons.handleClick.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.internal.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPWindowUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class PPToolbar extends Toolbar {
    /**
     * Splits one list entry into its name and its show-as-action part, e.g. "thumbnails:always"
     * into "thumbnails" and "always".
     */
    private static Pattern _colonSplit = Pattern.compile(":");
    /**
     * Logo resource kept so setTitle can show the logo again when the title is emptied; it stays 0
     * until setLogo is called.
     */
    private int             _logoResource = 0;
    /**
     * Colour applied to the title, the navigation icon, the menu icons and the overflow button;
     * white until the theme or setTintColor changes it.
     */
    private int             _tintColor = Color.WHITE;
    private PPToolbarDelegate   _delegate = null;

    /**
     * Last list passed to setIcons, replayed by refreshIcons; null means an empty menu.
     */
    private String          _requestedIcons = null;
    /**
     * Menu items of the current build, keyed by lowercase name; the per-icon state setters only
     * reach names found here.
     */
    private HashMap<String,MenuItem> _icons = new HashMap<String,MenuItem>();
    /**
     * Lowercase names kept off the menu whatever the requested list says, until setIconValidity
     * marks them valid again.
     */
    private ArrayList<String>   _invalidIcons = new ArrayList<String>();

    public PPToolbar(Context context) {
        super(context);
        initToolbar(context, null);
    }

    public PPToolbar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initToolbar(context, attributeSet);
    }

    public PPToolbar(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        initToolbar(context, attributeSet);
    }

    private void initToolbar(Context context, AttributeSet attrs) {
        // With null attrs from the one-argument constructor no prefix is found, and the default
        // below applies.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PPToolbar);
        String themePrefix = a.getString(R.styleable.PPToolbar_theme_prefix);
        a.recycle();

        // Set defaults if no theme prefix is provided
        if (themePrefix == null || "".equals(themePrefix)) {
            themePrefix = "Toolbar";
        }

        styleToolbar(themePrefix);
    }

    public void setDelegate(PPToolbarDelegate delegate) {
        _delegate = delegate;
    }

    /**
     * The delegate is tried first, and the default handler in PPToolbarIcons runs only if there is
     * no delegate or it returns false, so a delegate can take over any icon. The result is also
     * returned from the menu click listener.
     */
    private boolean handleIconClick(String icon) {
        boolean handled = false;

        if ((_delegate != null && _delegate.handleIconClick(icon)) || PPToolbarIcons.handleClick(icon)) {
            handled = true;
        }
        else {
            Helper.Log("%s does not have a click handler", icon);
        }

        return handled;
    }

    /**
     * Every key is the prefix plus a suffix, e.g. prefix "Document.Toolbar" gives
     * "Document.Toolbar.TintColor". TintColor is applied before TextColor because setTintColor
     * also sets the title colour, so a defined TextColor wins. The tint is also set before the
     * navigation icon and the menu are built, so their drawables pick it up.
     */
    private void styleToolbar(String name) {
        PPTheme theme = PPTheme.currentTheme();

        // NO_COLOR means no color is defined for the key
        int background = theme.colorForKey(String.format("%s.BackgroundColor", name));
        if (background != PPColorUtils.NO_COLOR) {
            // NO_COLOR is the value colorForKey gives for a missing key. Each of these theme settings
            // is applied only when the theme defines it.
            setBackgroundColor(background);
        }

        int tint = theme.colorForKey(String.format("%s.TintColor", name));
        if (tint != PPColorUtils.NO_COLOR) {
            setTintColor(tint);
        }

        int text = theme.colorForKey(String.format("%s.TextColor", name));
        if (text != PPColorUtils.NO_COLOR) {
            setTitleTextColor(text);
        }

        // Unlike the colours, the font is applied unconditionally, with 18.0F passed to fontForKey
        // alongside the key.
        Font font = theme.fontForKey(String.format("%s.Font", name), 18.0F);
        setTitleFont(font);

        String navigationIcon = (String)theme.entryForKey(String.format("%s.NavigationIcon", name));
        if (navigationIcon == null || navigationIcon.equals("")) {
            navigationIcon = navigationIconIfNotDefined(name);
        }
        setNavigationIcon(navigationIcon);

        String icons = (String)theme.entryForKey(String.format("%s.Icons", name));
        if (icons == null || icons.equals("")) {
            icons = iconsIfNotDefined(name);
        }
        setIcons(icons);
    }

    /**
     * Default navigation icon per toolbar prefix when the theme gives none. Any prefix not listed
     * here, including the plain "Toolbar" default, returns null, which removes the navigation
     * icon. On the contents toolbar, continuous publishing swaps home for refresh.
     */
    private String navigationIconIfNotDefined(String toolbarName) {
        String icon = null;

        switch (toolbarName) {
            case "TableOfContents.Toolbar":
                icon = PPConfig.sharedConfig().continuousPublishing()
                        ? PPToolbarIcons.ICON_REFRESH
                        : PPToolbarIcons.ICON_HOME;
                break;
            case "Settings.Toolbar":
                icon = PPToolbarIcons.ICON_HOME;
                break;
            case "Settings.Details.Toolbar":
                icon = PPToolbarIcons.ICON_BACK;
                break;
            case "Picker.Toolbar":
                icon = null;
                break;
            case "Document.Toolbar":
                icon = "Table of Contents";
                break;
            case "Scrapbook.Toolbar":
                icon = PPToolbarIcons.ICON_HOME;
                break;
        }

        return icon;
    }

    /**
     * Default menu list per prefix when the theme gives none. It returns null, meaning no items,
     * for unlisted prefixes, for both settings toolbars, and for the contents toolbar without
     * continuous publishing. The document and scrapbook lists end with thumbnails marked to always
     * show as an action.
     */
    private String iconsIfNotDefined(String toolbarName) {
        String icons = null;

        switch (toolbarName) {
            case "TableOfContents.Toolbar":
                if (PPConfig.sharedConfig().continuousPublishing()) {
                    icons = PPToolbarIcons.ICON_ACCOUNT + ";" + PPToolbarIcons.ICON_SETTINGS;
                }
                break;
            case "Settings.Toolbar":
                break;
            case "Settings.Details.Toolbar":
                break;
            case "Picker.Toolbar":
                icons = PPToolbarIcons.ICON_SCRAPBOOK + ";" + PPToolbarIcons.ICON_ACCOUNT + ";" + PPToolbarIcons.ICON_SETTINGS;
                break;
            case "Document.Toolbar":
                icons = PPToolbarIcons.ICON_SCRAPBOOK_TOGGLE + ";" + PPToolbarIcons.ICON_SEARCH + ";" + PPToolbarIcons.ICON_AUDIO + ";" +
                        PPToolbarIcons.ICON_SHARE + ";" +PPToolbarIcons.ICON_THUMBNAILS + ":" + PPToolbarIcons.SHOW_ALWAYS;
                break;
            case "Scrapbook.Toolbar":
                icons = PPToolbarIcons.ICON_SCRAPBOOK_TOGGLE + ";" + PPToolbarIcons.ICON_SEARCH + ";" + PPToolbarIcons.ICON_AUDIO + ";" +
                        PPToolbarIcons.ICON_SHARE + ";" +PPToolbarIcons.ICON_THUMBNAILS + ":" + PPToolbarIcons.SHOW_ALWAYS;
                break;
        }

        return icons;
    }

    /**
     * A null or unknown name makes iconResourceID return 0, so icon.toLowerCase is only reached
     * for known names and the else branch clears the icon. The listener captures the lowercase
     * name, so handlers see the same form as menu clicks.
     */
    public void setNavigationIcon(String icon) {
        int resource = PPToolbarIcons.iconResourceID(icon);
        if (resource != 0) {
            final String fIcon = icon.toLowerCase();
            super.setNavigationIcon(new PPStateDrawable(resource, _tintColor));
            super.setNavigationOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    handleIconClick(fIcon);
                }
            });
            // The drawable is already built with the tint; this call adds the extra colour filter
            // on older platforms.
            colorNavigationIcon();
        }
        else {
            super.setNavigationIcon(null);
        }
    }

    public void setIcons(String semiColonSeparatedIcons) {
        _requestedIcons = semiColonSeparatedIcons;
        // Both the lookup map and the menu are emptied first, so repeated calls replace the items
        // rather than add to them. An item rebuilt for a name that had one keeps its icon (with its
        // selected state) and its enabled and visible states.
        HashMap<String,MenuItem> previous = new HashMap<String,MenuItem>(_icons);
        _icons.clear();

        Menu menu = getMenu();
        menu.clear();
        setIconsVisibleInOverflowPopup(menu);

        if (semiColonSeparatedIcons != null) {
            // Example: "share;thumbnails:always" gives share shown if room and thumbnails always
            // shown. Empty entries, as in "a;;b" or ":always", give an empty name that iconVisible
            // rejects, so they are skipped.
            String[] icons = semiColonSeparatedIcons.split(";");
            for (int i = 0; i < icons.length; i++) {
                String[] iconParam = _colonSplit.split(icons[i]);
                String icon = iconParam.length > 0 ? iconParam[0].toLowerCase() : null;
                String action = iconParam.length > 1 ? iconParam[1] : null;

                // An item is added only for a name known to PPToolbarIcons whose feature is
                // currently available and that is not marked invalid; unknown names are dropped
                // silently.
                if (icon != null && PPToolbarIcons.iconVisible(icon) && !_invalidIcons.contains(icon.toLowerCase())) {
                    // The order argument is the entry's position, so the menu keeps the list order
                    // even when entries are skipped.
                    MenuItem mi = menu.add(Menu.NONE, Menu.NONE, i, PPToolbarIcons.textResourceID(icon));
                    mi.setIcon(new PPStateDrawable(PPToolbarIcons.iconResourceID(icon), _tintColor, PPToolbarIcons.selectedIconResourceID(icon)));
                    mi.setShowAsAction(PPToolbarIcons.iconAction(action));
                    // This copy is also how a drawable set with setIconDrawable survives
                    // refreshIcons.
                    MenuItem was = previous.get(icon);
                    if (was != null) {
                        mi.setIcon(was.getIcon());
                        mi.setEnabled(was.isEnabled());
                        mi.setVisible(was.isVisible());
                    }
                    mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {
                            return handleIconClick(icon);
                        }
                    });

                    _icons.put(icon, mi);
                }
            }
            // Runs after all items exist, so every new drawable and the overflow button get the
            // current tint; a null list skips it.
            colorIcons();
        }
    }

    /**
     * The height comes from the toolbar_logo_height dimension, and FIT_START pins the image to the
     * start; this step is skipped when the logo view can't be reached.
     */
    public void setLogo(int resId) {
        _logoResource = resId;
        super.setLogo(resId);

        ImageView logoView = logoView();
        if (logoView != null) {
            ViewGroup.LayoutParams params = logoView.getLayoutParams();
            params.height = (int)Application.context().getResources().getDimension(R.dimen.toolbar_logo_height);
            logoView.setLayoutParams(params);
            logoView.setScaleType(ImageView.ScaleType.FIT_START);
        }
    }

    /**
     * Logo and title are exclusive: a null or empty title brings back the stored logo, and any
     * other title hides it. With no earlier setLogo call the stored resource is 0.
     */
    public void setTitle(String title) {
        super.setTitle(title);

        if (title == null || title.equals("")) {
            super.setLogo(_logoResource);
        }
        else {
            super.setLogo(null);
        }
    }

    /**
     * Recolours the title and the navigation icon at once; menu icons pick up the new colour only
     * when the menu is next built, e.g. through refreshIcons.
     */
    public void setTintColor(int tintColor) {
        _tintColor = tintColor;
        super.setTitleTextColor(_tintColor);
        colorNavigationIcon();
    }

    /**
     * Reads Toolbar's private mTitleTextView by reflection. It returns null if the field can't be
     * read or the view hasn't been created yet, so callers must check.
     */
    public TextView titleView() {
        TextView textView = null;

        try {
            Field field = getClass().getSuperclass().getDeclaredField("mTitleTextView");
            field.setAccessible(true);
            textView = (TextView)field.get(this);
        }
        catch (Exception ex) {
        }

        return textView;
    }

    /**
     * The same reflective lookup for the private mLogoView; null on any failure or before a logo
     * view exists.
     */
    public ImageView logoView() {
        ImageView imageView = null;

        try {
            Field field = getClass().getSuperclass().getDeclaredField("mLogoView");
            field.setAccessible(true);
            imageView = (ImageView)field.get(this);
        }
        catch (Exception ex) {
        }

        return imageView;
    }

    public void setBackgroundColor(int backgroundColor) {
        super.setBackgroundColor(backgroundColor);
    }

    /**
     * Expects the background to be a ColorDrawable, as setBackgroundColor installs.
     */
    public int backgroundColor() {
        return ((ColorDrawable)getBackground()).getColor();
    }

    /**
     * Does nothing while the title view is unavailable; font.size is applied in pixels, not in
     * scaled units.
     */
    public void setTitleFont(Font font) {
        TextView textView = titleView();
        if (textView != null) {
            textView.setTypeface(font.typeface);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
        }
    }

    /**
     * On API 16 and below, a SRC_ATOP colour filter is added as well as the drawable's own colour.
     */
    private void colorNavigationIcon() {
        Drawable navigationIcon = getNavigationIcon();
        if (navigationIcon != null && navigationIcon instanceof PPStateDrawable) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                navigationIcon.setColorFilter(_tintColor, PorterDuff.Mode.SRC_ATOP);
            }
            ((PPStateDrawable)navigationIcon).setColor(_tintColor);
        }
    }

    /**
     * Only PPStateDrawable icons are recoloured; a drawable swapped in through setIconDrawable
     * keeps its own colours.
     */
    private void colorIcons() {
        for (int i = 0; i < getMenu().size(); i++) {
            Drawable menuIcon = getMenu().getItem(i).getIcon();
            if (menuIcon instanceof PPStateDrawable) {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                    menuIcon.setColorFilter(_tintColor, PorterDuff.Mode.SRC_ATOP);
                }
                ((PPStateDrawable)menuIcon).setColor(_tintColor);
            }
        }

        colorOverflowIcon();
    }

    /**
     * The overflow button is coloured through the current top activity rather than through this
     * view.
     */
    private void colorOverflowIcon() {
        PPWindowUtils.setOverflowButtonColor(Application.topActivity(), _tintColor);
    }

    /**
     * Calls MenuBuilder's hidden setOptionalIconsVisible(true) so that items moved to the overflow
     * popup still show their icons; any reflection failure is ignored.
     */
    private void setIconsVisibleInOverflowPopup(Menu menu) {
        if (menu instanceof MenuBuilder) {
            try {
                Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                m.setAccessible(true);
                m.invoke(menu, true);
            } catch (final Exception e) {
            }
        }
    }

    public void refreshIcons() {
        setIcons(_requestedIcons);
    }

    /**
     * Names not in the current menu, such as ones marked invalid or rejected by iconVisible, are
     * ignored; icon must not be null.
     */
    public void setIconEnabledState(String icon, boolean enabled) {

        // Make sure we're using the lowercase format
        icon = icon.toLowerCase();

        if (_icons.containsKey(icon)) {
            _icons.get(icon).setEnabled(enabled);
        }
    }

    public void setIconVisibleState(String icon, boolean visible) {

        // Make sure we're using the lowercase format
        icon = icon.toLowerCase();

        if (_icons.containsKey(icon)) {
            _icons.get(icon).setVisible(visible);
        }
    }

    /**
     * Acts only when the item's icon is a PPStateDrawable, so after setIconDrawable with another
     * drawable type this call does nothing.
     */
    public void setIconSelectedState(String icon, boolean selected) {

        // Make sure we're using the lowercase format
        icon = icon.toLowerCase();

        if (_icons.containsKey(icon) && _icons.get(icon).getIcon() instanceof PPStateDrawable) {
            ((PPStateDrawable)_icons.get(icon).getIcon()).setSelected(selected);
        }
    }

    /**
     * The given drawable replaces the built one and is carried over to later rebuilds.
     */
    public void setIconDrawable(String icon, Drawable drawable) {

        // Make sure we're using the lowercase format
        icon = icon.toLowerCase();

        if (_icons.containsKey(icon)) {
            _icons.get(icon).setIcon(drawable);
        }

    }

    /**
     * The menu is rebuilt only when the set of invalid names actually changes, so repeated calls
     * with the same value do nothing and the list never holds duplicates.
     */
    public void setIconValidity(String icon, boolean valid) {
        icon = icon.toLowerCase();

        if (valid && _invalidIcons.contains(icon)) {
            _invalidIcons.remove(icon);
            refreshIcons();
        }
        else if (!valid && !_invalidIcons.contains(icon)) {
            _invalidIcons.add(icon);
            refreshIcons();
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The icons are rebuilt on every size or position change, so the menu is recreated
        // whenever the layout changes; the items keep the states set on them.
        if (changed) {
            refreshIcons();
        }
    }
}
