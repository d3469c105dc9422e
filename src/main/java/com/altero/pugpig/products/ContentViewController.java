/*
 * Drives the reading screen for one document: a paged document control inside a container view, a
 * table of contents held in a slide-out drawer, a toolbar whose icon taps are routed to actions,
 * search and audio popovers, a paywall overlay, scrapbooking and sharing. init creates the
 * table-of-contents provider first, and viewDidLoad then builds and wires the views in a fixed
 * order and registers observers for page-control changes, app notifications and sound-player
 * playback. From then on observeValueForKeyPath is the hub: page and mode changes fan out to
 * toolbar styling, icon states, contents selection, analytics and the paywall. Several private
 * methods are reached only through string selectors passed to Dispatch or the observer APIs, so
 * their names are part of the wiring. cleanUpAllReferences, run from viewDidUnload and onDestroy,
 * removes the observers and destroys the controls this controller holds.
 */
package com.altero.pugpig.products;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altero.pugpig.app.AppCompatViewController;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.app.ViewLauncher;
import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.jsbridge.JavascriptBridge;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPAnalyticsManager;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.panemanagement.VariablePanePartitioning;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.sharing.EmailSharing;
import com.altero.pugpig.sharing.FacebookSharing;
import com.altero.pugpig.sharing.ShareManager;
import com.altero.pugpig.sharing.TwitterSharing;
import com.altero.pugpig.sounds.SoundPlayerControl;
import com.altero.pugpig.ui.AlertView;
import com.altero.pugpig.ui.Animation;
import com.altero.pugpig.ui.EdgeInsets;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.ImageViewController;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.PPAbstractTableOfContentsProvider;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPContentViewTableOfContentsInterface;
import com.altero.pugpig.ui.PPDocumentActionsView;
import com.altero.pugpig.ui.PPPagedDocControl;
import com.altero.pugpig.ui.PPPagedDocControlDelegate;
import com.altero.pugpig.ui.PPPagedDocControlWithCover;
import com.altero.pugpig.ui.PPPagedDocControlWithSynopsis;
import com.altero.pugpig.ui.PPStandardTableOfContentsProvider;
import com.altero.pugpig.ui.PPStateDrawable;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.PPToolbar;
import com.altero.pugpig.ui.PPToolbarDelegate;
import com.altero.pugpig.ui.PPToolbarVisibility;
import com.altero.pugpig.ui.PPViewUtils;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.PagedDocControlEx;
import com.altero.pugpig.ui.PagedDocThumbnailControl;
import com.altero.pugpig.ui.PaywallView;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.ui.ShoppingViewController;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.ui.WebView;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPDataSourceUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPNotifications;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.UserDefaults;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Content screen controller; it is the page control's delegate, the contents provider's callback
 * target through PPContentViewTableOfContentsInterface, and the sound player's permission
 * provider, which grants tracks on the same free-page rule as the paywall.
 */
public class ContentViewController extends AppCompatViewController implements PPPagedDocControlDelegate,
        PPContentViewTableOfContentsInterface,
        SoundPlayerControl.TrackPermissionsProvider {

    static String kLevelSchema = ("http://schema.pugpig.com/level");

    /**
     * Shared by all instances; -1 means not looked up yet. The first viewDidLoad resolves it from
     * the theme's toolbarlogo image and substitutes the bundled logo when the theme returns 0, so
     * later controllers reuse that first result.
     */
    private static int defaultToolbarLogoResource = -1;
    /**
     * Filled lazily by tableOfContentsProviderClass() and kept for the life of the process, so a
     * changed config value is not picked up after the first lookup.
     */
    static Class cachedTableOfContentsProviderClass = null;

    /**
     * Uses the standard documentview layout.
     */
    public ContentViewController() {
        super(R.layout.documentview);
    }

    /**
     * Lets a subclass supply its own layout; viewDidLoad finds tableOfContentsContainer (whose
     * parent must be a DrawerLayout), containerView, backgroundImage, tableOfContentsToolbar and
     * documentToolbar by id, so the layout needs all of them.
     */
    public ContentViewController(int layoutResID) {
        super(layoutResID);
    }

    // Protected properties
    protected SoundPlayerControl _audioControl;
    /**
     * Created in viewDidLoad and laid over the container below the toolbar; updatePaywall decides
     * its visibility and returns early while this is null.
     */
    protected PaywallView _paywall;
    /**
     * The document being read. scrapbookPage, actionSheetClickedButtonAtIndex,
     * archiveCurrentDocument and updateCurrentDocument dereference it without a check, so it must
     * be set before those toolbar actions can run.
     */
    protected Document _currentDocument;
    protected DocumentPaneManagement _paneManager;
    protected SearchControl _searchControl;

    // Private properties
    private AppDelegate _appDelegate;
    private PPToolbar _toolbar;
    private FrameLayout _containerView;
    private ImageView _backgroundImage;
    private RelativeLayout _tableOfContentsContainer;
    private ImageView _tableOfContentsLogo;
    private PPPagedDocControl _pageControl;
    private URL _currentPageURL;
    protected URL trackedShuffleUrl;
    /**
     * Web view of the page that last reported EVENT_PAGE_VIEW_READY; its vertical scroll offset
     * drives toolbar auto-hiding and isPageAtTop, and cleanUpAllReferences destroys it.
     */
    private WebView _currentWebView;
    /**
     * Created only in continuous-publishing mode and null otherwise, which is why viewDidLoad
     * checks it before installing it as the navigator.
     */
    private PagedDocThumbnailControl _thumbnailControl = null;
    private PPDocumentActionsView _documentActionsView;
    private PPAbstractTableOfContentsProvider _tocProvider;
    private Label _tableOfContentsHeader;
    /**
     * Last night-mode value applied to the page control, so nightModeChange adds or removes the
     * body class only when the stored preference actually changes.
     */
    private boolean _nightModeEnabled;
    /**
     * Toolbar colour captured once toolbar setup is done; updateToolbarForPageNumber falls back to
     * it whenever a page has no usable header background colour.
     */
    private int _defaultToolbarColor;
    /**
     * Search and audio popovers are full-screen layers from createPopover, switched between
     * VISIBLE and GONE; onBackPressed closes them before leaving the screen.
     */
    private RelativeLayout _searchPopoverView;
    private RelativeLayout _audioPopoverView;
    /**
     * Parent of the contents container; it starts locked closed, is unlocked when the document's
     * state reaches 5 and is relocked by archiveCurrentDocument.
     */
    DrawerLayout _drawerContainer;

    // Protected properties and methods
    protected int trackedPageShuffleGap;
    protected boolean _restoredState = false;
    /**
     * When it holds more than one entry, the home icon stays enabled in continuous-publishing mode
     * even on page 0.
     */
    ArrayList<Dictionary> _navigationStack;

    /**
     * setup runs after super.init(); viewDidLoad dereferences tocProvider() without a null check,
     * so it depends on the provider created here.
     */
    @Override
    public void init() {
        super.init();
        setup();
    }

    /**
     * The cast assumes Application.delegate() is an AppDelegate; the provider class comes from
     * configuration or falls back to the standard provider, initialised with this controller as
     * its content view.
     */
    private void setup() {
        setAppDelegate((AppDelegate)Application.delegate());
        setTocProvider(tableOfContentsProviderClass(), this);
    }

    /**
     * Views are built in dependency order: drawer and container, the mode-specific page control,
     * toolbar and paywall, the contents view, page-control settings, search and audio popovers,
     * gestures, observers and finally the toolbar delegate. initSoundPlayerControl needs the page
     * control and container, and addObservers needs the page control and search control, so both
     * must stay after those are created.
     */
    @Override
    public void viewDidLoad() {
        super.viewDidLoad();
        final PPTheme theme = PPTheme.currentTheme();
        final PPConfig config = PPConfig.sharedConfig();

        // The static logo is resolved once; a theme lookup result of 0 is taken as no themed logo
        // and replaced by the bundled one.
        if (defaultToolbarLogoResource==-1) {
            defaultToolbarLogoResource = theme.imageForResourceName("toolbarlogo");
        }
        if (defaultToolbarLogoResource==0) {
            defaultToolbarLogoResource = R.drawable.logo;
        }

        // The contents width is read once and reused for the container's layout width, the logo or
        // header frame and the contents view frame.
        final float w_toc = tocProvider().tableOfContentsWidth();
        setTableOfContentsContainer((RelativeLayout) findViewById(R.id.tableOfContentsContainer));

        tableOfContentsContainer().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // This takes care of the problem where clicking on the empty area below the toc contents
                // causes the document view underneath to respond as if it was touched.
                return true;
            }
        });

        // The drawer is the contents container's parent, so the layout must nest that container
        // directly inside a DrawerLayout or this cast throws ClassCastException.
        _drawerContainer = (DrawerLayout)tableOfContentsContainer().getParent();
        // Drop shadow for the drawer, drawn with a gradient
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0x20000000, 0x06000000});
        // DrawerLayout uses the drawable's intrinsic width as the shadow width, so the 20-pixel
        // size sets how far the gradient reaches from the drawer edge.
        gd.setSize(20, 1);
        _drawerContainer.setDrawerShadow(gd, Gravity.START);
        // Opening and closing the drawer report the contents visibility to analytics: hidden is
        // false on open and true on close.
        _drawerContainer.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View view, float v) {
            }

            @Override
            public void onDrawerOpened(View view) {
                PPAnalyticsManager.sharedInstance().trackTableOfContentsHidden(false);
            }

            @Override
            public void onDrawerClosed(View view) {
                PPAnalyticsManager.sharedInstance().trackTableOfContentsHidden(true);
            }

            @Override
            public void onDrawerStateChanged(int i) {
            }
        });
        // Locked closed until document state becomes STATE_AVAILABLE
        _drawerContainer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        setContainerView((FrameLayout) findViewById(R.id.containerView));
        setBackgroundImage((ImageView) findViewById(R.id.backgroundImage));

        // The container width comes from the provider, overriding whatever width the layout gives
        // this view.
        ViewGroup.LayoutParams toclp = tableOfContentsContainer().getLayoutParams();
        toclp.width = (int)w_toc;
        tableOfContentsContainer().setLayoutParams(toclp);

        // tocToolbarHeight plus tocHeaderHeight becomes the vertical offset of the contents list
        // set further down; each branch below adjusts them for what it places at the top of the
        // drawer.
        float tocToolbarHeight = theme.toolbarHeight();
        float tocHeaderHeight = 0.f;

        PPToolbar tableOfContentsToolbar = (PPToolbar) findViewById(R.id.tableOfContentsToolbar);
        // Continuous publishing uses the cover-style page control, a thumbnail strip and a
        // refreshed-ago label in the contents toolbar; otherwise a document actions view and the
        // synopsis-style control are used.
        if (config.continuousPublishing())
        {
            PPPagedDocControlWithCover pagedDocView = new PPPagedDocControlWithCover(getContext());
            setPageControl(pagedDocView);
            // The page control fills the container.
            PPViewUtils.addSubview(containerView(), pagedDocView, new Rect(0, 0, containerView().getWidth(), containerView().getHeight()), PPViewUtils.FlexibleWidth | PPViewUtils.FlexibleHeight);

            _thumbnailControl = new PagedDocThumbnailControl(getContext());
            _thumbnailControl.setBackgroundColor(PPColorUtils.colorFromString("#64181818"));
            _thumbnailControl.setVisibility(View.GONE);
            // The strip is 150 density-scaled units high, anchored by a flexible top margin, and
            // stays GONE until toggleThumbnailView shows it.
            PPViewUtils.addSubview(containerView(), _thumbnailControl, new Rect(0.f, 0.f, containerView().getWidth(), theme.scaleToDisplayDensity(150.f)), PPViewUtils.FlexibleWidth | PPViewUtils.FlexibleTopMargin);
            _thumbnailControl.setPageSeparation(10.f);

            // computeThumbSize returns a landscape-shaped size, so the portrait size swaps its
            // width and height.
            Size thumbSize = computeThumbSize();
            _thumbnailControl.setPortraitSize(new Size(thumbSize.height, thumbSize.width));
            _thumbnailControl.setLandscapeSize(new Size(thumbSize.width, thumbSize.height));

            AppDelegate delegate = (AppDelegate)Application.delegate();
            PPPurchasesManager.sharedManager();
            // Last Refreshed label
            tocHeaderHeight = theme.toolbarHeight();
            tocToolbarHeight += theme.scaleToDisplayDensity(4.f); // Extra space allows a second line
            // A placeholder space is set before titleView() is fetched; the app delegate then
            // keeps that TextView as refreshedAgoLabel and fills it through
            // updateRefreshedAgoLabel.
            tableOfContentsToolbar.setTitle(" ");
            TextView refreshedAgoLabel = tableOfContentsToolbar.titleView();
            tableOfContentsToolbar.setTitleTextColor(theme.colorForKey("TableOfContents.Toolbar.RefreshedAgoLabel.TextColor", Color.WHITE));
            // The default size of 12 is divided by the theme's display scale before use.
            tableOfContentsToolbar.setTitleFont(theme.fontForKey("TableOfContents.Toolbar.RefreshedAgoLabel.Font", 12.f / theme.displayScale()));
            refreshedAgoLabel.setMaxLines(2);
            delegate.refreshedAgoLabel = refreshedAgoLabel;
            delegate.updateRefreshedAgoLabel();
            // Logo or table of contents header
            int tocLogoResource = theme.imageForResourceName("tableofcontentslogo");
            // With a themed logo the header height becomes the logo dimension plus 8 density units
            // above and below, placed just under the toolbar; a 60-pixel logo with 8-pixel padding
            // ends at a header height of 76.
            if (tocLogoResource != 0) {
                setTableOfContentsLogo(new ImageView(this));
                tableOfContentsLogo().setImageResource(tocLogoResource);
                tocHeaderHeight = Application.context().getResources().getDimension(R.dimen.tableofcontents_logo_height);
                final float padding = theme.scaleToDisplayDensity(8.f);
                PPViewUtils.addSubview(tableOfContentsContainer(), tableOfContentsLogo(), new Rect(0.f, tocToolbarHeight + padding, w_toc, tocHeaderHeight), PPViewUtils.FlexibleLeftMargin | PPViewUtils.FlexibleRightMargin, 1);
                tocHeaderHeight += 2.f * padding;
            }
            else
            {
                // Without a logo a text header is used; its height is at least the toolbar height
                // and grows to the measured text height plus 8 density units when the localized
                // title needs more room.
                setTableOfContentsHeader(new Label(this));
                styleTableOfContentsHeader();
                tableOfContentsHeader().setText(PPStringUtils.getLocalizedString("pugpig_label_tableofcontents_header", "___PACKAGENAME___"));
                tocHeaderHeight = Math.max(tocHeaderHeight, PPStringUtils.stringSizeWithLabel(tableOfContentsHeader(), new Size(w_toc, Float.MAX_VALUE)).height + theme.scaleToDisplayDensity(8.f));
                PPViewUtils.addSubview(tableOfContentsContainer(), tableOfContentsHeader(), new Rect(0.f, tocToolbarHeight, w_toc, tocHeaderHeight), PPViewUtils.FlexibleLeftMargin | PPViewUtils.FlexibleRightMargin, 1);
            }
        }
        else  // !config.continuousPublishing()
        {
            // The actions view's archive action runs the same archiveCurrentDocument as the
            // toolbar's archive icon.
            setDocumentActionsView(new PPDocumentActionsView(getContext()));
            PPViewUtils.addSubview(containerView(), documentActionsView(), new Rect(0, 0, containerView().getWidth(), containerView().getHeight()), PPViewUtils.FlexibleWidth | PPViewUtils.FlexibleHeight);
            documentActionsView().setArchiveDocumentAction(new Runnable() {
                @Override
                public void run() {
                    archiveCurrentDocument();
                }
            });
            PPPagedDocControlWithSynopsis pagedDocView = new PPPagedDocControlWithSynopsis(getContext());
            setPageControl(pagedDocView);
            pagedDocView.setShowSynopsis(PPConfig.sharedConfig().enableSynopsis());
            PPViewUtils.addSubview(containerView(), pagedDocView, new Rect(0, 0, containerView().getWidth(), containerView().getHeight()), PPViewUtils.FlexibleWidth | PPViewUtils.FlexibleHeight);

            // Logo or table of contents header
            int tocLogoResource = theme.imageForResourceName("tableofcontentslogo");
            // Here the logo or title goes straight onto the contents toolbar, so tocHeaderHeight
            // stays 0.
            if (tocLogoResource != 0) {
                tableOfContentsToolbar.setLogo(tocLogoResource);
            } else {
                tableOfContentsToolbar.setTitle(PPStringUtils.getLocalizedString("pugpig_label_tableofcontents_header", "___PACKAGENAME___"));
            }
        }

        setToolbar((PPToolbar)findViewById(R.id.documentToolbar));

        // The paywall frame starts at the toolbar's height and is shortened by the same amount;
        // below Lollipop the paywall also gets an explicit top margin of that height.
        _paywall = new PaywallView(getContext());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            _paywall.setMarginTop(toolbar().getHeight());
        }
        PPViewUtils.addSubview(containerView(), _paywall,
                new Rect(0, toolbar().getHeight(), containerView().getWidth(), containerView().getHeight()-toolbar().getHeight()),
                PPViewUtils.FlexibleWidth | PPViewUtils.FlexibleTopMargin);
        pageControl().setPaywall(_paywall);

        if (defaultToolbarLogoResource!=0) {
            toolbar().setLogo(defaultToolbarLogoResource);
        }
        _defaultToolbarColor = toolbar().backgroundColor();

        // An Android View can have only one parent, so a contents view still attached to another
        // parent is detached before being added here.
        View tableOfContentsView = tocProvider().tableOfContentsView();
        if (tableOfContentsView.getParent() != null)
            ((ViewGroup)tableOfContentsView.getParent()).removeView(tableOfContentsView);
        tableOfContentsContainer().addView(tableOfContentsView);
        // The contents list starts below the toolbar and header with 12dp of spacing.
        PPViewUtils.setViewFrame(tableOfContentsView, new Rect(0.f, tocToolbarHeight + tocHeaderHeight + theme.scaleToDisplayDensity(12.f), w_toc, ViewGroup.LayoutParams.WRAP_CONTENT));

        tableOfContentsContainer().setBackgroundColor(theme.colorForKey("TableOfContents.BackgroundColor"));
        // The drawer starts closed; hideTableOfContents does nothing when it already is.
        hideTableOfContents(true, 0.f);

        containerView().setBackgroundColor(theme.colorForKey("Document.BackgroundColor"));
        int backgroundImage = theme.imageForKey("Document.BackgroundImage");
        if (backgroundImage != 0) {
            backgroundImage().setImageResource(backgroundImage);
        }

        // All panes are shown only for variable pane partitioning, while scrolling is enabled
        // further down only for single pane partitioning.
        pageControl().setShowAllPanes(pageControl().paneManager() instanceof VariablePanePartitioning);
        pageControl().setShowReflection(false);
        // top and bottom are fractional positions bounding the thumbnail band: 0.25 to 0.65 on
        // phones and 0.275 to 0.725 on tablets; the actions view, when present, is given the same
        // band.
        float top, bottom;
        if (theme.isPhone) {
            top = 0.250f;
            bottom = 0.650f;
            pageControl().setPageSeparation(new EdgeInsets(0, -2, 0, -2));
        } else {
            top = 0.275f;
            bottom = 0.725f;
            pageControl().setPageSeparation(new EdgeInsets(0, -10, 0, -10));
        }
        if (documentActionsView()!=null) {
            documentActionsView().setReservedThumbnailAreaWithTop(top, bottom);
        }
        pageControl().setThumbnailPositionWithTop(top, bottom);

        pageControl().layoutSubviews();

        // The controller is delegate of both the outer control and its inner PagedDocControlEx, so
        // document callbacks from either reach it.
        pageControl().setDelegate(this);
        pageControl().innerPagedDocControlEx().setDelegate(this);
        pageControl().setImageViewingEnabled(true);
        pageControl().setMonitorPageUpdates(true);
        pageControl().setScrollEnabled(pageControl().paneManager() instanceof SinglePanePartitioning);
        pageControl().initFontSizeFromUserDefaults();

        // Body classes mark night mode, an optional configured class and subscriber status;
        // nightModeChange later adds or removes the night-mode class when the preference changes.
        _nightModeEnabled = new UserDefaults().boolForKey("KGNightMode");
        if (_nightModeEnabled) {
            pageControl().addBodyClass("pp-is-nightmode");
        }

        String bodyClass = PPConfig.sharedConfig().stringForKey("Body Class");
        if (bodyClass != null && bodyClass.length() > 0) {
            pageControl().addBodyClass(bodyClass);
        }

        if (PPPurchasesManager.sharedManager().isSubscriber()) {
            pageControl().addBodyClass("pp-is-subscribed");
        }

        // The purchases user info, when present, is merged into the existing custom data under
        // ppUserInfo and the dictionary is written back to the control.
        Dictionary customDataDictionary = pageControl().customDataDictionary();
        Dictionary userInfo = PPPurchasesManager.sharedManager().userInfo();
        if (userInfo!=null) {
            customDataDictionary.setObject(userInfo, "ppUserInfo");
        }
        pageControl().setCustomDataDictionary(customDataDictionary);

        if (_thumbnailControl!=null) {
            pageControl().innerPagedDocControlEx().setNavigator(_thumbnailControl);
        }

        _searchControl = new SearchControl(getContext());
        _searchControl.setBackgroundColor(Color.WHITE);
        _searchControl.setPlaceholder(PPStringUtils.getLocalizedString("pugpig_search_placeholder", "Search"));
        _searchControl.setShowNavigationButtons(false);
        _searchControl.setShowResultList(true);
        theme.styleSearchControl(_searchControl, "Document");

        // Both popovers are added end-aligned across the whole container and start hidden; the
        // search one is raised again at the end of viewDidLoad.
        _searchPopoverView = createPopover(_searchControl, "closeSearch");
        containerView().addView(_searchPopoverView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 
                                                                                 ViewGroup.LayoutParams.MATCH_PARENT, 
                                                                                 Gravity.END));
        _searchPopoverView.setVisibility(View.GONE);

        initSoundPlayerControl();

        // alwaysVisible is captured once here, so a change to the toolbar visibility config only
        // applies after the view loads again. Both callbacks return false so the gestures still
        // reach the page control.
        final boolean alwaysVisible = config.toolbarVisibility() == PPToolbarVisibility.Always;
        GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!alwaysVisible && _paywall.getVisibility() == View.GONE) {
                    handleDoubleTap(e);
                }
                return false;
            }
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!alwaysVisible) {
                    // Scroll updates are deferred 0.1 s and run by name through
                    // updateToolbarForScrollChange, with the scroll distance boxed as a Float to
                    // match that method's parameter.
                    Dispatch.performSelectorAfterDelay(ContentViewController.this, "updateToolbarForScrollChange", new Float(distanceY), 0.1f);
                }
                return false;
            }
        };
        pageControl().innerPagedDocControlEx().addGestureListener(gestureListener);

        addObservers();

        // Icon names map to actions; an icon name not listed leaves ret false and the handler
        // returns false.
        toolbar().setDelegate(new PPToolbarDelegate() {
            public boolean handleIconClick(String icon) {
                boolean ret = false;
                switch (icon) {
                    case "tableofcontents":
                        ret = toggleTableOfContents();
                        break;
                    case "scrapbooktoggle":
                        ret = scrapbookPage();
                        break;
                    case "search":
                        ret = toggleSearch();
                        break;
                    case "audio":
                        ret = toggleAudioPlayer();
                        break;
                    case "share":
                        ret = showSharingActionSheet();
                        break;
                    case "thumbnails":
                        ret = toggleThumbnailView();
                        break;
                    case "update":
                        ret = updateCurrentDocument();
                        break;
                    case "archive":
                        ret = archiveCurrentDocument();
                        break;
                }
                return ret;
            }
        });

        // Raised last so the toolbar and search popover draw above the views added to the
        // container after them.
        toolbar().bringToFront();
        _searchPopoverView.bringToFront();
    }

    /**
     * Called from viewDidLoad and again when the document reaches state 5 with no player, so it
     * has to work after destroySoundPlayerControl. The player is bound to the inner page control,
     * asks this controller for per-page permission and gets its own popover, closed through
     * closeAudioPlayer.
     */
    private void initSoundPlayerControl() {
        _audioControl = new SoundPlayerControl(getContext());
        _audioControl.initWithPageControl(pageControl().innerPagedDocControlEx());
        _audioControl.setPermissionsProvider(this);
        _audioControl.setMinRowHeight((int)PPTheme.currentTheme().scaleToDisplayDensity(50.f));
        // Observe old and new values of "playing"
        _audioControl.addObserver(this, "playing", 3, null);

        PPTheme.currentTheme().styleSoundPlayer(_audioControl, "Document");
        _audioPopoverView = createPopover(_audioControl, "closeAudioPlayer");
        containerView().addView(_audioPopoverView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                Gravity.END));
        _audioPopoverView.setVisibility(View.GONE);
    }

    /**
     * Removes the playing observer before releasing, then nulls the field; the null check makes a
     * second call a no-op, and afterwards updateAudioIcon marks the audio icon invalid.
     */
    private void destroySoundPlayerControl() {
        if (_audioControl!=null) {
            _audioControl.removeObserver(this, "playing");
            _audioControl.release();
            _audioControl = null;
        }
    }

    /**
     * Wraps a view in a full-size transparent layer holding a right-aligned panel below the
     * toolbar: a fixed width on tablets, full width on phones, where a close button is added too.
     * closeSelector names a method of this controller that both the layer and the close button
     * invoke.
     */
    private RelativeLayout createPopover(View contained, final String closeSelector) {
        final PPTheme theme = PPTheme.currentTheme();
        RelativeLayout popoverView = new RelativeLayout(getContext());
        // Touches reaching the layer itself, outside the panel or not consumed inside it, schedule
        // closeSelector with no delay and are consumed so the document underneath never sees them.
        popoverView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                Dispatch.performSelectorAfterDelay(ContentViewController.this, closeSelector, null, 0);
                return true;
            }
        });
        popoverView.setBackgroundColor(Color.TRANSPARENT);

        int padding = 0;
        int popoverWidth = theme.isTablet() ? Application.context().getResources().getDimensionPixelSize(R.dimen.tableofcontents_max_width) : ViewGroup.LayoutParams.MATCH_PARENT;

        FrameLayout paddedContainer = new FrameLayout(getContext());
        // The panel copies the contained view's colour, so that view must already have a
        // ColorDrawable background or this cast throws ClassCastException.
        paddedContainer.setBackgroundColor(((ColorDrawable)contained.getBackground()).getColor());
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        clp.setMargins(padding, padding, padding, padding);
        contained.setLayoutParams(clp);
        paddedContainer.addView(contained);

        RelativeLayout.LayoutParams plp = new RelativeLayout.LayoutParams(popoverWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        // The top margin equals the toolbar height so the toolbar stays visible above the open
        // popover; padding is 0, so every other margin is 0.
        plp.setMargins(padding, (int)theme.toolbarHeight() + padding, padding, padding);
        plp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        paddedContainer.setLayoutParams(plp);
        popoverView.addView(paddedContainer);

        // Close button for phones
        if (!theme.isTablet()) {
            ImageView pvCloseButton = PPTheme.toolbarButtonWithImage(R.drawable.close, this, closeSelector, 0, Color.BLACK);
            RelativeLayout.LayoutParams hlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            hlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // The close button sits at the right, 16 pixels in from the edge and 1.1 times the
            // toolbar height from the top.
            hlp.setMargins(16, (int)(theme.toolbarHeight() * 1.1), 16, 16);
            popoverView.addView(pvCloseButton, hlp);
        }

        return popoverView;
    }

    /**
     * Colours and font come from theme keys; the theme font size is in pixels, hence
     * COMPLEX_UNIT_PX below.
     */
    private void styleTableOfContentsHeader() {
        PPTheme theme = PPTheme.currentTheme();
        int headerBackgroundColor = theme.colorForKey("TableOfContents.Header.BackgroundColor");
        int headerTextColor = theme.colorForKey("TableOfContents.Header.TextColor");
        // The value NO_COLOR is treated as "no colour set". In that case the text colour is derived
        // from the header background so the text stays readable.
        if (headerTextColor == PPColorUtils.NO_COLOR)
            headerTextColor = PPColorUtils.textColorForBackgroundColor(headerBackgroundColor);
        tableOfContentsHeader().setBackgroundColor(headerBackgroundColor);
        tableOfContentsHeader().setTextColor(headerTextColor);

        Font font = theme.fontForKey("TableOfContents.Header.Font", 20.f);
        tableOfContentsHeader().setTypeface(font.typeface);
        tableOfContentsHeader().setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
        tableOfContentsHeader().setGravity(Gravity.CENTER);
    }

    /**
     * Sets which icons exist for the current document and page, then refreshes their enabled and
     * selected states. A document counts as downloaded in state 5 or 1; when it is not, the
     * navigation icon becomes home instead of the contents icon.
     */
    protected void refreshToolbarIcons() {
        if (toolbar()!=null) {
            if (currentDocumentIsDownloaded()) {
                toolbar().setNavigationIcon("tableofcontents");
            } else {
                toolbar().setNavigationIcon("home");
            }
            boolean showScrapbookToggle;
            // A scrapbook screen decides for itself; elsewhere the toggle is offered when the data
            // source can map page numbers to entries.
            if (this instanceof ScrapbookingViewController) {
                showScrapbookToggle = ((ScrapbookingViewController) this).showScrapbookIcon();
            } else {
                showScrapbookToggle = PPDataSourceUtils.implementsEntryForPageNumber(pageControl().dataSource());
            }

            toolbar().setIconValidity("share", PPDataSourceUtils.hasShareableContent(pageControl().dataSource())); 
            toolbar().setIconValidity("scrapbooktoggle", showScrapbookToggle);
            toolbar().setIconValidity("audio", currentDocumentIsDownloaded() && _audioControl != null && _audioControl.hasTracks());
            // Search and thumbnails are offered when the scrapbook toggle is offered or the
            // document is downloaded.
            toolbar().setIconValidity("search", (showScrapbookToggle || currentDocumentIsDownloaded()));
            toolbar().setIconValidity("thumbnails", (showScrapbookToggle || currentDocumentIsDownloaded()));
            toolbar().setIconValidity("tableofcontents", currentDocumentIsDownloaded());
            // The update icon is valid only for a downloaded document in state 1, so state 5
            // leaves it invalid; currentDocumentIsDownloaded is evaluated first, so
            // _currentDocument.state() is never reached with no document.
            toolbar().setIconValidity("update", (!currentDocumentIsDownloaded() || _currentDocument.state() != 1) ? false : true);
            toolbar().setIconValidity("archive", currentDocumentIsDownloaded());
            refreshToolbarIconStates();
        }
    }

    /**
     * Updates the enabled and selected states of the share, scrapbook and audio icons for the
     * current page; does nothing once the toolbar has been released.
     */
    protected void refreshToolbarIconStates() {
        if (toolbar()!=null) {
            // Sharing
            boolean sharingEnabled = false;
            // Sharing needs a current page (number above -1) that is free to read and a data
            // source that allows sharing it.
            if (pageControl()!=null &&
                    pageNumberIsFree(pageControl().pageNumber()) &&
                    pageControl().pageNumber()>-1 &&
                    PPDataSourceUtils.canShareForPageNumber(pageControl().dataSource(), pageControl().pageNumber())) {
                sharingEnabled = true;
            }
            toolbar().setIconEnabledState("share", sharingEnabled);

            // Scrapbook
            if (this instanceof ScrapbookingViewController) {
                toolbar().setIconSelectedState("scrapbooktoggle", true);
            } else {
                // The page control's page is converted to the document's own numbering through its
                // URL before the scrapbook lookup; an index of -1 means not in the scrapbook, and
                // any missing link in the chain also counts as not in it.
                boolean pageIsInScrapbook = appDelegate().scrapbook()!=null && pageControl()!=null && pageControl().dataSource()!=null
                    && pageControl().pageNumber()!=-1 && _currentDocument!=null && _currentDocument.dataSource()!=null
                    && appDelegate().scrapbook().indexForPageNumber(_currentDocument.dataSource().
                                                                    pageNumberForURL(pageControl().dataSource().urlForPageNumber(pageControl().pageNumber())),
                                                                    _currentDocument) != -1;
                toolbar().setIconSelectedState("scrapbooktoggle", pageIsInScrapbook);
            }

            // Audio
            updateAudioIcon();
        }
    }

    /**
     * Releases observers and controls before the superclass unload; onDestroy runs the same
     * cleanup.
     */
    @Override
    public void viewDidUnload() {
        cleanUpAllReferences();
        super.viewDidUnload();
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();
        refreshToolbarIcons();
        becomeScreen();
    }
    
    /**
     * Tells analytics which screen is shown: the synopsis when no data source is open, the
     * document navigator outside full-page mode, or the current page view in full-page mode.
     */
    private void becomeScreen() {
        if (pageControl().dataSource() != null) {
            if (!pageControl().isFullPageMode()) {
                PPAnalyticsManager.sharedInstance().setScreenDocumentNavigator(currentDocument());
            } else {
                PPAnalyticsManager.sharedInstance().setPageViewInPageControl(pageControl().innerPagedDocControlEx(), currentDocument());
            }
        } else {
            PPAnalyticsManager.sharedInstance().setScreenDocumentSynopsis(currentDocument());
        }
    }

    /**
     * Snapshotting starts only once a data source is open and is stopped again in
     * viewWillDisappear.
     */
    @Override
    public void viewDidAppear() {
        super.viewDidAppear();
        if (pageControl().dataSource() != null) 
            pageControl().startSnapshotting();
        // Keeps the soft keyboard hidden when the screen appears; showSearch opens it explicitly.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void viewWillDisappear() {
        super.viewWillDisappear();
        if (pageControl()!=null) {
            pageControl().stopSnapshotting();
        }
    }

    @Override
    public void didReceiveMemoryWarning() {
        super.didReceiveMemoryWarning();
        if (pageControl()!=null) pageControl().releaseMemory();
    }

    /**
     * Selector strings such as updateFontSize and setObserversOnWebview are resolved by name on
     * this controller, so renaming those methods breaks the wiring without a compile error.
     * DidBecomeActive triggers refreshProducts, which only acts on a document in state 5.
     */
    protected void addObservers() {
        NotificationCenter.addObserver(this, "updateFontSize", PPNotifications.TextSizeChange, null);
        NotificationCenter.addObserver(this, "nightModeChange", PPNotifications.NightModeChange, null);
        NotificationCenter.addObserver(this, "refreshProducts", Application.DidBecomeActiveNotification, null);
        // The event mask is used both here and in removeObservers; the two values must
        // match for the removal to work.
        pageControl().innerPagedDocControlEx().addActionForControlEvents(this, "setObserversOnWebview", PagedDocControlEx.EVENT_PAGE_VIEW_READY);
        pageControl().addObserver(this, "fullPageMode", 1, null);
        pageControl().addObserver(this, "thumbPageNumber", 0, null);
        pageControl().addObserver(this, "pageNumber", 0, null);
        _searchControl.addActionForControlEvents(this, "searchSelectionChanged", 2);
    }

    /**
     * Mirrors addObservers and also drops the document's state and coverImage observers; each step
     * is guarded because cleanup can run after the page control or search control has been
     * released.
     */
    protected void removeObservers() {
        NotificationCenter.removeObserver(this, PPNotifications.TextSizeChange, null);
        NotificationCenter.removeObserver(this, PPNotifications.NightModeChange, null);
        NotificationCenter.removeObserver(this, Application.DidBecomeActiveNotification, null);
        if (_currentDocument!=null) {
            _currentDocument.removeObserver(this, "state");
            _currentDocument.removeObserver(this, "coverImage");
        }

        if (pageControl()!=null)
        {
            if (pageControl().innerPagedDocControlEx()!=null)
                pageControl().innerPagedDocControlEx().removeActionForControlEvents(this, "setObserversOnWebview", PagedDocControlEx.EVENT_PAGE_VIEW_READY);
            pageControl().removeObserver(this, "fullPageMode");
            pageControl().removeObserver(this, "thumbPageNumber");
            pageControl().removeObserver(this, "pageNumber");
            // The page control's load event registration is dropped here as well.
            pageControl().unregisterLoadEvent();
        }

        if (_searchControl != null)
            _searchControl.removeActionForControlEvents(this, "searchSelectionChanged", 2);
    }

    /**
     * Runs on each EVENT_PAGE_VIEW_READY; the ready web view becomes the one whose scroll position
     * the toolbar logic reads.
     */
    private void setObserversOnWebview(WebView webview) {
        setCurrentWebview(webview);
    }

    /**
     * A negative page number or a missing data source passes null as the selection to the
     * provider.
     */
    private void updateContentsSelection(int pageNumber) {
        tocProvider().updateContentsSelection((pageNumber >= 0 && pageControl() != null && pageControl().dataSource() != null) ? pageControl().dataSource().urlForPageNumber(pageNumber) : null);
    }

    private void prioritisePageNumber(int pageNumber)
    {
    }

    /**
     * Routes changes by source: the page control, the current document, or otherwise the sound
     * player's playing key. The toolbar visibility config is read on every call, so a change
     * applies at the next notification.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        PPToolbarVisibility visibility = PPConfig.sharedConfig().toolbarVisibility();

        if (object == pageControl()) {
            if (keyPath.equals("thumbPageNumber")) {
                PPLog.Log("CVC: observeValueForKeyPath: pageControl, thumbPageNumber: %d", (int) pageControl().thumbPageNumber());
                if (documentActionsView()!=null) documentActionsView().setCurrentPageNumber((int) pageControl().thumbPageNumber());
            } else if (keyPath.equals("pageNumber")) {
                PPLog.Log("CVC: observeValueForKeyPath: pageControl, pageNumber: %d", pageControl().pageNumber());
                if (PPConfig.sharedConfig().continuousPublishing()) {
                    // && binds tighter than ||, so home is enabled when the navigation stack holds
                    // more than one entry or whenever the page number is above 0; on page 0 with a
                    // one-entry stack it is disabled.
                    if (toolbar()!=null) toolbar().setIconEnabledState("home", _navigationStack!=null && _navigationStack.size()>1 || pageControl().pageNumber()>0);
                    prioritisePageNumber(pageControl().pageNumber());
                }
                refreshToolbarIconStates();
                // Outside Auto visibility, turning a page in full-page mode brings the toolbar
                // back.
                if (visibility != PPToolbarVisibility.Auto && pageControl().isFullPageMode()) hideToolbar(false, true);
                int pageNumber = pageControl().pageNumber();
                updateContentsSelection(pageNumber);
                updateToolbarForPageNumber(pageNumber);
                updateAudioIcon();

                if (pageControl().isFullPageMode()) PPAnalyticsManager.sharedInstance().setPageViewInPageControl(pageControl().innerPagedDocControlEx(), currentDocument());

                // The paywall is checked for the pane the page control reports after the page
                // change.
                updatePaywall(pageControl().paneNumber());
            } else if (keyPath.equals("fullPageMode")) {
                PPLog.Log("CVC: observeValueForKeyPath: pageControl, isFullPageMode: %s", pageControl().isFullPageMode() ? "y":"n");
                updateToolbarForPageNumber(pageControl().pageNumber());
                if (pageControl().isFullPageMode()) {
                    // In full-page mode the toolbar stays only for Always, or for AutoTop while
                    // the page is scrolled to its top; every other case hides it. Leaving
                    // full-page mode always shows it.
                    hideToolbar(!(visibility == PPToolbarVisibility.Always || (visibility == PPToolbarVisibility.AutoTop) && isPageAtTop()), true);
                } else {
                    hideToolbar(false, true);
                }
                updatePaywallForCurrentPane();

                if (pageControl().isFullPageMode()) {
                    PPAnalyticsManager.sharedInstance().setPageViewInPageControl(pageControl().innerPagedDocControlEx(), currentDocument());
                } else {
                    PPAnalyticsManager.sharedInstance().setScreenDocumentNavigator(currentDocument());
                }
            }
        } else if (object == currentDocument()) {
            // When the document reaches state 5, the sound player is recreated if archiving
            // removed it and the contents drawer is unlocked.
            if (keyPath.equals("state") && currentDocument().state() == 5) {
                if (_audioControl == null) {
                    initSoundPlayerControl();
                }
                _drawerContainer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        } else if (keyPath.equals("playing") && change.objectForKey("old") != change.objectForKey("new")) {
            // Reached for playing changes from the sound player; the track number becomes the
            // analytics name, so track 3 is reported as 3.
            updateAudioIcon();
            // Analytics
            String trackName = String.format("%d", _audioControl.trackNumber());

            if (_audioControl.playing()) {
                PPAnalyticsManager.sharedInstance().trackSoundStarted(trackName);
            } else {
                PPAnalyticsManager.sharedInstance().trackSoundStopped(trackName);
            }
        }
    }

    /**
     * Styles the toolbar for one page from its first header-style property, parsed into a
     * dictionary. On phones only the contents icon and background colour change; on larger screens
     * the logo or title is chosen as well.
     */
    protected void updateToolbarForPageNumber(int pageNumber) {
        boolean isCompactInterface = PPTheme.currentTheme().isPhone;
        Dictionary headerStyleDict = null;
        String propDisplay = null;
        DocumentExtendedDataSource ds = (DocumentExtendedDataSource)pageControl().dataSource();
        if (ds!=null) {
            ArrayList<String> headerProperties = ds.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/header_style");
            if (headerProperties!=null && headerProperties.size()>0) {
                String headerStyle = headerProperties.get(0);
                headerStyleDict = PPStringUtils.dictionaryFromPugpigPropertyString(headerStyle);
            }

            // Any hide_toc entry hides the contents icon, whatever its value.
            boolean hideTocButton = headerStyleDict!=null && (headerStyleDict.objectForKey("hide_toc") != null);
            if (toolbar()!=null) toolbar().setIconVisibleState("tableofcontents", !hideTocButton);
        }

        int backgroundColor = _defaultToolbarColor;
        if (!isCompactInterface) {
            int image = defaultToolbarLogoResource;
            String key = "pugpig_title_toolbar";
            String title = PPStringUtils.getLocalizedString(key, null);
            // getLocalizedString returning the key itself is taken as no translation, leaving
            // title null.
            if (title!=null && title.equals(key)) title = null;

            if (headerStyleDict!=null) {
                propDisplay = (String)headerStyleDict.objectForKey("display");
            } else {
                propDisplay = null;
            }

            if (propDisplay != null) {
                String display = propDisplay.toLowerCase();  // just want to make IMAGE/image etc. the same
                // Matching uses the lowercased copy while the name is cut from the original text,
                // so its case is kept: for image(Masthead.PNG) the substring is Masthead.PNG, the
                // extension is stripped and Masthead is looked up.
                if (display.startsWith("image(") && display.endsWith(")")) {
                    String imageName = propDisplay.substring(6, display.length() - 1);
                    image = PPTheme.currentTheme().imageForResourceName(PPStringUtils.stringByRemovingFileExtension(imageName));
                } else {
                    // ds is non-null in these branches, since propDisplay is only set from a
                    // header dictionary that exists only when ds does. A display value matching
                    // none of them keeps the default logo and localized title.
                    if (display.equals("image")) {
                        if (image==0) image = R.drawable.logo;
                    } else if (display.equals("section")) {
                        title = null;
                    } else if (display.equals("title")) {
                        title = ds.titleForPageNumber(pageNumber);
                    } else if (display.startsWith("text(") && display.endsWith(")")) {
                        title = propDisplay.substring(5, display.length()-1);
                    }
                }
            }

            // A null title, including the section case, falls back to the page's section name.
            if (title==null && ds!=null) {
                title = ds.sectionForPageNumber(pageNumber);
            }

            // A positive image resource wins and clears the title; otherwise the title is shown,
            // which may still be null.
            if (image>0) {
                toolbar().setLogo(image);
                toolbar().setTitle(null);
            } else {
                toolbar().setTitle(title);
            }
        }

        String backgroundColorString = null;
        if (headerStyleDict!=null) {
            backgroundColorString = (String)headerStyleDict.objectForKey("backgroundcolor");
        }
        if (backgroundColorString != null) {
            int color = PPColorUtils.colorFromString(backgroundColorString);
            // The value NO_COLOR from colorFromString is treated as "no colour", so the default
            // toolbar colour stays.
            if (color != PPColorUtils.NO_COLOR) {
                backgroundColor = color;
            }
        }

        // The colour is applied only when it differs from the toolbar's current one.
        if (toolbar().backgroundColor() != backgroundColor) {
            toolbar().setBackgroundColor(backgroundColor);
        }
    }

    /**
     * Runs 0.1 s after a scroll with that gesture's vertical distance. With AutoTop, reaching the
     * top shows the toolbar; a scroll offset below -36 hides it; below the top, a distance above 1
     * hides it and one below -10 shows it, so 5 hides, -4 changes nothing and -12 shows.
     */
    private void updateToolbarForScrollChange(Float delta) {
        boolean hasTriggeredToggle = false;

        WebView scrollview = currentWebview();
        if (scrollview!=null) {
            if (PPConfig.sharedConfig().toolbarVisibility() == PPToolbarVisibility.AutoTop && scrollview.getScrollY()<=0) {
                hideToolbar(false, true);
            } else if (scrollview.getScrollY() < -36.0f && !hasTriggeredToggle) {
                hideToolbar(true, true);
            } else if (scrollview.getScrollY() > 0) {
                if (delta.floatValue() > 1) {
                    hideToolbar(true, true);
                } else if (delta.floatValue() < -10) {
                    hideToolbar(false, true);
                }
            }
        }
    }

    /**
     * Detaches all content from the contents provider and page control; with a document set, the
     * page control gets that document's single-pane manager rather than none.
     */
    protected void clearDataSource()
    {
        tocProvider().updateContentsSelection(null);
        tocProvider().setDataSource(null);
        pageControl().setDataSource(null);
        pageControl().setImageStore(null);
        if (_currentDocument!=null) {
            pageControl().setPaneManager(_currentDocument.paneManagerWithClass(SinglePanePartitioning.class));
        }
        _paneManager = null;
    }

    /**
     * The pane manager and image store are set before the data source, and the sound player
     * refreshes its track list last; _audioControl is null after archiveCurrentDocument until the
     * document reaches state 5 again, and this call needs it.
     */
    void openDataSource(DocumentDataSource dataSource, DocumentImageStore imageStore, DocumentPaneManagement paneManager) {
        pageControl().setPaneManager(paneManager);
        pageControl().setImageStore(imageStore);
        pageControl().setDataSource(dataSource);
        _audioControl.refreshTracklist();
    }

    // -----PPPagedDocControlDelegate-----
    //
    @Override
    public boolean documentDidClickLink(final PagedDocControl doc, final URL url) {
        return false;
    }

    // Handles commands sent from the document pages, such as image clicks,
    // analytics events and shopping; anything else goes to the JavaScript bridge.
    @Override
    public void documentDidExecuteCommand(PagedDocControl doc, URL url) {
        // The command is the URL host; onImageClick and trackAnalyticsEvent match
        // case-sensitively, the two shopping commands ignore case, and anything unmatched goes to
        // the JavaScript bridge.
        final String command = url.getHost();
        
        if (command.equals("onImageClick")) {
            // The image ID is the path without its leading slash, so a path of /fig3 yields fig3.
            final String imageID = url.getPath().substring(1);

            ViewLauncher launcher = ViewLauncher.launcherForClass(ImageViewController.class, doc, imageID);
            launcher.onInit(new RunnableWith<ViewController>() {
                @Override
                public void run(ViewController controller) {
                    ImageViewController iv = (ImageViewController) controller;
                    PPTheme theme = PPTheme.currentTheme();
                    iv.setBackgroundColor(theme.colorForKey("ImageViewer.BackgroundColor", Color.BLACK));
                    iv.setShowsPositionIndicator(theme.booleanForKey("ImageViewer.Position.Show", true));
                    if (!theme.booleanForKey("ImageViewer.Caption.Show", true)) {
                        iv.captionLabel().setBackgroundColor(Color.TRANSPARENT);
                        iv.captionLabel().setTextColor(Color.TRANSPARENT);
                    } else {
                        iv.captionLabel().setBackgroundColor(theme.colorForKey("ImageViewer.Caption.BackgroundColor", Color.parseColor("#88000000")));
                        iv.captionLabel().setTextColor(theme.colorForKey("ImageViewer.Caption.TextColor", Color.WHITE));
                        Font font = theme.fontForKeyIfItExists("ImageViewer.Caption.Font", 16.f);
                        if (font != null) {
                            iv.captionLabel().setFont (font);
                        }
                    }
                    if (!theme.booleanForKey("ImageViewer.Copyright.Show", true)) {
                        iv.copyrightLabel().setBackgroundColor(Color.TRANSPARENT);
                        iv.copyrightLabel().setTextColor(Color.TRANSPARENT);
                    } else {
                        iv.copyrightLabel().setBackgroundColor(theme.colorForKey("ImageViewer.Copyright.BackgroundColor", Color.TRANSPARENT));
                        iv.copyrightLabel().setTextColor(theme.colorForKey("ImageViewer.Copyright.TextColor", Color.WHITE));
                        Font font = theme.fontForKeyIfItExists("ImageViewer.Copyright.Font", 12.f);
                        if (font != null) {
                            iv.copyrightLabel().setFont (font);
                        }
                    }

                    iv.init();
                }
            });
            presentViewController(launcher);
            PPAnalyticsManager.sharedInstance().trackFullScreenImage(imageID);
        } else if (command.equals("trackAnalyticsEvent")) {
            PPAnalyticsManager.sharedInstance().trackCustomHTMLInteraction(url.getQuery());
        } else if (command.equalsIgnoreCase("browseproductlist")) {
            // Product browsing proceeds only for a document in state 5: products are refreshed and
            // the shopping screen opens when the document yields a product URL.
            if (currentDocument().state() == 5) {
                refreshProducts();

                URL productsURL = ShoppingViewController.productURLFromDocument(currentDocument());
                if (productsURL != null) {
                    ViewLauncher launcher = ViewLauncher.launcherForClass(ShoppingViewController.class, currentDocument(), productsURL, url);
                    presentViewController(launcher);
                }
            }
        } else if (command.equalsIgnoreCase("showproducts")) {
            AlertView alert = new AlertView(PPStringUtils.getLocalizedString("pugpig_alert_title_shopping_unsupported", "Shopping"),
                                            PPStringUtils.getLocalizedString("pugpig_alert_message_shopping_unsupported", "Shopping is not yet supported on Android."),
                                            null,
                                            PPStringUtils.getLocalizedString("pugpig_button_ok", "OK"),
                                            null);
            alert.show();
        } else {
            JavascriptBridge.sharedBridge().didExecuteCommand(doc, url);
        }
    }

    /**
     * Also runs when the app becomes active; documents not in state 5 are skipped.
     */
    protected void refreshProducts() {
        if (_currentDocument!=null && _currentDocument.state() == 5) {
            ShoppingViewController.refreshProductsForDocument(_currentDocument);
        }
    }

    /**
     * Double taps toggle the toolbar only in full-page mode, and with AutoTop only while the page
     * is scrolled below its top. A toolbar that is not GONE is hidden, otherwise it is shown.
     */
    private void handleDoubleTap(MotionEvent gesture) {
        if (pageControl() != null && toolbar()!=null && pageControl().isFullPageMode() &&
            (PPConfig.sharedConfig().toolbarVisibility() != PPToolbarVisibility.AutoTop || (currentWebview()!=null && currentWebview().getScrollY() > 0))) {
            hideToolbar(pageControl().isFullPageMode() && toolbar().getVisibility()!=View.GONE, true);
        }
    }

    /**
     * Compares the request with the drawer's current state, so asking for the state it is already
     * in does nothing.
     */
    protected void hideTableOfContents(boolean hide, float duration) {
        View drawer = tableOfContentsContainer();
        boolean isHidden = !_drawerContainer.isDrawerOpen(drawer);
        if (hide != isHidden) {
            if (hide) {
                _drawerContainer.closeDrawer(drawer);
            } else {
                _drawerContainer.openDrawer(drawer);
            }
        }
    }

    /**
     * Target state of the toolbar, updated as soon as a change is requested, so later requests
     * compare against where it is heading rather than where the animation currently is.
     */
    private boolean toolbarIsHidden = false;
    /**
     * Animated changes are deferred 0.1 s to hideToolbarAsync by name; immediate changes set
     * translation and visibility directly.
     */
    void hideToolbar(boolean hide, boolean animated) {
        if (animated) {
            Dispatch.performSelectorAfterDelay(this, "hideToolbarAsync", hide, 0.1f);
        } else {
            toolbarIsHidden = hide;
            if (!toolbarIsHidden) {
                toolbar().setTranslationY(0);
                toolbar().setVisibility(View.VISIBLE);
            } else {
                toolbar().setTranslationY(-toolbar().getHeight());
                toolbar().setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Skips when the toolbar is gone or already heading to the requested state. The toolbar slides
     * by its own height, becomes VISIBLE when a show starts and GONE when a hide ends; the
     * listener reads toolbarIsHidden at callback time, so a later opposite request wins. System
     * bars are hidden only while hiding the toolbar in full-page mode.
     */
    void hideToolbarAsync(final Boolean hide) {
        if (toolbar()!=null && hide != toolbarIsHidden) {
            toolbarIsHidden = hide;

            toolbar().animate()
                    .translationY((hide) ? -toolbar().getHeight() : 0)
                    .setListener(new AnimatorListenerAdapter() {
                                     @Override
                                     public void onAnimationStart(Animator animation) {
                                         super.onAnimationStart(animation);
                                         if (!toolbarIsHidden) toolbar().setVisibility(View.VISIBLE);
                                     }

                                     @Override
                                     public void onAnimationEnd(Animator animation) {
                                         super.onAnimationEnd(animation);
                                         if (toolbarIsHidden) toolbar().setVisibility(View.GONE);
                                     }
                                 }
                    );
            // Remove system bars if toolbar hidden
            PPWindowUtils.showSystemBars(!pageControl().isFullPageMode() || !hide);
        }
    }

    @Override
    public boolean documentDidRequestClose() {
        returnToDocumentPicker();
        return true;
    }

    protected void returnToDocumentPicker() {
        appDelegate().returnToDocumentPicker();
    }

    /**
     * Ignored while panes are between positions; passing the drawer's open state as the hide flag
     * flips it. The tap is always reported as handled.
     */
    private boolean toggleTableOfContents() {
        if (!isPageControlScrolling())
            hideTableOfContents(_drawerContainer.isDrawerOpen(tableOfContentsContainer()), 0.3f);
        
        return true;
    }

    private boolean wasFullMode = true;
    /**
     * Continuous publishing animates the thumbnail strip in or out; otherwise full-page mode is
     * toggled. Taps during pane scrolling are ignored.
     */
    private boolean toggleThumbnailView() {
        if (!isPageControlScrolling()) {
            if (PPConfig.sharedConfig().continuousPublishing()) {
                boolean hideThumbnails = (_thumbnailControl.getVisibility() == View.VISIBLE);
                Animation.setHidden(_thumbnailControl, hideThumbnails, PPViewUtils.FlexibleTopMargin | PPViewUtils.FlexibleHeight, 0.5f);
                _thumbnailControl.setHidden(hideThumbnails);
            } else {
                pageControl().setFullPageMode(!pageControl().isFullPageMode(), true);
            }
            wasFullMode = !wasFullMode;
        }
        return true;
    }

    /**
     * With synopsis enabled in full-page mode, closes the contents drawer and leaves full-page
     * mode unless panes are mid-scroll; in the other cases it returns to the document picker.
     */
    protected boolean returnToThumbnailView() {
        if (PPConfig.sharedConfig().enableSynopsis() && pageControl().isFullPageMode()) {
            if (!isPageControlScrolling()) {
                hideTableOfContents(true, 0);
                pageControl().setFullPageMode(false, true);
            }
        } else {
            returnToDocumentPicker();
        }
        return true;
    }

    protected boolean toggleSearch() {
        if (_searchPopoverView.getVisibility() != View.VISIBLE) {
            showSearch();
        } else {
            closeSearch();
        }
        return true;
    }

    protected void showSearch() {
        _searchPopoverView.setVisibility(View.VISIBLE);
        _searchPopoverView.bringToFront();
        // The search field is the private searchBar field reached by reflection; getDeclaredField
        // looks only at the runtime class itself, so a SearchControl subclass or a renamed field
        // ends in a caught exception and the popover opens without keyboard focus. Analytics are
        // tracked either way.
        try {
            // searchBar is private in SearchControl, so it is reached by reflection
            // to give it focus and show the soft keyboard
            Field f = _searchControl.getClass().getDeclaredField("searchBar");
            f.setAccessible(true);
            EditText searchBar = (EditText)f.get(_searchControl);
            searchBar.setFocusable(true);
            searchBar.setFocusableInTouchMode(true);
            searchBar.requestFocus();

            InputMethodManager imm =
                    (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchBar, 0);
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        }
        PPAnalyticsManager.sharedInstance().trackSearchOpened();
    }

    /**
     * Hides the keyboard through the search control's window token before hiding the popover.
     */
    protected void closeSearch() {
        InputMethodManager imm = (InputMethodManager) Application.context().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(_searchControl.getWindowToken(), 0);

        _searchPopoverView.setVisibility(View.GONE);
    }

    protected boolean toggleAudioPlayer() {
        if (_audioPopoverView.getVisibility() != View.VISIBLE) {
            showAudioPlayer();
        } else {
            closeAudioPlayer();
        }
        return true;
    }

    protected void showAudioPlayer() {
        _audioPopoverView.setVisibility(View.VISIBLE);
        _audioPopoverView.bringToFront();

        PPAnalyticsManager.sharedInstance().trackSoundPlayerOpened();
    }

    protected void closeAudioPlayer() {
        _audioPopoverView.setVisibility(View.GONE);
    }

    /**
     * Builds email, Facebook and Twitter sharing for the current page. Per-page flags decide
     * whether a screenshot and the page URL are attached, and the email body format changes with
     * the URL flag; missing localized formats become empty strings.
     */
    private boolean showSharingActionSheet() {
        int pageNumber = pageControl().pageNumber();
        boolean shareScreenshot = PPDataSourceUtils.shareScreenshotForPageNumber(pageControl().dataSource(), pageNumber);
        boolean shareURL = PPDataSourceUtils.shareURLForPageNumber(pageControl().dataSource(), pageNumber);

        String emailFormat = PPStringUtils.getLocalizedString(shareURL ? "pugpig_sharing_email_bodyformat_with_shareurl" : "pugpig_sharing_email_bodyformat", "");

        EmailSharing email = new EmailSharing(pageControl().innerPagedDocControlEx());
        FacebookSharing facebook = new FacebookSharing(pageControl().innerPagedDocControlEx());
        TwitterSharing twitter = new TwitterSharing(pageControl().innerPagedDocControlEx());

        ShareManager sharing = new ShareManager("Share via");

        email.setSubjectFormat(PPStringUtils.getLocalizedString("pugpig_sharing_email_subjectformat", ""));
        email.setBodyFormat(emailFormat);

        twitter.setTweetFormat(PPStringUtils.getLocalizedString("pugpig_sharing_twitter_tweetformat", ""));

        email.setAttachSnapshot(shareScreenshot);

        twitter.setAttachURL(shareURL);
        twitter.setAttachSnapshot(shareScreenshot);

        facebook.setAttachURL(shareURL);
        facebook.setAttachSnapshot(shareScreenshot);

        sharing.addSharingService(email);
        sharing.addSharingService(facebook);
        sharing.addSharingService(twitter);

        sharing.share();

        PPAnalyticsManager.sharedInstance().trackShareOpened();

        return true;
    }
    
    /**
     * The clicked index is passed back with the same items array, so
     * actionSheetClickedButtonAtIndex identifies the action by its text.
     */
    AlertDialog createActionSheet(final CharSequence[] items) {
        AlertDialog.Builder actionSheet = new AlertDialog.Builder(this);

        actionSheet.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int buttonIndex) {
                actionSheetClickedButtonAtIndex(items, buttonIndex);
            }
        });

        return actionSheet.create();
    }

    /**
     * Builds the scrapbook menu: a page that is not free only offers going to the scrapbook;
     * otherwise add or remove comes first, depending on whether the page's scrapbook index is -1.
     * Needs a document, both data sources and a scrapbook.
     */
    boolean scrapbookPage() {
        int pageNumber = _currentDocument.dataSource().pageNumberForURL(pageControl().dataSource().urlForPageNumber(pageControl().pageNumber()));
        int scrapbookNumber = appDelegate().scrapbook().indexForPageNumber(pageNumber, _currentDocument);

        PPStringUtils.getLocalizedString("pugpig_button_cancel", "Cancel");
        String scrapbookButtonTitle = PPStringUtils.getLocalizedString("pugpig_scrapbooking_scrapbook", "Go to scrapbook");

        CharSequence[] items;
        if (!pageNumberIsFree(pageControl().pageNumber())) {
            items = new CharSequence[]{ scrapbookButtonTitle };
        } else if (scrapbookNumber == -1) {
            items = new CharSequence[]{PPStringUtils.getLocalizedString("pugpig_scrapbooking_add", "Add to scrapbook"), scrapbookButtonTitle};
        } else {
            items = new CharSequence[]{PPStringUtils.getLocalizedString("pugpig_scrapbooking_remove", "Remove from scrapbook"), scrapbookButtonTitle};
        }

        AlertDialog dialog = createActionSheet(items);
        dialog.show();

        return true;
    }

    /**
     * Actions are matched by comparing the chosen label with the localized strings, and the
     * scrapbook index is looked up again at click time. A label matching none of remove, go-to for
     * a non-free page, or add opens the scrapbook.
     */
    public void actionSheetClickedButtonAtIndex(CharSequence[] actionSheetItems, int buttonIndex) {
        int pageNumber = _currentDocument.dataSource().pageNumberForURL(pageControl().dataSource().urlForPageNumber(pageControl().pageNumber()));
        int scrapbookNumber = appDelegate().scrapbook().indexForPageNumber(pageNumber, _currentDocument);

        String scrapbookButtonTitle = PPStringUtils.getLocalizedString("pugpig_scrapbooking_scrapbook", "Go to scrapbook");
        String removeText = PPStringUtils.getLocalizedString("pugpig_scrapbooking_remove", "Remove from scrapbook");
        String addText = PPStringUtils.getLocalizedString("pugpig_scrapbooking_add", "Add to scrapbook");

        String chosenAction = actionSheetItems[buttonIndex].toString();

        if (chosenAction.equals(removeText)) {
            appDelegate().scrapbook().removePageAtIndex(scrapbookNumber);
            if (toolbar()!=null) toolbar().setIconSelectedState("scrapbooktoggle", false);

            PPAnalyticsManager.sharedInstance().trackRemoveFromScrapbook(appDelegate().scrapbook());

        } else if (chosenAction.equals(scrapbookButtonTitle) && !pageNumberIsFree(pageControl().pageNumber())) {
            appDelegate().openScrapbook();
        } else if (chosenAction.equals(addText)) {
            if (toolbar()!=null) toolbar().setIconSelectedState("scrapbooktoggle", true);
            addScrapbookOverlay();
            // Adding shows the saving overlay, saves after 0.01 s and removes the overlay after 1
            // s; both run by name, with the page boxed as an Integer for savePage's Number
            // parameter.
            Dispatch.performSelectorAfterDelay(this, "savePage", new Integer(pageNumber), 0.01f);
            Dispatch.performSelectorAfterDelay(this, "removeOverlay", null, 1.0f);
        } else {    //  everything else we assume is go to scrapbook
            appDelegate().openScrapbook();
        }
    }

    private View overlay = null;
    /**
     * Built once and reused, sized from the view at first build. The backdrop alpha is 255*60/100
     * in integer arithmetic, which is 153, and the label is centred inside.
     */
    private View scrapbookOverlay() {
        Rect frame = new Rect(0, 0, view().getWidth(), view().getHeight());
        if (overlay == null) {
            overlay = new RelativeLayout(getContext());
            PPViewUtils.setViewFrame(overlay, frame);
            overlay.setBackgroundColor(Color.argb(255*60/100, 0, 0, 0));

            PPTheme theme = PPTheme.currentTheme();
            Label label = theme.labelWithName("Document.ScrapbookOverlay", 22, Color.BLACK);
            label.setGravity(Gravity.CENTER);
            PPViewUtils.setViewFrame(label, frame);
            label.setText(PPStringUtils.getLocalizedString("pugpig_label_scrapbook_saving", ""));
            label.setTextColor(Color.WHITE);

            Size size = PPStringUtils.stringSizeWithLabel(label);
            label.layout(0, 0, (int)size.width, (int)size.height);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)size.width, (int)size.height);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            label.setLayoutParams(layoutParams);

            ((RelativeLayout)overlay).addView(label, layoutParams);
        }

        return overlay;
    }

    /**
     * Re-adds the shared overlay centred in a 300 by 60 density-unit box; on a 1080-pixel-wide
     * view at scale 3 the box is 900 pixels wide at x = 90.
     */
    private void addScrapbookOverlay() {
        PPTheme theme = PPTheme.currentTheme();
        View overlay = scrapbookOverlay();
        if (overlay.getParent()!=null) {
            PPViewUtils.removeFromSuperView(overlay);
        }
        float w = theme.scaleToDisplayDensity(300.f);
        float h = theme.scaleToDisplayDensity(60.f);
        Rect frame = new Rect((view().getWidth() - w) * 0.5f, ( view().getHeight() - h) * 0.5f, w, h);
        PPViewUtils.addSubview(view(), overlay, frame, PPViewUtils.FlexibleLeftMargin | PPViewUtils.FlexibleRightMargin | PPViewUtils.FlexibleTopMargin | PPViewUtils.FlexibleBottomMargin);
    }

    /**
     * Detaches the overlay only when it currently has a parent, so a second call does nothing.
     */
    private void removeOverlay() {
        if (scrapbookOverlay() != null) {
            ViewGroup parent = (ViewGroup)scrapbookOverlay().getParent();
            if (parent != null) parent.removeView(scrapbookOverlay());
        }
    }

    /**
     * Takes a Number because it is called by name with a boxed Integer. On any failure the
     * scrapbook icon is deselected and the error logged.
     */
    private void savePage(Number page) {
        try {
            appDelegate().scrapbook().addPageNumber(page.intValue(), currentDocument());
            PPAnalyticsManager.sharedInstance().trackAddToScrapbook(appDelegate().scrapbook());
        } catch (Exception e) {
            // failed to add page, just turn off icon
            if (toolbar()!=null) toolbar().setIconSelectedState("scrapbooktoggle", false);
            Helper.Log("Failed to add page to scrapbook! (%s)", e.getMessage());
        }
    }

    /**
     * The control counts as scrolling when the fractional pane number is more than 0.00001 from
     * the nearest whole pane: 2.0 is settled, 2.4 is scrolling.
     */
    private boolean isPageControlScrolling() {
        float fpn = pageControl().fractionalPaneNumber();
        return (Math.abs(fpn - Math.round(fpn)) > 0.00001f);
    }
    
    /**
     * With no current web view the page counts as at its top.
     */
    boolean isPageAtTop() {
        return currentWebview() == null || currentWebview().getScrollY() <= 0;
    }

    @Override
    public void didRotateFromInterfaceOrientation(int fromInterfaceOrientation) {
        pageControl().layoutSubviews();
    }
    
    // ----- accessors -----
    PPAbstractTableOfContentsProvider tocProvider() {
        return _tocProvider;
    }

    void setTocProvider(PPAbstractTableOfContentsProvider tocProvider) {
        _tocProvider = tocProvider;
    }

    /**
     * Instantiates the class through its no-argument constructor; if that fails the error is
     * logged and the current provider is kept, which is still null when called from setup.
     */
    void setTocProvider(Class tocProviderClass, PPContentViewTableOfContentsInterface contentView) {
        PPAbstractTableOfContentsProvider abstractTableOfContentsProvider = null;
        try {
            abstractTableOfContentsProvider = (PPAbstractTableOfContentsProvider) tocProviderClass.newInstance();
        } catch (IllegalAccessException iae) {
            Helper.Log("IllegalAccessException: %s", iae.getMessage());
        } catch (InstantiationException ie) {
            Helper.Log("InstantiationException: %s", ie.getMessage());
        }

        if (abstractTableOfContentsProvider != null) {
            setTocProvider(abstractTableOfContentsProvider.initWithContentView(contentView));
        }

    }

    ImageView tableOfContentsLogo() {
        return _tableOfContentsLogo;
    }

    void setTableOfContentsLogo(ImageView tocLogo) {
        _tableOfContentsLogo = tocLogo;
    }

    Label tableOfContentsHeader() {
        return _tableOfContentsHeader;
    }

    void setTableOfContentsHeader(Label textView) {
        _tableOfContentsHeader = textView;
    }

    FrameLayout containerView() {
        return _containerView;
    }

    void setContainerView(FrameLayout containerView) {
        _containerView = containerView;
    }

    ImageView backgroundImage() {
        return _backgroundImage;
    }

    void setBackgroundImage(ImageView backgroundImage) {
        _backgroundImage = backgroundImage;
    }

    PPPagedDocControl pageControl() {
        return _pageControl;
    }

    /**
     * The previous control releases its memory before it is replaced; cleanUpAllReferences calls
     * this with null.
     */
    void setPageControl(PPPagedDocControl pageControl) {
        if (_pageControl!=null) _pageControl.releaseMemory();  
        _pageControl = pageControl;
    }

    RelativeLayout tableOfContentsContainer() {
        return _tableOfContentsContainer;
    }

    void setTableOfContentsContainer(RelativeLayout container) {
        _tableOfContentsContainer = container;
    }

    PPToolbar toolbar() {
        return _toolbar;
    }

    void setToolbar(PPToolbar toolbar) {
        _toolbar = toolbar;
    }

    PPDocumentActionsView documentActionsView() {
        return _documentActionsView;
    }

    void setDocumentActionsView(PPDocumentActionsView documentActionsView) {
        _documentActionsView = documentActionsView;
    }

    Document currentDocument() {
        return _currentDocument;
    }

    /**
     * Only states 5 and 1 count as downloaded; no document counts as not downloaded.
     */
    boolean currentDocumentIsDownloaded() {
        return currentDocument()!=null && (currentDocument().state() == 5 || currentDocument().state() == 1);
    }

    URL currentPageURL() {
        return _currentPageURL;
    }

    void setCurrentPageURL(URL currentPageURL) {
        _currentPageURL = currentPageURL;
    }

    void setCurrentWebview(WebView webView) {
        _currentWebView = webView;
    }

    WebView currentWebview() {
        return _currentWebView;
    }

    public AppDelegate appDelegate() {
        return _appDelegate;
    }

    void setAppDelegate(AppDelegate appDelegate) {
        _appDelegate = appDelegate;
    }

    // ----- cleanup -----
    // Closes an open popover first; otherwise closes this view controller.
    @Override
    public void onBackPressed() {
        // Audio is checked before search, so with both open one back press closes only the audio
        // popover.
        if (_audioPopoverView != null && _audioPopoverView.getVisibility() == View.VISIBLE) {
            closeAudioPlayer();
        } else if (_searchPopoverView != null && _searchPopoverView.getVisibility() == View.VISIBLE) {
            closeSearch();
        } else {
            closeViewController();
        }
    }

    // Override this if you don't want the ContentViewController to
    // return you to the document picker. For example, if you handle your
    // own navigation using onBackPressed().
    protected void closeViewController() {
        returnToDocumentPicker();
    }

    /**
     * Shows the playing, has-tracks-on-this-page or plain audio image, in that priority, tinted
     * with the theme's icon colour; with no player the icon is made invalid.
     */
    protected void updateAudioIcon() {
        if (toolbar()!=null) {
            if (_audioControl == null) {
                toolbar().setIconValidity("audio", false);
            } else {
                int iconImageResource;
                if (_audioControl.playing()) {
                    iconImageResource = R.drawable.audioplaying;
                } else if (_audioControl.pageNumberHasTracks(pageControl().pageNumber())) {
                    iconImageResource = R.drawable.audioavailable;
                } else {
                    iconImageResource = R.drawable.audio;
                }
                PPTheme theme = PPTheme.currentTheme();
                toolbar().setIconDrawable("audio", new PPStateDrawable(iconImageResource, theme.colorForKey("Document.IconColor"), 0));
            }
        }
    }

    /**
     * The pane_model category is compared with HORIZONTAL after uppercasing in Locale.US, so
     * locales with special case rules cannot change the result.
     */
    boolean showAllPanesForDocument(Document document) {
        String model = document.categoryWithScheme("http://schema.pugpig.com/pane_model");
        boolean showAll = false;
        if ( model!=null && model.toUpperCase(Locale.US).equals("HORIZONTAL") ) {
            showAll = true;
        }

        return showAll;
    }

    /**
     * Sizes thumbnails in landscape terms: the longer screen side is taken as width and the scale
     * is density/7 capped at 0.2. At density 3 on 1920 by 1080 the cap gives 384 by 216; at
     * density 1 on 1280 by 800 the scale 1/7 gives 182 by 114 after truncation.
     */
    private Size computeThumbSize() {
        float density = getResources().getDisplayMetrics().density;
        float dw = getResources().getDisplayMetrics().widthPixels;
        float dh = getResources().getDisplayMetrics().heightPixels;

        if (dh > dw) {
            float temp = dh;
            dh = dw;
            dw = temp;
        }

        float scale = Math.min(0.2f, density / 7.0f);
        int thumbWidth = (int) (scale * dw);
        int thumbHeight = (int) (scale * dh);

        return new Size(thumbWidth, thumbHeight);
    }

    /**
     * A purchased document makes every page free; otherwise the data source decides per page. With
     * neither a document nor a page control the result is false.
     */
    private boolean pageNumberIsFree(int pageNumber) {
        return (_currentDocument!=null && PPPurchasesManager.sharedManager().hasPurchasedDocument(_currentDocument)) ||
               (_pageControl!=null && PPDataSourceUtils.isPageFree(_pageControl.dataSource(), pageNumber));
    }

    /**
     * Rounds the fractional pane number, so 2.6 checks pane 3.
     */
    protected void updatePaywallForCurrentPane() {
        if (pageControl()!=null) updatePaywall(Math.round(pageControl().fractionalPaneNumber()));
    }

    /**
     * Recomputes the paywall for a pane. Pending showPaywall calls are cancelled first so only the
     * latest update can show it. It appears only in full-page mode with an extended data source,
     * for a page that is not free and a pane from 0 to numberOfPanes - 1.
     */
    protected void updatePaywall(int paneNumber) {
        if (_paywall==null) return;

        Dispatch.cancelPreviousPerformRequestsWithSelector(this, "showPaywall", null);

        _paywall.setDocument(_currentDocument);

        refreshToolbarIconStates();

        if ((pageControl().dataSource() instanceof DocumentExtendedDataSource) && pageControl().isFullPageMode()) {
            DocumentExtendedDataSource ds = (DocumentExtendedDataSource)pageControl().dataSource();
            int pageNumber = pageControl().pageNumber();
            boolean free = pageNumberIsFree(pageNumber);
            Boolean hidePaywall = (free || paneNumber<0 || paneNumber>=pageControl().numberOfPanes());
            if (hidePaywall) {
                _paywall.setVisibility(View.GONE);
            } else {
                if (pageNumber>-1) {
                    // Content is filled while INVISIBLE, which keeps layout but draws nothing,
                    // unless the paywall is already on screen; showPaywall makes it visible
                    // afterwards.
                    if (_paywall.getVisibility() != View.VISIBLE) _paywall.setVisibility(View.INVISIBLE);
                    _paywall.setPaneNumber(paneNumber);
                    _paywall.setTitle(ds.titleForPageNumber(pageNumber));

                    // With an entry, section and title go into the intent text and authors come
                    // from the entry; otherwise authors come from the data source.
                    AtomEntry entry = PPDataSourceUtils.entryForPageNumber(ds, pageNumber);

                    if (entry != null) {
                        String section = ds.sectionForPageNumber(pageNumber);
                        String pageTitle = ds.titleForPageNumber(pageNumber);              
                        _paywall.setFormattedIntentInfo(new String[]{ section, pageTitle });
                        _paywall.setAuthors(entry.author());     
                    } else {
                        _paywall.setAuthors(ds.authorForPageNumber(pageNumber));
                    }

                    _paywall.setSummary(ds.summaryForPageNumber(pageNumber));
                    // When no snapshot exists yet, one retry is scheduled 2 s later, by name, with
                    // the same pane number.
                    Bitmap bmp = setPaywallSnapshot(paneNumber);
                    if (bmp==null) {
                        PPDispatchUtils.performNewSelectorAfterDelay(this, "setPaywallSnapshot", paneNumber, 2.0);
                    }
                }
                // Scheduled even when the page number is -1, so the paywall can appear without
                // page details.
                PPDispatchUtils.performNewSelectorAfterDelay(this, "showPaywall", null, 0.0);
            }
        } else {
            _paywall.setVisibility(View.GONE);
        }

        _paywall.setWebViewUserInteraction(pageControl().innerPagedDocControlEx());
    }

    /**
     * Takes an Integer because it is also called by name. Returns null when the paywall, page
     * control or pane manager is missing, or when the pane manager has no snapshot for the
     * orientation derived from the control's current size.
     */
    private Bitmap setPaywallSnapshot(Integer paneNumber) {
        Bitmap bmp = null;
        if (_paywall!=null && pageControl()!=null && pageControl().paneManager()!=null) {
            bmp = pageControl().paneManager().snapshotForPaneNumber(paneNumber,
                                                                    PPViewUtils.orientationForSize(new Size(pageControl().getWidth(), pageControl().getHeight())),
                                                                    0);
            _paywall.setSnapshot(bmp);
            _paywall.layoutSubviews();
        }
        return bmp;
    }

    /**
     * Brings the toolbar back along with the paywall and updates which web-view interaction the
     * paywall allows.
     */
    private void showPaywall() {
        hideToolbar(false, true);

        _paywall.setVisibility(View.VISIBLE);

        _paywall.setWebViewUserInteraction(pageControl().innerPagedDocControlEx());
    }

    /**
     * Applies the font-size preference only when it differs from the control's current size.
     */
    private void updateFontSize() {
        float newFontSize = new UserDefaults().floatForKey("fontSize");
        if (newFontSize!=pageControl().fontSize()) {
            pageControl().setFontSize(newFontSize);
        }
    }

    private void nightModeChange() {
        boolean nightMode = (new UserDefaults()).boolForKey("KGNightMode");
        if (nightMode != _nightModeEnabled) {
            _nightModeEnabled = nightMode;
            if (_nightModeEnabled) {
                pageControl().addBodyClass("pp-is-nightmode");
            } else {
                pageControl().removeBodyClass("pp-is-nightmode");
            }
        }
    }

    /**
     * A configured class name overrides the provider; a blank name or one Class.forName cannot
     * find falls back to the standard provider. The result is cached in the static field.
     */
    static Class tableOfContentsProviderClass() {
        if (cachedTableOfContentsProviderClass == null) {
            String overrideClassName = PPConfig.sharedConfig().stringForKey("TableOfContentsProvider Class");
            if (overrideClassName != null && !overrideClassName.isEmpty()) {
                try {
                    cachedTableOfContentsProviderClass = Class.forName(overrideClassName);
                } catch (ClassNotFoundException cnfe) {
                    Helper.Log("ClassNotFoundException: %s", cnfe.getMessage());
                }
            }

            if (cachedTableOfContentsProviderClass == null) {
                cachedTableOfContentsProviderClass = PPStandardTableOfContentsProvider.class;
            }
        }

        return cachedTableOfContentsProviderClass;
    }

    // PPContentViewTableOfContentsInterface
    @Override
    public void contentsSelectionPageURL(URL url) {
        // Jumps to the page for the selected URL and records the contents click.
        int page = pageControl().dataSource().pageNumberForURL(url);
        pageControl().setPageNumber(page, true);
        KGAnalyticsManager.sharedInstance().trackTableOfContentsItemClicked();
    }

    /**
     * Highlights the selected search result in the document.
     */
    void searchSelectionChanged(SearchControl sender) {
        if (_searchControl.currentResult() != null) {
            _searchControl.currentResult().highlightResultInDocument(pageControl().innerPagedDocControlEx());

            // Search analytics are recorded only for an empty result.
            if (_searchControl.currentResult().isEmptyResult()) {
                PPAnalyticsManager.sharedInstance().trackSearchPerformed(_searchControl);
            }

            // Close the search popover if it is not on a tablet, and there are
            // results.
            if (!PPTheme.currentTheme().isTablet() &&
                !_searchControl.currentResult().isEmptyResult()) {
                closeSearch();
            }
        }
    }

    // ----- TrackPermissionsProvider -----
    @Override
    public boolean canPlayTrackForPageNumber(int pageNumber) {
        // Audio follows the same free-page rule as the paywall and sharing.
        return pageNumberIsFree(pageNumber);
    }

    /**
     * Runs the same cleanup as viewDidUnload before the superclass destroy.
     */
    @Override
    protected void onDestroy() {
        cleanUpAllReferences();
        super.onDestroy();
    }

    // This is a separate method so that we can call from:
    // viewDidUnload() or onDestroy().
    void cleanUpAllReferences() {
        // Observers go first, while the page control and search control still exist to remove them
        // from; the page control and toolbar are then nulled, so later toolbar-guarded methods do
        // nothing.
        removeObservers();
        if (currentWebview()!=null) {
            currentWebview().destroy();
        }
        if (documentActionsView()!=null) {
            documentActionsView().destroy();
        }
        if (pageControl()!=null) {
            pageControl().destroy();
        }
        setPageControl(null);
        setToolbar(null);
        destroySoundPlayerControl();
    }

    // ----- Protected accessors -----

    protected SearchControl searchControl() {
        return _searchControl;
    }

    protected PagedDocThumbnailControl thumbnailControl() {
        return _thumbnailControl;
    }

    /**
     * Resizes the contents drawer for the system bars in the target orientation.
     */
    @Override
    public void willRotateToInterfaceOrientation(int toOrientation) {
        super.willRotateToInterfaceOrientation(toOrientation);

        PPWindowUtils.resizeContainerForSystemBars(tableOfContentsContainer(), toOrientation);
    }

    /**
     * Archiving stops current reading, destroys the sound player, clears the document content and
     * relocks the drawer; the player is recreated when the document next reaches state 5.
     */
    public boolean archiveCurrentDocument() {
        DocumentManager.sharedManager().setCurrentlyReadingDocument(null);
        destroySoundPlayerControl();
        _currentDocument.clearContent();
        _drawerContainer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        PPAnalyticsManager.sharedInstance().trackArchive(currentDocument());

        return true;
    }

    /**
     * Starts authorisation and download for the current document; the state observer unlocks the
     * drawer once it reaches state 5.
     */
    public boolean updateCurrentDocument() {
        _currentDocument.authoriseAndDownload();

        return true;
    }
}
