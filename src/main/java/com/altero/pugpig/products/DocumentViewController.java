/*
 * Opens a document into a paged view and, when continuous publishing is on and the document has
 * levels, moves through a stack of level filters, each a Dictionary keyed by kLevelSchema. Pushing
 * or popping a filter builds a filtered data source and image store from the top filter and
 * reopens the page control with them, passing along the shuffle-gap values that page turns keep
 * updated. Key-value observation of the page control and the current document drives state saving,
 * shuffle tracking, paywall updates and reopening the document. The stack or page position is
 * stored in a plist in the document's configuration folder and read back on open unless it is
 * older than the configured timeout.
 */
package com.altero.pugpig.products;

import android.graphics.Bitmap;
import android.support.v4.widget.DrawerLayout;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.data_source_filter.KGFilteredImageStore;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.imagestore.DocumentImageStore;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPAnalyticsManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.panemanagement.DocumentPaneManagement;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTableOfContentsDelegate;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.ui.TableOfContentsControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPDataSource;
import com.altero.pugpig.util.PPDataSourceUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

public class DocumentViewController extends ContentViewController {
    
    /**
     * Key under which saveState stamps the save time; restoreState reads it to decide whether the
     * saved state is too old to restore.
     */
    static final String kPageControlStateTimestampKey = "timestamp";
    /**
     * Name of the state file, placed in the current document's configuration path by saveState,
     * refreshState and restoreState.
     */
    static String kPageControlFileName = "pageControlState.plist";

    /**
     * Whole page last counted by the fractionalPageNumber observer; openDataSource resets it to -1
     * so the first update after opening always counts.
     */
    protected int trackedVisiblePage;

    @Override
    public void init() {
        super.init();

    }
    
    @Override
    public void viewDidLoad() {
        super.viewDidLoad();
        // Starts with no tracked shuffle gap; openDataSource later resets this to 0 before each
        // data source is opened.
        trackedPageShuffleGap = -1;
    }
    
    @Override
	public void viewDidUnload() {
        // Persists the stack or position before the superclass unload runs; saveState does nothing
        // unless the document, page control, its data source and the pane manager are all present.
        saveState();
        
        super.viewDidUnload();
    }

    @Override
    public void viewWillAppear() {
        super.viewWillAppear();
    }

    @Override
    public void closeViewController() {
        // In continuous publishing, close steps back one stage at a time: pop a pushed filter,
        // otherwise go to the front page, and only dismiss from the front page of the bottom
        // level.
        if (PPConfig.sharedConfig().continuousPublishing()) {
            if (_navigationStack != null && _navigationStack.size() > 1) {
                popFilterPressed();
            }
            else if (pageControl() != null && pageControl().pageNumber() > 0) {
                // Move to front screen
                pageControl().setPageNumber(0,true);
            }
            else {
                dismissViewController();
            }
        }
        else {
            this.returnToThumbnailView();
        }
    }

    @Override
    protected void returnToDocumentPicker()
    {
        // With continuous publishing the front page stands in for the picker, so no picker is
        // shown while a page control exists.
        if (PPConfig.sharedConfig().continuousPublishing() && pageControl() != null)
        {
            // Go to the front page
            pageControl().setPageNumber(0);
        } 
        else
        {
            super.returnToDocumentPicker();
        }
    }

    @Override
    protected void addObservers() {
        super.addObservers();
        // Auth changes are routed by selector name to subscriptionStateChanged, which refreshes
        // body classes, user info and the paywall.
        NotificationCenter.addObserver(this,"subscriptionStateChanged","KGAuthChangeNotification",null);
        // pageControl() must be non-null here, unlike removeObservers, which checks first; these
        // two key paths feed the paywall and shuffle-gap branches of observeValueForKeyPath.
        pageControl().addObserver(this,"fractionalPaneNumber",0,null);
        pageControl().addObserver(this,"fractionalPageNumber",0,null);
    }

    @Override
    protected void removeObservers() {
        super.removeObservers();
        NotificationCenter.removeObserver(this,"KGAuthChangeNotification",null);
        if (pageControl() != null) {
            pageControl().removeObserver(this,"fractionalPaneNumber");
            pageControl().removeObserver(this,"fractionalPageNumber");
        }
    }

    @Override
    void openDataSource(DocumentDataSource dataSource,DocumentImageStore imageStore,DocumentPaneManagement paneManager)
    {
        // Both resets happen before the superclass opens the source, so any fractionalPageNumber
        // update it causes is measured from -1; e.g. page 0 gives delta 0 - (-1) = 1, which passes
        // the 0.95 threshold and counts page 0.
        trackedVisiblePage = -1;
        trackedPageShuffleGap = 0;
        super.openDataSource(dataSource,imageStore,paneManager);
    }

    @Override
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context)
    {
        // The superclass handles its own key paths first; the branches below only add behaviour
        // for the page control and the current document.
        super.observeValueForKeyPath(keyPath, object, change, context); 
        
        if (object == pageControl())
        {
            if (keyPath.equals("pageNumber"))
            {
                PPLog.Log("CVC: observeValueForKeyPath: pageControl, pageNumber: %d",pageControl().pageNumber());
                
                // _restoredState is set by refreshState, so page changes made while the document
                // is still opening do not overwrite the saved file before it has been read.
                if (_restoredState)
                {
                    Dictionary filter = null;
                    if (_navigationStack != null && _navigationStack.size() > 0)
                    {
                        // The top of the stack is the filter currently shown; its position is kept
                        // so popping back to it later can restore the same spot.
                        filter = _navigationStack.get(_navigationStack.size()-1);
                    }
                    if (filter != null)
                    {
                        Object pageControlState = pageControl().savePosition();
                        if (pageControlState != null)
                        {
                            // popFilterAndRestoreState and pushFilterAndGoToPage read this
                            // "pageControlState" entry when a filter becomes the top again.
                            filter.setObject(pageControlState, "pageControlState");
                            _navigationStack.set(_navigationStack.size()-1,filter);
                        }
                    }
                    // Saved on every page change so the file always holds the latest stack
                    // including this position.
                    saveState();
                }
            }
            else if (keyPath.equals("fractionalPageNumber"))
            {
                float rounded = Math.round(pageControl().fractionalPageNumber());
                // A page counts as visited only once the view has moved almost a whole page from
                // the last counted one; e.g. counted page 3, fractional 3.5 gives delta 0.5 and
                // nothing changes, fractional 4.0 gives delta 1.0 and page 4 is counted.
                float delta = pageControl().fractionalPageNumber() - trackedVisiblePage;
                if (delta < -0.95f || delta > 0.95f)
                {
                    trackedVisiblePage = (int)rounded;
                    
                    // If the current page starts a shuffle gap, track that gap;
                    // otherwise count down the tracked gap
                    
                    if (pageControl().dataSource() instanceof PPDataSource)
                    {
                        // The gap lookup uses the control's settled page number, not the rounded
                        // fractional value; a negative page number skips the lookup.
                        int pg = pageControl().pageNumber();
                        if (pg >= 0)
                        {
                            int gap = ((PPDataSource)pageControl().dataSource()).shuffleGapForPageNumber(pg);
                            // -1 means the page does not start a gap. Otherwise the gap and that
                            // page's URL are remembered; e.g. a gap of 3 is counted down to 0 over
                            // the next three counted pages that start no gap. Both values are
                            // passed to every later dataSourceForProperties call.
                            if (gap != -1)
                            {
                                trackedPageShuffleGap = gap;
                                trackedShuffleUrl = pageControl().dataSource().urlForPageNumber(pg);
                            }
                            else
                            {
                                if (trackedPageShuffleGap > 0)
                                {
                                    --trackedPageShuffleGap;
                                }
                            }
                        }
                    }
                }
            }
            else if (keyPath.equals("fractionalPaneNumber"))
            {
                // Pane moves schedule the paywall refresh after a delay instead of refreshing on
                // every fractional step.
                updatePaywallAsync();
            }
        }
        else if (object == currentDocument())
        {
            if (keyPath.equals("state"))
            {
                PPLog.Log("CVC: observeValueForKeyPath: document, state: %d",currentDocument().state());
                
                // State 6 records the synopsis screen and closes the table of contents; states 5
                // and 0 reopen the document below.
                if (currentDocument().state() == 6)
                {
                    PPAnalyticsManager.sharedInstance().setScreenDocumentSynopsis(currentDocument());
                    hideTableOfContents(true, 0.3f);
                }
                else if (currentDocument().state() == 5 || currentDocument().state() == 0)
                {
                    // The thumbnail's page URL is stored so openDocument, which looks pages up by
                    // currentPageURL, reopens on that page instead of restoring saved state.
                    if (pageControl() != null && pageControl().dataSource() != null && pageControl().thumbPageNumber() >= 0)
                    {
                        URL url = pageControl().dataSource().urlForPageNumber((int)pageControl().thumbPageNumber());
                        setCurrentPageURL(url);
                    }
                    openDocument(currentDocument());
                }
                
                
                // Re-reads the state after openDocument, which may have changed the page control's
                // full-page mode.
                if (currentDocument() != null && currentDocument().state() == 5 && pageControl() != null && !pageControl().isFullPageMode())
                {
                    PPAnalyticsManager.sharedInstance().setScreenDocumentNavigator(currentDocument());
                }

                // Checked after every state change, whichever branch above ran.
                if (PPDocumentUtils.downloadFailed(currentDocument()))
                {
                    PPAnalyticsManager.sharedInstance().trackDownloadFailed(currentDocument());
                }

            }
            else if (keyPath.equals("coverImage"))
            {
                PPLog.Log("CVC: observeValueForKeyPath: document, coverImage");
                
                // A cover image that arrives after opening is pushed into the cover view; a null
                // image leaves the current one in place.
                Bitmap image = currentDocument().coverImage();
                if (image != null && pageControl() != null && pageControl().coverView() != null)
                {
                    pageControl().coverView().setImageBitmap(image);
                }
            }
            else
            {
                PPLog.Log("CVC: observeValueForKeyPath: document, unused keyPath: %s",keyPath);
            }
        }
    }

    @Override
    public void contentsSelectionPageURL(URL url) {
        // With filters pushed, pop back to the top level before
        // going to the selected page
        if (_navigationStack != null && _navigationStack.size() > 1)

        {
            // Pops without restoring positions, since the selected page is set right after; the
            // loop stops at one filter because popFilterAndRestoreState never removes the bottom
            // filter.
            while (_navigationStack.size() > 1)
            {
                popFilterAndRestoreState(false,_navigationStack.size() == 2);
            }
            // After the pops the page control shows the bottom-level filter, so the URL is looked
            // up in that filtered source.
            int page = pageControl().dataSource().pageNumberForURL(url);
            pageControl().setPageNumber(page,false);
            
            KGAnalyticsManager.sharedInstance().trackTableOfContentsItemClicked();
        }
        else
        {
            // With no pushed filters the superclass navigates, then the contents view is hidden
            // here.
            super.contentsSelectionPageURL(url);
            hideTableOfContents(true, 0.3f);
        }
    }

    @Override
	void searchSelectionChanged(SearchControl sender)
	{
		// Empty results or no result leave the stack unchanged; the superclass call at the end
		// runs in every case.
		if (_searchControl.currentResult() != null &&
			!_searchControl.currentResult().isEmptyResult())
	    {
			// The search data source spans the whole document (see openDocument), so a hit may lie
			// outside the current filter; -1 from the page control's source below means it does.
			URL url = _searchControl.dataSource().urlForPageNumber(_searchControl.currentResult().pageNumber());

			// If the result is outside the current filter, pop back to an
			// existing filter of its level that contains it, or push a new
			// filter for that level
    		if (url != null && pageControl().dataSource().pageNumberForURL(url) == -1 &&
    			currentDocument().dataSource() instanceof DocumentExtendedDataSource)
    		{
    			DocumentExtendedDataSource ds = (DocumentExtendedDataSource)currentDocument().dataSource();
    			
    			int pageNumber = ds.pageNumberForURL(url);
    			if (pageNumber != -1)
    			{
    				String level = null;

    				// Now find the level of this page
    				ArrayList<String> levels = ds.propertiesForPageNumber(pageNumber, kLevelSchema);
    				// Only the first level value of the page is used to choose a filter.
    				if (levels != null && levels.size() > 0)
    				{
    					level = levels.get(0);
    				}
    			
    				// A null stack counts as empty, so the search loop is skipped and a new filter
    				// is pushed.
    				int stackCount = _navigationStack != null ? _navigationStack.size() : 0;
    				int existingFilterMatchIndex = -1;
    				if (level != null)
    				{
    					// Searches from the bottom of the stack, taking the first filter of the
    					// same level whose filtered source contains the URL; every filter on the
    					// stack is expected to hold a kLevelSchema value.
    					for (int i=0;i<stackCount;++i)
    					{
    						Dictionary filter = _navigationStack.get(i);

    						boolean filterEqual = filter.objectForKey(kLevelSchema).equals(level);
    						
    						if (filterEqual)
    						{
    							DocumentDataSource partialDs = PPDataSource.dataSourceForProperties(currentDocument().dataSource(), filter);
    							int pn = partialDs.pageNumberForURL(url);
    							if (pn != -1)
    							{
    								existingFilterMatchIndex = i;
    								break;
    							}
    						}
    					}
    				}

    				if (existingFilterMatchIndex != -1)
    				{
    					// Pop from stack to matching filter
    					int pops = (stackCount - existingFilterMatchIndex) - 1;
    					for (int i=0;i<pops;++i)
    					{
    						popFilterAndRestoreState(false,true);
    					}
    				}
    				else
    				{
    					// Push onto stack new filter
    					Dictionary filter = new Dictionary();
    					filter.setObject(level,kLevelSchema);
    					pushFilterAndGoToPage(filter,url,true);
    				}
    			}
    		}
 		}
		
		// Runs after any push or pop, so the superclass navigates within whichever filter is now
		// shown.
		super.searchSelectionChanged(sender);
	}
	
    @Override
    public boolean documentDidClickLink(PagedDocControl docControl,URL url) {
        
        boolean wasHandled = false;
        
        // Only links to pages outside the current filter are considered here; links inside it
        // return false and are left to the caller.
        if (pageControl().dataSource().pageNumberForURL(url) == -1)
        {
            DocumentDataSource ds = currentDocument().dataSource();
            if (ds instanceof DocumentExtendedDataSource)
            {
                // Push a filter for the level of the linked page and go to it
                
                int pageNumber = ((DocumentExtendedDataSource)ds).pageNumberForURL(url);
                
                // Handled only when the full document has the page and the page has at least one
                // level; that first level becomes a new filter pushed on the stack.
                if (pageNumber != -1)
                {
                    ArrayList<String> levels = ((DocumentExtendedDataSource)ds).propertiesForPageNumber(pageNumber,kLevelSchema);
                    if (levels != null && levels.size() > 0)
                    {
                        String level = levels.get(0);
                        Dictionary filter = new Dictionary();
                        filter.setObject(level, kLevelSchema);
                        pushFilterAndGoToPage(filter,url,true);
                        wasHandled = true;
                    }
                }
            }
            
            // Anything unhandled is tracked as an external link and false is returned so the
            // caller can open it.
            if (!wasHandled) {
                PPAnalyticsManager.sharedInstance().trackExternalLinkOpened(url.toString());
            }
        }
        
        return wasHandled;
    }
    
    @Override
	public void documentDidExecuteCommand(PagedDocControl docControl,URL url) {
        
        // Answers a script request of the form getUserInfo with callback and scheme query
        // parameters by calling the callback back in the page.
        if (url.getHost().equals("getUserInfo"))
        {
            Dictionary query = URLUtils.URLQueryParameters(url);
            String callback = (String)query.objectForKey("callback");
            
            if (callback != null)
            {
                String scheme = (String)query.objectForKey("scheme");
                String value = null;
                
                Dictionary userInfo = PPPurchasesManager.sharedManager().userInfo();
                if (userInfo != null)
                {
                    // User info maps each scheme to a list of strings; only the first string is
                    // returned.
                    ArrayList<String> vals = (ArrayList<String>)userInfo.objectForKey(scheme);
                    if (vals != null && vals.size() > 0)
                    {
                        value = vals.get(0);
                    }
                }
                
                if (value != null)
                {
                    // The value is script-escaped and quoted; e.g. callback cb with value abc
                    // evaluates cb("abc"), and a missing value evaluates cb(null).
                    value = String.format("\"%s\"",StringUtils.stringAsJavascriptEscapedString(value));
                }
                else
                {
                    value = "null";
                }
                
                callback = String.format("%s(%s)",callback,value);
                
                docControl.stringByEvaluatingScript(callback);
            }
        }
        
        // The superclass sees every command, including getUserInfo after it has been answered.
        super.documentDidExecuteCommand(docControl,url);
    }
    
    /**
     * Chooses the contents icon style from, in order, the document's toc_style category, the
     * presence of any entry icon, then a default of None; only runs for a TableOfContentsControl
     * and a non-null document.
     */
    private void setupTableOfContents()
    {
        if (tocProvider().tableOfContentsView() instanceof TableOfContentsControl)
        {
            PPTableOfContentsDelegate.IconStyle iconStyle = PPTableOfContentsDelegate.IconStyle.Unspecified;
            if (currentDocument() != null)
            {
                //determine the icon placement from the feed

                String props_string = currentDocument().categoryWithScheme("http://schema.pugpig.com/toc_style");
                if (props_string != null) {
                    Dictionary props_dict = PPStringUtils.dictionaryFromPugpigPropertyString(props_string);
                    if (props_dict != null) {
                        //iconplacement="left|right|none"
                        String iconPlacement = (String)props_dict.objectForKey("iconplacement");
                        if (iconPlacement != null)
                        {
                            // Matching ignores case; any other value leaves the style Unspecified
                            // so the entry scan below decides.
                            iconPlacement = iconPlacement.toLowerCase();
                            if (iconPlacement.equals("left"))
                            {
                                iconStyle = PPTableOfContentsDelegate.IconStyle.Left;
                            }
                            else if (iconPlacement.equals("right"))
                            {
                                iconStyle = PPTableOfContentsDelegate.IconStyle.Right;
                            }
                            else if (iconPlacement.equals("none"))
                            {
                                iconStyle = PPTableOfContentsDelegate.IconStyle.None;
                            }                            
                        }
                    }
                }
                if (iconStyle == PPTableOfContentsDelegate.IconStyle.Unspecified)
                {
                    // We don't have a toc_style key in our feed. Do we have a content icon in our entries?
                    DocumentDataSource dataSource = currentDocument().dataSource();
                    if (PPDataSourceUtils.implementsEntryForPageNumber(dataSource))
                    {
                        int numPages = dataSource.numberOfPages();
                        // Stops at the first entry with an icon link, so a single icon anywhere in
                        // the document selects Left.
                        for (int pageNumber=0; pageNumber<numPages; pageNumber++) {
                            AtomEntry entry = PPDataSourceUtils.entryForPageNumber(dataSource, pageNumber);
                            if (entry != null)
                            {
                                URL contentIconURL = entry.urlFromQuery("atom:link[@rel='icon']/@href");
                                if (contentIconURL != null)
                                {
                                    // We found a content icon
                                    iconStyle = PPTableOfContentsDelegate.IconStyle.Left;
                                    break;
                                }
                            }
                        }
                    }
                }
                if (iconStyle == PPTableOfContentsDelegate.IconStyle.Unspecified)
                {
                    // Nothing specified. Default to no icons
                    iconStyle = PPTableOfContentsDelegate.IconStyle.None;
                }
                PPTableOfContentsDelegate.setupTableOfContents((TableOfContentsControl)tocProvider().tableOfContentsView(), iconStyle);
            }
        }
    }
    
    private void setTableOfContentsDataSource(DocumentExtendedDataSource dataSource)
    {
        if (dataSource != null)
        {
            // The contents list shows only pages not marked hidden for the table of contents; a
            // null data source leaves the current contents untouched.
            KGFilteredDataSource.FilterPredicate predicate = new KGFilteredDataSource.FilterPredicate(){
                @Override
                public boolean apply(DocumentExtendedDataSource dataSource, int pageNumber) {
                    return !PPDataSourceUtils.shouldHidePageNumberInToC(dataSource,pageNumber);
                }   
            };
            
            tocProvider().setDataSource(new KGFilteredDataSource(dataSource, predicate));
            // The selection follows the current page, or is cleared when the page number is
            // negative.
            tocProvider().updateContentsSelection(pageControl().pageNumber() < 0 ? null : pageControl().dataSource().urlForPageNumber(pageControl().pageNumber()));
        }
    }

    public void openDocument(Document document) {
        
        // Custom data sources are opened by the app delegate, and none of the state below is
        // touched.
        if (PPDataSourceUtils.isCustomDataSource(document.dataSource())) {
            appDelegate().openDocument(document);
        }
        else
        {
            // Must come first: it moves the state and coverImage observers to this document, and
            // later steps read currentDocument().
            setCurrentDocument(document);
            if (documentActionsView() != null) {
                documentActionsView().setCurrentDocument(currentDocument());
            }

            refreshProducts();

            if (pageControl() != null)
            {
                if (pageControl().coverView() != null)
                {
                    // A cover too large to decode is logged and skipped rather than aborting the
                    // open.
                    try {
                        Bitmap image = currentDocument().coverImage();
                        if (image != null)
                        {
                            pageControl().coverView().setImageBitmap(image);
                        }
                    } catch (OutOfMemoryError e){
                        Helper.Log("Out of memory error, cover image for %s (%s)",document.uuid(),e.getMessage());
                    }
                }

                // Cleared first so a document that is not downloaded is never left marked as being
                // read.
                DocumentManager.sharedManager().setCurrentlyReadingDocument(null);
                
                if (currentDocumentIsDownloaded())
                {   
                    setupTableOfContents();
                    
                    DocumentManager.sharedManager().setCurrentlyReadingDocument(document);
                    pageControl().setShowAllPanes(showAllPanesForDocument(document));
                    _paneManager = document.paneManagerWithClass(PPConfig.sharedConfig().paneManagerClassForDocument(document));

                    DocumentDataSource dataSource = document.dataSource();
                    DocumentImageStore imageStore = document.imageStore();
                    boolean pushedFilter = false;
                    // Level documents start on a fresh stack holding a level "1" filter;
                    // pushFilterAndGoToPage opens the data source, sets the contents and refreshes
                    // the toolbar, so the branch below is skipped.
                    if (PPConfig.sharedConfig().continuousPublishing() && PPDataSourceUtils.dataSourceHasLevels(document.dataSource()))
                    {
                        // Default to a level of 1

                        _navigationStack = new ArrayList<Dictionary>();

                        Dictionary filter = new Dictionary();
                        filter.setObject("1", kLevelSchema);
                        pushFilterAndGoToPage(filter,null);

                        pushedFilter = true;
                    }
                    if (!pushedFilter)
                    {
                        // Without levels the whole document is wrapped once, passing the page URL
                        // to open on and the tracked shuffle values.
                        dataSource = PPDataSource.dataSourceForProperties(dataSource, null, currentPageURL(), trackedPageShuffleGap, trackedShuffleUrl);

                        openDataSource(dataSource, imageStore, _paneManager);

                        setTableOfContentsDataSource((DocumentExtendedDataSource)dataSource);

                        refreshToolbarIcons();
                    }

                    // Search always uses the unfiltered document source, even when a level filter
                    // is shown.
                    _searchControl.setDataSource(dataSource);

                    float pageNumber = -1;
                    if (currentPageURL() != null) {
                        if (dataSource != null) {
                            // The page control's source: with levels it is the filtered one
                            int idx = pageControl().dataSource().pageNumberForURL(currentPageURL());
                            if (idx != -1) {
                                pageNumber = idx;
                            }
                            tocProvider().updateContentsSelection(currentPageURL());
                        }
                    }

                    pageControl().setPageNumber( pageNumber == -1 ? 0 : (int)pageNumber);

                    // Cleared so the URL from one open does not steer the next.
                    setCurrentPageURL(null);

                    // Saved state is only applied when no explicit page was asked for, and after
                    // page 0 is set so the restored position replaces it.
                    if (pageNumber == -1) {
                        restoreState();
                    }
                
                    if (currentDocument().state() == 5) {
                        // The full-page switch waits a second and retries until the inner data
                        // sources exist.
                        showNewlyOpenedDocumentAsync();
                    }
                    
                    // Unlock the drawer
                    _drawerContainer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    
                    if (PPDocumentUtils.hasPreview(document) && !document.isPurchased()){
                        KGAnalyticsManager.sharedInstance().trackPreviewOpen(document);
                    } else {
                        KGAnalyticsManager.sharedInstance().trackDocumentOpen(document);
                    }
                } else {
                    // Remove previous content
                    clearDataSource();
                     pageControl().layoutSubviews();
                     pageControl().setFullPageMode(false);
                    refreshToolbarIcons();
                }
                //Put down subscription placard if necessary
                updatePaywall(pageControl().paneNumber());
            }
        }
    }

    private void showNewlyOpenedDocumentAsync() {
        // Called by selector name after 1.0 second.
        PPDispatchUtils.performNewSelectorAfterDelay(this, "showNewlyOpenedDocument", null, 1.0);
    }

    private void showNewlyOpenedDocument() {
        // Retries every second, with no retry limit, until both the page control and its inner
        // control have data sources.
        if (pageControl() != null && pageControl().dataSource() != null && pageControl().innerPagedDocControlEx() != null && pageControl().innerPagedDocControlEx().dataSource() != null)
        {
            pageControl().setFullPageMode(true,true);
            pageControl().startSnapshotting();
        }
        else
        {
            // Data source not ready yet - try again later
            showNewlyOpenedDocumentAsync();
        }
    }


    void setCurrentDocument(Document currentDocument)
    {
        // Setting the same document again does nothing, so observers are never doubled; a null
        // argument is not allowed because observers are added unconditionally.
        if (currentDocument != _currentDocument)
        {
            if (_currentDocument != null)
            {
                _currentDocument.removeObserver(this,"state");
                _currentDocument.removeObserver(this,"coverImage");
            }
            
            _currentDocument = currentDocument;
            _currentDocument.addObserver(this,"state",0,null);
            _currentDocument.addObserver(this,"coverImage",0,null);
            
            if (documentActionsView() != null) {
                documentActionsView().setCurrentDocument(currentDocument);
            }
        }
    }

    
	/**
	 * Merges into the existing file so keys not written here survive.
	 */
	private void saveState()
	{
		if (currentDocument() != null && pageControl() != null && pageControl().dataSource() != null && _paneManager != null)
		{
			String pathName = StringUtils.stringByAppendingPathComponent(currentDocument().configurationPath(),kPageControlFileName);
            Dictionary info = Dictionary.withContentsOfFile(pathName);
            if (info == null)
            {
                info = new Dictionary();   
            }

			// With a stack, each filter carries its own position, so the stack alone is written;
			// only the no-filter case writes a separate position.
			if (_navigationStack != null)
			{
				info.setObject(_navigationStack, "navigationStack");
			}
			else
			{
				Object pageControlState = pageControl().savePosition();
				if (pageControlState != null)
				{
					info.setObject(pageControlState, "position");
				}
			}
			// Every save is stamped so restoreState can judge its age.
			info.setObject(new Date(), kPageControlStateTimestampKey);
			info.writeToFile(pathName);
		}    
	}
	
	private void refreshState()
	{
		if (pageControl() != null && currentDocument() != null)
		{
			String pathName = StringUtils.stringByAppendingPathComponent(currentDocument().configurationPath(),kPageControlFileName);
            Dictionary info = Dictionary.withContentsOfFile(pathName);
            
            // Set even when no file exists, which lets the pageNumber observer start saving.
            _restoredState = true;

            if (info != null)
            {
               
                ArrayList<Dictionary> navigationStack = (ArrayList<Dictionary>)info.objectForKey("navigationStack");
                if (navigationStack != null)
                {
                    _navigationStack = new ArrayList<Dictionary>(navigationStack);
                    if (navigationStack.size() > 0)
                    {
                        // The top filter is dropped because pushFilterAndGoToPage adds it back.
                        // E.g. saved [L1, L2] becomes [L1], then pushing L2 gives size 2, and the
                        // push only sets contents for size 1, so the contents are built here from
                        // the bottom filter.
                        _navigationStack.remove(_navigationStack.size()-1); // Removes the one we're about to push
                        
                        PPDataSource dataSource = PPDataSource.dataSourceForProperties(currentDocument().dataSource(), navigationStack.get(0), null, trackedPageShuffleGap, trackedShuffleUrl);
                        setTableOfContentsDataSource((DocumentExtendedDataSource)dataSource);
                    
                        // Pushed with no URL, so the push restores the top filter's saved position
                        // when it is in range.
                        pushFilterAndGoToPage(navigationStack.get(navigationStack.size()-1),null);
                    }
                }
                else
                {
                    if (info.objectForKey("position") != null)
                    {
                        // Used when the file holds no stack, as saveState writes a position only
                        // then.
                        pageControl().restorePosition(info.objectForKey("position"));
                    }
                }
            }
        }
    }
    
	private void restoreState()
	{
		if (pageControl()!= null && currentDocument() != null)
		{
			String pathName = StringUtils.stringByAppendingPathComponent(currentDocument().configurationPath(),kPageControlFileName);
            Dictionary info = Dictionary.withContentsOfFile(pathName);
            
            if (info != null)
            {
                // Skip restoring if the saved state is older than the
                // configured return-to-front-page timeout
                int timeoutInSeconds = PPConfig.sharedConfig().returnToFrontPageTimeoutInSeconds();
                Date timestamp = (Date)(info.objectForKey(kPageControlStateTimestampKey));
                // A timeout of zero or less, or a missing timestamp, never blocks restoring.
                if (timeoutInSeconds > 0 && timestamp != null)
                {
                    // elapsed is the age in negative seconds; e.g. timeout 3600 with state saved
                    // 7200 seconds ago gives -7200 < -3600, so nothing is restored and
                    // refreshState is not called.
                    long elapsed = (timestamp.getTime() - (new Date()).getTime()) / 1000;
                    if (elapsed < -timeoutInSeconds)
                    {
                        // Too old - don't restore
                        return;
                    }
                }
            }
            // Also called when no file exists; refreshState then only marks the state as restored.
            refreshState();
        }
    }

	private void pushFilterAndGoToPage(Dictionary filter,URL url)
	{
		// _navigationStack must already be non-null; callers create it in openDocument or
		// refreshState.
		_navigationStack.add(filter);
		
		PPDataSource dataSource = PPDataSource.dataSourceForProperties(currentDocument().dataSource(),filter, url, trackedPageShuffleGap, trackedShuffleUrl);

        // The image store is filtered to the same pages as the data source, so both agree on page
        // numbers.
        KGFilteredImageStore imageStore = new KGFilteredImageStore(currentDocument().imageStore(), dataSource);

        openDataSource(dataSource, imageStore, _paneManager);

		refreshToolbarIcons();

		// Only the first filter sets the contents data source; deeper filters keep it and just
		// clear the selection.
		if (_navigationStack.size() == 1)
		{
		    setTableOfContentsDataSource(dataSource);
		}
		else
		{
			tocProvider().updateContentsSelection(null);
		}

		if (url != null)
		{
			// A URL not in the filtered source leaves the page where openDataSource put it.
			int pageNumber = dataSource.pageNumberForURL(url);
			if (pageNumber > -1) {
			    pageControl().setPageNumber(pageNumber);
		    }
		}
		else
		{
			if (filter.objectForKey("pageControlState") != null)
			{
                Integer page = (Integer)filter.objectForKey("pageControlState");
				// The saved value is used only when it is a page index within the page control's
				// current page count.
				if (page >= 0 && page < pageControl().numberOfPages())
				{
					pageControl().restorePosition(page);
				}
			}
		}
		
		// Runs last so the paywall reflects the pane the page control ends on.
		updatePaywall(pageControl().paneNumber());
	}

    void popFilterAndRestoreState(boolean restore) {
		// The bottom filter is never removed; with one or no filter this does nothing.
		if (_navigationStack != null && _navigationStack.size() > 1)
		{
			_navigationStack.remove(_navigationStack.size()-1);
		
			Dictionary filter = _navigationStack.get(_navigationStack.size()-1);
    
			// The source is rebuilt from the new top filter, and the tracked shuffle values are
			// passed again.
			PPDataSource dataSource = PPDataSource.dataSourceForProperties(currentDocument().dataSource(),filter, null, trackedPageShuffleGap, trackedShuffleUrl);
            KGFilteredImageStore imageStore = new KGFilteredImageStore(currentDocument().imageStore(), dataSource);

            openDataSource(dataSource, imageStore, _paneManager);
			refreshToolbarIcons();
			
			// Without restore the page is left to the caller, as contentsSelectionPageURL and
			// searchSelectionChanged set it themselves.
			if (restore)
			{
				if (filter.objectForKey("pageControlState") != null)
				{
    				pageControl().restorePosition(filter.objectForKey("pageControlState"));
				}
				else
				{
					pageControl().setPageNumber(0);
				}
            }
			updatePaywall(pageControl().paneNumber());
		}
	}
	
	private void pushFilterAndGoToPage(Dictionary filter,URL url,boolean animated)
	{
		pushFilterAndGoToPage(filter, url);
	}
	
	void popFilterAndRestoreState(boolean restore,boolean animated)
	{
		popFilterAndRestoreState(restore);
	}
	
	private void popFilterPressed()
	{
		// Restores the previous level's saved position, falling back to its first page.
		popFilterAndRestoreState(true,true);
	}

	public void goToDeepLinkPage(int pageNumber)
	{
		// The page number indexes the whole document, so in continuous publishing the level filter
		// is pushed and the page is reached by its URL; a page with no level changes nothing.
		if (PPConfig.sharedConfig().continuousPublishing() && pageNumber != -1)
		{
			// Find the page, push the filter then go to the page
			DocumentExtendedDataSource ds = (DocumentExtendedDataSource)currentDocument().dataSource();
			
			ArrayList<String> levels = ds.propertiesForPageNumber(pageNumber, kLevelSchema);
			if (levels != null && levels.size() > 0)
			{
				String level = levels.get(0);

				Dictionary filter = new Dictionary();
				filter.setObject(level, kLevelSchema);
                pushFilterAndGoToPage(filter,ds.urlForPageNumber(pageNumber),true);
            }
		}
		else
		{
			// Also reached for -1 in continuous publishing, which is passed straight to the page
			// control.
			pageControl().setPageNumber(pageNumber);
		}
	}
	
	protected void updatePaywallAsync()
	{
		// Nothing is scheduled when no paywall exists; otherwise updatePaywallForCurrentPane runs
		// by name after half a second.
		if (_paywall != null)
		{
			PPDispatchUtils.performNewSelectorAfterDelay(this, "updatePaywallForCurrentPane",null,0.5);
		}
	}
	
	private void subscriptionStateChanged()
	{
		if (pageControl() != null)
		{
			// The body class lets page content style itself for subscribers.
			if (PPPurchasesManager.sharedManager().isSubscriber())
			{
				pageControl().addBodyClass("pp-is-subscribed");
			}
			else
			{
				pageControl().removeBodyClass("pp-is-subscribed");
			}
            
            // User info is added to or removed from the page control's custom data under
            // ppUserInfo, then written back so pages see the change.
            Dictionary dict = pageControl().customDataDictionary();
            Dictionary userInfo = PPPurchasesManager.sharedManager().userInfo();
            if (userInfo != null)
            {
                dict.setObject(userInfo,"ppUserInfo");
            }
            else
            {
                dict.removeObjectForKey("ppUserInfo");
            }
            pageControl().setCustomDataDictionary(dict);
			// The paywall and audio tracklist are refreshed after the subscription state is
			// applied.
			updatePaywall(pageControl().paneNumber());
            
            if (_audioControl != null)
            {
                _audioControl.refreshTracklist();
            }
		}        
	}
   
}
