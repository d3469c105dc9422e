/*
 * Routes app events into a KGAnalytics instance. A shared helper is created with that instance,
 * subscribes to auth-change notifications, and observes the "state" key of every document held by
 * DocumentManager. Document state 3 and state 5 become download start and download end calls.
 * Page-number changes on an attached PagedDocControl become page views. Purchase and subscribe
 * notifications become purchase tracking, with the price taken from PPPurchasesManager.
 * customAnalyticsClass separately builds an analytics implementation by reflection from a class
 * name.
 */
package com.altero.pugpig.net.analytics;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.auth.KGMultipleStoreAuthorisation;
import com.altero.pugpig.net.auth.KGMultipleStoreSubscriptionAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;

import java.util.HashSet;
import java.util.Iterator;

public class KGAnalyticsHelper {
    private KGAnalytics _analytics;
    private String _singleIssueIdentifierPrefix;
    private HashSet<Document> _observedDocuments;
    private PagedDocControl _pageControl;
    private Document _currentDocument;

    private boolean _tracking;

    protected Object init() {
        return this;
    }

    private Object initWithAnalytics(KGAnalytics analytics, String singleIssueIdentifierPrefix) {
        if (this != null) {
            setAnalytics(analytics);
            setSingleIssueIdentifierPrefix(singleIssueIdentifierPrefix);

            // The handler is given by method name, so renaming paymentQueueUpdatedTransactions
            // would silently stop purchase tracking.
            NotificationCenter.addObserver(this, "paymentQueueUpdatedTransactions", "KGAuthChangeNotification", null);

            // Starts observing every document already known to DocumentManager when the helper is
            // built.
            updateTrackedDocumentDownloads();
        }

        return this;
    }

    private static KGAnalyticsHelper sharedInstance;

    public static KGAnalyticsHelper createSharedInstanceWithAnalytics(KGAnalytics analytics, String singleIssueIdentifierPrefix) {
        // Each call replaces the stored instance; sharedInstance() returns null until this has run
        // once.
        sharedInstance = (KGAnalyticsHelper)((new KGAnalyticsHelper()).initWithAnalytics(analytics, singleIssueIdentifierPrefix));
        return sharedInstance;
    }

    public static KGAnalyticsHelper sharedInstance() {
        return sharedInstance;
    }


    /**
     * Syncs the observed set with DocumentManager in two passes: it adds observers for new
     * documents and removes them for documents that have gone. For example, observed {A,B} and
     * manager {B,C} gives C added, A removed and B untouched. The contains check keeps a document
     * from being observed twice.
     */
    public void updateTrackedDocumentDownloads() {
        if (observedDocuments() == null) {
            setObservedDocuments(new HashSet<Document>());
        }

        HashSet<Document> allDocs = new HashSet<Document>();
        allDocs.addAll(DocumentManager.sharedManager().documents());

        Iterator<Document> it = allDocs.iterator();
        while (it.hasNext()) {
            Document doc = it.next();
            if (!observedDocuments().contains(doc)) {
                doc.addObserver(this, "state", 0, null);
                observedDocuments().add(doc);
            }
        }

        // Works on a copy, so removing entries from the observed set does not disturb the set
        // being iterated.
        HashSet<Document> oldDocs = (HashSet<Document>)observedDocuments().clone();
        oldDocs.removeAll(allDocs);

        Iterator<Document> it2 = oldDocs.iterator();
        while (it2.hasNext()) {
            Document doc = it2.next();
            doc.removeObserver(this, "state");
            observedDocuments().remove(doc);
        }
    }

    /**
     * The document is stored before observing starts, so every pageNumber change reports against
     * this document.
     */
    public void startUpdatingScreensForPageControl(PagedDocControl pageControl, Document document) {
        setCurrentDocument(document);
        setPageControl(pageControl);
        pageControl().addObserver(this, "pageNumber", 0, null);
    }

    /**
     * Only detaches an observer if a control is attached; the current document is cleared either
     * way.
     */
    public void stopUpdatingScreensForPageControl() {
        if (pageControl() != null) {
            pageControl().removeObserver(this, "pageNumber");
            setPageControl(null);
        }
        setCurrentDocument(null);
    }

    private void removeAllObservedDocuments() {
        Iterator<Document> it = observedDocuments().iterator();
        while (it.hasNext()) {
            Document doc = it.next();
            doc.removeObserver(this, "state");
        }
        setObservedDocuments(null);
    }

    /**
     * Dispatches on the sender: a Document reports state changes and the attached page control
     * reports page changes. Document states other than 3 and 5 are ignored.
     */
    public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {

        if (Document.class.isAssignableFrom(object.getClass())) {
            Document doc = (Document)object;
            if (doc.state() == 3) {
                analytics().trackDownloadStart(doc);
            }
            else
            if (doc.state() == 5) {
                analytics().trackDownloadEnd(doc);
            }
        }
        else
        if (object == pageControl()) {
            analytics().setPageViewInPageControl(pageControl(), currentDocument());
        }
    }

    /**
     * Reads "type", "identifier" and "extra" from userInfo. It tracks only when at least one of
     * identifier or extra is present.
     */
    private void paymentQueueUpdatedTransactions(Notification notification) {
        if (notification != null && notification.userInfo() != null) {
            Authorisation.ChangeType changeType = (Authorisation.ChangeType) notification.userInfo().objectForKey("type");
            String identifier = (String) notification.userInfo().objectForKey("identifier");
            Object extra = notification.userInfo().objectForKey("extra");

            if (extra != null || identifier != null) {
                // A purchase is priced through the single-issue authorisation and a subscription
                // through the subscription authorisation. Any other change type is ignored.
                if (changeType == Authorisation.ChangeType.purchase) {
                    KGMultipleStoreAuthorisation auth = PPPurchasesManager.sharedManager().singleAuth;
                    analytics().trackSingleIssuePurchase(identifier, auth.getPriceCurrency(identifier), auth.getPriceValue(identifier));
                } else if (changeType == Authorisation.ChangeType.subscribe) {
                    KGMultipleStoreSubscriptionAuthorisation auth = PPPurchasesManager.sharedManager().subsAuth;
                    analytics().trackSubscriptionPurchase(identifier, auth.getPriceCurrency(identifier), auth.getPriceValue(identifier));
                }
            }
        }
    }

    /**
     * Package-private accessors backing the fields; the other methods go through these rather than
     * the fields directly.
     */
    KGAnalytics analytics() {
        return _analytics;
    }

    void setAnalytics(KGAnalytics analytics) {
        _analytics = analytics;
    }

    boolean tracking() {
        return _tracking;
    }

    void setTracking(boolean tracking) {
        _tracking = tracking;
    }

    String singleIssueIdentifierPrefix() {
        return _singleIssueIdentifierPrefix;
    }

    void setSingleIssueIdentifierPrefix(String singleIssueIdentifierPrefix) {
        _singleIssueIdentifierPrefix = singleIssueIdentifierPrefix;
    }

    HashSet<Document> observedDocuments() {
        return _observedDocuments;
    }

    void setObservedDocuments(HashSet<Document> observedDocuments) {
        _observedDocuments = observedDocuments;
    }

    PagedDocControl pageControl() {
        return _pageControl;
    }

    void setPageControl(PagedDocControl pageControl) {
        _pageControl = pageControl;
    }

    Document currentDocument() {
        return _currentDocument;
    }

    void setCurrentDocument(Document currentDocument) {
        _currentDocument = currentDocument;
    }

    /**
     * Loads className reflectively and needs a no-argument constructor. It returns null on any
     * failure, otherwise the result of init(configuration) on the new instance.
     */
    public static KGAnalytics customAnalyticsClass(String className, Dictionary configuration) {
        Class<?> clazz;
        KGAnalytics instance = null;
        try {
            clazz = Class.forName(className);
            instance = (KGAnalytics)clazz.newInstance();
        } catch (ClassNotFoundException cnfe) {
            // Retry with this package's name prepended to the class name
            String packageName = KGAnalyticsHelper.class.getPackage().getName() + ".";
            // Only retries once: after "Foo" becomes "com.altero.pugpig.net.analytics.Foo", a
            // second miss already contains the prefix, so it logs instead of recursing forever.
            if (!className.contains(packageName)) {
                return customAnalyticsClass(packageName + className, configuration);
            }
            Helper.Log("ClassNotFoundException: %s", cnfe.getMessage());
        } catch (IllegalAccessException iae) {
            Helper.Log("IllegalAccessException: %s", iae.getMessage());
        } catch (InstantiationException ie) {
            Helper.Log("InstantiationException: %s", ie.getMessage());
        }
        if (instance == null) {
            return null;
        }
        // The reflective constructor gets no configuration; it is passed here through init
        // instead.
        return (KGAnalytics)instance.init(configuration);
    }
}
