/*
 * Stand-in for the app store's billing service (in-app products and subscriptions). It never
 * reaches a store: it answers that nothing is owned, that a purchase did not complete and that
 * prices are unknown. Only a test's own call (recordPurchaseForTest, setPriceForTest) changes
 * those answers.
 */
package standin.billing;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class StoreBilling {

    private static final Set<String> owned = new HashSet<String>();
    private static final Map<String, String> currencies = new HashMap<String, String>();
    private static final Map<String, Double> values = new HashMap<String, Double>();

    private StoreBilling() {
    }

    /** True when the store has a purchase of this product on record. */
    public static synchronized boolean isOwned(String productId) {
        return productId != null && owned.contains(productId);
    }

    /**
     * Runs the store's purchase flow. No purchase completes here; a product already on record
     * comes back as owned, as a real store answers for an item already bought.
     */
    public static synchronized boolean purchase(String productId) {
        return isOwned(productId);
    }

    /** ISO 4217 currency code of the product's price, or null when unknown. */
    public static synchronized String priceCurrency(String productId) {
        return productId == null ? null : currencies.get(productId);
    }

    /** The product's price, or 0 when unknown. */
    public static synchronized double priceValue(String productId) {
        Double value = productId == null ? null : values.get(productId);
        return value == null ? 0.0 : value;
    }

    /** For tests only: records a purchase of the product, as if the store had completed one. */
    public static synchronized void recordPurchaseForTest(String productId) {
        owned.add(productId);
    }

    /** For tests only: sets the price the store quotes for the product. */
    public static synchronized void setPriceForTest(String productId, String currency, double value) {
        currencies.put(productId, currency);
        values.put(productId, value);
    }

    /** For tests only: forgets every recorded purchase and price. */
    public static synchronized void resetForTest() {
        owned.clear();
        currencies.clear();
        values.clear();
    }
}
