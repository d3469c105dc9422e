/*
 * Declares the calls every analytics service answers, so the app can report to several services
 * through one shape. The setters fix the context (app version and name, feed, user properties,
 * current screen or page) that the service reports with, and the track methods each report one
 * user or background event. Overloads taking a Document or Scrapbook let the service add the
 * edition or scrapbook to the same screen or page report. Implementations get their options from
 * init(Dictionary) before any other call is meaningful to them.
 */
package com.altero.pugpig.net.analytics;

import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;

/**
 * One analytics service: the context it reports with (app, feed, screen, page) and the events the
 * app tracks. Implementations are named in Config.plist "Analytics" and made by
 * KGAnalyticsHelper.customAnalyticsClass.
 */
public interface KGAnalytics {

    /**
     * Set-up without options, for a service whose Config.plist entry has no options dictionary.
     */
    Object init();
    /** Sets the service up with its options dictionary from Config.plist "Analytics". */
    Object init(Dictionary options);

    /**
     * Context for later reports; nothing here is an event of its own.
     */
    void setVersion(String version);
    void setAppName(String appName);
    void setFeedName(String feedName);
    void setCustomUserProperties(Dictionary customUserProperties);

    /**
     * The screen name that later events on the current screen are reported under; the overloads
     * name the document or scrapbook shown on it.
     */
    void setScreen(String screen);
    void setScreen(String screen, Document doc);
    void setScreen(String screen, Scrapbook scrapbook);
    /**
     * A page view in a paged control; the overloads tell which document or scrapbook the control
     * is showing.
     */
    void setPageViewInPageControl(PagedDocControl pageControl);
    void setPageViewInPageControl(PagedDocControl pageControl, Document doc);
    void setPageViewInPageControl(PagedDocControl pageControl, Scrapbook scrapbook);

    void trackBackgroundPushReceived();
    void trackOPDSFeedChecked(String OPDSFeedURLstring);
    void trackRestorePurchases();

    /**
     * Download life cycle of one edition: start, then either end or failed.
     */
    void trackDownloadStart(Document doc);
    void trackDownloadEnd(Document doc);
    void trackDownloadFailed(Document doc);
    void trackPreviewAction(Document doc);
    void trackPreviewOpen(Document doc);
    void trackArchive(Document doc);
    void trackDownloadAction(Document doc);
    void trackUpdateAction(Document doc);
    void trackDocumentOpen(Document doc);
    void trackBuyAction(Document doc);
    void trackRefreshAction(Document doc);

    void trackTextResize(String size);
    void trackFilterClicked(String filterName);
    void trackExternalLinkOpened(String URLstring);
    void trackFullScreenImage(String identifier);
    void trackCustomHTMLInteraction(String identifier);
    void trackPromoClicked(String URLAddress);
    void trackSoundStarted(String soundIdentifier);
    void trackSoundStopped(String soundIdentifier);
    void trackProductShared(String productIdentifier);
    void trackProductShopped(String productIdentifier);
    void trackProductTapped(String productIdentifier);
    void trackWishlistAdd(String productIdentifier);
    void trackWishlistRemove(String productIdentifier);
    void trackWishlistClear(String productIdentifier);
    void trackWishlistShare(String productIdentifier);
    void trackSubscriptionChosen(String productIdentifier);

    void trackLogin();
    /**
     * The error's code tells a refused sign-in (-7) from a network failure (-2), an expired
     * subscription (-4) or no internet (-9); getLocalizedMessage is null for an unknown error (-1)
     * that has no detail.
     */
    void trackLoginFailedWithError(AuthError error);
    void trackLogout();
    void trackSubscriptionAction();
    /**
     * The store authorisation's getPriceCurrency and getPriceValue give values of this shape: an
     * ISO 4217 code, or null, and an amount that is 0 when the store has not quoted a price.
     */
    void trackSubscriptionPurchase(String productIdentifier, String currency, double amount);
    void trackSingleIssuePurchase(String productIdentifier, String currency, double amount);

    void trackTableOfContentsHidden(boolean hidden);
    void trackTableOfContentsItemClicked();
    void trackNavigatorHidden(boolean hidden);
    void trackNavigatorItemClicked();
    void trackAddToScrapbook(Scrapbook scrapbook);
    void trackRemoveFromScrapbook(Scrapbook scrapbook);
    void trackShareOpened();
    /**
     * success tells whether the chosen share activity completed.
     */
    void trackShare(PagedDocControl pageControl, String activityType, boolean success);
    void trackSearchOpened();
    void trackSearchPerformed(SearchControl search);
    void trackSoundPlayerOpened();

    /**
     * Generic events: the current-screen variants report under the screen set last, and the
     * background variants report without one, optionally for a document.
     */
    void trackCurrentScreenEvent(String action, String category, ArrayList<String> uniqueIdList);
    void trackCurrentScreenEvent(String action, ArrayList<String> uniqueIdList);
    void trackBackgroundEvent(String action, ArrayList<String> uniqueIdList);
    void trackBackgroundEvent(String action, Document doc, ArrayList<String> uniqueIdList);

    /**
     * Switches this service's reporting on or off.
     */
    void setEnabled(boolean enabled);
    boolean isEnabled();

    void trackViewWillAppear(ViewController vc);
    void trackViewWillDisappear(ViewController vc);
}
