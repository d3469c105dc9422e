package com.altero.pugpig.net.auth;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;

/**
 * The app's purchases and sign-ins. The providers come from Config.plist "Authorisation", an
 * array of dictionaries told apart by "Type":
 * "SingleIssue" ("Product Prefix": store product id = prefix + document uuid),
 * "Subscription" ("Products": array of store product ids), anything else (or no Type) a
 * publisher's sign-in (see PPPugpigAuthorisation). They are made, and registered with the
 * DocumentManager, once the app context exists; before that the manager has no providers.
 */
public class PPPurchasesManager {

    /** Single editions from the store; null when single editions cannot be bought. */
    public KGMultipleStoreAuthorisation singleAuth;
    /** Subscriptions from the store; null when none is configured. */
    public KGMultipleStoreSubscriptionAuthorisation subsAuth;
    /** Publishers' sign-ins, in configuration order. */
    public ArrayList<PPPugpigAuthorisation> pugpigAuths = new ArrayList<PPPugpigAuthorisation>();

    private boolean _configured;

    private static PPPurchasesManager sharedManager;

    /**
     * configure() runs on every call until the app context exists. A call made earlier returns a
     * manager with no providers, and a later call fills them in.
     */
    public static synchronized PPPurchasesManager sharedManager() {
        if (sharedManager == null) {
            sharedManager = new PPPurchasesManager();
        }
        sharedManager.configure();
        return sharedManager;
    }

    private void configure() {
        if (_configured || Application.context() == null) {
            return;
        }
        // Set before the loop, so a nested call on the same thread (the lock is reentrant) returns
        // at once instead of registering the providers twice.
        _configured = true;
        // If two entries share the "SingleIssue" or "Subscription" type, the later one replaces
        // the earlier, and only that one is registered.
        for (Object obj : PPConfig.sharedConfig().authProviders()) {
            Dictionary entry = (Dictionary) obj;
            String type = entry.stringForKey("Type");
            if ("SingleIssue".equals(type)) {
                singleAuth = new KGMultipleStoreAuthorisation(entry.stringForKey("Product Prefix"));
            } else if ("Subscription".equals(type)) {
                subsAuth = new KGMultipleStoreSubscriptionAuthorisation((ArrayList<?>) entry.objectForKey("Products"));
            } else {
                pugpigAuths.add(new PPPugpigAuthorisation(entry));
            }
        }
        // Sign-ins first, so that a signed-in reader is granted before the store is asked.
        for (Authorisation auth : providers()) {
            DocumentManager.sharedManager().addAuthorisation(auth);
        }
    }

    /**
     * The order is sign-ins, then subscription, then single editions. A new list is built on each
     * call, so callers may change it freely.
     */
    private ArrayList<Authorisation> providers() {
        ArrayList<Authorisation> providers = new ArrayList<Authorisation>(pugpigAuths);
        if (subsAuth != null) {
            providers.add(subsAuth);
        }
        if (singleAuth != null) {
            providers.add(singleAuth);
        }
        return providers;
    }

    /** True while the store has a subscription on record or a signed-in account subscribes. */
    public boolean isSubscriber() {
        if (subsAuth != null && subsAuth.activeSubscription() != null) {
            return true;
        }
        for (PPPugpigAuthorisation auth : pugpigAuths) {
            if (auth.hasPurchasedSubscription()) {
                return true;
            }
        }
        return false;
    }

    /** What the sign-in services said about the reader (scheme -> ArrayList of Strings), or null. */
    public Dictionary userInfo() {
        // Stays null, not empty, when no sign-in has anything to say, so callers can tell "nothing
        // known" apart.
        Dictionary userInfo = null;
        for (PPPugpigAuthorisation auth : pugpigAuths) {
            Dictionary info = auth.userInfo();
            if (info != null) {
                if (userInfo == null) {
                    userInfo = new Dictionary();
                }
                userInfo.addEntriesFromDictionary(info);
            }
        }
        return userInfo;
    }

    /** Whether any provider grants the whole document now. */
    public boolean hasPurchasedDocument(Document doc) {
        for (Authorisation auth : providers()) {
            if (auth.hasAuthorisationForDocument(doc)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Also false while the reader already subscribes, so a subscriber is never offered a second
     * subscription.
     */
    public boolean canBuySubscription() {
        return subsAuth != null && subsAuth.hasProducts() && !isSubscriber();
    }

    /**
     * Does nothing when no subscription is configured; canBuySubscription() says whether the offer
     * should be shown.
     */
    public void buySubscription() {
        if (subsAuth != null) {
            subsAuth.buySubscription();
        }
    }

    public boolean hasThirdPartyAuth() {
        return !pugpigAuths.isEmpty();
    }

    /** The store's price for the document's single-edition product; null while not known. */
    public String priceStringForDocument(Document doc) {
        return singleAuth == null ? null : singleAuth.priceStringForDocument(doc);
    }
}
