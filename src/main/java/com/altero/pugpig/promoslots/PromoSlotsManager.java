/*
 * Keeps the app-wide list of promo slots, built from a JSON document whose location comes from the
 * OPDS feed; the JSON and the images are cached on disk through a FileURLCache under the caches
 * directory. On creation it restores the last source URL from an archived dictionary and builds
 * promos from the cached JSON. After that, each OPDS-change notification may switch the source,
 * download again when the feed's modified date is newer, rebuild the PromoSlot views, evict images
 * the new promos no longer use, and notify the delegate. Each slot gets a click handler that sends
 * pugpig-scheme links to the delegate as commands and opens other links in the in-app browser or
 * externally. PromoSlot views load their image bytes through fetchDataForURL.
 */
package com.altero.pugpig.promoslots;

import android.content.res.Configuration;
import android.view.View;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewLauncher;
import com.altero.pugpig.container.OPDSFeed;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.FileURLCache;
import com.altero.pugpig.ui.BrowserViewController;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.Size;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPJSONSerialization;
import com.altero.pugpig.util.PPKeyedUnarchiver;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONException;

public class PromoSlotsManager {
	
	/**
	 * Created lazily by the first call to sharedInstance() or load().
	 */
	private static PromoSlotsManager sharedInstance; 
	
	private FileURLCache cache;
	private PromoSlotsManagerDelegate delegate;
	private boolean linksOpenInExternalBrowser;
	private ArrayList<PromoSlot> promos;
	private URL sourceURL;
	/**
	 * Multiplier for column-based spacing strings such as "3c": 1 on small and normal screens, 2
	 * on larger ones.
	 */
	private int coversPerColumn;
	
	public static PromoSlotsManager sharedInstance() {
		if ( sharedInstance == null ) {
			sharedInstance = (PromoSlotsManager) new PromoSlotsManager().init();
		}
		
		return sharedInstance;
	}
	
	/**
	 * coversPerColumn is set before any JSON is parsed because spacingForObject reads it, and the
	 * cache is created before the cached JSON is read. The observer is registered by the method
	 * name "refreshOPDSFeed", so that method is reached only through the notification.
	 */
	public Object init() {
		
		if ( this != null ) {
			// As in the picker: one cover per column on small and normal screens, two on others.
			int screenSize = Application.screenSize();
			coversPerColumn = ( screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL || screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL ) ? 1 : 2;
			this.cache = (FileURLCache) new FileURLCache().initWithPath(basePath());
			
			Dictionary info = (Dictionary) PPKeyedUnarchiver.unarchiveObjectWithFile(infoPath());
			if ( info != null ) {
				sourceURL = (URL) info.objectForKey("KGPromoSlotsManagerSourceURL");
			}
			if ( sourceURL != null ) {
				byte[] jsonData = this.cache.dataForURL(sourceURL);
				loadPromosFromJSONData(jsonData);
			}
			NotificationCenter.addObserver(this, "refreshOPDSFeed", DocumentManager.OPDSChangedNotification, null);
		}
		return this;
	}
	
	/**
	 * A null placement matches only promos whose placement is also null.
	 */
	public ArrayList<PromoSlot> promosWithPlacement(final String placement) {
		return promosWithBlock(new PromoBlock() {
			public boolean apply(PromoSlot promo) {
				return (placement != null) ? placement.equals(promo.placement()) : (promo.placement() == null);
			}
		});
	}
	
	/**
	 * Returns null when no promos are loaded, and otherwise a new list, possibly empty, in the
	 * original order.
	 */
	public ArrayList<PromoSlot> promosWithBlock(PromoBlock block) {
		ArrayList<PromoSlot> filtered;
		
		if ( promos == null ) {
			filtered = null;
		} else {
			filtered = new ArrayList<PromoSlot>();
			
			for ( PromoSlot promo: promos ) {
				if ( block.apply(promo) ) {
					filtered.add(promo);
				}
			}
		}
			
		return filtered;
	}
	
	/**
	 * On a cache hit the completion runs immediately, on the caller's thread. On a miss the URL is
	 * downloaded and the cache is read again; a failed download passes null, which PromoSlot
	 * treats as a cue to retry.
	 */
	public void fetchDataForURL(final URL url, final RunnableWith<byte[]> completion) {
		
		byte[] data = cache.dataForURL(url);
		if ( data == null ) {
			cache.downloadURL(url, new RunnableWith<Boolean>() {
				public void run(Boolean success) {
					completion.run(success ? cache.dataForURL(url) : null);
				}
			});
		} else {
			completion.run(data);
		}
	}

	public static void load() {
		sharedInstance();
	}
	
	/**
	 * Each top-level key holds one promo definition; the key itself is not used. A promo is kept
	 * when it has no "platforms" list or when the list contains this device's platform tag. On a
	 * JSON parse error the exception is logged and the current promos are left unchanged.
	 */
	private void loadPromosFromJSONData(byte[] jsonData) {
		if ( jsonData != null ) {
			try {
				Dictionary promoData = (Dictionary) PPJSONSerialization.JSONObjectWithData(jsonData);
				ArrayList<PromoSlot> loadedPromos = new ArrayList<PromoSlot>();
				
				for ( String key: (ArrayList<String>)promoData.allKeys() ) {
					Dictionary promoDict = (Dictionary) promoData.objectForKey(key);
					
					ArrayList<String> supportedPlatforms = (ArrayList<String>) promoDict.objectForKey("platforms");
					String platform = PPTheme.currentTheme().isPhone ? "ios-phone" : "ios-tablet";
					if ( ((supportedPlatforms != null) && supportedPlatforms.contains(platform))
							|| supportedPlatforms == null ) {
						loadedPromos.add(promoWithDictionary(promoDict));
					}
				}
				updatePromoDataToPromos(loadedPromos);
			} catch (JSONException x) {
				Helper.Log("%s", x);
			}
		}
	}

	/**
	 * Takes the old image URLs before replacing the list, then removes from that set every URL the
	 * new promos still use, and evicts what remains from the cache. For example, old {a, b} and
	 * new {b, c} evict only a. A null argument clears the promos and evicts every old image. When
	 * there were no promos before, nothing is evicted. The delegate is told in every case.
	 */
	private void updatePromoDataToPromos(ArrayList promosOrNil) {

		HashSet<Serializable> oldPromoAssets = currentPromoAssetURLs();
		
		if ( promosOrNil != null ) {
			promos = promosOrNil;
			if ( oldPromoAssets != null ) {
				oldPromoAssets.removeAll(currentPromoAssetURLs());
			}
		} else {
			promos = null;
		}
		
		if ( oldPromoAssets != null ) {
			for ( Serializable asset: oldPromoAssets ) {
				cache.removeURL((URL) asset);
			}
		}
		
		if ( delegate != null ) {
			delegate.promoSlotsChanged();
		}
	}
	
	/**
	 * Returns null rather than an empty set when no promos are loaded; the caller uses this to
	 * skip eviction.
	 */
	private HashSet<Serializable> currentPromoAssetURLs() {
		HashSet<Serializable> promoAssets;
		
		if ( promos == null ) {
			promoAssets = null;
		} else {
			promoAssets = new HashSet<Serializable>();
			
			ArrayList<PromoSlot> promoList = promos;
			for ( int promoIndex = 0; promoIndex < promoList.size(); ++promoIndex ) {
				PromoSlot promo = promoList.get(promoIndex);
				
				ArrayList<URL> urls = promo.imageUrls();
				for ( int urlIndex = 0; urlIndex < urls.size(); ++urlIndex ) {
					promoAssets.add(urls.get(urlIndex));
				}	
			}
		}
		
		return promoAssets;
	}
	
	private PromoSlot promoWithDictionary(Dictionary promoDict) {
		final PromoSlot promo = new PromoSlot(Application.context());
		promo.setPlacement((String)promoDict.objectForKey("placement"));
		promo.setType(typeForString((String)promoDict.objectForKey("promo_type")));
		promo.setSpacing(spacingForObject(promoDict.objectForKey("spacing")));
		
		// Decode image info
		promo.setImageUrls(processedURLsArray((ArrayList<String>)promoDict.objectForKey("images.url")));
		promo.setImageDimensions(processedDimensionsArray((ArrayList<String>)promoDict.objectForKey("images.dimensions")));
		String layout = (String)promoDict.objectForKey("layout");
		promo.setLayoutWidth(widthForLayoutString(layout));
		promo.setLayoutHeight(heightForLayoutString(layout));
		String linkString = (String) promoDict.objectForKey("link");
		if ( linkString != null ) {
			promo.setLink(URLUtils.URLWithString(linkString));
		}
		
		// The listener captures this promo, so a click always acts on the slot that was built
		// here.
		promo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				promoPressed(promo);
			}
		});
		return promo;
	}
	
	/**
	 * Pugpig-scheme links go only to the delegate as commands; without a delegate nothing happens.
	 * For other links the delegate can veto by returning false, and with no delegate the link
	 * opens. The in-app browser is used only when external opening is off and the browser supports
	 * the scheme; otherwise the system opens the URL.
	 */
	private void promoPressed(PromoSlot promo) {

		// A promo without a link has nothing to open.
		if ( promo.link() == null ) {
			return;
		}
		boolean isPugpigSchema = promo.link().getProtocol().equals("pugpig");
		
		if( isPugpigSchema ) {
			if ( delegate != null ) {
				delegate.promoSlotDidExecuteCommand(promo, promo.link());
			}
		} else {
			boolean shouldOpen = true;
			if ( delegate != null ) {
				shouldOpen = delegate.promoSlotDidClickLink(promo, promo.link());
			}
			if ( shouldOpen ) {
				if ( !linksOpenInExternalBrowser && BrowserViewController.isSupportedScheme(promo.link().getProtocol()) ) {
					final URL url = promo.link();
					ViewLauncher launcher = ViewLauncher.launcherForClass(BrowserViewController.class);
					launcher.onLoad(new RunnableWith<BrowserViewController>() {
						public void run(BrowserViewController vc) {
							vc.loadURL(url);
						}
					});
					Application.topViewController().presentViewController(launcher);
				} else {
					Application.openURL(promo.link());
				}
			}
		}
	}
	
	/**
	 * Parses "WxH" with the x matched in any case, so "640X480" gives 640 here and 480 from
	 * heightForDimensionString; null gives 0.
	 */
	private float widthForDimensionString(String dimensions) {
		float result;
		if ( dimensions == null ) {
			result = 0;
		} else {
			int xIndex = dimensions.toLowerCase().indexOf('x');
			String width = dimensions.substring(0, xIndex);
			result = StringUtils.stringFloatValue(width);
		}
		return result;
	}
	
	private float heightForDimensionString(String dimensions) {
		float result;
		if ( dimensions == null ) {
			result = 0;
		} else {
			int xIndex = dimensions.toLowerCase().indexOf('x');
			String height = dimensions.substring(xIndex+1);
			result = StringUtils.stringFloatValue(height);
		}
		return result;
	}
	
	/**
	 * Reads the same "WxH" form as the dimension parsers, but as integers; a null layout gives 0.
	 */
	private int widthForLayoutString(String layout) {
		int result = 0;
		if ( layout != null ) {
			int xIndex = layout.toLowerCase().indexOf('x');
			String width = layout.substring(0, xIndex);
			result = StringUtils.stringIntegerValue(width);
		}
		return result;
	}
	
	private int heightForLayoutString(String layout) {
		int result;
		if ( layout == null) {
			result = 0;
		} else {
			int xIndex = layout.toLowerCase().indexOf('x');
			String height = layout.substring(xIndex+1);
			result = StringUtils.stringIntegerValue(height);
		}
		return result;
	}
	
	private ArrayList processedURLsArray(ArrayList urls) {
		ArrayList newUrls = new ArrayList(urls.size());
		
		for ( int index = 0; index < urls.size(); ++index ) {
			String urlString = (String) urls.get(index);
			URL url = URLUtils.URLWithString(urlString);
			newUrls.add(url);
		}
		
		return (ArrayList) newUrls.clone();
	}
	
	private ArrayList processedDimensionsArray(ArrayList dimensions) {
		ArrayList newDims = new ArrayList(dimensions.size());
		
		for ( int index = 0; index < dimensions.size(); ++index ) {
			String dims = (String) dimensions.get(index);
			float w = widthForDimensionString(dims);
			float h = heightForDimensionString(dims);
			Size size = new Size(w, h);
			newDims.add(size);
		}
		
		return (ArrayList) newDims.clone();
	}
	
	/**
	 * Matching ignores case; null and any unrecognised value both give Generic.
	 */
	private PromoSlotTypes typeForString(String type) {
		String lowerType = type == null ? "" : type.toLowerCase();
		PromoSlotTypes result;
		
		if ( lowerType.equals("subscription") ) {
			result = PromoSlotTypes.Subscription;
		} else if ( lowerType.equals("freeissue") ) {
			result = PromoSlotTypes.FreeIssue;
		} else {
			result = PromoSlotTypes.Generic;
		}
		return result;
	}
	
	/**
	 * Spacing may be an Integer or a string. A string containing "c" counts columns, e.g. "3c"
	 * with coversPerColumn 2 gives 6.
	 */
	private int spacingForObject(Object spacingValue) {
		int result = 0;
		
		if ( spacingValue != null ) {
			if (spacingValue instanceof Integer) {
				result = (Integer) spacingValue;
			} else {
				String spacing = (String) spacingValue;
				// Only a lower-case 'c' marks columns, so "3C" is parsed as plain spacing.
				int columnIndex = spacing.indexOf('c');
				if (columnIndex == -1 ) {
					// No column marker, use the value as plain spacing
					result = StringUtils.stringIntegerValue(spacing);
				} else {
					String colNum = spacing.substring(0, columnIndex);
					int cols = StringUtils.stringIntegerValue(colNum);
					result = coversPerColumn * cols;
				}
			}
		}
		return result;
	}
	
	@SuppressWarnings("unused")
	private void refreshOPDSFeed(Notification notification) {
		// The notification object is expected to be the OPDS feed; the promos link and its
		// modified date are read from it with XPath-style queries.
		OPDSFeed feed = (OPDSFeed) notification.object();
		URL promoUrl = feed.urlFromQuery("//atom:link[@rel='http://type.pugpig.com/things/promos']/@href");
		final Date date = feed.dateFromQuery("//atom:link[@rel='http://type.pugpig.com/things/promos']/@dcterms:modified");
		
		// When the promo link disappears or changes, the old source's cached JSON is deleted and
		// the new source, or its absence, is persisted.
		if ( promoUrl == null || !promoUrl.equals(sourceURL) ) {
			if ( sourceURL != null ) {
				cache.removeURL(sourceURL);
			}
			sourceURL = promoUrl;
			synchronize();
		}
		
		if ( sourceURL != null ) {
			Date lastDate = cache.lastModifiedDateForURL(sourceURL);
			// Downloads again when the cached copy or the feed has no date, or the cached date is
			// earlier than the feed's. The feed date is stored only after a successful download.
			if ( lastDate == null || date == null || lastDate.compareTo(date) == -1 ) {
				cache.downloadURL(sourceURL, new RunnableWith<Boolean>() {
					public void run(Boolean success) {
						if ( success ) {
							// The feed date is stored so that a later notification with the same
							// date skips the download.
							cache.setLastModifiedDate(date, sourceURL);
							byte[] jsonData = cache.dataForURL(sourceURL);
							loadPromosFromJSONData(jsonData);
						}
					}
				});
			}
		} else {
			// With no promo link in the feed, all promos are cleared and all of their cached
			// images are evicted.
			updatePromoDataToPromos(null);
		}
	}
	
	private String basePath() {
		return StringUtils.stringByAppendingPathComponent(FileManager.cachesDirectoryPath(), "KGPromoSlots");
	}
	
	private String infoPath() {
		return basePath() + "info";
	}
	
	/**
	 * Persists the source URL so that init can rebuild promos from the cache on the next launch.
	 * When the source is null the info file is deleted, and the next init loads nothing.
	 */
	private void synchronize() {
		if ( sourceURL != null ) {
			Dictionary info = new Dictionary();
			info.setObject(sourceURL, "KGPromoSlotsManagerSourceURL");
			PPKeyedUnarchiver.archiveRootObject(info, infoPath());
		} else {
			if ( FileManager.fileExistsAtPath(infoPath()) ) {
				FileManager.removeItemAtPath(infoPath());
			}
		}
	}
	
	/**
	 * Read when a promo link is clicked; when true, links always go to the system instead of the
	 * in-app browser.
	 */
	public void setLinksOpenInExternalBrowser(boolean newLinksOpenInExternalBrowser) {
		linksOpenInExternalBrowser = newLinksOpenInExternalBrowser;
	}
	
	public boolean linksOpenInExternalBrowser() {
		return linksOpenInExternalBrowser;
	}

	public void setDelegate(PromoSlotsManagerDelegate delegate) {
		this.delegate = delegate;
	}
	
}
