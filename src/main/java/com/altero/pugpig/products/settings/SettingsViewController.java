package com.altero.pugpig.products.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.FragmentViewController;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.PPToolbar;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;
import com.altero.pugpig.util.StringUtils;

import java.io.IOException;
import java.util.Locale;

/**
 * An activity representing a list of Items. This activity has different
 * presentations for handset and tablet-size devices. On handsets, the activity
 * presents a list of items, which when touched, lead to a
 * {@link DetailActivity} representing item details. On tablets, the activity
 * presents the list of items and item details side-by-side using two vertical
 * panes.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a
 * {@link ListFragment} and the item details (if present) is a
 * {@link DetailFragment}.
 * <p>
 * This activity also implements the required
 * {@link Callbacks} interface to listen for item
 * selections.
 */
public class SettingsViewController extends FragmentViewController implements Callbacks {

	/**
	 * Whether or not the activity is in two-pane mode, i.e. the layout
	 * contains a detail container.
	 */
	boolean mTwoPane;
	MenuOptions menuOptions;
	
    private View _container;
    
	/**
	 * init runs from the constructor, before any activity context exists; it returns early in that
	 * case, leaving menuOptions null.
	 */
	public SettingsViewController() {
		init();
	}
	
	@Override
	public void init() {
		if (Application.context() == null) {
			return;
		}
		menuOptions = new MenuOptions();
		menuOptions.add("settings_general", PPStringUtils.getLocalizedString("pugpig_title_settings_general", ""));
		// Add one entry per bundled settings_N.html asset, stopping at the first missing one
		for (int index = 1, found = 1; found != 0; index++) {
			found = 0;
			String filename = String.format(Locale.US, "settings_%d.html", index);
			try {
				// The stream is opened only to test existence, and closed again.
				Application.assets().open(filename).close();
				found = 1;
				String id = String.format("settings_webcontent_%d", index);
				String localizeId = String.format("pugpig_title_settings_%d", index);
				menuOptions.add(id, PPStringUtils.getLocalizedString(localizeId, ""));
			} catch (IOException e) {
				found = 0;
			}
		}

		// The privacy entry appears only when the analytics config has at least one key.
		if (PPConfig.sharedConfig().analyticsDictionary() != null && PPConfig.sharedConfig().analyticsDictionary().allKeys().size() > 0) {
			menuOptions.add("settings_privacy", PPStringUtils.getLocalizedString("pugpig_title_settings_privacy", ""));
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		PPAppUtils.initialiseFromActivity(this);
		super.onCreate(savedInstanceState);

		int menuOptionIndex;
		setContentView(R.layout.settings_list);

        _container = findViewById(R.id.container);

		// -1 by default, so no item is opened unless the caller passes a valid index.
		menuOptionIndex = getIntent().getIntExtra("MENU_OPTION_INDEX", -1);
		// The detail container exists only in the tablet layout; its presence is what sets
		// two-pane mode.
		if (findViewById(R.id.settings_detail_container) != null) {
			mTwoPane = true;
			((ListFragment) getSupportFragmentManager().findFragmentById(R.id.settings_list)).setActivateOnItemClick(true);
		}
		

		PPTheme theme = PPTheme.currentTheme();

		View view = findViewById(R.id.container);
		if (view != null) {
			view.setBackgroundColor(theme.settingsBackgroundColor());
			view.getRootView().setBackgroundColor(theme.settingsBackgroundColor());
		}

		
		PPToolbar toolbar = ((PPToolbar) findViewById(R.id.settings_toolbar));
		
		toolbar.setTitle(screenTitle());
		toolbar.setTintColor(theme.settingsTextColor());
		
		if ((menuOptionIndex >= 0) && (menuOptionIndex < menuOptions.list().size())) {
			onItemSelected(menuOptions.get(menuOptionIndex).id);
		}
	}

	String screenTitle() {
		return PPStringUtils.getLocalizedString("pugpig_title_settings", "Settings");
	}
	
	/**
	 * Callback method from {@link ListFragment} indicating that the item with
	 * the given ID was selected.
	 */
	@Override
	public void onItemSelected(String id) {
		if (mTwoPane) {
			Bundle arguments = new Bundle();
			arguments.putString(DetailFragment.ARG_ITEM_ID, id);
			DetailFragment fragment = new DetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction().replace(R.id.settings_detail_container, fragment).commit();
		} else {
			startDetailActivity(id);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		KGAnalyticsManager.sharedInstance().trackViewWillAppear(this);
	}

	private void startDetailActivity(String id) {
        Intent detailIntent = new Intent(this, DetailActivity.class);
		detailIntent.putExtra(DetailFragment.ARG_ITEM_ID, id);
        String parentActivity;
        // The parent name is picked from substrings of the id, so account ids containing
        // "settings" would report as Settings.
        if (id.contains("settings")) {
            parentActivity = "/" + StringUtils.getLocalizedString("pugpig_title_settings", "Settings");
        }
        else if (id.contains("account"))  {
            parentActivity = "/" + StringUtils.getLocalizedString("pugpig_title_account", "Account");
        }
        else {
            parentActivity = "/Unknown";
        }
        detailIntent.putExtra(DetailFragment.PARENT_ACTIVITY, parentActivity);
        // Throws if the id is not in the menu, since get returns null for unknown ids.
        detailIntent.putExtra("Title", menuOptions().get(id).content);
		startActivityForResult(detailIntent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result code of 1 from the detail screen closes settings too.
		if ((requestCode == 0) && (resultCode == 1)) {
			finish();
		}
	}

	@Override
	public MenuOptions menuOptions() {
		return menuOptions;
	}

	@Override
	public boolean isTwoPaneMode() {
		return mTwoPane;
	}

	@Override
	public void onBackPressed() {
    	((AppDelegate)Application.delegate()).returnToDocumentPicker();
	}
	

	@Override
	public void willRotateToInterfaceOrientation(int toInterfaceOrientation) {
		super.willRotateToInterfaceOrientation(toInterfaceOrientation);
        PPWindowUtils.resizeContainerForSystemBars(_container, toInterfaceOrientation);
	}
	

	@Override
	public void viewWillDisappear() {
		super.viewWillDisappear();
		KGAnalyticsManager.sharedInstance().trackViewWillDisappear(this);
	}
}
