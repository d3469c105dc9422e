package com.altero.pugpig.promoslots;

/**
 * Predicate used to select promos.
 */
public interface PromoBlock {
    /**
     * Returns true to select the promo.
     */
    boolean apply(PromoSlot promo);
}
