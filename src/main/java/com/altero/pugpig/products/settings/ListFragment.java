/*
 * Shows the host's menu options as a themed list and reports taps through the Callbacks interface,
 * which onAttach requires the activity to implement. The adapter is built in onCreate from the
 * host's menu list. getView paints one view, mSelectedView, with the selection colour and the rest
 * with the settings background. In two-pane mode with no saved state, the first item is selected
 * automatically. The activated position is saved and restored across recreation.
 */
package com.altero.pugpig.products.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.PPColorUtils;

/**
 * A list fragment representing a list of Items. This fragment
 * also supports tablet devices by allowing list items to be given an
 * 'activated' state upon selection. This helps indicate which item is
 * currently being viewed in a {@link DetailFragment}.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class ListFragment extends android.support.v4.app.ListFragment {

	/**
	 * Set in onAttach and cleared in onDetach, so every use checks for null.
	 */
	private Callbacks mCallbacks = null;
	private static final String STATE_ACTIVATED_POSITION = "activated_position";
	/**
	 * Stays INVALID_POSITION until an item is chosen, and only a valid position is written to the
	 * saved bundle.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;
	/**
	 * The single view drawn with the selection colour; a click sets it, as does the first view the
	 * adapter hands out in two-pane mode.
	 */
	private View mSelectedView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// onAttach runs before onCreate, so the callbacks are normally set when the adapter is
		// built.
		if (mCallbacks != null) {
			final PPTheme theme = PPTheme.currentTheme();
			setListAdapter(new ArrayAdapter<MenuOptions.Item>(getActivity(), R.layout.settings_list_item, android.R.id.text1, mCallbacks.menuOptions().list()) {
	            @Override
	            public View getView(int position, View convertView, ViewGroup parent) {
	            	// Casts the host to SettingsViewController, so a host of any other class
	            	// throws ClassCastException here.
	            	boolean twoPaneMode = ((SettingsViewController)getActivity()).mTwoPane;
	            	
	                TextView view = (TextView) super.getView(position, convertView, parent);

	                if ((mSelectedView == null) && twoPaneMode) {
	                	mSelectedView = view;
	                }
	                
	                int color = view == mSelectedView ? 
	                		theme.colorForKey("Settings.SelectionBackgroundColor") : 
	                		theme.settingsBackgroundColor();
	                
	                // The text colour is derived from the selection background, so selected text
	                // stays readable against it.
	                view.setTextColor(view == mSelectedView ? 
                			PPColorUtils.textColorForBackgroundColor(theme.colorForKey("Settings.SelectionBackgroundColor")) : 
                			theme.settingsTextColor());
	                
	                PPTheme.setMaterialBackgroundColor(view, color);

	                return view;
	            }
			});
		}
	}

	
	@Override
	public void onViewStateRestored(Bundle data) {
		super.onViewStateRestored(data);

		// A null bundle means a fresh start, while restored state keeps the earlier selection
		// instead.
		if (data == null) {
			if ((mCallbacks != null) && mCallbacks.isTwoPaneMode()) {
				// Selects the first item with a null view, which opens its detail through
				// onItemSelected and leaves mSelectedView unchanged.
				onListItemClick(getListView(), null, 0, 0);
				setActivatedPosition(0);
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);
		if (mCallbacks != null) {
			mCallbacks.onItemSelected(mCallbacks.menuOptions().get(position).id);
		}

		// The view is null for the programmatic first selection, so the view chosen by the adapter
		// is kept.
		if (view != null) {
			mSelectedView = view;
		}
		
		setActivatedPosition(position);	
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// When nothing was chosen the key is omitted, so onViewCreated finds no key and keeps the
		// default.
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	public void setActivateOnItemClick(boolean activateOnItemClick) {
		getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
	}

	/**
	 * Passing INVALID_POSITION keeps the previously stored position, which is then applied to the
	 * list again.
	 */
	private void setActivatedPosition(int position) {
		if (position != ListView.INVALID_POSITION) {
			mActivatedPosition = position;
		}

		getListView().setItemChecked(mActivatedPosition, false);
		getListView().setSelection(mActivatedPosition);
		getListView().setSelected(true);
	}



	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Removes the dividers and their spacing between rows.
		getListView().setDivider(null);
		getListView().setDividerHeight(0);
	}
}
