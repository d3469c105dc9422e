/*
 * Builds the account menu with one entry per element of the purchases manager's pugpigAuths list,
 * then adds an in-app purchases entry only when a subscription can be bought.
 */
package com.altero.pugpig.products.settings;

import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.util.PPStringUtils;

public class AccountViewController extends SettingsViewController {

	@Override
	public void init() {
		PPPurchasesManager pm = PPPurchasesManager.sharedManager();
		menuOptions = new MenuOptions();
		// Each item id carries the zero-based index after a colon, so i=0 gives
		// "account_existing_subscribers:0". The title key uses i+1, so the first lookup is
		// "pugpig_title_account_thirdparty_1", and an empty result falls back to the generic
		// title.
		for (int i = 0; i < pm.pugpigAuths.size(); i++) {
            String localized = PPStringUtils.getLocalizedString(String.format("pugpig_title_account_thirdparty_%d", i+1), "");
            if (localized.length() == 0) {
                localized = PPStringUtils.getLocalizedString("pugpig_title_account_thirdparty", "Existing subscriptions");
            }
			menuOptions.add(String.format("account_existing_subscribers:%d", i), localized);
		}
		if (pm.canBuySubscription()) {
			menuOptions.add("account_inapp_purchases", PPStringUtils.getLocalizedString("pugpig_title_account_appstore", "In-app purchases"));
		}
	}
	
	@Override
	String screenTitle() {
		return PPStringUtils.getLocalizedString("pugpig_title_account", "Account");
	}

	@Override
	public MenuOptions menuOptions() {
		return menuOptions;
	}
}
