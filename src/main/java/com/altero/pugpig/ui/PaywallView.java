/*
 * Shows a translucent overlay with a centered box holding a themed header and message, a
 * scrollable description and a row of buttons. The description holds the title, authors, summary
 * and, off phones, a snapshot image. The buttons are whichever of subscribe, login and
 * single-issue purchase PPPurchasesManager offers when the view is built. initView creates every
 * subview once and hides the overlay; the text setters fill content, clear lastLayoutSize and
 * request layout, so onLayout runs layoutSubviews. layoutSubviews sizes everything from a
 * theme-scaled unit and the orientation, and setDocument supplies the document the buy button
 * purchases and its price label.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.BitmapUtils;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.PPStringUtils;

import java.util.ArrayList;

public class PaywallView extends RelativeLayout  {

	private String _title;
	private String _authors;
	private String _summary;
	
	private float _marginTop = 0.0f;
		
	private ScrollView _pageDescription;
	private Label _titleLabel;
	private Label _authorsLabel;
	private Label _summaryLabel;
	private Label _paywallHeader;
	private Label _paywallMessage;
	private ImageView _snapshotView;
	private Bitmap	_snapshot;
	
	private RelativeLayout _paywallContainer;
	/**
	 * Holds the created buttons in creation order, which is the left-to-right order layoutSubviews
	 * gives them.
	 */
	private ArrayList _buttons;
	private Button buyButton;
	
	private Document _document;
	
	private String[] _intentInfo;
	
	/**
	 * Starts at Integer.MAX_VALUE and is only stored by setPaneNumber.
	 */
	private int _paneNumber;
	/**
	 * The size at the last layoutSubviews run from onLayout; null forces the next layout pass to
	 * lay out again.
	 */
	private Size lastLayoutSize;
	
	/**
	 * Shared by every instance and overwritten with a theme-scaled 108 in each initView, so all
	 * paywalls use the width set by the latest one built.
	 */
	private static float buttonW = 130.0f;
	
	public PaywallView(Context context) {
		super(context);
		initView();
	}

	public PaywallView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();	
	}
	
	public PaywallView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	@Override
	protected void onLayout(boolean changed, 
			int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		Size newLayoutSize = new Size(getWidth(), getHeight());
		// Lays out subviews only when the size has changed, or after a text setter cleared
		// lastLayoutSize.
		if (lastLayoutSize == null || !lastLayoutSize.equals(newLayoutSize) ) {
			layoutSubviews();
			lastLayoutSize = newLayoutSize;
		}
	}
	
	private void initView() {
		_paneNumber = Integer.MAX_VALUE;
		PPTheme theme = PPTheme.currentTheme();
		buttonW = theme.scaleToDisplaySize(108.0f);
		
		RelativeLayout paywallContainer = new RelativeLayout(getContext());
		paywallContainer.setBackgroundColor(theme.colorForKey("Paywall.BackgroundColor"));
		// Initial 300 by 300 scaled size, centered; layoutSubviews gives the container a new frame
		// later.
		RelativeLayout.LayoutParams paywallContainerLayoutParams = new RelativeLayout.LayoutParams((int)theme.scaleToDisplaySize(300f), (int)theme.scaleToDisplaySize(300f));
		paywallContainerLayoutParams.addRule(CENTER_IN_PARENT);
		addView(paywallContainer, paywallContainerLayoutParams);
		
		_paywallContainer = paywallContainer;
		
		Label paywallHeader = new Label(getContext());
		ViewUtils.setViewFrame(paywallHeader, new Rect());
		paywallHeader.setBackgroundColor(theme.colorForKey("Paywall.Header.BackgroundColor"));
		paywallHeader.setTextColor(theme.colorForKey("Paywall.Header.TextColor", Color.GRAY));
		paywallHeader.setFont(theme.fontForKey("Paywall.Header.Font",16.0f));
		paywallHeader.setGravity(Gravity.CENTER);
		paywallContainer.addView(paywallHeader);
		_paywallHeader = paywallHeader;
		

		_paywallMessage = new Label(getContext());
		ViewUtils.setViewFrame(_paywallMessage, new Rect());
		_paywallMessage.setTextColor(theme.colorForKey("Paywall.Message.TextColor", Color.GRAY));
		_paywallMessage.setFont(theme.fontForKey("Paywall.Message.Font",16.0f));
		_paywallMessage.setMaxLines(3);
		_paywallMessage.setText(PPStringUtils.getLocalizedCharSequence("pugpig_paywall_message", "This content is available exclusively to subscribers."));
		_paywallMessage.setGravity(Gravity.CENTER);
		paywallContainer.addView(_paywallMessage);
			
		ScrollView pageDescription = new ScrollView(getContext());
		ViewUtils.setViewFrame(pageDescription, new Rect());
		int pageDescriptionBackgroundColor = theme.colorForKey("Paywall.Description.BackgroundColor", Color.WHITE);
		pageDescription.setBackgroundColor(pageDescriptionBackgroundColor);
		
		Label articleTitle = new Label(getContext());
		ViewUtils.setViewFrame(articleTitle, new Rect());
		articleTitle.setTextColor(theme.colorForKey("Paywall.ArticleTitle.TextColor", Color.GRAY));
		articleTitle.setFont(theme.fontForKey("Paywall.ArticleTitle.Font",19.0f));
		articleTitle.setMaxLines(0);
		pageDescription.addView(articleTitle);
		_titleLabel = articleTitle;
		
		Label authors = new Label(getContext());
		ViewUtils.setViewFrame(authors, new Rect());
		authors.setMaxLines(1);
		authors.setTextColor(Color.GRAY);
		authors.setTextColor(theme.colorForKey("Paywall.Authors.TextColor", Color.GRAY));
		authors.setFont(theme.fontForKey("Paywall.Authors.Font",16.0f));
		pageDescription.addView(authors);
		_authorsLabel = authors;
		
		Label summary = new Label(getContext());
		ViewUtils.setViewFrame(summary, new Rect());
		summary.setTextColor(theme.colorForKey("Paywall.Summary.TextColor", Color.GRAY));
		summary.setFont(theme.fontForKey("Paywall.Summary.Font",16.0f));
		summary.setMaxLines(0);
		pageDescription.addView(summary);
		_summaryLabel = summary;
		
		// Snapshot not shown on phone
		if (! theme.isPhone )
		{
			ImageView snapshotView = new ImageView(getContext());
			ViewUtils.setViewFrame(snapshotView, new Rect());
			snapshotView.setScaleType(ImageView.ScaleType.FIT_XY);
			pageDescription.addView(snapshotView);
			_snapshotView = snapshotView;
		}
		
		ArrayList buttons = new ArrayList();
		
		// The set of buttons is fixed here from the purchase manager's state at construction;
		// later changes to that state add or remove no buttons.
		if (PPPurchasesManager.sharedManager().canBuySubscription()) {
			Button buySub = theme.buttonWithName("Paywall.ActionButton", 
					new Rect(0, 0, buttonW, buttonW * 0.3f), pageDescriptionBackgroundColor);
			buySub.setText(PPStringUtils.getLocalizedCharSequence("pugpig_paywall_button_subscribe", "Subscribe"));
			buySub.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					PPPurchasesManager.sharedManager().buySubscription();
					
				}
			});
			paywallContainer.addView(buySub);
			buttons.add(buySub);
		}
		
		if (PPPurchasesManager.sharedManager().hasThirdPartyAuth())
		{
			Button loginButton = theme.buttonWithName("Paywall.ActionButton", 
					new Rect(0, 0, buttonW, buttonW * 0.3f), pageDescriptionBackgroundColor);
			loginButton.setText(PPStringUtils.getLocalizedCharSequence("pugpig_paywall_button_login", "Login"));
			loginButton.setOnClickListener(new OnClickListener() {
				
				public void onClick(View v) {
					((AppDelegate) Application.delegate()).showAccount(0);
				}
			});
			paywallContainer.addView(loginButton);
			buttons.add(loginButton);
		}
			
		if (PPPurchasesManager.sharedManager().singleAuth!=null) {
		
			buyButton = theme.buttonWithName("Paywall.ActionButton", 
				new Rect(0, 0, buttonW, buttonW * 0.3f), pageDescriptionBackgroundColor);
		
			buyButton.setText(PPStringUtils.getLocalizedCharSequence("pugpig_paywall_button_buysingleissue", "Buy"));

			buyButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// document() is read at click time, so the document from a later setDocument
					// is the one bought; it stays null until setDocument accepts one.
					PPDocumentUtils.buyDocument(document());
				}
			});
			paywallContainer.addView(buyButton);
			buttons.add(buyButton);
		}
		_buttons = buttons;
		
		// Added last, so the description draws above the header, message and buttons where their
		// frames overlap.
		paywallContainer.addView(pageDescription);
		_pageDescription = pageDescription;
		
		setBackgroundColor(Color.parseColor("#BB000000"));
		// Starts hidden; setWebViewUserInteraction reads this visibility.
		setVisibility(GONE);
	}
	
	public void layoutSubviews() {
        
        // Before the first measure the width is 0, so layout is retried every 0.2 seconds until it
        // is not. The retry names this method by string, so renaming it breaks the retry.
        if (getWidth() == 0){
            Dispatch.performSelectorAfterDelay(this, "layoutSubviews", null, 0.2f);
            return;
        }
        
        // The cast requires a FrameLayout parent; the height becomes the parent's height minus the
        // margin from setMarginTop.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        if (params != null ) {
        	params.height = ((View)getParent()).getHeight() - ((int)_marginTop);
        	setLayoutParams(params);
        }
        
        PPTheme theme = PPTheme.currentTheme();
        
        int orientation = PPViewUtils.orientationForSize(new Size(getWidth(), getHeight()));
        
        float sizeUnit = theme.scaleToDisplaySize(20.0f);
        
        // With unit u, portrait uses min(0.75 width, 25u) by min(0.5 height, 30u), and landscape
        // uses min(0.55 width, 30u) by min(0.75 height, 25u). A 600 by 1000 portrait view with u
        // 20 gets 450 by 500.
        Rect paywallContainerFrame = new Rect();
        
        paywallContainerFrame.origin = new Point(0, 0);
        
        // 2 = portrait
        if (orientation == 2)
        	paywallContainerFrame.size = new Size(
        			Math.min(getWidth()  * 0.75f, 25.0f * sizeUnit), 
        			Math.min(getHeight() * 0.5f, 30.0f * sizeUnit));
        else
        	paywallContainerFrame.size = new Size(
        			Math.min(getWidth()  * 0.55f, 30.0f * sizeUnit), 
        			Math.min(getHeight() * 0.75f, 25.0f * sizeUnit));
        
        ViewUtils.setViewFrame(paywallContainer(), paywallContainerFrame);
        // Centers the box by translation, which relies on the (0,0) frame origin set above.
        PPViewUtils.setCenter(paywallContainer(), new Point(
        		getWidth() / 2.0f, getHeight() / 2.0f));
        
        Size paywallHeaderSize = new Size(paywallContainerFrame.size.width, 3.0f * sizeUnit);
        ViewUtils.setViewFrame(paywallHeader(), new Rect(0.0f, 
        		0.0f, paywallHeaderSize.width, paywallHeaderSize.height));
        
        Rect paywallMessageFrame = new Rect(0,0,0,0);
        // The message is measured within the header's size and centered on it, so a 300 by 40 text
        // in a 450 by 60 header gets origin (75,10).
        paywallMessageFrame.size = 
        		PPStringUtils.stringSizeWithFont(paywallMessage().getText(),
        				paywallMessage().getFont(), paywallHeaderSize);
        paywallMessageFrame.origin.x = 
        		paywallHeaderSize.width * 0.5f -
        			paywallMessageFrame.size.width * 0.5f;
        paywallMessageFrame.origin.y = 
        		paywallHeaderSize.height * 0.5f - 
        			paywallMessageFrame.size.height * 0.5f;
        ViewUtils.setViewFrame(paywallMessage(), paywallMessageFrame);
        
        // The description sits below the 3u header and is 6u shorter than the box, leaving room at
        // the bottom, where the buttons start 2.5u above the edge.
        Size pageDescriptionSize = new Size(paywallContainerFrame.size.width, 
        		paywallContainerFrame.size.height - 6.0f * sizeUnit);
        ViewUtils.setViewFrame(pageDescription(), new Rect(0.0f,
        		paywallHeaderSize.height, pageDescriptionSize.width, pageDescriptionSize.height));
        
        Rect contentsFrame = new Rect();
        Rect snapshotFrame = new Rect();
        
        
        if (snapshotView() != null) {
	        // A placeholder matching the orientation is loaded only if no image is set yet. The
	        // frame size still comes from _snapshot, so without setSnapshot the frame is 0 by 0.
	        if (snapshotView().getDrawable() == null )
	        {
	        	// 1 = landscape
	        	snapshotView().setImageBitmap(
	        			BitmapFactory.decodeResource(getResources(), 
	        					(orientation == 1) 
	        					? R.drawable.paywall_snapshot_landscape
	        					: R.drawable.paywall_snapshot_portrait));
	        }
	        
	        snapshotFrame.size = (_snapshot == null )  ? new Size(0,0) :
	        	new Size(_snapshot.getWidth(), _snapshot.getHeight());	
	        
	        // Right-aligned with a one-unit margin and placed one unit from the top.
	        snapshotFrame.origin = new Point(
	        		pageDescriptionSize.width - sizeUnit - snapshotFrame.size.width,
	        		sizeUnit);
	        ViewUtils.setViewFrame(snapshotView(), snapshotFrame);
	        contentsFrame = PPViewUtils.rectUnion(contentsFrame, snapshotFrame);
        }
        
        float snapShotMargin = (snapshotFrame.size.width != 0) 
        							? snapshotFrame.size.width + sizeUnit : 0.0f;
        
        // A zero description width falls back to 600. The text width then loses 2u of padding plus
        // the snapshot width and one unit, so 450 wide, u 20 and a 100-wide snapshot give 290.
        float constraintWidth = 
        		(pageDescriptionSize.width == 0.0f)	? 
        				600.0f : pageDescriptionSize.width;
        
        constraintWidth = constraintWidth - 2*sizeUnit - snapShotMargin;
        
        // Allows up to 100 title line heights, so text is measured mostly by width.
        float constraintHeight = 100*titleLabel().getLineHeight(); 
        
        if (constraintWidth < 0)
        	constraintWidth = 0;
        if (constraintHeight < 0)
        	constraintHeight = 0;
        
        Rect titleFrame = new Rect();
        titleFrame.origin = new Point(sizeUnit,  sizeUnit);
        titleFrame.size = PPStringUtils.stringSizeWithFont(titleLabel().getText(), 
        		titleLabel().getFont(), new Size(constraintWidth, constraintHeight));
        
        ViewUtils.setViewFrame(titleLabel(), titleFrame);
        contentsFrame = PPViewUtils.rectUnion(contentsFrame, titleFrame);
        
        Rect authorsFrame = new Rect();

        // Authors get a frame only when their text is non-empty; otherwise authorsFrame stays as
        // constructed, and the summary is placed by the greater of its bottom and the title's.
        if (authorsLabel().getText().length() > 0) {
            authorsFrame.origin = new Point(
            		sizeUnit,
            		titleFrame.origin.y + titleFrame.size.height + 0.5f * sizeUnit);
            
            authorsFrame.size = 
            		PPStringUtils.stringSizeWithFont(authorsLabel().getText(), 
            				authorsLabel().getFont(), new Size(constraintWidth, constraintHeight));
            
            ViewUtils.setViewFrame(authorsLabel(), authorsFrame);
            contentsFrame = PPViewUtils.rectUnion(contentsFrame, authorsFrame);
        }
        
        Rect summaryFrame = new Rect();
        
        // Half a unit below whichever of the title or the authors ends lower.
        summaryFrame.origin = new Point(sizeUnit, 
        		Math.max((authorsFrame.origin.y + authorsFrame.size.height),
        				(titleFrame.origin.y + titleFrame.size.height)) 
        						+ 0.5f * sizeUnit);
        
        summaryFrame.size = 
        		PPStringUtils.stringSizeWithFont(summaryLabel().getText(), 
        				summaryLabel().getFont(), new Size(constraintWidth, constraintHeight));
        
        ViewUtils.setViewFrame(summaryLabel(), summaryFrame);
        
        contentsFrame = PPViewUtils.rectUnion(contentsFrame, summaryFrame);
        
        // Adds a unit of bottom padding before the union size becomes the scroll content size.
        contentsFrame.size.height += sizeUnit;
        pageDescription().setContentSize(contentsFrame.size);
        
        float buttonTop = paywallContainerFrame.size.height - 2.5f * sizeUnit;
        // Centers the row as (box width − n·buttonW − (n−1)·0.5u)/2. With a 450 box, two 108
        // buttons and u 20 this gives 112, and the next button starts at 230; with no buttons the
        // loop does nothing.
        float nextButtonX = (paywallContainerFrame.size.width - buttons().size() * buttonW -
        							(buttons().size() - 1) * sizeUnit * 0.5f) * 0.5f;
        
        ArrayList buttonList = buttons();
        for (int i = 0; i < buttonList.size(); i++) {
        	Button button = (Button) buttonList.get(i);
        	ViewUtils.setViewFrame(button, new Rect(nextButtonX, 
        			buttonTop, buttonW, buttonW*0.3f));
        	button.invalidate();
        	nextButtonX += buttonW + 0.5f * sizeUnit;
        }
	}
	
	Label titleLabel(){
		return _titleLabel;
	}
	
	public void setTitle(String title) {
		_title = title;
		titleLabel().setText(_title);
		// Clearing lastLayoutSize makes the next onLayout run layoutSubviews even at an unchanged
		// size, so the label is measured again.
		lastLayoutSize = null;
		requestLayout();
	}
	
	Label authorsLabel(){
		return _authorsLabel;
	}
	
	public void setAuthors(String authors) {
		_authors = authors;
		authorsLabel().setText(_authors);
		// Null or empty authors hide the label.
		authorsLabel().setVisibility((authors == null || _authors.length() == 0) ? 
				View.GONE : View.VISIBLE);
		lastLayoutSize = null;
		requestLayout();
	}
	
	Label summaryLabel() {
		return _summaryLabel;
	}

	public void setSummary(String summary) {
		_summary = summary;
		summaryLabel().setText(_summary);
		lastLayoutSize = null;
		requestLayout();
	}

	ImageView snapshotView() {
		return _snapshotView;
	}
	
	Label paywallHeader() {
		return _paywallHeader;
	}
	
	Label paywallMessage() {
		return _paywallMessage;
	}
	
	/**
	 * Stores a bitmap scaled by BitmapUtils to a quarter of each side and shows it, so 800 by 600
	 * becomes 200 by 150. Layout is not requested, so its frame changes on the next layoutSubviews
	 * run.
	 */
	public void setSnapshot(Bitmap snapshot) {
		
		// No snapshot view exists on phones
		if (snapshotView() == null)
			return;
		
		if(snapshot != null && snapshot.getWidth() * snapshot.getHeight() > 0)
		{
	        float scalingFactor = 4.0f;
		
			Size scaledSize = new Size(snapshot.getWidth(), snapshot.getHeight());
			
			
			if (scalingFactor > 1.0f) {
				scaledSize.width /= scalingFactor;
				scaledSize.height /= scalingFactor;
				_snapshot = BitmapUtils.createScaledBitmap(snapshot, scaledSize);
			} else {
				_snapshot = snapshot;
			}
			
			snapshotView().setImageBitmap(_snapshot);
		}
		
		// Null hides the view; a non-null bitmap with zero area keeps the previous image but still
		// leaves the view visible.
		snapshotView().setVisibility((snapshot == null) ? GONE : VISIBLE);
	}
	
	RelativeLayout paywallContainer() {
		return _paywallContainer;
	}
	
	ScrollView pageDescription(){
		return _pageDescription;
	}
	
	ArrayList buttons() {
		return _buttons;
	}
	
	
	public void setPaneNumber(int paneNumber) {
		_paneNumber = paneNumber;
	}
	
	public void	setFormattedIntentInfo(String[] intentInfo) {
		_intentInfo = intentInfo;
	}
	
	/**
	 * Enables web-view touches only while the paywall is GONE, so call it after each visibility
	 * change.
	 */
	public void	setWebViewUserInteraction(PagedDocControl pageControl) {
		
		if (pageControl != null && pageControl.mainWebView != null)
			pageControl.mainWebView.setUserInteractionEnabled(this.getVisibility() == View.GONE);
	}
	
	public void	setMarginTop(float margin) {
		_marginTop = margin;
	}
	
	/**
	 * Ignored when no single-issue buy button exists or the document is null; a non-empty price
	 * string replaces the Buy label.
	 */
	public void setDocument(Document document) {
		
		if (buyButton != null && document != null) {
			this._document = document;
			String price = PPPurchasesManager.sharedManager().priceStringForDocument(document);
			if (price != null && price.length() > 0)
				buyButton.setText(price);		
		}
		
	}
	
	public Document document() {
		return _document;
	}
}
