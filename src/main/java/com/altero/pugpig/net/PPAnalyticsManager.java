/*
 * A singleton that sends every screen and event call to each analytics service listed in the
 * config. sharedInstance creates the instance lazily and calls start every time. start runs only
 * once the app context exists: it builds the services, hands the fan-out proxy to
 * KGAnalyticsHelper and listens for feed changes. Every public tracking method forwards to _all, a
 * dynamic proxy whose handler calls the same method on each service, but only while analytics is
 * enabled. setEnabled stores the opt-out and pushes the new flag to each service.
 */
package com.altero.pugpig.net;

import android.app.Activity;
import android.content.Context;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.analytics.KGAnalytics;
import com.altero.pugpig.net.analytics.KGAnalyticsHelper;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.ui.SearchControl;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.UserDefaults;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

/**
 * The app's analytics: every service named in Config.plist "Analytics" (class name -> options),
 * made by KGAnalyticsHelper.customAnalyticsClass once the app context exists, gets each screen
 * and event. The KGAnalyticsHelper made here reports downloads and store purchases the same way.
 * Nothing is tracked while the user has opted out (UserDefaults "KGAnalyticsManagerDisabled").
 */
public class PPAnalyticsManager {

    /**
     * The flag is stored inverted, so true means opted out and a key that was never set (false)
     * means enabled.
     */
    private static final String KGAnalyticsManagerDisabled = "KGAnalyticsManagerDisabled";

    private static PPAnalyticsManager sharedInstance;

    /**
     * Filled only by start. Names for which customAnalyticsClass returns null are left out.
     */
    private final ArrayList<KGAnalytics> _services = new ArrayList<KGAnalytics>();
    /** Passes each void call on to every service, unless the user has opted out. */
    private final KGAnalytics _all;
    /**
     * Set only once a context exists, so calls made before the context exists leave the setup to a
     * later call.
     */
    private boolean _started;

    private PPAnalyticsManager() {
        _all = (KGAnalytics) Proxy.newProxyInstance(KGAnalytics.class.getClassLoader(),
                new Class<?>[] { KGAnalytics.class }, new FanOut());
    }

    public static synchronized PPAnalyticsManager sharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new PPAnalyticsManager();
        }
        // Calling start on every request lets an instance created before the context existed
        // finish its setup later. Because this method is synchronized, start cannot run twice at
        // the same time through it.
        sharedInstance.start();
        return sharedInstance;
    }

    private void start() {
        Context context = Application.context();
        if (_started || context == null) {
            return;
        }
        _started = true;
        boolean enabled = isEnabled();
        String appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        Dictionary config = PPConfig.sharedConfig().analyticsDictionary();
        // Each config key is a class name. Options that are not a Dictionary are replaced by an
        // empty one.
        for (Object name : config.allKeys()) {
            Object options = config.objectForKey((String) name);
            KGAnalytics service = KGAnalyticsHelper.customAnalyticsClass((String) name,
                    options instanceof Dictionary ? (Dictionary) options : new Dictionary());
            if (service != null) {
                service.setAppName(appName);
                service.setVersion(PPAppUtils.versionName());
                service.setEnabled(enabled);
                _services.add(service);
            }
        }
        // The helper gets the proxy rather than a single service, so its download and purchase
        // reports reach every service and respect the opt-out.
        KGAnalyticsHelper.createSharedInstanceWithAnalytics(_all, null);
        // Feed changes call documentsChanged below by name.
        NotificationCenter.addObserver(this, "documentsChanged", DocumentManager.OPDSChangedNotification, null);
    }

    /** Documents added by a feed refresh get their downloads tracked too. */
    private void documentsChanged() {
        KGAnalyticsHelper.sharedInstance().updateTrackedDocumentDownloads();
    }

    /**
     * The handler behind _all. It sees every interface method called on the proxy.
     */
    private class FanOut implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getDeclaringClass() == Object.class) {
                // equals, hashCode and toString run on the handler itself, not on any service.
                return method.invoke(this, args);
            }
            // Only void methods are forwarded. Methods that return a value are never passed to a
            // service.
            if (method.getReturnType() == void.class && isEnabled()) {
                // Iterates over a copy of the list.
                for (KGAnalytics service : new ArrayList<KGAnalytics>(_services)) {
                    try {
                        method.invoke(service, args);
                    } catch (InvocationTargetException e) {
                        // A failing service is logged and the remaining services are still called.
                        // Other reflection errors propagate to the caller.
                        Helper.Log("Analytics %s.%s failed: %s", service.getClass().getName(), method.getName(), e.getCause());
                    }
                }
            }
            // Methods that return boolean get false, and all others get null.
            return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        }
    }

    /** False once the user has opted out (and before the app context exists). */
    public boolean isEnabled() {
        // Reads the setting on every call, so the opt-out takes effect immediately for the
        // fan-out.
        return Application.context() != null && !new UserDefaults().boolForKey(KGAnalyticsManagerDisabled);
    }

    /** Stores the user's choice and tells every service. */
    public void setEnabled(boolean enabled) {
        UserDefaults settings = new UserDefaults();
        // Saved inverted, to match the key's meaning.
        settings.setBool(!enabled, KGAnalyticsManagerDisabled);
        settings.synchronize();
        // Also updates each service's own flag. The fan-out separately checks isEnabled.
        for (KGAnalytics service : _services) {
            service.setEnabled(enabled);
        }
    }

    // Screens

    public void setScreen(String screen) {
        _all.setScreen(screen);
    }

    public void setScreen(String screen, Document doc) {
        _all.setScreen(screen, doc);
    }

    public void setScreenStorefront() {
        // The screen names from here on are fixed paths passed straight to the services.
        _all.setScreen("/Storefront");
    }

    public void setScreenDocumentSynopsis(Document doc) {
        _all.setScreen("/Edition/Synopsis", doc);
    }

    public void setScreenDocumentNavigator(Document doc) {
        _all.setScreen("/Edition/Navigator", doc);
    }

    public void setScreenScrapbookNavigator(Scrapbook scrapbook) {
        _all.setScreen("/Scrapbook/Navigator", scrapbook);
    }

    /** A settings or account page: "/Settings/<title>" or "/Account/<title>". */
    public void setScreenDetail(Activity activity, String itemId) {
        // The activity's "Title" extra is preferred, and itemId is the fallback. With the default
        // strings, itemId "account_x" and no title give "/Account/account_x", while any id not
        // starting with "account" goes under "/Settings/".
        String title = activity == null || activity.getIntent() == null ? null : activity.getIntent().getStringExtra("Title");
        String parent = itemId != null && itemId.startsWith("account")
                ? PPStringUtils.getLocalizedString("pugpig_title_account", "Account")
                : PPStringUtils.getLocalizedString("pugpig_title_settings", "Settings");
        _all.setScreen(String.format("/%s/%s", parent, title != null ? title : itemId));
    }

    public void setPageViewInPageControl(PagedDocControl pageControl, Document doc) {
        // The document and scrapbook overloads map onto the matching KGAnalytics overloads.
        _all.setPageViewInPageControl(pageControl, doc);
    }

    public void setPageViewInPageControl(PagedDocControl pageControl, Scrapbook scrapbook) {
        _all.setPageViewInPageControl(pageControl, scrapbook);
    }

    public void trackViewWillAppear(ViewController vc) {
        // The appear and disappear pair passes the same controller through, so services can pair
        // the two calls.
        _all.trackViewWillAppear(vc);
    }

    public void trackViewWillDisappear(ViewController vc) {
        _all.trackViewWillDisappear(vc);
    }

    // Editions

    public void trackDocumentOpen(Document doc) {
        _all.trackDocumentOpen(doc);
    }

    public void trackPreviewOpen(Document doc) {
        _all.trackPreviewOpen(doc);
    }

    public void trackBuyAction(Document doc) {
        _all.trackBuyAction(doc);
    }

    public void trackDownloadAction(Document doc) {
        _all.trackDownloadAction(doc);
    }

    public void trackUpdateAction(Document doc) {
        _all.trackUpdateAction(doc);
    }

    public void trackPreviewAction(Document doc) {
        _all.trackPreviewAction(doc);
    }

    public void trackArchive(Document doc) {
        _all.trackArchive(doc);
    }

    public void trackDownloadFailed(Document doc) {
        _all.trackDownloadFailed(doc);
    }

    // Reading

    public void trackTableOfContentsHidden(boolean hidden) {
        // The hidden flag is passed through unchanged, and there is no return value.
        _all.trackTableOfContentsHidden(hidden);
    }

    public void trackTableOfContentsItemClicked() {
        _all.trackTableOfContentsItemClicked();
    }

    public void trackAddToScrapbook(Scrapbook scrapbook) {
        _all.trackAddToScrapbook(scrapbook);
    }

    public void trackRemoveFromScrapbook(Scrapbook scrapbook) {
        _all.trackRemoveFromScrapbook(scrapbook);
    }

    public void trackExternalLinkOpened(String URLstring) {
        _all.trackExternalLinkOpened(URLstring);
    }

    public void trackFullScreenImage(String identifier) {
        _all.trackFullScreenImage(identifier);
    }

    public void trackCustomHTMLInteraction(String identifier) {
        _all.trackCustomHTMLInteraction(identifier);
    }

    public void trackSearchOpened() {
        _all.trackSearchOpened();
    }

    public void trackSearchPerformed(SearchControl search) {
        _all.trackSearchPerformed(search);
    }

    public void trackShareOpened() {
        _all.trackShareOpened();
    }

    public void trackSoundPlayerOpened() {
        _all.trackSoundPlayerOpened();
    }

    public void trackSoundStarted(String soundIdentifier) {
        _all.trackSoundStarted(soundIdentifier);
    }

    public void trackSoundStopped(String soundIdentifier) {
        _all.trackSoundStopped(soundIdentifier);
    }

    public void trackFilterClicked(String filterName) {
        _all.trackFilterClicked(filterName);
    }

    public void trackTextResize(String size) {
        _all.trackTextResize(size);
    }

    // Account

    public void trackLogin() {
        // The account events are forwarded like the others, so they too are skipped while the user
        // has opted out.
        _all.trackLogin();
    }

    public void trackLoginFailedWithError(AuthError error) {
        _all.trackLoginFailedWithError(error);
    }

    public void trackLogout() {
        _all.trackLogout();
    }

    // Events

    public void trackCurrentScreenEvent(String action, ArrayList<String> uniqueIdList) {
        // This two-argument form leaves out the category. The overload below passes one
        // explicitly.
        _all.trackCurrentScreenEvent(action, uniqueIdList);
    }

    public void trackCurrentScreenEvent(String action, String category, ArrayList<String> uniqueIdList) {
        _all.trackCurrentScreenEvent(action, category, uniqueIdList);
    }
}
