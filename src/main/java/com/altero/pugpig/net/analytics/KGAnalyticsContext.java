/*
 * Keeps one shared dictionary of analytics context values, such as subscriber status,
 * connectivity, orientation, app and feed names, and edition and page details, along with the
 * current screen name and custom properties. init seeds the subscriber status from user defaults,
 * registers for reachability changes and fills in connectivity and orientation. The screen and
 * page setters build a per-page dictionary with contextForPage, merge it into the shared one, then
 * strip the edition or page keys when no document or page control was given. Login and purchase
 * tracking write the subscriber status to both the context and user defaults. Many other tracking
 * methods are empty here, and syncContext is an empty protected hook that runs after each context
 * change.
 */
package com.altero.pugpig.net.analytics;

import android.content.res.Configuration;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.UserDefaults;

import java.net.URL;
import java.util.ArrayList;

public class KGAnalyticsContext implements KGAnalytics {

    /**
     * The shared context that every setter and tracker writes into. setContext swaps a null
     * argument for an empty dictionary, so context() never hands back null through that path.
     */
    private Dictionary _context;
    /**
     * Replaced wholesale by setCustomUserProperties; a null argument becomes an empty dictionary
     * there.
     */
    private Dictionary _customUserProperties;
    private String _currentScreen;
    /**
     * Replaced only through setCustomScreenProperties, which also turns null into an empty
     * dictionary.
     */
    private Dictionary _customScreenProperties;
    
    /**
     * Dictionary keys for the context. The subscriber status key also names the saved entry in
     * user defaults, so changing its value would stop init from finding a status saved earlier.
     */
    public class KGAnalyticsStrings {
        static final String KGAnalyticsContextAppVersion     = "KGAnalyticsContextAppVersion";
        static final String KGAnalyticsContextConnectivity   = "KGAnalyticsContextConnetivity";
        static final String KGAnalyticsContextAppName        = "KGAnalyticsContextAppName";
        static final String KGAnalyticsContextFeed           = "KGAnalyticsContextFeed";
        static final String KGAnalyticsContextOrientation    = "KGAnalyticsContextOrientation";
        static final String KGAnalyticsContextPageType       = "KGAnalyticsContextPageType";
        static final String KGAnalyticsContextPageNumber     = "KGAnalyticsContextPageNumber";
        static final String KGAnalyticsContextPageName       = "KGAnalyticsContextPageName";
        static final String KGAnalyticsContextEditionName    = "KGAnalyticsContextEditionName";
        static final String KGAnalyticsContextEditionCost    = "KGAnalyticsContextEditionCost";
        static final String KGAnalyticsContextEditionUuid    = "KGAnalyticsContextEditionUuid";
        static final String KGAnalyticsContextSection        = "KGAnalyticsContextSection";
        static final String KGAnalyticsContextSubscriberStatus = "KGAnalyticsContextSubscriberStatus";
        static final String KGAnalyticsContextAuthor         = "KGAnalyticsContextAuthor"; 
        
        static final String KGAnalyticsCustomScheme          = "http://schema.pugpig.com/custom_analytics/";
    }
    
    /**
     * The subscriber status values. The same string goes into both the context and user defaults,
     * so whichever was written last is what init reads back.
     */
    final static String KGSubscriberTypeNone        = "None";
    final static String KGSubscriberTypeiTunes      = "iTunesSubscriber";
    final static String KGSubscriberTypeExisting    = "ExistingSubscriber";
    final static String KGSubscriberTypeSingle      = "iTunesSinglePurchase";

    public KGAnalyticsContext() {
        _context = new Dictionary();
        _customUserProperties = new Dictionary();
        _customScreenProperties = new Dictionary();
    }
     
    public Dictionary context() {
        return _context;
    }

    /**
     * Callers chain setObject on context(), so null is replaced by an empty dictionary instead of
     * being stored.
     */
    void setContext(Dictionary context) {
        _context = context == null ? new Dictionary() : context;
    }
    
    public Dictionary customUserProperties() {
        return _customUserProperties;
    }
    
    public void setCurrentScreen(String currentScreen) {
        _currentScreen = currentScreen;
    }
    
    public String currentScreen() {
        return _currentScreen;   
    }

    public Dictionary customScreenProperties() {
        return _customScreenProperties;
    }

    void setCustomScreenProperties(Dictionary customScreenProperties) {
        _customScreenProperties = customScreenProperties == null ? new Dictionary() : customScreenProperties;
    }
    
    /**
     * The options are ignored; this behaves exactly like init().
     */
    @Override
    public Object init(Dictionary options) {
        return init();
    }

    @Override
    public Object init() {

        if (this != null) {
            setContext(new Dictionary());
            // A status saved by trackLogin or a purchase survives restarts; without one the user
            // starts as "None".
            UserDefaults settings = new UserDefaults();
            
            String statusString = settings.stringForKey(KGAnalyticsStrings.KGAnalyticsContextSubscriberStatus);
            if (statusString == null)
                statusString = KGSubscriberTypeNone;

            context().setObject(statusString, KGAnalyticsStrings.KGAnalyticsContextSubscriberStatus);
            
            // Reachability is only observed when an application context exists, but connectivity
            // is still read once below either way.
            if (Application.context() != null) {
                NetworkReachability.addObserver(this, "updateConnectivity");
            }

            // These calls need the status already set, because each one calls syncContext, which
            // should see a complete context.
            updateConnectivity();
            updateDeviceOrientation(null);
            syncContext();
        }
        
        return this;
    }

    /**
     * For example, a document with uuid "abc" and page id "p3" gives "/Edition/PageView/abc/p3".
     * Without a document the result is "/Edition/PageView/p3", and an empty page id leaves a
     * trailing "/".
     */
    public String screenNameForPage(PagedDocControl pageControl, Document doc) {
        StringBuilder screenName = new StringBuilder("/Edition/PageView");
        
        if (doc != null) {
            screenName.append(String.format("/%s", doc.uuid()));
        }
        
        String pageID = uniqueNameForPage(pageControl);
        screenName.append(String.format("/%s", pageID));
        
        return screenName.toString();
    }
    
    /**
     * pageControl is dereferenced at once, so it must not be null.
     */
    public String uniqueNameForPage(PagedDocControl pageControl) {
        DocumentDataSource ds = pageControl.dataSource();
        int page = pageControl.pageNumber();

        String pageID = "";
        // A negative page number yields an empty id. An extended data source supplies the id
        // first; when it gives none, the last path component of the page URL is used.
        if (page > -1) {
                
            if (ds instanceof DocumentExtendedDataSource) {
                pageID = ((DocumentExtendedDataSource)ds).uniqueIdForPageNumber(page);
            }
            
            if (pageID == null || pageID.length() == 0) {
                // When neither the extended id nor the URL is available, the id stays empty rather
                // than null.
                URL url = ds.urlForPageNumber(page);
                if (url == null) {
                    pageID = "";
                } else {
                    pageID = lastPathComponent(url.getPath());
                }                
            }
        }
        
        return pageID;
    }
    
    /**
     * Builds a fresh dictionary holding only the keys that the given document and page control can
     * supply; updateContextForPage merges it into the shared context.
     */
    Dictionary contextForPage(PagedDocControl pageControl, Document doc) {
        Dictionary context = new Dictionary();

        if (doc != null) {
            context.setObject(doc.name(), KGAnalyticsStrings.KGAnalyticsContextEditionName);
            context.setObject(doc.requiresAuthorisation() ? "Paid" : "Free", KGAnalyticsStrings.KGAnalyticsContextEditionCost);
            context.setObject(doc.uuid(), KGAnalyticsStrings.KGAnalyticsContextEditionUuid);
            context.setObject(doc.author(), KGAnalyticsStrings.KGAnalyticsContextAuthor);
        }
        
        if (pageControl != null) {
            // A data source that is not a DocumentExtendedDataSource adds no page entries.
            DocumentExtendedDataSource ds = pageControl.dataSource() instanceof DocumentExtendedDataSource ? (DocumentExtendedDataSource)pageControl.dataSource() : null;
            int page = pageControl.pageNumber();
        
            if (page > -1 && ds != null) {
                String pageType = ds.pageTypeForPageNumber(page);
                if (pageType != null) {
                    context().setObject(pageType, KGAnalyticsStrings.KGAnalyticsContextPageType);
                }
                // The page number is one-based and zero-padded to four digits: page 0 gives "0001"
                // and page 41 gives "0042". Padding never truncates, so page 12345 gives "12346".
                context.setObject(String.format("%04d", page + 1), KGAnalyticsStrings.KGAnalyticsContextPageNumber);
                // The edition name is the given document's; without one it is read from the shared
                // context, and if there is none there, "Unknown" is used.
                String documentName = doc != null ? doc.name() : (String)context().objectForKey(KGAnalyticsStrings.KGAnalyticsContextEditionName);
                if (documentName == null)
                    documentName = "Unknown";
                // Example: document "Issue 5" and page title "Contents" give "Issue 5: Contents".
                context.setObject(String.format("%s: %s", documentName, ds.titleForPageNumber(page)), KGAnalyticsStrings.KGAnalyticsContextPageName);
        
                // The section is fetched once for the null check and again for the value.
                if (ds.sectionForPageNumber(page) != null) {
                    String section = ds.sectionForPageNumber(pageControl.pageNumber());
                    context.setObject(section, KGAnalyticsStrings.KGAnalyticsContextSection);
                }
            }
        }

        return context;
    }

    protected void syncContext() {}
    
    /**
     * When no connection name is available, the previous connectivity value stays in place and no
     * sync happens.
     */
    void updateConnectivity() {
        String conn = KGAnalyticsUtils.nameForConnection();
        if (conn != null) {
            context().setObject(conn, KGAnalyticsStrings.KGAnalyticsContextConnectivity);
            syncContext();
        }
    }
    
    /**
     * The notification is not read, so init can pass null.
     */
    void updateDeviceOrientation(Notification notification) {
        int orientation = Application.orientation();
        // Only ORIENTATION_PORTRAIT counts as portrait; every other value is reported as landscape.
        String orientationName = (orientation == Configuration.ORIENTATION_PORTRAIT) ? "Portrait" : "Landscape";
        context().setObject(orientationName, KGAnalyticsStrings.KGAnalyticsContextOrientation);
        syncContext();
    }

    /**
     * The merge only adds or overwrites keys. The removals that follow clear edition or page
     * values left over from an earlier call when the document or page control is now missing.
     */
    void updateContextForPage(PagedDocControl pageControl, Document doc) {
        
        mergeDictionaries(context(), contextForPage(pageControl, doc));
            
        if (doc == null) {
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextEditionName);
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextEditionCost);
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextEditionUuid);
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextAuthor);
        }
        if (pageControl == null) {
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextPageType);
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextPageNumber);
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextPageName);
            context().removeObjectForKey(KGAnalyticsStrings.KGAnalyticsContextSection);
        }
    }

    @Override
    public void setVersion(String version) {
        context().setObject(version, KGAnalyticsStrings.KGAnalyticsContextAppVersion);
    }

    @Override
    public void setAppName(String appName) {
        context().setObject(appName, KGAnalyticsStrings.KGAnalyticsContextAppName);
    }

    @Override
    public void setFeedName(String feedName) {
        context().setObject(feedName, KGAnalyticsStrings.KGAnalyticsContextFeed);
    }

    @Override
    public void setCustomUserProperties(Dictionary customUserProperties) {
        _customUserProperties = customUserProperties == null ? new Dictionary() : customUserProperties;
    }

    /**
     * Passing no page control and no document clears both the edition keys and the page keys
     * before the screen is recorded.
     */
    @Override
    public void setScreen(String screen) {
        updateContextForPage(null, null);
        setCurrentScreen(screen);
    }

    /**
     * Keeps the edition keys for the given document but clears the page keys.
     */
    @Override
    public void setScreen(String screen, Document doc) {
        updateContextForPage(null, doc);
        setCurrentScreen(screen);
    }

    /**
     * The scrapbook is not used, so this behaves like setScreen(screen).
     */
    @Override
    public void setScreen(String screen, Scrapbook scrapbook) {
        updateContextForPage(null, null);
        setCurrentScreen(screen);
    }

    /**
     * Without a document the edition keys are removed, and the current screen is left unchanged.
     */
    @Override
    public void setPageViewInPageControl(PagedDocControl pageControl) {
        updateContextForPage(pageControl, null);            
    }

    @Override
    public void setPageViewInPageControl(PagedDocControl pageControl,
            Document doc) {
        // Unlike the other page view setters, this one also sets the current screen to the
        // page-view prefix used by screenNameForPage.
        updateContextForPage(pageControl, doc);
        setCurrentScreen("/Edition/PageView");
    }

    /**
     * The scrapbook is ignored, so this behaves like the variant without a document.
     */
    @Override
    public void setPageViewInPageControl(PagedDocControl pageControl,
            Scrapbook scrapbook) {
        updateContextForPage(pageControl, null);    
    }

    @Override
    public void trackBackgroundPushReceived() {
    }

    @Override
    public void trackOPDSFeedChecked(String OPDSFeedURLstring) {
    }

    @Override
    public void trackRestorePurchases() {
    }

    @Override
    public void trackDownloadStart(Document doc) {
    }

    @Override
    public void trackDownloadEnd(Document doc) {
    }

    @Override
    public void trackDownloadFailed(Document doc) {
    }

    @Override
    public void trackPreviewAction(Document doc) {
    }
    
    @Override
    public void trackPreviewOpen(Document doc) {
    }

    @Override
    public void trackTextResize(String size) {
    }

    @Override
    public void trackFilterClicked(String filterName) {
    }

    /**
     * Login marks the user as an existing subscriber. The status is saved to user defaults before
     * the context is updated and synced.
     */
    @Override
    public void trackLogin() {
        UserDefaults settings = new UserDefaults();
        settings.setObject(KGSubscriberTypeExisting, KGAnalyticsStrings.KGAnalyticsContextSubscriberStatus);

        settings.synchronize();

        context().setObject(KGSubscriberTypeExisting, KGAnalyticsStrings.KGAnalyticsContextSubscriberStatus);
        syncContext();
    }

    @Override
    public void trackLoginFailedWithError(AuthError error) {
    }

    @Override
    public void trackLogout() {
    }

    @Override
    public void trackSubscriptionAction() {
    }

    @Override
    public void trackSubscriptionChosen(String productIdentifier) {
    }

    /**
     * The product, currency and amount are not recorded; only the subscriber status changes.
     */
    @Override
    public void trackSubscriptionPurchase(String productIdentifier,
            String currency, double amount) {
        context().setObject(KGSubscriberTypeiTunes, KGAnalyticsStrings.KGAnalyticsContextSubscriberStatus);
        syncContext();

        // Also persist the status in user defaults
        UserDefaults settings = new UserDefaults();
        settings.setObject(KGSubscriberTypeiTunes, KGAnalyticsStrings.KGAnalyticsContextSubscriberStatus);
        settings.synchronize();
    }

    @Override
    public void trackSingleIssuePurchase(String productIdentifier,
            String currency, double amount) {
        // This only occurs when a user goes from no spend to spend
        String str = (String)context().objectForKey(KGAnalyticsStrings.KGAnalyticsContextSubscriberStatus);
        // The status is read from the context that init seeded. A status such as
        // "ExistingSubscriber" skips the whole block.
        if (str.equals(KGSubscriberTypeNone)) {
            // Only a user with status "None" is promoted, so a subscriber status is never
            // downgraded to single purchase. Like the other status changes, it is saved to user
            // defaults.
            context().setObject(KGSubscriberTypeSingle, KGAnalyticsStrings.KGAnalyticsContextSubscriberStatus);
            syncContext();

            UserDefaults settings = new UserDefaults();
            settings.setObject(KGSubscriberTypeSingle, KGAnalyticsStrings.KGAnalyticsContextSubscriberStatus);
            settings.synchronize();
        }
    }

    @Override
    public void trackArchive(Document doc) {
    }

    @Override
    public void trackDownloadAction(Document doc) {
    }

    @Override
    public void trackUpdateAction(Document doc) {
    }

    @Override
    public void trackDocumentOpen(Document doc) {
    }

    @Override
    public void trackBuyAction(Document doc) {
    }

    @Override
    public void trackRefreshAction(Document doc) {
    }

    @Override
    public void trackExternalLinkOpened(String URLstring) {
    }

    @Override
    public void trackFullScreenImage(String identifier) {
    }

    @Override
    public void trackTableOfContentsHidden(boolean hidden) {
    }

    @Override
    public void trackTableOfContentsItemClicked() {
    }

    @Override
    public void trackNavigatorHidden(boolean hidden) {
    }

    @Override
    public void trackNavigatorItemClicked() {
    }

    @Override
    public void trackAddToScrapbook(Scrapbook scrapbook) {
    }

    @Override
    public void trackRemoveFromScrapbook(Scrapbook scrapbook) {
    }

    @Override
    public void trackCustomHTMLInteraction(String identifier) {
    }

    @Override
    public void trackShareOpened() {
    }

    @Override
    public void trackShare(PagedDocControl pageControl, String activityType,
            boolean success) {
    }

    @Override
    public void trackSearchOpened() {
    }

    @Override
    public void trackSearchPerformed(SearchControl search) {
    }

    @Override
    public void trackSoundPlayerOpened() {
    }

    @Override
    public void trackSoundStarted(String soundIdentifier) {
    }

    @Override
    public void trackSoundStopped(String soundIdentifier) {
    }

    @Override
    public void trackPromoClicked(String URLAddress) {
    }

    @Override
    public void trackProductShared(String productIdentifier) {
    }

    @Override
    public void trackProductShopped(String productIdentifier) {
    }

    @Override
    public void trackProductTapped(String productIdentifier) {
    }

    @Override
    public void trackWishlistAdd(String productIdentifier) {
    }

    @Override
    public void trackWishlistRemove(String productIdentifier) {
    }

    @Override
    public void trackWishlistClear(String productIdentifier) {
    }

    @Override
    public void trackWishlistShare(String productIdentifier) {
    }
    
    @Override
    public void trackCurrentScreenEvent(String action,
            String category,
            ArrayList<String> uniqueIdList) {
    }

    @Override
    public void trackCurrentScreenEvent(String action,
            ArrayList<String> uniqueIdList) {
    }

    /**
     * Forwards with a null document, so an override of the three-argument form receives both kinds
     * of call.
     */
    @Override
    public void trackBackgroundEvent(String action,
            ArrayList<String> uniqueIdList) {
        trackBackgroundEvent(action, null, uniqueIdList);
    }

    @Override
    public void trackBackgroundEvent(String action, Document doc,
            ArrayList<String> uniqueIdList) {
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public boolean isEnabled() {
        // Always reports disabled; setEnabled stores nothing.
        return false;
    }

    @Override
    public void trackViewWillAppear(ViewController vc) {
    }
    
    @Override
    public void trackViewWillDisappear(ViewController vc) {
    }
    
    /**
     * Copies every entry of from into into, overwriting keys that match and leaving the others.
     * Keys are cast to String, and into itself is returned.
     */
    private static Dictionary mergeDictionaries(Dictionary into, Dictionary from) {
        for (Object key : from.allKeys()) {
            into.setObject(from.objectForKey((String)key), (String)key);
        }
    
        return into;
    }
    
    /**
     * Returns the part after the final slash, ignoring one trailing slash. For example, "/a/b/"
     * gives "b/" and "/x" gives "x". A path with no slash is returned whole.
     */
    private static String lastPathComponent(String path) {
        String result = null;
        // A null path gives a null result.
        if (path == null) {
            result = null;
        } else {
            int lastIndex = path.length() - 1;
            // The lastIndex > 0 check stops a lone "/" from searching from index -1. For "/",
            // lastIndex stays 0, the slash is found at 0 and the result is "".
            if (lastIndex > 0 && path.endsWith("/")) {
                lastIndex--;
            }
            // When no slash exists, slashIndex is -1, so substring(0) returns the whole path.
            int slashIndex = path.lastIndexOf('/', lastIndex);
            result = path.substring(slashIndex + 1);
        }
        return result;
    }
}
