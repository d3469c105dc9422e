/*
 * Hosts a single DetailFragment for one settings item and passes it the item id from the launching
 * intent. The fragment is added only on a fresh start, and backgrounds and toolbar colours come
 * from the current PPTheme. On tablets the toolbar is hidden. Elsewhere its back icon sets the
 * analytics screen to the parent name from the intent and closes the activity. On configuration
 * changes the container is resized for the system bars.
 */
package com.altero.pugpig.products.settings;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;
import android.view.View;

import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.net.PPAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.PPToolbar;
import com.altero.pugpig.ui.PPToolbarDelegate;
import com.altero.pugpig.util.PPWindowUtils;

/**
 * An activity representing a single Item detail screen. This activity is only used on handset
 * devices. On tablet-size devices, item details are presented side-by-side with a list of items
 * in a {@link SettingsViewController}.
 * <p/>
 * This activity is mostly just a 'shell' activity containing nothing
 * more than a {@link DetailFragment}.
 */
public class DetailActivity extends FragmentActivity {
    private PPToolbar _toolbar;

    private View _container;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, so initialisation is done before FragmentActivity recreates
		// any restored fragments.
		PPAppUtils.initialiseFromActivity(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_detail);

        // Kept so onConfigurationChanged can resize it for the system bars on each orientation
        // change.
        _container = findViewById(R.id.container);
		
		// After recreation the fragment manager restores the previously added fragment, and adding
		// another would stack a second copy in the container.
		if (savedInstanceState == null) {
			Bundle arguments = new Bundle();
			arguments.putString(DetailFragment.ARG_ITEM_ID,
					getIntent().getStringExtra(DetailFragment.ARG_ITEM_ID));
			DetailFragment fragment = new DetailFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.settings_detail_container, fragment).commit();
		}
		
		PPTheme theme = PPTheme.currentTheme();
		View view = findViewById(R.id.settings_detail_container);
		if (view != null) {
			view.setBackgroundColor(theme.settingsBackgroundColor());
			// Painting the root view as well keeps areas outside the detail container in the
			// settings colour.
			view.getRootView().setBackgroundColor(theme.settingsBackgroundColor());
		}
		
		_toolbar = (PPToolbar) findViewById(R.id.settings_toolbar);

        // "Title" is put in the intent by the settings list, holding the selected item's display
        // text.
        if (getIntent().getExtras().containsKey("Title")) {
            _toolbar.setTitle(getIntent().getExtras().getString("Title"));
        }
		
		if (_toolbar != null) {
			if (theme.isTablet()) {
				_toolbar.setVisibility(View.GONE);
			} else {
				_toolbar.setTintColor(theme.settingsTextColor());
		        // Only the "back" tag is handled, and any other tag returns false to report it as
		        // not handled.
		        _toolbar.setDelegate(new PPToolbarDelegate() {
		        	@Override
		        	public boolean handleIconClick(String tag) {
		        		switch (tag) {
							case "back": {
                                // PARENT_ACTIVITY is a path such as "/Settings" or "/Account"
                                // built by the launching list, and is reported as the current
                                // screen before closing.
                                String screenName = getIntent().getExtras().getString(DetailFragment.PARENT_ACTIVITY);

                                PPAnalyticsManager.sharedInstance().setScreen(screenName);

	    						finish();
	    						return true;
							}	
	        			}
	        			return false;
		        	}		
		        });
			}
		}

	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				NavUtils.navigateUpTo(this, new Intent(this, AccountViewController.class));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        PPWindowUtils.resizeContainerForSystemBars(_container, newConfig.orientation);
    }

    /**
     * Returns the toolbar found in onCreate, which is null if the layout has none.
     */
    public PPToolbar toolbar() {
		return _toolbar;
	}
}
