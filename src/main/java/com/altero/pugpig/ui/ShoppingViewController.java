package com.altero.pugpig.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.StandardViewController;
import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.PPAnalyticsManager;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.PPDataSourceUtils;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingViewController extends StandardViewController {
	private android.webkit.WebView webView;
	
	PPTheme theme = PPTheme.currentTheme();
	
	private URL productsURL;
	private URL launchURL;

	private AppDelegate appDelegate;
	private Document sourceDocument;
	
	public ShoppingViewController() {
	}

	/* ---------------------------------------------------------------------------------------------------- */

	/**
	 * Initialises the controller with the given URLs.  *Must be called before the controller is presented.*
	 * @param aProductsURL The local URL from which to obtain information about the products to be shown.
	 * @param aLaunchURL The initial URL to load.
	 */
	public void initWithURL(Document document, URL aProductsURL, URL aLaunchURL) {
		appDelegate = (AppDelegate) Application.delegate();
		sourceDocument = document;
		productsURL = normalizeFileURL(aProductsURL);
		launchURL = aLaunchURL;
	}

	@Override
	public void viewDidLoad() {
		super.viewDidLoad();
		
		// Create web view and set up native hooks.
		webView = new WebView(getContext());
		webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		view().addView(webView);
		configureWebView();

		// Get the shopping HTML template and expand template markers.
		String html = StringUtils.stringWithContentsOfURL(URLUtils.URLWithString("file:///android_asset/shopping/index.html"));
		if (html != null) {
			// This customization is a little awkward, so just do it directly here instead of with the generic theme code.
			String bgColour = "#4a6eb4";
			Object colVal = theme.entryForKey("Document.Products.BackgroundColor");
			// The default colour is kept unless the theme supplies this key as a String.
			if (colVal != null && String.class.isAssignableFrom(colVal.getClass())) bgColour = (String)colVal;
			
			html = html.replace("$THEME$", shoppingThemeJSON());
			// productsURL and launchURL must have been set by initWithURL before the view loads,
			// otherwise these toString calls throw.
			html = html.replace("$PRODUCTSURL$", productsURL.toString());
			html = html.replace("$LAUNCHURL$", launchURL.toString()).replace("$DOCUMENT_PRODUCTS_BACKGROUND_COLOR$", bgColour);
	
			// The asset base URL gives relative references in the page the asset folder as their
			// root, and file-to-file access from it is allowed by configureWebView.
			webView.loadDataWithBaseURL("file:///android_asset/shopping/index.html", html, null, null, null);
		}
	}

	@Override
	public void viewWillAppear() {
		super.viewWillAppear();

		KGAnalyticsManager.sharedInstance().trackViewWillAppear(this);
	}

	@Override
	public void viewWillDisappear() {
		super.viewWillDisappear();

		KGAnalyticsManager.sharedInstance().trackViewWillDisappear(this);
	}

	/* ----------------------------------------------------------------------------------------------------
	 * WebView support methods.
	 */

	protected void configureWebView() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Enable remote inspection in debug builds.
			Context context = getContext();
			if (context != null) {
				context = context.getApplicationContext();
				if (context != null) {
					ApplicationInfo appInfo = context.getApplicationInfo();
					// Inspection is only turned on for debuggable builds; release builds leave the
					// global WebView setting untouched.
					if ((appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) WebView.setWebContentsDebuggingEnabled(true);
				}
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// Allow file URLs to access resources in other file URLs.
			webView.getSettings().setAllowFileAccessFromFileURLs(true);
			// File pages may read other file URLs but not content from other origins.
			webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
		}
		
		// Intercept pugpig://shopping/ URLs in our implementation of WebViewClient.
		webView.setWebViewClient(new ShoppingWebViewClient());
	}

	private class ShoppingWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String urlString) {
			boolean override = false;
			if (urlString != null && urlString.startsWith("pugpig://shopping/")) {
				// Parse the URL.
				URL url = URLUtils.URLWithString(urlString);
				if (url != null) {
					Dictionary params = URLUtils.URLQueryParameters(url);
					if (url.getFile().startsWith("/close")) {
						// Close the shopping view.
						dismissViewController();
					}
					else if (url.getFile().startsWith("/analytics/screenview")) {
						// Report a screen view to the analytics manager.
						String screenName = (String)params.objectForKey("screenName");
						if (screenName != null) PPAnalyticsManager.sharedInstance().setScreen(screenName, sourceDocument);
					}
					else if (url.getFile().startsWith("/analytics/event")) {
						// Report an event to the analytics manager.
						String action = (String)params.objectForKey("eventAction");
						String category = (String)params.objectForKey("eventCategory");
						// Events missing an action or a category are dropped.
						if (action != null && category != null) {
							String label = (String)params.objectForKey("eventLabel");
							// The label is optional; when it is absent, an empty list is passed.
							ArrayList<String> labelValues = new ArrayList<String>();
							if (label != null) labelValues.add(label);
							PPAnalyticsManager.sharedInstance().trackCurrentScreenEvent(action, category, labelValues);
						}
					}
				}
				// Don't ever load pugpig:// URLs!
				override = true;
			}
			return override;
		}
	}
	
	/* ----------------------------------------------------------------------------------------------------
	 * Merge theme details into the HTML.
	 */

	static String cachedThemeJSON = null;
	
	/**
	 * Returns a comma-separated list of 'key' : 'value' pairs with no enclosing braces, with a
	 * trailing comma, meant to be spliced into the $THEME$ marker of the page.
	 */
	String shoppingThemeJSON() {
		// Compose a very simple JSON dictionary of theme items to inject.
		// This is closely tied to the shopping/index.html file.
		if (cachedThemeJSON == null) {
			StringBuilder themeValues = new StringBuilder();
			
			addColorToThemeJSON(themeValues, "Document.Products.Title.TextColor");
			addFontToThemeJSON(themeValues, "Document.Products.Title");
			addColorToThemeJSON(themeValues, "Document.Products.Subtitle.TextColor");
			addFontToThemeJSON(themeValues, "Document.Products.Subtitle");
			addColorToThemeJSON(themeValues, "Document.Products.Price.TextColor");
			addFontToThemeJSON(themeValues, "Document.Products.Price");
			addColorToThemeJSON(themeValues, "Document.Products.Description.TextColor");
			addFontToThemeJSON(themeValues, "Document.Products.Description");
			addColorToThemeJSON(themeValues, "Document.Products.BackgroundColor");
			addColorToThemeJSON(themeValues, "Document.Products.InformationBackgroundColor"); 
			addColorToThemeJSON(themeValues, "Document.Products.Toolbar.BackgroundColor");
			addColorToThemeJSON(themeValues, "Document.Products.Toolbar.TintColor");
			addColorToThemeJSON(themeValues, "Document.Products.NavigationTintColor");
			addColorToThemeJSON(themeValues, "Document.Products.NavigationBackgroundColor");
			addColorToThemeJSON(themeValues, "Document.Products.IconColor");
			addColorToThemeJSON(themeValues, "Document.Products.IconBackgroundColor"); 
			addColorToThemeJSON(themeValues, "Document.Products.Gallery.BackgroundColor");
			addColorToThemeJSON(themeValues, "Document.Products.Gallery.SelectedColor");
			addColorToThemeJSON(themeValues, "Document.Products.BorderColor");
			// A width, but it goes through the colour helper, so it is emitted only when the theme
			// stores it as a String.
			addColorToThemeJSON(themeValues, "Document.Products.BorderWidth");
			
			addColorToThemeJSON(themeValues, "Document.Products.Overlay.TextColor");
			addFontToThemeJSON(themeValues, "Document.Products.Overlay"); 
			addAssetToThemeJSON(themeValues, "Document.Products.Icon.Close");
			addAssetToThemeJSON(themeValues, "Document.Products.Icon.Forward");
			addAssetToThemeJSON(themeValues, "Document.Products.Icon.Back");
			addAssetToThemeJSON(themeValues, "Document.Products.Icon.Share");
			addAssetToThemeJSON(themeValues, "Document.Products.Icon.Wishlist");
			addAssetToThemeJSON(themeValues, "Document.Products.Icon.Buy");
			addAssetToThemeJSON(themeValues, "Document.Products.Icon.Gallery");
			addAssetToThemeJSON(themeValues, "Document.Products.Icon.Delete");
	
			// These three entries are always appended, whatever the theme holds.
			themeValues.append("'Document_Products_IconDisplay_Buy': 'none',");
			themeValues.append("'Document_Products_IconDisplay_Wishlist': 'none',");
			themeValues.append("'Document_Products_IconDisplay_Share': 'none',");
			
			cachedThemeJSON = themeValues.toString();
		}
		return cachedThemeJSON;
	}
	
	/**
	 * Only String values are written; values of any other type are skipped silently. Keys have
	 * dots replaced by underscores to match the names the page expects.
	 */
	void addColorToThemeJSON(StringBuilder json, String colourKey) {
		Object colVal = theme.entryForKey(colourKey);
		if (colVal != null && String.class.isAssignableFrom(colVal.getClass())) {
			json.append('\'');
			json.append(colourKey.replace('.', '_'));
			json.append("' : '");
			json.append((String)colVal);
			json.append("', ");
		}
	}

	void addFontToThemeJSON(StringBuilder json, String fontKeyPrefix) {
		Object fontVal = theme.entryForKey(fontKeyPrefix + ".Font");
		if (fontVal != null && String.class.isAssignableFrom(fontVal.getClass())) {
			json.append('\'');
			json.append(fontKeyPrefix.replace('.', '_'));
			json.append("' : '");
			json.append((String)fontVal);
			json.append("' ,");
			
			// The size is looked up only when a font name was found, and it is written under its
			// own key, the size key with dots replaced by underscores.
			fontVal = theme.entryForKey(fontKeyPrefix + ".FontSize");
			if (fontVal != null && String.class.isAssignableFrom(fontVal.getClass())) {
				json.append('\'');
				json.append((fontKeyPrefix + ".FontSize").replace('.', '_'));
				json.append("' : '");
				json.append((String)fontVal);
				json.append("', ");
			}
		}
	}

	void addAssetToThemeJSON(StringBuilder json, String assetKey) {
		// Dots become underscores, and the lowercased form must match a drawable resource name;
		// for example "Document.Products.Icon.Close" looks up "document_products_icon_close" and,
		// if present, emits key "Document_Products_IconFile_Close".
		assetKey = assetKey.replace('.', '_');
		String drawableName = assetKey.toLowerCase();
		// getIdentifier returns 0 when no such drawable exists, in which case nothing is emitted
		// for this asset.
		int drawableID = getResources().getIdentifier(drawableName, "drawable", getPackageName());
		if (drawableID != 0) {
			assetKey = assetKey.replace("_Icon_", "_IconFile_");
			json.append('\'');
			json.append(assetKey);
			json.append("' : '");
			json.append("file:///android_res/drawable/");
			json.append(drawableName);
			json.append(".png");
			json.append("', ");
		}
	}
	
	/* ----------------------------------------------------------------------------------------------------
	 * Resolve references to the application's APK into absolute file references.
	 */
	
	URL normalizeFileURL(URL fileUrl) {
		// Only file URLs are rewritten; null and other schemes are returned unchanged.
		if (fileUrl != null && fileUrl.getProtocol().equals("file")) {
			// Convert file:/foo to file:///foo.
			fileUrl = URLUtils.URLWithString("file://" + fileUrl.getFile());
		}
		return fileUrl;
	}
	
	/* ----------------------------------------------------------------------------------------------------
	 * Product refresh support.
	 */
	
	static volatile boolean isRefreshingProducts = false;
	
	public static URL productURLFromDocument(Document document) {
		URL productsURL = null;
		
		// Get the first page's entry.  (There should be a product_url in a link element in the <atom:entry>.)
		AtomEntry firstEntry = PPDataSourceUtils.entryForPageNumber(document.dataSource(), 0);
		if (firstEntry != null) {
			// Try to obtain a product URL from the Pugpig products link.
			productsURL = firstEntry.urlFromQuery("//atom:link[@rel='http://type.pugpig.com/things/products']/@href");
		}
		return productsURL;
	}

	public static void refreshProductsForDocument(final Document document) {
		// No need to have more than one refresh in progress.
		if (!isRefreshingProducts) {
			URL productsURL = productURLFromDocument(document);
			
			// Trigger a refresh of the product information, provided we know a product URL
			// and the product URL is returning a file.
			if (productsURL != null && productsURL.getProtocol() != null && productsURL.getProtocol().equals("file")) {
				// The flag is set before the task starts and cleared on every path that ends the
				// task, including inside the download callback, so a second call made while a
				// refresh is pending does nothing; if an exception other than JSONException
				// escapes doInBackground the flag stays set and later refreshes are skipped.
				isRefreshingProducts = true;
				new refreshProductTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, document, productsURL);
			}
		}
	}

	private static class refreshProductTask extends AsyncTask<Object, Void, Void> {
		@Override
		protected Void doInBackground(Object... params) {
			try {
				Document document = (Document)params[0];
				URL productsURL = (URL)params[1];
				// Determine whether we should resynchronise the cache in view of a product refresh.
				String productsJSON = StringUtils.stringWithContentsOfURL(productsURL);
				if (productsJSON != null) {
					boolean allowRefresh;
					
					JSONObject productDoc = new JSONObject(productsJSON);
					// getJSONObject and getString throw JSONException when the keys are missing,
					// which the catch below handles by clearing the flag.
					JSONObject refreshURLInfo = productDoc.getJSONObject("RefreshURL");
					String refreshURLString = refreshURLInfo.getString("refreshlink");
					
					URL refreshURL = URLUtils.URLWithString(refreshURLString);
					
					if (refreshURL != null) {
						// With cache age in use, only a stale refresh URL is downloaded; otherwise
						// it is always downloaded.
						if (DocumentManager.useCacheAge()) {
							// Have the local cache check on the age of the server's content and decide what to do.
							allowRefresh = document.cache().isURLStale(refreshURL);
						}
						else {
							// Always download from the server.
							allowRefresh = true;
						}
						
						if (allowRefresh) {
							// Trigger a cache synchronisation involving the product refresh URL.
							document.cache().downloadURL(refreshURL, new RunnableWith<Boolean>() {
								@Override
								public void run(Boolean flag) {
									Helper.Log("Products %srefreshed", (flag)? "" : "failed to ");
									// Cleared only once the cache download reports back, so the
									// refresh counts as in progress until the download finishes,
									// not just until this task returns.
									isRefreshingProducts = false;
								}
							});
						}
						else {
							isRefreshingProducts = false;
						}
					}
					else {
						isRefreshingProducts = false;
					}
				}
				else {
					isRefreshingProducts = false;
				}
			}
			catch (JSONException exc) {
				Helper.Log("Products JSON invalid");
				isRefreshingProducts = false;
			}
			return null;
		}
	}
}
