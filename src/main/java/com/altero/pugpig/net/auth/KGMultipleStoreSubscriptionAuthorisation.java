package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.RunnableWith;

import java.util.ArrayList;

import standin.billing.StoreBilling;

/**
 * The store's subscription products: while the store has one of them on record every edition is
 * granted. A subscription is bought with buySubscription, never by authorising an edition.
 */
public class KGMultipleStoreSubscriptionAuthorisation extends KGMultipleStoreAuthorisation {

    private final ArrayList<String> _products = new ArrayList<String>();

    KGMultipleStoreSubscriptionAuthorisation(ArrayList<?> products) {
        // No prefix. A non-String item in products throws ClassCastException here.
        super(null);
        if (products != null) {
            for (Object product : products) {
                _products.add((String) product);
            }
        }
    }

    /** The subscription product the store has on record, or null. */
    String activeSubscription() {
        // The first owned product in configured order wins.
        for (String product : _products) {
            if (StoreBilling.isOwned(product)) {
                return product;
            }
        }
        return null;
    }

    boolean hasProducts() {
        return !_products.isEmpty();
    }

    @Override
    public boolean hasAuthorisationForDocument(Document doc) {
        return activeSubscription() != null;
    }

    @Override
    public void authoriseDocument(Document doc, RunnableWith<Boolean> done) {
        // Never buys anything; the answer comes from the store's records only.
        done.run(hasAuthorisationForDocument(doc));
    }

    /** Runs the store's purchase flow for the first subscription product. */
    void buySubscription() {
        if (_products.isEmpty()) {
            return;
        }
        String productId = activeSubscription();
        // Only the first product is ever bought. Later products count only when they are already
        // owned.
        if (productId == null && StoreBilling.purchase(_products.get(0))) {
            productId = _products.get(0);
        }
        // Every product is noted: the owned one posts subscribe once, and the others are forgotten
        // so a later grant of them posts again.
        for (String product : _products) {
            noteGrant(ChangeType.subscribe, product, null, product.equals(productId));
        }
    }
}
