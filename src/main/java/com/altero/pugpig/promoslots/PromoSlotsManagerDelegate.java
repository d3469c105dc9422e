package com.altero.pugpig.promoslots;

import java.net.URL;

/**
 * Told by the promo slots manager when its promos change and when a promo is pressed.
 */
public interface PromoSlotsManagerDelegate {
    /**
     * Called whenever the manager's promos have changed.
     */
    void promoSlotsChanged();

    void promoSlotDidExecuteCommand(PromoSlot promo, URL link);

    /**
     * @return false when the link must not be opened
     */
    boolean promoSlotDidClickLink(PromoSlot promo, URL link);
}
