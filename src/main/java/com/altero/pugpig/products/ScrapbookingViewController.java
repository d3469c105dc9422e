/*
 * Shows a scrapbook of saved pages inside a content view controller. viewDidLoad applies the
 * theme, builds a details view that holds the thumbnail strip, gives the page control and that
 * view the same thumbnail area, and then calls openScrapbook. openScrapbook counts the pane_model
 * property across every page to choose the pane manager and the show-all-panes flag, opens the
 * scrapbook's data source, restores the saved page and starts in thumbnail mode.
 * observeValueForKeyPath reacts to page control property changes by updating the details view, the
 * toolbar and analytics. Removing a page goes through a one-button action sheet, after which the
 * scrapbook is reopened.
 */
package com.altero.pugpig.products;

import android.view.View;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.PPAnalyticsManager;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.panemanagement.VariablePanePartitioning;
import com.altero.pugpig.panemanagement.VerticalVariablePanePartitioning;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.EdgeInsets;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPPaneModel;
import com.altero.pugpig.ui.PPScrapbookDetailsView;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.PPToolbarVisibility;
import com.altero.pugpig.ui.PPViewUtils;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.ui.WebView;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPStringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class ScrapbookingViewController extends ContentViewController {

    /**
     * Set by openScrapbook or the setter and may be null; openScrapbook then skips all data-source
     * work.
     */
    private Scrapbook _currentScrapbook;
    /**
     * Created in viewDidLoad and destroyed and nulled in viewDidUnload, so openScrapbook and the
     * observer callbacks that dereference it must run between those two calls.
     */
    private PPScrapbookDetailsView _scrapbookDetailsView;
	/**
	 * Chooses the phone thumbnail geometry and page separation in viewDidLoad; false selects the
	 * larger tablet values.
	 */
	private boolean isPhone = false;

    public ScrapbookingViewController() {
        // Uses the scrapbook layout unless a subclass passes its own through the other
        // constructor.
        super(R.layout.scrapbook);
    }

    public ScrapbookingViewController(int layoutResID) {
        super(layoutResID);
    }

    public void init() {
        super.init();
    }

    public void viewDidLoad() {
        super.viewDidLoad();

        // The layout may not supply an actions view, hence the null check before hiding it.
        if (documentActionsView() != null) {
            documentActionsView().setVisibility(View.GONE);
        }

        // Establish app delegate
        setAppDelegate(((AppDelegate)Application.delegate()));

        // Customize views according to theme
        PPTheme theme = PPTheme.currentTheme();
        // The background colour and optional background image both come from the current theme; an
        // image id of 0 means the theme has none, so the layout's image is kept.
        containerView().setBackgroundColor(theme.colorForKey("Scrapbook.BackgroundColor"));
        int bgImage = theme.imageForKey("Scrapbook.BackgroundImage");
        if (bgImage != 0) {
            backgroundImage().setImageResource(bgImage);
        }

        // Create a details view to contain the thumbnail strip and current page's index/view buttons
        Rect frame = PPViewUtils.getViewFrame((View)containerView().getParent());
        // Manually create details view here...
        _scrapbookDetailsView = new PPScrapbookDetailsView(this.getContext());
        // The details view is sized from the container's parent frame, then added over the whole
        // container with flexible width and height so it follows container resizes.
        _scrapbookDetailsView.initWithFrame(frame);

		PPViewUtils.addSubview(containerView(), scrapbookDetailsView(),
				new Rect(0,
						0,
						containerView().getWidth(),
						containerView().getHeight()),
				PPViewUtils.FlexibleWidth | PPViewUtils.FlexibleHeight, 1);

		// The same top and relative size go to both the page control and the details view so the
		// drawn strip and the reserved area line up: 0.275/0.725 normally, 0.25/0.65 on phone.
		float topThumbPosition = .275f;
		float relativeThumbSize = 0.725f;
		if(isPhone){
			topThumbPosition = 0.25f;
			relativeThumbSize = 0.65f;

			// Negative side insets pull neighbouring pages together, by 2 on phone and by 10
			// otherwise.
			pageControl().setPageSeparation(new EdgeInsets(0,-2,0,-2));
		}
		else{
			pageControl().setPageSeparation(new EdgeInsets(0,-10,0,-10));
		}

		pageControl().setThumbnailPositionWithTop(topThumbPosition, relativeThumbSize);
		scrapbookDetailsView().setReservedThumbnailAreaWithTop(topThumbPosition, relativeThumbSize);

        // Open scrapbook
        openScrapbook(currentScrapbook());
    }


    /**
     * Runs on every appearance, so the navigator screen is reported each time the view comes back.
     */
    public void viewWillAppear() {
        super.viewWillAppear();
        // Report to analytics
        becomeScreen();
    }

    // Report to analytics
    private void becomeScreen() {
        PPAnalyticsManager.sharedInstance().setScreenScrapbookNavigator(currentScrapbook());
    }

    /**
     * Handles only pageControl changes to thumbPageNumber, pageNumber and fullPageMode; other
     * objects and keys are ignored.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
        boolean keepToolbar = false;
        PPToolbarVisibility visibility = PPConfig.sharedConfig().toolbarVisibility();
        // A detail property of paged document control changed
        if (object == pageControl()) {
            // Thumbnail page changed. Update other views
            if (keyPath.equals("thumbPageNumber")) {
                // Keeps the details view's index and buttons on the same page as the thumbnail
                // strip.
                scrapbookDetailsView().setCurrentPageNumber((int)pageControl().thumbPageNumber());
            }
            // Page changed. Refresh toolbar
            else if (keyPath.equals("pageNumber")) {
                int pageno = pageControl().pageNumber();
                // A negative page number means there is no page, so the toolbar is hidden at once
                // and no toolbar update or analytics run.
                if (pageno < 0) {
                    // Immediately turn off the toolbar
                    hideToolbar(true, true);
                } else {
                    // Outside Auto visibility, entering a page in full page mode brings the
                    // toolbar back.
                    if ((visibility != PPToolbarVisibility.Auto) && pageControl().isFullPageMode()) {
                        hideToolbar(false, true);
                    }
                    if (pageno >= 0) {
                        updateToolbarForPageNumber(pageno);
                    }
                    refreshToolbarIconStates();

                    // Page views are only counted in full page mode; moving through thumbnails is
                    // not tracked as a page view.
                    if(pageControl().isFullPageMode() == true) {
                        PPAnalyticsManager.sharedInstance().setPageViewInPageControl(pageControl().innerPagedDocControlEx(), currentScrapbook());
                    }
                }
            } else if (keyPath.equals("fullPageMode")) {
                // When the change is flagged notificationIsPrior the toolbar is hidden straight
                // away; the following notification decides whether it comes back.
                if (change.boolForKey("notificationIsPrior")) {
                    // Immediately turn off the toolbar
                    hideToolbar(true, true);
                } else {
                    // In full page mode keep the toolbar only if always visible, or at the page top in AutoTop mode
                    if (pageControl().isFullPageMode() == true) {
                        // keepToolbar starts false and is OR-ed: Always keeps it; AutoTop keeps it
                        // only when isPageAtTop; Auto hides it, e.g. AutoTop away from the top
                        // gives hideToolbar(true, true).
                        keepToolbar |= visibility == PPToolbarVisibility.Always;
                        keepToolbar |= (visibility == PPToolbarVisibility.AutoTop && isPageAtTop());
                        hideToolbar(!keepToolbar, true);
                    } else {
                        hideToolbar(false, true);
                    }

                    if(pageControl().isFullPageMode() == true) {
                        // Leaving full page mode reports the navigator screen again, matching
                        // becomeScreen.
                        PPAnalyticsManager.sharedInstance().setPageViewInPageControl(pageControl().innerPagedDocControlEx(), currentScrapbook());
                    } else {
                        PPAnalyticsManager.sharedInstance().setScreenScrapbookNavigator(currentScrapbook());
                    }
                }
            }
        }
    }


    /**
     * Stores the scrapbook first because the helpers and the details view read it through
     * currentScrapbook.
     */
    public void openScrapbook(Scrapbook scrapbook) {
        _currentScrapbook = scrapbook;

        // Set details view current scrapbook for thumbnail strip updates
        scrapbookDetailsView().setCurrentScrapbook(currentScrapbook());

        // Set datasource on page control
        if (pageControl() != null) {
            // Set cover image to scrapbook default cover
            if ((pageControl().coverView() != null) && (pageControl().coverView().getDrawable() == null)) {
                // The default cover is only set when the cover view has no drawable, so a cover
                // already in place is kept.
                pageControl().coverView().setImageResource(R.drawable.scrapbookcover);
            }

            // A null scrapbook skips data-source setup, but toolbar icons and descriptions below
            // are still refreshed.
            if (scrapbook != null) {
                scrapbookDetailsView().setCurrentScrapbook(scrapbook);

                // Show all panes for horizontal scrapbooks
                pageControl().setShowAllPanes(showAllPanesForScrapbook(scrapbook));

                // Open datasource
                Class paneManagerClass = paneManagerForScrapbook(scrapbook);
                // Both the pane manager choice and showAllPanes scan every page of the data
                // source, so opening cost grows with page count.
                DocumentDataSource dataSource = scrapbook.dataSource();
                openDataSource(dataSource, scrapbook.imageStore(), scrapbook.paneManagerWithClass(paneManagerClass));
                // Final work
                searchControl().setDataSource(dataSource);

                // Restore page
                int pageno = 0;
                // Restores the page from currentPageURL; a URL the data source doesn't know
                // returns -1, which maps to page 0, as does a missing URL.
                if (currentPageURL() != null && dataSource != null) {
                    pageno = dataSource.pageNumberForURL(currentPageURL());
                    pageno = (pageno != -1) ? pageno : 0;
                }
                pageControl().setPageNumber(pageno);
                // Clearing the URL means a later open starts at page 0 unless the URL is set
                // again.
                setCurrentPageURL(null);
                tocProvider().setDataSource(null);
                // Start in thumbnail view
                pageControl().setFullPageMode(false);
            }
        }

        // Update toolbar icons to reflect new dataSource
        refreshToolbarIcons();

        // Load the scrapbook descriptions asynchronously
        _scrapbookDetailsView.updateDescriptionsAsync();
    }

    /**
     * The sheet has one action, so index 0 in actionSheetClickedButtonAtIndex is the only removal
     * button.
     */
    boolean scrapbookPage() {
        // Present action sheet - Remove from scrapbook?
        CharSequence[] actions = {PPStringUtils.getLocalizedString("pugpig_scrapbooking_remove", "Remove from scrapbook")};
        createActionSheet(actions).show();
        return true;
    }

    public void actionSheetClickedButtonAtIndex(CharSequence[] items, int buttonIndex) {
        // Any other button index does nothing.
        if (buttonIndex == 0) {
            // Turn off full page mode
			pageControl().setFullPageMode(false, true);

            // Remove page from scrapbook.
            int pageno = pageControl().pageNumber();
            // The page number is read after leaving full page mode and is removed from the app
            // delegate's scrapbook, not from _currentScrapbook directly.
            appDelegate().scrapbook().removePageAtIndex(pageno);

            // Display thumbnails view again
            if (PPConfig.sharedConfig().continuousPublishing()) {
                if (thumbnailControl() != null) {
                    thumbnailControl().setHidden(true);
                }
            } else {
				pageControl().setFullPageMode(false, true);
            }

            // Reopening rebuilds the data source, pane manager and thumbnails so the removed page
            // disappears.
            openScrapbook(currentScrapbook());

            // Report to analytics
            PPAnalyticsManager.sharedInstance().trackRemoveFromScrapbook(currentScrapbook());
        }
    }


    // Snapshot finished - work out the pane model of the current page
    private void snapshotFinished(WebView webView) {
        paneModelForPage(pageControl().pageNumber(), (DocumentExtendedDataSource)pageControl().dataSource());
    }


    // Workout if we should start scrapbook zoomed out/thumbnails view
    private boolean showAllPanesForScrapbook(Scrapbook scrapbook) {
        // Thumbnail (show-all-panes) mode is used only when horizontal pages dominate.
        PPPaneModel paneModel = paneModelForDataSource(scrapbook.dataSource());
        return (paneModel == PPPaneModel.Horizontal);
    }


    // Decide what kind of pane view we want for a scrapbook based on the pages it contains
    private Class paneManagerForScrapbook(Scrapbook scrapbook) {
        // Horizontal maps to VariablePanePartitioning, Vertical to
        // VerticalVariablePanePartitioning, and Scrolling to SinglePanePartitioning.
        PPPaneModel paneModel = paneModelForDataSource(scrapbook.dataSource());
        return (paneModel == PPPaneModel.Horizontal) ? VariablePanePartitioning.class :
        		(paneModel == PPPaneModel.Vertical) ? VerticalVariablePanePartitioning.class :
        		SinglePanePartitioning.class;
    }


    // Workout the dominant pane model in a datasource (based on the anchor pane in each page)
    private PPPaneModel paneModelForDataSource(DocumentDataSource dataSource) {
        // The data source must be a DocumentExtendedDataSource because each page is read through
        // that cast.
        int horizontal = 0, vertical = 0;

        // Count up the usage of the different pane models
        for (int i = 0; i < dataSource.numberOfPages(); i++) {
            PPPaneModel pageModel = paneModelForPage(i, (DocumentExtendedDataSource)dataSource);
            if (pageModel == PPPaneModel.Horizontal) {
                horizontal++;
            } else if (pageModel == PPPaneModel.Vertical) {
                vertical++;
            }
        }

        // The more common model wins; the horizontal model wins a tie
        return ((vertical > horizontal) ? PPPaneModel.Vertical : (horizontal > 0) ? PPPaneModel.Horizontal : PPPaneModel.Scrolling);
    }


    // Workout the pane model applied to the anchor pane in a page
    private PPPaneModel paneModelForPage(int pageNumber, DocumentExtendedDataSource dataSource) {
        // Only the first pane_model value of a page is used; the match ignores case with US rules,
        // so "horizontal" counts, and any other value or none gives Scrolling.
        ArrayList paneKeys = dataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/pane_model");
        String paneModelString = (paneKeys != null) && (paneKeys.size() != 0) ? (String)paneKeys.get(0) : null;
        PPPaneModel paneModel = PPPaneModel.Scrolling;

        // Parse the pane model configuration and apply to each page
        if (paneModelString != null) {
            if (paneModelString.toUpperCase(Locale.US).equals("HORIZONTAL")) {
                paneModel = PPPaneModel.Horizontal;
            } else if (paneModelString.toUpperCase(Locale.US).equals("VERTICAL")) {
                paneModel = PPPaneModel.Vertical;
            }
        }
        return paneModel;
    }

    // EVENT METHODS
    public boolean documentDidClickLink(PagedDocControl docControl, URL url) {
        // Every link click is reported to analytics before false is returned.
        PPAnalyticsManager.sharedInstance().trackExternalLinkOpened(url.toString());
        return false;
    }

    public void documentDidExecuteCommand(PagedDocControl docControl, URL url) {
        // browseProductList commands are dropped here; all other commands go to the superclass.
        if (!url.getHost().equals("browseProductList")) {
            super.documentDidExecuteCommand(docControl, url);
        }
    }

    @Override
    public boolean documentDidRequestClose() {
        closeViewController();
        return true;
    }


    /**
     * Back steps out one level at a time: with continuous publishing it scrolls to page 0 if past
     * it, without it leaves full page mode for thumbnails, and only otherwise closes the
     * controller.
     */
    public void closeViewController() {
        if ((PPConfig.sharedConfig().continuousPublishing()) && (pageControl() != null) && (pageControl().pageNumber() > 0)) {
            pageControl().setPageNumber(0, true);
        } else if (!PPConfig.sharedConfig().continuousPublishing() && (pageControl() != null) && pageControl().isFullPageMode()) {
            returnToThumbnailView();
        } else {
            super.closeViewController();
        }
    }


    Scrapbook currentScrapbook() {
        return _currentScrapbook;
    }


    void setCurrentScrapbook(Scrapbook currentScrapbook) {
        this._currentScrapbook = currentScrapbook;
    }


    PPScrapbookDetailsView scrapbookDetailsView() {
        return _scrapbookDetailsView;
    }


    void setScrapbookDetailsView(PPScrapbookDetailsView scrapbookDetailsView) {
        this._scrapbookDetailsView = scrapbookDetailsView;
    }

    public void viewDidUnload() {
        // The details view is destroyed before the superclass unload and nulled so it isn't
        // destroyed twice.
        if (_scrapbookDetailsView != null) {
            _scrapbookDetailsView.destroy();
            _scrapbookDetailsView = null;
        }
        super.viewDidUnload();
    }

    public boolean showScrapbookIcon() {
        // True only when a scrapbook with a data source of at least one page exists.
        return ((currentScrapbook() != null) && (currentScrapbook().dataSource() != null) && (currentScrapbook().dataSource().numberOfPages() > 0));
    }
}
