/*
 * Maps toolbar icon names to what the toolbar needs for each: whether the icon is available, its
 * title and drawable resources, an optional selected drawable, a default click action, and its
 * action-bar placement. Every lookup lowercases its input, and the constants are lowercase, so
 * names match regardless of case. Unknown names give false or 0, which PPToolbar treats as not
 * available or no drawable. Availability and click actions read the shared config, the purchases
 * manager and the app delegate at call time, so results can change between menu rebuilds.
 */
package com.altero.pugpig.ui;

import android.view.MenuItem;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;

public class PPToolbarIcons {
    public static final String ICON_HOME = "home";
    public static final String ICON_BACK = "back";
    public static final String ICON_TABLE_OF_CONTENTS = "tableofcontents";
    public static final String ICON_THUMBNAILS = "thumbnails";
    public static final String ICON_SHARE = "share";
    public static final String ICON_SCRAPBOOK = "scrapbook";
    public static final String ICON_SCRAPBOOK_TOGGLE = "scrapbooktoggle";
    public static final String ICON_SEARCH = "search";
    public static final String ICON_AUDIO = "audio";
    public static final String ICON_REFRESH = "refresh";
    public static final String ICON_SETTINGS = "settings";
    public static final String ICON_ACCOUNT = "account";
    public static final String ICON_UPDATE = "update";
    public static final String ICON_ARCHIVE = "archive";

    /**
     * Values accepted after the colon in an icon list entry; see iconAction.
     */
    public static final String SHOW_ALWAYS = "always";
    public static final String SHOW_NEVER = "never";

    /**
     * Unknown names return false, which is how setIcons drops them. Unlike the other lookups, the
     * name must not be null because it is lowercased without a check. Six names depend on the
     * current state: search and thumbnails on config flags, account on third-party auth or
     * subscription purchase, both scrapbook icons on the delegate having a scrapbook, and refresh
     * on continuous publishing.
     */
    public static boolean iconVisible(String icon) {
        boolean visible = false;

        switch (icon.toLowerCase()) {
            case ICON_SEARCH:
                visible = PPConfig.sharedConfig().enableSearch();
                break;
            case ICON_ACCOUNT:
                visible = PPPurchasesManager.sharedManager().hasThirdPartyAuth() ||
                          PPPurchasesManager.sharedManager().canBuySubscription();
                break;
            case ICON_SCRAPBOOK_TOGGLE:
                visible = ((AppDelegate)Application.delegate()).scrapbook() != null;
                break;
            case ICON_SCRAPBOOK:
                visible = ((AppDelegate)Application.delegate()).scrapbook() != null;
                break;
            case ICON_THUMBNAILS:
                visible = PPConfig.sharedConfig().enableSynopsis();
                break;
            case ICON_REFRESH:
                visible = PPConfig.sharedConfig().continuousPublishing();
                break;
            case ICON_HOME:
            case ICON_BACK:
            case ICON_TABLE_OF_CONTENTS:
            case ICON_SHARE:
            case ICON_AUDIO:
            case ICON_SETTINGS:
            case ICON_UPDATE:
            case ICON_ARCHIVE:
                visible = true;
                break;
        }

        return visible;
    }

    /**
     * Returns 0 for null or unknown names; scrapbooktoggle uses the scrapbook item string.
     */
    public static int textResourceID(String icon) {
        int resource = 0;
        if (icon != null) {
            switch (icon.toLowerCase()) {
                case ICON_HOME:
                    resource = R.string.pugpig_toolbar_icon_home;
                    break;
                case ICON_BACK:
                    resource = R.string.pugpig_toolbar_icon_back;
                    break;
                case ICON_TABLE_OF_CONTENTS:
                    resource = R.string.pugpig_toolbar_icon_tableofcontents;
                    break;
                case ICON_THUMBNAILS:
                    resource = R.string.pugpig_toolbar_icon_thumbnails;
                    break;
                case ICON_SHARE:
                    resource = R.string.pugpig_toolbar_icon_share;
                    break;
                case ICON_SCRAPBOOK:
                    resource = R.string.pugpig_toolbar_icon_scrapbook;
                    break;
                case ICON_SCRAPBOOK_TOGGLE:
                    resource = R.string.pugpig_toolbar_icon_scrapbook_item;
                    break;
                case ICON_SEARCH:
                    resource = R.string.pugpig_toolbar_icon_search;
                    break;
                case ICON_AUDIO:
                    resource = R.string.pugpig_toolbar_icon_audio;
                    break;
                case ICON_REFRESH:
                    resource = R.string.pugpig_toolbar_icon_refresh;
                    break;
                case ICON_ACCOUNT:
                    resource = R.string.pugpig_toolbar_icon_account;
                    break;
                case ICON_SETTINGS:
                    resource = R.string.pugpig_toolbar_icon_settings;
                    break;
                case ICON_UPDATE:
                    resource = R.string.pugpig_toolbar_icon_update;
                    break;
                case ICON_ARCHIVE:
                    resource = R.string.pugpig_toolbar_icon_archive;
                    break;
            }
        }

        return resource;
    }

    /**
     * Returns 0 for null or unknown names, which PPToolbar.setNavigationIcon uses to clear the
     * navigation icon. Some drawables are named differently from their icons, e.g. update uses
     * download and scrapbooktoggle uses save.
     */
    public static int iconResourceID(String icon) {
        int resource = 0;
        if (icon != null) {
            switch (icon.toLowerCase()) {
                case ICON_HOME:
                    resource = R.drawable.home;
                    break;
                case ICON_BACK:
                    resource = R.drawable.back;
                    break;
                case ICON_TABLE_OF_CONTENTS:
                    resource = R.drawable.contents;
                    break;
                case ICON_THUMBNAILS:
                    resource = R.drawable.thumbs;
                    break;
                case ICON_SHARE:
                    resource = R.drawable.share;
                    break;
                case ICON_SCRAPBOOK:
                    resource = R.drawable.scrapbook;
                    break;
                case ICON_SCRAPBOOK_TOGGLE:
                    resource = R.drawable.save;
                    break;
                case ICON_SEARCH:
                    resource = R.drawable.search;
                    break;
                case ICON_AUDIO:
                    resource = R.drawable.audio;
                    break;
                case ICON_REFRESH:
                    resource = R.drawable.refresh;
                    break;
                case ICON_ACCOUNT:
                    resource = R.drawable.account;
                    break;
                case ICON_SETTINGS:
                    resource = R.drawable.settings;
                    break;
                case ICON_UPDATE:
                    resource = R.drawable.download;
                    break;
                case ICON_ARCHIVE:
                    resource = R.drawable.archive;
                    break;
            }
        }

        return resource;

    }

    /**
     * Only scrapbooktoggle has a selected variant (saved); every other name gives 0. The result is
     * passed to PPStateDrawable together with the normal drawable.
     */
    public static int selectedIconResourceID(String icon) {
        int resource = 0;
        if (icon != null) {
            switch (icon.toLowerCase()) {
                case ICON_SCRAPBOOK_TOGGLE:
                    resource = R.drawable.saved;
                    break;
            }
        }

        return resource;

    }

    /**
     * Default actions, used after the toolbar delegate declines. Five names call AppDelegate and
     * return its result. The rest, and null or unknown names, return false, so the toolbar logs
     * them as unhandled.
     */
    public static boolean handleClick(String icon) {
        boolean handled = false;
        if (icon != null) {
            switch (icon.toLowerCase()) {
                case ICON_HOME:
                    handled = ((AppDelegate)Application.delegate()).returnToDocumentPicker();
                    break;
                case ICON_SCRAPBOOK:
                    handled = ((AppDelegate)Application.delegate()).openScrapbook();
                    break;
                case ICON_REFRESH:
                    handled = ((AppDelegate)Application.delegate()).updateCurrentDocument();
                    break;
                case ICON_ACCOUNT:
                    handled = ((AppDelegate)Application.delegate()).showAccount();
                    break;
                case ICON_SETTINGS:
                    handled = ((AppDelegate)Application.delegate()).showSettings();
                    break;
                case ICON_TABLE_OF_CONTENTS:
                case ICON_THUMBNAILS:
                case ICON_BACK:
                case ICON_SHARE:
                case ICON_SCRAPBOOK_TOGGLE:
                case ICON_SEARCH:
                case ICON_AUDIO:
                case ICON_UPDATE:
                case ICON_ARCHIVE:
                    break;
            }
        }

        return handled;

    }

    /**
     * Maps the optional part after the colon to a MenuItem show-as-action flag; null or any other
     * text gives SHOW_AS_ACTION_IF_ROOM. Example: "always" and "ALWAYS" both give
     * SHOW_AS_ACTION_ALWAYS.
     */
    public static int iconAction(String action) {
        int showAction = MenuItem.SHOW_AS_ACTION_IF_ROOM;
        if (action != null) {
            switch (action.toLowerCase()) {
                case SHOW_ALWAYS:
                    showAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
                    break;
                case SHOW_NEVER:
                    showAction = MenuItem.SHOW_AS_ACTION_NEVER;
                    break;
            }
        }

        return showAction;
    }

}
