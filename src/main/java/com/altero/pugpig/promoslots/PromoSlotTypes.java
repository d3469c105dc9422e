package com.altero.pugpig.promoslots;

/**
 * Kinds of promo slot, read from a promo's "promo_type".
 */
public enum PromoSlotTypes {
    Subscription,
    FreeIssue,
    Generic
}
