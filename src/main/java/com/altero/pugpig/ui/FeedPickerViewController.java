/*
 * Shows the configured feeds as a centred list of names over a themed background, and switches the
 * app's active endpoint to the URL of the row the user taps. setup fills the feed list from the
 * shared config. onCreate builds the background image, title label and table as subviews of the
 * root layout. viewDidLoad themes those views and computes the row height that layoutSubviews
 * needs to size everything on appearance and after rotation. The controller is both delegate and
 * data source of its table, so row count, row height, cell text and selection all read the same
 * feeds list.
 */
package com.altero.pugpig.ui;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.StandardViewController;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPStringUtils;

import java.util.ArrayList;

public class FeedPickerViewController extends StandardViewController implements TableView.Delegate, TableView.DataSource {

	private TableView feedListView;
	/**
	 * Raw list from the config's feed endpoints; each element is cast to Dictionary and read for
	 * Name (cell text) and URL (selection).
	 */
	private ArrayList feeds;
	private AppDelegate appDelegate;

	/**
	 * Tag set on each cell's label so that a reused cell can find its label again in
	 * tableViewCellForRowAtIndexPath.
	 */
	private static final int cellLabelId = 1;
	private static final float textFontSize = 24;

	public FeedPickerViewController() {		
		super(R.layout.plainview);
	}
	
	public void init() {
		setup();
	}
	
	/**
	 * Must run before the first layout, since layoutSubviews and the table data source both call
	 * feeds.size().
	 */
	private void setup() {
		PPConfig config = PPConfig.sharedConfig();
		appDelegate = (AppDelegate)Application.delegate();
		feeds = config.endpoints();
	}

	private RelativeLayout view;
	private Label titleLabel;
	private ImageView backgroundImage;
	
	protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       view = (RelativeLayout)findViewById(R.id.root);
       
       PPTheme theme = PPTheme.currentTheme();
       float w = theme.scaleToDisplaySize(1024);
       float h = theme.scaleToDisplaySize(1024);
       Rect frame = new Rect(0, 0, w, h);
       
       // the last argument is a PPViewUtils placement flag
       backgroundImage = new ImageView(getContext());
       PPViewUtils.addSubview(view, backgroundImage, frame, PPViewUtils.FlexibleWidth | PPViewUtils.FlexibleHeight);
       
       titleLabel = new Label(getContext());
       PPViewUtils.addSubview(view, titleLabel, frame, PPViewUtils.FlexibleWidth | PPViewUtils.FlexibleTopMargin);
       
       feedListView = new TableView(getContext());
       PPViewUtils.addSubview(view, feedListView, frame, PPViewUtils.FlexibleLeftMargin | PPViewUtils.FlexibleRightMargin | PPViewUtils.FlexibleTopMargin);
       feedListView.setShadowWidth(0);
	}
	
	public void viewDidLoad() {
		super.viewDidLoad();
		PPTheme theme = PPTheme.currentTheme();
		
		view.setBackgroundColor(theme.colorForKey("Feeds.BackgroundColor"));
		
		titleLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		int color = theme.colorForKey("Feeds.Title.TextColor");
		// The theme returns NO_COLOR when the key is unset, and the title then falls back to
		// black.
		titleLabel.setTextColor(color == PPColorUtils.NO_COLOR? Color.BLACK: color);
		titleLabel.setFont(theme.fontForKey("Feeds.Title.Font", 24));
		titleLabel.setText(PPStringUtils.getLocalizedString("pugpig_title_feeds", "Choose your content"));
		
		feedListView.setBackgroundColor(theme.colorForKey("Feeds.List.BackgroundColor"));
		feedListView.setVerticalScrollBarEnabled(false);
		
		feedListView.setDelegate(this);
		feedListView.setDataSource(this);

        // Measures "Mj" in the list font; the row height is 1.4 times that, so text 30 high gives
        // rows 42 high, and layoutSubviews depends on this value being set first.
        Size fontDimentions = PPStringUtils.stringSizeWithFont("Mj", theme.fontForKey("Feeds.List.Font", 24), new Size(Short.MAX_VALUE, Short.MAX_VALUE));
        cellHeight = fontDimentions.height * 1.4f;
	}

	public void viewWillAppear() {
		super.viewWillAppear();
		layoutSubviews();
		
		KGAnalyticsManager.sharedInstance().trackViewWillAppear(this);
	}

	/**
	 * Stacks the views from the bottom up: the table sits bottomMargin above the bottom edge,
	 * centred and 240 density-scaled units wide, and the title sits half a row height above the
	 * table.
	 */
	private void layoutSubviews() {
		PPTheme theme = PPTheme.currentTheme();
		
		float titleHeight = PPStringUtils.stringSizeWithLabel("Mj", titleLabel, 
				new Size(Short.MAX_VALUE, Short.MAX_VALUE)).height;
		
		float bottomMargin = theme.scaleToDisplayDensity(theme.isPhone? 20: 80);
		float margin = cellHeight * 0.5f;
		int rows = feeds.size();
		// At most four rows are shown; with more feeds the table keeps that height and scrolls, so
		// 6 feeds at 42 per row give a table 168 high.
		if (rows > 4) {
			rows = 4;
			feedListView.setVerticalScrollBarEnabled(true);
		}
		
		float tableWidth = theme.scaleToDisplayDensity(240);
		float tableHeight = cellHeight * rows;
		
		Rect f = PPViewUtils.getViewFrame(view);
		
		PPViewUtils.setViewFrame(backgroundImage, new Rect(0, 0, f.size.width, f.size.height));
		// Refreshes the background for the current orientation after it has been stretched to fill
		// the root view.
		setBackground(Application.orientation());
		
		PPViewUtils.setViewFrame(feedListView, new Rect((f.size.width - tableWidth)/2, 
				f.size.height - bottomMargin - tableHeight, 
				tableWidth, tableHeight));

		// Reads the table's origin back after setting it, so the title must be placed after the
		// table.
		PPViewUtils.setViewFrame(titleLabel, new Rect(0, 
				PPViewUtils.getViewFrame(feedListView).origin.y - margin - titleHeight,
				f.size.width, titleHeight));
	}

	public void didReceiveMemoryWarning() {
		super.didReceiveMemoryWarning();
	}
	
	/**
	 * Row height computed in viewDidLoad and zero until then; every row uses it.
	 */
	private float cellHeight;
	
	@Override
	public float tableViewHeightForRowAtIndexPath(TableView tableView,
			Integer indexPath) {
		return cellHeight;
	}

	@Override
	public Integer tableViewWillSelectRowAtIndexPath(TableView tableView,
			Integer indexPath) {
		// Accepts every row by returning the index unchanged.
		return indexPath;
	}

	@Override
	public void tableViewDidSelectRowAtIndexPath(TableView tableView,
			Integer indexPath) {		
		// Switches the app to the tapped feed by passing that entry's URL to the app delegate; the
		// row index is used directly as an index into feeds.
		appDelegate.resetActiveEndpoint((String)((Dictionary)feeds.get(indexPath)).objectForKey("URL"));
	}

	@Override
	public void willRotateToInterfaceOrientation(int toInterfaceOrientation) {
		// Swaps the background image for the target orientation before the superclass handles the
		// rotation; the new layout waits for didRotateFromInterfaceOrientation.
		setBackground(toInterfaceOrientation);
        super.willRotateToInterfaceOrientation(toInterfaceOrientation);
	}
	
	@Override
	public void didRotateFromInterfaceOrientation(int fromOrientation) {
		super.didRotateFromInterfaceOrientation(fromOrientation);
		layoutSubviews();
	}
	
	private void setBackground(int orientation) {
		PPTheme theme = PPTheme.currentTheme();
		int imageId = theme.imageForKey(orientation == Configuration.ORIENTATION_PORTRAIT? 
				"Feeds.BackgroundImage.Portrait": "Feeds.BackgroundImage.Landscape");
		// A zero id means the theme has no image for that orientation, so the previous image
		// stays.
		if (imageId != 0) {
			backgroundImage.setImageResource(imageId);
		}
	}

	@Override
	public int tableViewNumberOfRowsInSection(TableView tableView,
			int section) {
		return feeds.size();
	}

	@Override
	public ViewGroup tableViewCellForRowAtIndexPath(TableView tableView,
			Integer indexPath) {
		Label textLabel = null;

		String cellIdentifier = "FeedCell";
		// Reuses a FeedCell when the table has one; only a new cell gets its label created and
		// styled, so theme values are read only when a cell is first built.
		ViewGroup cell = tableView.dequeueReusableCellWithIdentifier(cellIdentifier);
		if (cell == null) {
			PPTheme theme = PPTheme.currentTheme();
			cell = tableView.cellWithIdentifier(cellIdentifier);
			cell.setBackgroundColor(Color.TRANSPARENT);
			
			((RelativeLayout)cell).setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			
			textLabel = new Label(this);
			textLabel.setTextColor(theme.colorForKey("Feeds.List.TextColor"));
			textLabel.setFont(theme.fontForKey("Feeds.List.Font", textFontSize));
			textLabel.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			textLabel.setTag(cellLabelId);
			textLabel.setMaxLines(1);
			textLabel.setEllipsize(TextUtils.TruncateAt.END);
			cell.addView(textLabel);
		} else {
			// A reused cell already holds the label tagged with cellLabelId from its first build.
			textLabel = (Label)cell.findViewWithTag(cellLabelId);
		}
        
		// Runs for new and reused cells alike, so a recycled cell always shows the name of its
		// current row.
		textLabel.setText((String)((Dictionary)feeds.get(indexPath)).objectForKey("Name"));
		return cell;
	}

	@Override
	public void tableViewWillDisplayCell(TableView tableView, ViewGroup cell,
			Integer indexPath) {
	}

    public void viewWillDisappear() {
        super.viewWillDisappear();

    	KGAnalyticsManager.sharedInstance().trackViewWillDisappear(this);
    }
}
