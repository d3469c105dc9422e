package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.util.RunnableWith;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashSet;

import standin.billing.StoreBilling;

/**
 * The store's single-edition products: an edition is granted when the store has its product
 * (prefix + document uuid) on record; authorising an edition that is not owned runs the store's
 * purchase flow.
 */
public class KGMultipleStoreAuthorisation extends Authorisation {

    private final String _productPrefix;
    private final HashSet<String> _granted = new HashSet<String>();

    KGMultipleStoreAuthorisation(String productPrefix) {
        // A null prefix becomes "", so the product id is the bare uuid. With prefix "issue." and
        // uuid "42" the id is "issue.42".
        _productPrefix = productPrefix == null ? "" : productPrefix;
    }

    String productIdentifierForDocument(Document doc) {
        return doc == null || doc.uuid() == null ? null : _productPrefix + doc.uuid();
    }

    @Override
    public boolean hasAuthorisationForDocument(Document doc) {
        return StoreBilling.isOwned(productIdentifierForDocument(doc));
    }

    @Override
    public void authoriseDocument(Document doc, RunnableWith<Boolean> done) {
        String productId = productIdentifierForDocument(doc);
        // The purchase flow runs only when an id exists and the product is not already owned. A
        // null id is never bought.
        boolean owned = productId != null && (StoreBilling.isOwned(productId) || StoreBilling.purchase(productId));
        // Notes refusals too, so that a later grant posts again.
        noteGrant(ChangeType.purchase, productId, doc, owned);
        done.run(owned);
    }

    /** Posts the change when the product is seen granted, unless it was granted when last seen. */
    void noteGrant(ChangeType type, String productId, Object extra, boolean granted) {
        // _granted holds ids last seen granted. A refusal forgets the id, so a later grant posts
        // again. Repeating a grant posts nothing.
        if (!granted) {
            _granted.remove(productId);
        } else if (_granted.add(productId)) {
            postChange(type, productId, extra);
        }
    }

    /** ISO 4217 code of the product's price, or null when the store has not quoted one. */
    public String getPriceCurrency(String productId) {
        return StoreBilling.priceCurrency(productId);
    }

    /** The product's price, or 0 when the store has not quoted one. */
    public double getPriceValue(String productId) {
        return StoreBilling.priceValue(productId);
    }

    /** The product's price formatted for display, or null when not known yet. */
    String priceStringForProduct(String productId) {
        String currency = getPriceCurrency(productId);
        if (currency == null) {
            return null;
        }
        // Formatted for the device locale, with the symbol taken from the code: USD 2.5 shows as
        // "$2.50" in a US locale.
        NumberFormat format = NumberFormat.getCurrencyInstance();
        try {
            format.setCurrency(Currency.getInstance(currency));
        } catch (IllegalArgumentException e) {
            // Currency.getInstance rejects unknown codes. The fallback gives, for example, "ABC
            // 2.50", with the default locale's decimal separator.
            return String.format("%s %.2f", currency, getPriceValue(productId));
        }
        return format.format(getPriceValue(productId));
    }

    String priceStringForDocument(Document doc) {
        return priceStringForProduct(productIdentifierForDocument(doc));
    }
}
