/*
 * Shows one document's synopsis (name, subtitle or issue date, page title, summary, download size)
 * and its action buttons in a RelativeLayout, with a progress view laid over the primary button
 * while the document downloads. setCurrentDocument moves the state, downloadProgress and
 * dataSource observers onto the new document and fills the header labels. Observer callbacks, page
 * changes, auth-change notifications and size changes schedule updateDescriptions about 0.1 s
 * later; it picks the data source, sets the page texts and then calls refreshItems, which lays out
 * the labels and finishes with refreshButtons for visibility and button placement. Button clicks
 * start downloads, purchases, subscriptions or an archive confirmation, and destroy must be called
 * to detach every observer.
 */
package com.altero.pugpig.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPAnalyticsManager;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.PPWindowUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class PPDocumentActionsView extends RelativeLayout implements Control {
	/**
	 * Observed for three keys; it changes only through setCurrentDocument, which moves the
	 * observers with it.
	 */
	Document _currentDocument;
	Label _issueLabel, _dateLabel, _titleLabel, _summaryLabel, _downloadSizeLabel;
	Button _primaryActionButton, _subscribeButton, _previewButton, _archiveButton;
	ImageView _logo;
	PPProgressView _downloadProgress;
	/**
	 * Titles indexed by document state, with one extra final entry (index 7) used when a document
	 * must be bought and no price is known.
	 */
	ArrayList _buttonTitles;
	/**
	 * Run only after the archive confirmation is accepted; while null, accepting just closes the
	 * dialog.
	 */
	Runnable _archiveDocumentAction = null;

	/**
	 * Page whose title and summary are shown; kept non-negative and reset to 0 whenever no data
	 * source is available.
	 */
	int _currentPageNumber;
	/**
	 * _bottom is used by refreshItems as a fraction of the view height, not as pixels.
	 */
	float _top, _bottom;
	boolean _shouldShowSubscription;
	/**
	 * Size seen at the last layout pass, so onLayout re-runs layout only when the size actually
	 * changes.
	 */
	Size lastLayoutSize;

	/**
	 * Kept so a second archive confirmation is not stacked on top of one already showing.
	 */
	private AlertDialog activeDialog;

	DocumentExtendedDataSource _dataSource;
	
	/**
	 * Tri-state cache for hasPreview: null means not yet computed for the current document.
	 */
	private Boolean _currentDocumentHasPreview = null;
	
	/**
	 * Holds the target/action pairs registered through the Control interface methods below.
	 */
	private Control.EventManager em = new Control.EventManager(this);
	
	/**
	 * Every constructor runs initControl, so all labels, buttons and the progress view exist
	 * before any other method runs.
	 */
	public PPDocumentActionsView (Context context) {
		super(context);
		initControl();
	}
	
	public PPDocumentActionsView (Context context, AttributeSet attrs) {
		super (context, attrs);
		initControl();
	}

	public PPDocumentActionsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initControl();
	}
	
	public Document currentDocument() { return _currentDocument; }

	/**
	 * Acts only when a different instance is passed. The argument is dereferenced straight away,
	 * so callers must pass a non-null document.
	 */
	public void setCurrentDocument(Document currentDocument) {
		if (currentDocument != _currentDocument) {
			// Clearing the cache makes currentDocumentHasPreview ask PPDocumentUtils again for the
			// new document.
			_currentDocumentHasPreview = null;
			if (_currentDocument != null) {
				_currentDocument.removeObserver(this,"state");
				_currentDocument.removeObserver(this,"downloadProgress");
				_currentDocument.removeObserver(this,"dataSource");
			}
			_currentDocument = currentDocument;
			_currentDocument.addObserver(this,"state", 0, null);
			_currentDocument.addObserver(this,"downloadProgress", 0, null);
			_currentDocument.addObserver(this,"dataSource", 0, null);
			
			// The data source is chosen first so the primary button and the delayed description
			// update both see the new document's state.
			refreshDocumentDataSource();
			
			refreshButton(primaryActionButton(), _currentDocument);
			
			_issueLabel.setText(currentDocument.name());
			
			// A subtitle category, when present, replaces the date; otherwise the issue date is
			// formatted as day without a leading zero, full month name and four-digit year in the
			// default locale.
			String subtitle = _currentDocument.categoryWithScheme("http://schema.pugpig.com/subtitle");
			if (subtitle != null) {
				_dateLabel.setText(subtitle);
			} else {
				SimpleDateFormat dateFormatter = new SimpleDateFormat("d MMMM yyyy");
				_dateLabel.setText(dateFormatter.format(currentDocument.issueDate()));
			}
			
			// Shown exactly as stored in the feed category, with no formatting.
			String size = _currentDocument.categoryWithScheme("http://schema.pugpig.com/download_size");
			_downloadSizeLabel.setText(size);
			
			// Page title and summary are filled later by the delayed updateDescriptions, not here.
			updateDescriptionsAsync();
		}
	}

	/**
	 * States 5 and 1 (the ones refreshButtons counts as downloaded) adopt the document's data
	 * source only when it is a DocumentExtendedDataSource; states 0 and 6 clear it; any other
	 * state keeps whatever data source was set before.
	 */
	void refreshDocumentDataSource() {
		if (_currentDocument !=null) {
			if (_currentDocument.state() == 5 || _currentDocument.state() == 1 ) {
				if (_currentDocument.dataSource() instanceof DocumentExtendedDataSource) {
					setDataSource ((DocumentExtendedDataSource)_currentDocument.dataSource());
				} else {
					setDataSource(null);
				}
			} else if (_currentDocument.state() == 0 || _currentDocument.state() == 6) {
				setDataSource(null);
			}
		}
	}
	
	/**
	 * The comparison uses the raw argument before clamping: with the current page 0 and an
	 * argument of -3 the values differ, the page is clamped back to 0 and an update is still
	 * scheduled.
	 */
	public void setCurrentPageNumber(int currentPageNumber) {
		if (currentPageNumber != _currentPageNumber) {
				_currentPageNumber = currentPageNumber < 0 ? 0 : currentPageNumber;
			updateDescriptionsAsync();
		}
	}
	
	
	public void setTop (float top) {_top = top;}
	public void setBottom (float bottom) {_bottom = bottom;}
	/**
	 * Only the bottom value is read later, in refreshItems.
	 */
	public void setReservedThumbnailAreaWithTop(float top, float bottom) {
		setTop(top);
		setBottom(bottom);
	}
	
	public void setButtonTitles(ArrayList buttonTitles) {_buttonTitles = buttonTitles;}
	public void setPrimaryActionButton(Button primaryActionButton) {_primaryActionButton = primaryActionButton;}
	public void setSubscribeButton(Button subscribeButton) {_subscribeButton = subscribeButton;}
	public void setPreviewButton(Button previewButton) {_previewButton = previewButton;}
	public void setArchiveButton(Button archiveButton) {_archiveButton = archiveButton;}
	public void setDownloadProgress(PPProgressView downloadProgress) {_downloadProgress = downloadProgress;}
	public void setIssueLabel(Label issueLabel) {_issueLabel = issueLabel;}
	public void setDateLabel(Label dateLabel) {_dateLabel = dateLabel;}
	public void setTitleLabel(Label titleLabel) {_titleLabel = titleLabel;}
	public void setSummaryLabel(Label summaryLabel) {_summaryLabel = summaryLabel;}
	public void setLogo(ImageView logo) {_logo = logo;}
	
	
	/**
	 * Eight titles: indices 0 to 6 match document states, and index 5 is a single space, so a
	 * downloaded document's primary button shows no visible text.
	 */
	public void setupPrimaryActionButtonTitles () {
		setButtonTitles (

				// Indexed by document state; the last entry is used for documents that still need buying
				new ArrayList<> (Arrays.asList (
						PPStringUtils.getLocalizedString("pugpig_button_docview_new", "Download"),
						PPStringUtils.getLocalizedString("pugpig_button_docview_updated", "Update"),
						PPStringUtils.getLocalizedString("pugpig_button_docview_authorising", "Authorising"),
						PPStringUtils.getLocalizedString("pugpig_button_docview_downloading", "Downloading"),
						PPStringUtils.getLocalizedString("pugpig_button_docview_processing", "Processing"),
						PPStringUtils.getLocalizedString("pugpig_button_docview_downloaded", " "),
						PPStringUtils.getLocalizedString("pugpig_button_docview_clearing", "Resetting"),
						PPStringUtils.getLocalizedString("pugpig_button_docview_requiresauthorisation", "Buy")
				))
		);
	}
	
	/**
	 * Default background colour comes from the current theme.
	 */
	void initControl () {
		initControl(PPTheme.currentTheme().colorForKey("Document.BackgroundColor"));
	}
	
	/**
	 * In edit mode the application is initialised for this view first, so the theme lookups below
	 * can work in a layout preview.
	 */
	void initControl (int bgColor) {
		if (this.isInEditMode()) Application.initialiseInEditModeForView(this);
		PPTheme theme = PPTheme.currentTheme();
		
    	// Phone themes get smaller font sizes than tablets for each label.
    	setIssueLabel(theme.labelWithName("Document.TitleLabel", theme.isPhone ? 14.0f : 18.f, bgColor));
    	setDateLabel(theme.labelWithName("Document.DateLabel", theme.isPhone ? 11.0f : 14.f, bgColor));
    	setTitleLabel(theme.labelWithName("Document.PageTitleLabel", theme.isPhone ? 11.0f:14.f, bgColor));
    	setSummaryLabel(theme.labelWithName("Document.DescriptionLabel", theme.isPhone ? 12.0f:14.f, bgColor));
    	setDownloadSizeLabel(theme.labelWithName("Document.DownloadSizeLabel", theme.isPhone ? 11.0f:13.f, bgColor));
    	
    	_titleLabel.setGravity(Gravity.CENTER);
    	_summaryLabel.setMaxLines(4);
    	_summaryLabel.setGravity(Gravity.CENTER);
    	_downloadSizeLabel.setGravity(Gravity.CENTER);
    	
    	setLogo(new ImageView(getContext()));
    	logo().setImageResource(R.drawable.logo);
    	
    	addView(_issueLabel);
		addView(_dateLabel);
		addView(_titleLabel);
		addView(_summaryLabel);
		addView(_downloadSizeLabel);

		
		setupButtons();
		
		// Before the first layout the width and height are 0, so the first real layout always
		// differs and triggers layoutSubviews.
		lastLayoutSize = new Size(getWidth(), getHeight());
	}
	
	/**
	 * The target method is named by string, so renaming updateDescriptions would break this
	 * scheduling.
	 */
	public void updateDescriptionsAsync () {
		PPDispatchUtils.performNewSelectorAfterDelay(this, "updateDescriptions", null, 0.10f);
	}

	/**
	 * With a data source, an in-range page shows its title and summary, while an out-of-range page
	 * keeps the previous texts; the download size is hidden either way. Without one, the page
	 * resets to 0, the title clears, the document description is shown and the download size
	 * reappears. Layout then runs synchronously.
	 */
	void updateDescriptions () {
		refreshDocumentDataSource();
		if (dataSource() != null) {
			if (_currentPageNumber >= 0 && _currentPageNumber < dataSource().numberOfPages()) {
				_titleLabel.setText(dataSource().titleForPageNumber(_currentPageNumber));
				_summaryLabel.setText(dataSource().summaryForPageNumber(_currentPageNumber));
			}
			_downloadSizeLabel.setVisibility(View.GONE);
		} else {
			_currentPageNumber = 0;
			_titleLabel.setText("");
			
			_summaryLabel.setText(_currentDocument == null ? "" : _currentDocument.description());
			_downloadSizeLabel.setVisibility(View.VISIBLE);
		}
		
		
		refreshItems();
	}


	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		Size s = new Size (getWidth(), getHeight());
		// Layout work is repeated only on a size change, not on every layout pass the parent
		// triggers.
		if (!lastLayoutSize.equals(s)) {
			layoutSubviews();
			lastLayoutSize = s;
		}
	}

	/**
	 * updateDescriptions already ends in refreshItems, so a size change lays the items out twice.
	 */
	public void layoutSubviews () {
		updateDescriptionsAsync();
		refreshItemsAsync();
	}
		
	/**
	 * State and dataSource changes both go through updateDescriptions, which re-checks the data
	 * source; progress values go straight to the progress view without delay.
	 */
	public void observeValueForKeyPath(String keyPath, Object object, Dictionary change, Object context) {
		if (keyPath.equals("state")) {
			updateDescriptionsAsync();
		} else if (keyPath.equals("downloadProgress")) {
			downloadProgress().setProgress(_currentDocument.downloadProgress());
		} else if (keyPath.equals("dataSource")) {
			updateDescriptionsAsync();
		}
	}
	
	
	void refreshItemsAsync () {
		PPDispatchUtils.performNewSelectorAfterDelay(this, "refreshItems", null, 0.1f);
	}
	
	/**
	 * Positions every label from the current size and theme. top is a fixed 189 density-scaled
	 * units, and bottom is _bottom times the height plus 24 units: with height 1000, _bottom 0.5
	 * and density 2, bottom is 500 + 48 = 548.
	 */
	void refreshItems () {
		
		PPTheme theme = PPTheme.currentTheme();
		boolean phone = PPTheme.currentTheme().isPhone;
					
		boolean landscape = (getWidth() > getHeight());
		
		float y, x;
		float top = theme.scaleToDisplayDensity(189);

		float bottom = _bottom * getHeight() + theme.scaleToDisplayDensity(24);
		
		float labelW = getWidth() - (theme.outerGutter() * 2);
	    // The measured height of a sample string with tall and descending glyphs, times 1.1, caps
	    // every header label at about one line.
	    float largeHeaderLabelH = PPStringUtils.stringSizeWithLabel("Tj", this._issueLabel, new Size(labelW, 1000)).height * 1.1f;
		Size docNameSize = PPStringUtils.stringSizeWithLabel(_issueLabel.getText(), this._issueLabel, new Size(labelW, largeHeaderLabelH));
		
		Size docDateSize = PPStringUtils.stringSizeWithLabel(_dateLabel.getText(), this._dateLabel, new Size(labelW, largeHeaderLabelH));
		
		Size titleSize = PPStringUtils.stringSizeWithLabel(_titleLabel.getText(),_titleLabel, new Size(labelW, largeHeaderLabelH));
		
		Size downloadSize = PPStringUtils.stringSizeWithLabel(_downloadSizeLabel.getText(), _downloadSizeLabel,new Size(labelW, largeHeaderLabelH));

		
	    float vSpacing = theme.actionsViewSpacing();
	    float spareHeight = getHeight() - theme.upperGutter();
	    
	    // The logo frame starts with zero size, so only its origin affects where the labels begin.
	    Rect logoFrame = new Rect();
	    logoFrame.origin.x = 0;
		logoFrame.origin.y = 0;
		logoFrame.size.width = 0;
		logoFrame.size.height = 0;
	    
		if(logoFrame.size.height > spareHeight) {
			logoFrame.size.width = logoFrame.size.width  * spareHeight / logoFrame.size.height ;
			logoFrame.size.height = spareHeight;
		}
		
		if(phone) {
			int topBarSizePortrait = 44, topBarSizeLandscape = 32;
			// Phone logo y is 20 plus half the top bar (22 portrait, 16 landscape) minus half the
			// spare height: with spareHeight 600 in portrait that gives 20 + 22 - 300 = -258.
			logoFrame.origin.y = 20f + (landscape ? topBarSizeLandscape  / 2f : topBarSizePortrait / 2f) - spareHeight / 2f;
			logoFrame.origin.x = (getWidth() - logoFrame.size.width)*0.5f;
		} else {
			logoFrame.origin.x = theme.outerGutter(); 
			logoFrame.origin.y = theme.toolbarHeight() + theme.scaleToDisplayDensity(8);
		}
		
		x = theme.outerGutter();
		y = logoFrame.origin.y + logoFrame.size.height + vSpacing;
		
		// On phones the name and date are stacked upward so the date ends at top: with top 378,
		// date 30, name 40 and spacing 10, y becomes 298. On tablets they move below the reserved
		// area only if they would cross top.
		if(phone) {
			y = top - docDateSize.height - docNameSize.height - vSpacing;
		} else if (y + docNameSize.height + docDateSize.height  > top) {
			y = bottom + 3 * vSpacing;
		}

		ViewUtils.setViewFrame(_issueLabel, new Rect(x, y, docNameSize.width, docNameSize.height));
		// Each following y is read back from the frame just given to the previous label.
		y = _issueLabel.getTop() + _issueLabel.getHeight();
		ViewUtils.setViewFrame(_dateLabel, new Rect(x, y, docDateSize.width, docDateSize.height));
		y = _dateLabel.getTop() + _dateLabel.getHeight();
		x = getWidth() * 0.5f - titleSize.width * 0.5f;
		// Content must start below the reserved thumbnail area: if the date ends above bottom, y
		// jumps to bottom plus 2 (landscape) or 4 (portrait) spacings, then is lifted by the
		// button space.
		if(y < bottom) y =  bottom + (landscape ? 2 : 4) * vSpacing;
		y -= theme.documentButtonsSpace();
		// An empty title is not positioned and adds no height, so the summary moves up into its
		// place.
		if(_titleLabel.getText() != null && !_titleLabel.getText().equals("")) {
			ViewUtils.setViewFrame(_titleLabel, new Rect(x, y, titleSize.width, titleSize.height));
			y += _titleLabel.getHeight();
		}
		int numLines = 4, pSpacing = 10, lSpacing = 5;
		// Tablet landscape gets 2 lines when a download size is present and 3 otherwise, tablet
		// portrait 6, phone landscape 1, and phone portrait 3 or 4 depending on the download size.
		int maxLines = theme.isTablet() ? (getWidth()>getHeight() ? downloadSize.height>0 ? 2 : 3 : 6) : (getWidth()>getHeight() ? 1 : downloadSize.height>0 ? 3 : numLines); // fewer lines in landscape and when the download size is shown
	    _summaryLabel.setMaxLines(maxLines);
		// The summary takes 70% of the width and is centred: on a 1000-wide view it is 700 wide at
		// x 150, with height measured without a limit.
		float summaryLabelScale = 0.7f, width = getWidth() * summaryLabelScale;
		Size summarySize = PPStringUtils.stringSizeWithLabel(_summaryLabel.getText(), _summaryLabel, new Size(width, Integer.MAX_VALUE));
		// The gap above the summary is 5 in landscape and 10 in portrait, scaled to the display
		// size.
		y += theme.scaleToDisplaySize(landscape ? lSpacing : pSpacing);
		x = getWidth() * 0.5f - width * 0.5f;
		ViewUtils.setViewFrame(_summaryLabel, new Rect(x, y, width, summarySize.height));
			
		float downloadSizeTopMargin = 1.5f;
		width = downloadSize.width;
		x = getWidth() * 0.5f - width * 0.5f;
		// Anchored from the bottom, not from the summary: height minus button height, button space
		// and 1.5 times its own height, so it sits just above the button row.
		y = (getHeight() - theme.buttonHeight() - theme.documentButtonsSpace() - downloadSize.height* downloadSizeTopMargin );
		ViewUtils.setViewFrame(_downloadSizeLabel, new Rect(x, y, width, downloadSize.height));
		
		// Buttons are refreshed last so their visibility reflects the labels and document state
		// just set.
		refreshButtons ();
	}

	/**
	 * Asks PPDocumentUtils once per document; setCurrentDocument clears the cache.
	 */
	private boolean currentDocumentHasPreview() {
		if (_currentDocumentHasPreview == null) {
			_currentDocumentHasPreview = Boolean.valueOf( PPDocumentUtils.hasPreview(_currentDocument) );
		}
		return _currentDocumentHasPreview.booleanValue();
	}


	/**
	 * Starts with everything hidden, so with no document only the labels can show. The visibility
	 * flags set here feed the row layout in the second half.
	 */
	private void refreshButtons () {
		boolean previewButtonHidden = true;
		boolean primaryActionButtonHidden = true;
		boolean downloadProgressHidden = true;
		boolean archiveButtonHidden = true;
		boolean subscribeButtonHidden = true;
		boolean isDownloaded = false;
		boolean hideSynopsisDetails;
		boolean isLandscapeOnSmallScreen;
		
		if (_currentDocument != null) {
			isDownloaded = _currentDocument.state() == 5 || _currentDocument.state() == 1 ;
			refreshButton(primaryActionButton(), _currentDocument);
			
			// Preview shows only for documents that need authorisation, have a preview and are
			// neither authorised nor purchased, and only outside states 5, 3, 2 and 4; among the
			// states in the title list, that leaves 0, 1 and 6.
			previewButtonHidden = ! (_currentDocument.requiresAuthorisation() && currentDocumentHasPreview() && !_currentDocument.hasAuthorisation() && !_currentDocument.isPurchased() && _currentDocument.state() != 5 && _currentDocument.state() != 3 && _currentDocument.state() != 2 && _currentDocument.state() != 4);
			// For an unpurchased document that needs authorisation and has a preview, the primary
			// button always shows; otherwise it is hidden only in state 5.
			primaryActionButtonHidden = !(_currentDocument.requiresAuthorisation() && PPDocumentUtils.hasPreview(_currentDocument) && !_currentDocument.isPurchased()) ? (_currentDocument.state() == 5) : false;
			// The progress view is visible only in state 3, whose title is Downloading.
			downloadProgressHidden = ! (_currentDocument.state() == 3);
			archiveButtonHidden = !(isDownloaded);
			subscribeButtonHidden = !(PPPurchasesManager.sharedManager().canBuySubscription());
		}
		
		// With synopsis disabled in the config, a downloaded document hides every label and button
		// below.
		hideSynopsisDetails =  (!PPConfig.sharedConfig().enableSynopsis() && isDownloaded);
		// On non-tablet landscape screens the date and summary always hide, while the issue name
		// and download size hide only once the document is downloaded.
		isLandscapeOnSmallScreen = (!PPTheme.currentTheme().isTablet() && getWidth() > getHeight());
		_issueLabel.setVisibility( ((hideSynopsisDetails) || (isLandscapeOnSmallScreen && isDownloaded)) ? View.GONE : View.VISIBLE);
		_dateLabel.setVisibility ( ((hideSynopsisDetails) || isLandscapeOnSmallScreen) ? View.GONE : View.VISIBLE);
		_summaryLabel.setVisibility(  ((hideSynopsisDetails) || isLandscapeOnSmallScreen) ? View.GONE : View.VISIBLE);
		_downloadSizeLabel.setVisibility(((hideSynopsisDetails) || (isLandscapeOnSmallScreen && isDownloaded)) ? View.GONE : View.VISIBLE);
		_titleLabel.setVisibility(hideSynopsisDetails ? View.GONE : View.VISIBLE);

		_previewButton.setVisibility((hideSynopsisDetails) || previewButtonHidden ? View.GONE : View.VISIBLE);
		primaryActionButton().setVisibility((hideSynopsisDetails) || primaryActionButtonHidden ? View.GONE : View.VISIBLE);
		downloadProgress().setVisibility((hideSynopsisDetails) || downloadProgressHidden ? View.GONE : View.VISIBLE);
		_archiveButton.setVisibility((hideSynopsisDetails) || archiveButtonHidden ? View.GONE : View.VISIBLE);
        _subscribeButton.setVisibility((hideSynopsisDetails) || subscribeButtonHidden ? View.GONE : View.VISIBLE);
        // The short-circuit means _currentDocument is read only when the preview button is
        // visible, which needs a document; in state 1 the preview button offers an update instead.
        if (_previewButton.getVisibility() == View.VISIBLE && _currentDocument.state() == 1 ) {
            _previewButton.setText(PPStringUtils.getLocalizedCharSequence("pugpig_button_docview_updated", "Update"));
        } else {
            _previewButton.setText(PPStringUtils.getLocalizedCharSequence("pugpig_button_docview_preview", "Preview"));
        }
		
		
		
		
		boolean phone = PPTheme.currentTheme().isPhone;
		
		PPTheme theme = PPTheme.currentTheme();
		// Visible buttons are collected in a fixed order (preview, primary, subscribe, archive),
		// which is their left-to-right order on screen.
		ArrayList<Button> buttonList = new ArrayList<Button>();
		float w, h, x, y; 
	
		if (_previewButton.getVisibility() == View.VISIBLE)
			buttonList.add(_previewButton);
	
		if ((primaryActionButton()).getVisibility() == View.VISIBLE)
			buttonList.add(primaryActionButton());
	
		if (_subscribeButton.getVisibility() == View.VISIBLE)
			buttonList.add(_subscribeButton);
	
		if (_archiveButton.getVisibility() == View.VISIBLE)
			buttonList.add(_archiveButton);
		
		theme.actionsViewSpacing();
		// On phones each button is narrowed by the outer gutter plus half the button spacing.
		w = theme.buttonWidth() - (phone ? (theme.outerGutter() + theme.buttonSpacing() * 0.5f) : 0);
		h = theme.buttonHeight();
		x = getWidth() * 0.5f;
	    // The row is centred: three 200-wide buttons with 20 spacing on a 1000-wide view span 640,
	    // so the first starts at 500 - 320 = 180.
	    x -= (w * buttonList.size() +  theme.buttonSpacing() * (buttonList.size() > 0 ? buttonList.size() - 1 : 0)) * 0.5f;
		// The row sits above the button space; in portrait it is also lifted by the navigation bar
		// height.
		y = getHeight() - theme.documentButtonsSpace() - h - (getWidth() > getHeight()?0:PPWindowUtils.getNavigationBarHeight());
	
		Rect frame = new Rect(x, y, w, h);
		for (Button button : buttonList) {
			ViewUtils.setViewFrame(button, frame);
			// The progress view takes the primary button's frame so it covers that button exactly.
			if (button == primaryActionButton()) ViewUtils.setViewFrame(downloadProgress(), frame);
			button.invalidate();
			
			frame.origin.x += frame.size.width + theme.buttonSpacing();
		}
	}
	/**
	 * Creates the four buttons and the progress view, wires their clicks and adds them after the
	 * labels. It also registers refreshAuthStatus by name for auth-change notifications, which
	 * destroy removes.
	 */
	private void setupButtons() {

		PPTheme theme = PPTheme.currentTheme();

		int bgColor = theme.colorForKey("Document.BackgroundColor");

		setShouldShowSubscription(PPPurchasesManager.sharedManager().canBuySubscription());
		NotificationCenter.addObserver(this, "refreshAuthStatus", "KGAuthChangeNotification", null);
		// Must run before buttonTitles() is read below and before any refreshButton call.
		setupPrimaryActionButtonTitles();
		
		Rect frame = new Rect(0, 0, theme.buttonWidth(), theme.buttonHeight());
		
		setPrimaryActionButton(theme.buttonWithName("Document.ActionButton", frame, bgColor));
		setSubscribeButton(theme.buttonWithName("Document.SubscribeButton", frame, bgColor));
		setPreviewButton(theme.buttonWithName("Document.PreviewButton", frame, bgColor));
		setArchiveButton(theme.buttonWithName("Document.ArchiveButton", frame, bgColor));
		setDownloadProgress(new PPProgressView(getContext(), frame));
		// Index 3 is the Downloading title, shown on the progress view.
		String downloadStatus = (String)buttonTitles().get(3);
		int backgroundColor = theme.colorForKey("Document.ActionButton.BackgroundColor");
		
		

		
		// The progress view copies the primary button's background, font and text colour so it
		// looks like that button while it covers it.
		downloadProgress().setTrackImage(PPColorUtils.highlightColorForColor(backgroundColor));
		downloadProgress().setGravity(Gravity.CENTER);
		downloadProgress().setBackgroundColor(backgroundColor);
		downloadProgress().setFont(theme.fontForKey("Document.ActionButton.Font"));
		downloadProgress().setTextColor(primaryActionButton().getTextColors().getDefaultColor());
		
		
		if (downloadStatus != null && !downloadStatus.equals(""))
			downloadProgress().setText(downloadStatus);
		
        ViewUtils.setViewFrame(downloadProgress(), frame);
        
    	primaryActionButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				primaryButtonPressed(v);
			}
		});
    	
    	_subscribeButton.setText(PPStringUtils.getLocalizedString("pugpig_button_docview_subscribe", "Subscribe"));
    	_subscribeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				subscribeButtonPressed(v);
			}
		});
    	
    	_previewButton.setText(PPStringUtils.getLocalizedString("pugpig_button_docview_preview", "Preview"));
    	_previewButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				previewButtonPressed(v);
			}
		});
    	
    	_archiveButton.setText(PPStringUtils.getLocalizedString("pugpig_button_docview_archive", "Archive"));
    	_archiveButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				archiveButtonPressed(v);
			}
		});
    	
        // The progress view is added last, so it is drawn over the primary button it overlays.
        addView(primaryActionButton());
        addView(_subscribeButton);
        addView(_previewButton);
        addView(_archiveButton);
        addView(downloadProgress());
	}
	
	/**
	 * Branch order matters: busy states 6, 3, 4 and 2 disable the button with their own title, and
	 * state 5 without a preview shows the blank title. Any unpurchased document that needs
	 * authorisation then shows its price, or the Buy title (index 7) when the price is null or
	 * empty, before states 1 and 0 are checked. A state 5 document with a preview that needs no
	 * purchase matches nothing, so it gets empty text and keeps its previous enabled flag.
	 */
	private void refreshButton (Button button, Document doc) {
		
	
		// Titles come from setupPrimaryActionButtonTitles, indexed by state
		
		String tempStr = "";

		//primary action
		if (doc.state() == 6) {
			tempStr = buttonTitleForState(doc.state());
			button.setEnabled(false);
		} else if (doc.state() == 3) {
			tempStr = buttonTitleForState(doc.state());
			button.setEnabled(false);
		} else if (doc.state() == 4) {
			tempStr = buttonTitleForState(doc.state());
			button.setEnabled(false);
		} else if (doc.state() == 2) {
			tempStr = buttonTitleForState(doc.state());
			button.setEnabled(false);
		} else if (doc.state() == 5 && !PPDocumentUtils.hasPreview(doc)) {
			tempStr = buttonTitleForState(5);
			button.setEnabled(true);
		} else if ( (doc.requiresAuthorisation() && !doc.isPurchased())) {
			tempStr = PPPurchasesManager.sharedManager().priceStringForDocument(doc);
			if (tempStr == null || tempStr.length() == 0) {
				tempStr = buttonTitleForState(7);
			}
			button.setEnabled(true);
		} else if (doc.state() == 1) {
			tempStr = buttonTitleForState(doc.state());
			button.setEnabled(true);
		} else if (doc.state() == 0) {
			tempStr = buttonTitleForState(doc.state());
			button.setEnabled(true);
		}
		

		button.setText(tempStr);
		button.setGravity(Gravity.CENTER);
	}


	/**
	 * In state 0 both branches call authoriseAndDownload and differ only in the analytics event
	 * (buy or download). State 1 records an update. In other states only an unpurchased document
	 * that needs authorisation reacts, by starting a purchase.
	 */
	private void primaryButtonPressed(Object sender) {
		if (_currentDocument != null) {
			if (_currentDocument.state() == 0) {
				if (_currentDocument.requiresAuthorisation() && !_currentDocument.isPurchased()) {
					PPAnalyticsManager.sharedInstance().trackBuyAction (currentDocument());
					_currentDocument.authoriseAndDownload();
				} else {
					PPAnalyticsManager.sharedInstance().trackDownloadAction(currentDocument());
					_currentDocument.authoriseAndDownload();
				}			
			} else if (_currentDocument.state() == 1) {
				PPAnalyticsManager.sharedInstance().trackUpdateAction(currentDocument());
				_currentDocument.authoriseAndDownload();
			} else if (_currentDocument.requiresAuthorisation() && !_currentDocument.isPurchased()) {
				PPDocumentUtils.buyDocument(_currentDocument);
			}
		}
	}
	
	/**
	 * Lowers the authorisation flag to false when a preview exists, downloads in states 0 or 1,
	 * then restores the original flag right after download() returns, so the download call is what
	 * sees the lowered flag.
	 */
	private void previewButtonPressed(Object sender) {
		if (_currentDocument != null) {
			boolean requiresAuth = _currentDocument.requiresAuthorisation();
			PPDocumentUtils.setRequiresAuthorisation(_currentDocument, requiresAuth && !currentDocumentHasPreview());
			if (_currentDocument.state() == 0 || _currentDocument.state() == 1) {
				if (requiresAuth && !_currentDocument.isPurchased()) {
					PPAnalyticsManager.sharedInstance().trackPreviewAction(_currentDocument);
					_currentDocument.download();
				} else {
					PPAnalyticsManager.sharedInstance().trackDownloadAction (_currentDocument);
					_currentDocument.download();
				}
			}
			PPDocumentUtils.setRequiresAuthorisation(_currentDocument, requiresAuth);
		}
	}
	
	/**
	 * Taps are ignored while a confirmation is showing, and only states 5 and 1 ask for
	 * confirmation; other states do nothing. The archive button is hidden without a downloaded
	 * document, so _currentDocument is set when this runs.
	 */
	private void archiveButtonPressed(Object sender) {

		if (activeDialog != null && activeDialog.isShowing()) {
			return;
		}

		// Confirm if they are about to remove an issue
		if (_currentDocument.state() == 5 || _currentDocument.state() == 1) {
			// The dialog is not cancelable, so only its two buttons can close it.
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
				.setTitle(PPStringUtils.getLocalizedString("pugpig_alert_title_archive", "Archive this issue?"))
				.setMessage(PPStringUtils.getLocalizedString("pugpig_alert_message_archive", "This will remove the content from your device. You will still be able to download this issue at a later date."))
				.setCancelable(false)
				.setPositiveButton(PPStringUtils.getLocalizedString("pugpig_alert_button_archive", "Archive"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The dialog is dismissed first, so isShowing is false and a later tap can
						// open a new confirmation.
						if (_archiveDocumentAction != null) _archiveDocumentAction.run();
					}
				})
				.setNegativeButton(PPStringUtils.getLocalizedString("pugpig_button_cancel", ""), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					        // Do nothing.
					}
			})
			;

			activeDialog = builder.create();
			activeDialog.show();
		}
	}
	
	private void subscribeButtonPressed(Object sender) {
		PPPurchasesManager.sharedManager().buySubscription();
	}


	
	/**
	 * Casts the stored title; a state outside 0 to 7 makes the list lookup throw
	 * IndexOutOfBoundsException.
	 */
	private String buttonTitleForState(int state) {
		return (String)buttonTitles().get(state);
	}

	private void setShouldShowSubscription(boolean shouldShowSubscription) {
		_shouldShowSubscription = shouldShowSubscription;
	}
	
	/**
	 * Called by the auth-change notification; the delayed description update ends in
	 * refreshButtons, which reads canBuySubscription again for the subscribe button.
	 */
	private void refreshAuthStatus() {
		setShouldShowSubscription(PPPurchasesManager.sharedManager().canBuySubscription());
		updateDescriptionsAsync();
	}
	

	/**
	 * The three Control methods pass straight to em; this overload uses the view itself as sender.
	 */
	@Override
	public void addActionForControlEvents(Object target, String action,
			int controlEvents) {
		em.addActionForControlEvents(target, action, controlEvents);
		
	}

	@Override
	public void removeActionForControlEvents(Object target, String action,
			int controlEvents) {		
		em.removeActionForControlEvents(target, action, controlEvents);
	}

	@Override
	public void sendActionsForControlEvents(int controlEvents) {
		em.sendActionsForControlEvents(controlEvents, this);
		
	}
	
	/**
	 * Same as sendActionsForControlEvents, but the caller chooses the sender passed to the
	 * targets.
	 */
	public void sendActionsForControlEvent(int controlEvents, Object sender) {
		em.sendActionsForControlEvents(controlEvents, sender);
	}

	public ArrayList buttonTitles() {
		return _buttonTitles;
	}

	public PPProgressView downloadProgress() {
		return _downloadProgress;
	}

	public Button primaryActionButton() {
		return _primaryActionButton;
	}

	public ImageView logo() {
		return _logo;
	}

	public DocumentExtendedDataSource dataSource() {
		return _dataSource;
	}

	public void setDataSource(DocumentExtendedDataSource _dataSource) {
		this._dataSource = _dataSource;
	}

	public Label downloadSizeLabel() {
		return _downloadSizeLabel;
	}

	public void setDownloadSizeLabel(Label _downloadSizeLabel) {
		this._downloadSizeLabel = _downloadSizeLabel;
	}
	
	public void setArchiveDocumentAction(Runnable runnable) {
		_archiveDocumentAction = runnable;
	}

	/**
	 * Must be called before the view is discarded, because the document observers and the auth
	 * notification still refer to this view until then.
	 */
	public void destroy() {
		//remove observers
		if (_currentDocument != null) {
			_currentDocument.removeObserver(this,"state");
			_currentDocument.removeObserver(this,"downloadProgress");
			_currentDocument.removeObserver(this,"dataSource");
		}
		NotificationCenter.removeObserver(this, "KGAuthChangeNotification", null);
	}
};
