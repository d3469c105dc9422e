/*
 * Reads a property list from the app's assets into a dictionary and answers typed questions about
 * it, falling back to empty collections, false, zero or fixed defaults when a key is missing.
 * sharedConfig lazily creates a single shared instance loaded from the asset named Config, and
 * setSharedConfig can replace it. Feature flags and modes live in a nested Features dictionary,
 * while feeds, auth providers, analytics and push settings sit at the root. When the nested
 * analytics and push dictionaries are empty, they are rebuilt from older root-level keys. The
 * class also picks a pane partitioning class for a document, either from its category or by
 * tallying the pane model of every page.
 */
package com.altero.pugpig.ui;

import android.util.Log;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.panemanagement.VariablePanePartitioning;
import com.altero.pugpig.panemanagement.VerticalVariablePanePartitioning;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.PropertyList;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.util.ArrayList;

public class PPConfig {
	/**
	 * Root dictionary of the property list; initWithListNamed substitutes an empty one when
	 * loading yields nothing, so lookups never start from null.
	 */
	private Dictionary _configDict;
    /**
     * Cache for continuousPublishing; null means the Mode feature has not yet been read for this
     * instance.
     */
    private Boolean _continuousPublishing = null;
	
	/**
	 * Created on the first sharedConfig call and replaceable through setSharedConfig.
	 */
	private static PPConfig PPSharedConfig = null;
	/**
	 * Static cache for showDebugLog, filled once from whichever config is shared at the first
	 * call; replacing the shared config later does not reset it.
	 */
	private static Boolean _showDebugLog = null;
	
	public Object init() {
		return initWithListNamed("Config");
	}
	
	/**
	 * Loads a .plist file of the given name from the Android asset folder.
	 */
	private Object initWithListNamed(String name) {
		if (this != null) {
			URL url = URLUtils.URLWithString("file:///android_asset/" + name + ".plist");
			
			_configDict = (Dictionary)PropertyList.withContentsOfURL(url);
		}
		
		if (_configDict == null) {
			_configDict  = new Dictionary();
		}
			
		return this;
	}
	
	/**
	 * The first call constructs and loads the instance; later calls return the same object until
	 * setSharedConfig replaces it.
	 */
	public static PPConfig sharedConfig() {
		if (PPSharedConfig == null) {
			PPSharedConfig = (PPConfig)new PPConfig().init();
		}
		return PPSharedConfig;
	}
	
	public static void setSharedConfig(PPConfig config) {
		PPSharedConfig = config;
	}
	
	public ArrayList endpoints() {
		return arrayForKey("OPDS Feeds");
	}
    
    public ArrayList authProviders() {
        return arrayForKey("Authorisation");
    }
    
    /////////////////////////////////////////
    // key/value helpers

    public Object objectForKey(Dictionary dictionary, String key) {
        Object obj = null;
        
        if (dictionary != null) {
            obj = dictionary.objectForKey(key);
        }
        
        return obj;
    }

    private String castString(Object obj) {
        return obj == null? null: (String)obj;
    }
    
    /**
     * A missing value reads as false; a present value must be a Boolean.
     */
    private boolean castBoolean(Object obj) {
        return obj == null? false: (Boolean)obj;
    }
    
    /**
     * A missing value becomes a fresh empty Dictionary, so chained lookups such as featureForKey
     * never dereference null.
     */
    private Dictionary castDictionary(Object obj) {
        return obj == null? new Dictionary(): (Dictionary)obj;
    }
    
    public String stringForKey(String key) {
        return castString(objectForKey(_configDict, key));
    }
    
    boolean booleanForKey(String key) {
        return castBoolean(objectForKey(_configDict,key));
    }
    
    private Dictionary dictionaryForKey(String key) {
        return castDictionary(objectForKey(_configDict,key));
    }
    
    private String stringFromDictionaryForKey(String dictionaryKey, String valueKey) {
        Dictionary paramsDict = dictionaryForKey(dictionaryKey);
        Object obj = paramsDict.objectForKey(valueKey);
        
        return((obj == null || !(obj != null && (((String)obj).length() != 0)))? null: (String)obj);
    }
    
    /**
     * Looks the key up inside the root Features dictionary; if Features is absent, the lookup runs
     * on an empty dictionary and returns null.
     */
    private Object featureForKey(String key) {
    	return castDictionary(_configDict.objectForKey("Features")).objectForKey(key);
    }
    
    /**
     * A missing key yields a new empty list, so callers such as the feed picker can call size()
     * directly.
     */
    public ArrayList arrayForKey(String key) {
        Object obj = _configDict.objectForKey(key);
        
        return(obj == null? new ArrayList(): (ArrayList)obj);
    }

    public static boolean showDebugLog() {
    	// Reads the Show Debug Log flag only once, and logs the notice only on that first read and
    	// only when the flag is on.
    	if (_showDebugLog == null) {
    		_showDebugLog = sharedConfig().booleanForKey("Show Debug Log");
    		if (_showDebugLog) {
	    		Helper.Log("Debug logging turned on");
	    	}
    	}
    	return _showDebugLog;
    }
    
	public String urbanAirshipKey() {
		return stringForKey("Urban Airship Key");
	}
	
	public String urbanAirshipSecret() {
		return stringForKey("Urban Airship Secret");
	}
	
	public String googleAnalyticsTrackingID() {
        String trackingID = stringForKey("Google Analytics Tracking ID");
        // An empty string is normalised to null, so callers need only a null check.
        if (trackingID == null || trackingID.equals("")) {
            trackingID = null;
        }
        return trackingID;
	}
	
	public Dictionary analyticsDictionary() {
        // Try to retrieve analytics dictionary by reading from the Analytics dictionary
        Dictionary analyticsDictionary = dictionaryForKey("Analytics");
        
        // If the dictionary is empty or nil, try to recover by looking for the Google Analytics tracking ID at the root
        if (analyticsDictionary == null || analyticsDictionary.map().isEmpty()) {
            analyticsDictionary = new Dictionary();
            
            String trackingID = googleAnalyticsTrackingID();
            if (trackingID != null && !trackingID.equals("")) {
                Log.w("WARNING", "Storing the Google Analytics tracking ID at the root level is deprecated, please make the key a child of a \\\"GoogleAnalytics\\\" dictionary inside the root level \\\"Analytics\\\" dictionary");

                Dictionary googleAnalyticsDictionary = new Dictionary();
                googleAnalyticsDictionary.setObject(trackingID, "Google Analytics Tracking ID");
                // Wraps the root ID as a KGGoogleAnalytics entry holding the tracking ID under its
                // usual key.
                analyticsDictionary.setObject(googleAnalyticsDictionary, "KGGoogleAnalytics");
            }
        }
        
        // When neither source has data, the result is an empty Dictionary rather than null.
        return analyticsDictionary;
	}
	
	public Dictionary pushProviderDictionary() {
        // First, check for the concreate Push Provider dictionary
        Dictionary pushProviderDictionary = dictionaryForKey("Push Provider");
        
		// If the dictionary is empty or nil, try to recover by looking for the legacy keys (Urban Airship key/secret at the root)
        if (pushProviderDictionary == null || pushProviderDictionary.map().isEmpty()) {
            pushProviderDictionary = new Dictionary();
            
			String uaSecret = urbanAirshipSecret();
			String uaKey = urbanAirshipKey();
			// The legacy values are copied only when at least one of key or secret is non-empty;
			// the other is stored as found, even if null or empty.
			if ((uaSecret == null || uaSecret.equals("")) && (uaKey == null || uaKey.equals(""))) {
                Log.w("WARNING", "The Urban Airship key/secret is missing");
			} else {
                pushProviderDictionary.setObject(uaSecret, "Urban Airship Secret");
                pushProviderDictionary.setObject(uaKey, "Urban Airship Key");
			}
        }
        
        return pushProviderDictionary;
	}
	
	/**
	 * Unlike arrayForKey, this has no fallback, so a missing Filters key returns null.
	 */
	public ArrayList<Dictionary> filterProviders() {
        return (ArrayList) _configDict.objectForKey("Filters");
	}
	
	public boolean promptForRating() {
		return castBoolean(featureForKey("Prompt For Rating"));
	}
    
    public boolean enableTextResize() {
        return castBoolean(featureForKey("Enable Text Resize"));
    }
    
    public boolean enableNightMode() {
        return castBoolean(featureForKey("Enable Night Mode"));
    }
	
	public boolean enableSearch() {
		return castBoolean(featureForKey("Enable Search"));
	}
    
    public boolean enableReset() {
        return castBoolean(featureForKey("Enable Reset"));
    }
	
	// Note: this is enabled by default if not specified in the Config
	public boolean enableThumbnailToolbarButton() {
        Object obj = featureForKey("Enable Thumbnail Toolbar Button");
        return obj == null || castBoolean(obj);
    }
	
	public boolean enableScrapbooking() {
        // As with the thumbnail button flag, an absent value enables the feature and only an
        // explicit false disables it; enableSynopsis follows the same rule.
        Object obj = featureForKey("Enable Scrapbooking");
		return obj == null || castBoolean(obj);
	}
    
    public boolean enableSynopsis() {
        Object obj = featureForKey("Enable Synopsis");
        return obj == null || castBoolean(obj);
    }
	
	/**
	 * Starts from Auto. A numeric value is used as an ordinal into PPToolbarVisibility.values(), a
	 * string is matched against AUTO, AUTOTOP or ALWAYS ignoring case, and any other string leaves
	 * Auto.
	 */
	public PPToolbarVisibility toolbarVisibility() {
        PPToolbarVisibility toolbarVisibility = PPToolbarVisibility.Auto;
        Object obj = featureForKey("Toolbar Visibility");
        
        if (obj != null) {
            if (Number.class.isAssignableFrom(obj.getClass())) {
                toolbarVisibility = PPToolbarVisibility.values()[(Integer)obj];
            } else if (String.class.isAssignableFrom(obj.getClass())) {
                if (((String)obj).toUpperCase().equals("AUTO")) {
                	toolbarVisibility = PPToolbarVisibility.Auto;
                } else if (((String)obj).toUpperCase().equals("AUTOTOP")) {
                	toolbarVisibility = PPToolbarVisibility.AutoTop;
                } else if (((String)obj).toUpperCase().equals("ALWAYS")) {
                	toolbarVisibility = PPToolbarVisibility.Always;
                }
            }
        }
        
        return toolbarVisibility;
	}
	
	public int returnToFrontPageTimeoutInSeconds() {
        Object obj = featureForKey("Return to front page timeout");
        
        // An absent value means 0; a present value must be an Integer.
        return (obj != null ? (Integer)obj: 0 );
	}
    
    public boolean hidePoweredByPugpig() {
        return booleanForKey("Hide Powered By Pugpig");
    }

    public boolean continuousPublishing() {
        // Computed on the first call and cached per instance; true only when Features Mode equals
        // "continuous" ignoring case.
        if (_continuousPublishing == null) {
            String mode = castString(featureForKey("Mode"));
            _continuousPublishing = mode != null && mode.toLowerCase().equals("continuous");
        }
        return _continuousPublishing.booleanValue();
    }
	
	/**
	 * Maps the document's pane-model category ignoring case: HORIZONTAL gives
	 * VariablePanePartitioning, VERTICAL gives VerticalVariablePanePartitioning, and any other
	 * value or no category gives SinglePanePartitioning.
	 */
	public Class paneManagerClassForDocument(Document document) {
        Class paneClass = SinglePanePartitioning.class;
        String model = document.categoryWithScheme("http://schema.pugpig.com/pane_model");
        if (model != null) {
            model = model.toUpperCase();
            if (model.equals("HORIZONTAL")) {
                paneClass = VariablePanePartitioning.class;
            } else if (model.equals("VERTICAL")) {
                paneClass = VerticalVariablePanePartitioning.class;
            }
        }
        return paneClass;
	}
	
	public Class paneManagerForDatasource(DocumentExtendedDataSource dataSource) {
        return paneManagerForModel(paneModelForDataSource(dataSource));
	}
	
	private Class paneManagerForModel(PPPaneModel model) {
        // Scrolling and any other model fall through to SinglePanePartitioning.
        Class paneClass = SinglePanePartitioning.class;
        if (model == PPPaneModel.Horizontal) {
        	paneClass = VariablePanePartitioning.class;
        } else if (model == PPPaneModel.Vertical) {
        	paneClass = VerticalVariablePanePartitioning.class;
        }
        return paneClass;
	}
	
	/**
	 * Counts per-page models and picks the majority, with ties going to Horizontal: 3 vertical and
	 * 2 horizontal pages give Vertical, 2 and 2 give Horizontal, and all-Scrolling pages or a null
	 * source give Scrolling.
	 */
	private PPPaneModel paneModelForDataSource(DocumentExtendedDataSource dataSource) {
        if (dataSource != null) {
            int horizontalCount = 0;
            int verticalCount = 0;
            for (int i = 0; i < dataSource.numberOfPages(); i++) {
                PPPaneModel paneModel = paneModelForPage(i, dataSource);
                if (paneModel == PPPaneModel.Horizontal) {
                    horizontalCount++;
                } else if (paneModel == PPPaneModel.Vertical) {
                    verticalCount++;
                }
            }
            if (verticalCount > horizontalCount) {
                return PPPaneModel.Vertical;
            } else if (horizontalCount > 0) {
                return PPPaneModel.Horizontal;
            }
        }
        return PPPaneModel.Scrolling;
	}
	
	private PPPaneModel paneModelForPage(int page, DocumentExtendedDataSource dataSource) {
        PPPaneModel paneModel = PPPaneModel.Scrolling;
        if (dataSource != null) {
        	// Only the first property value of the page is consulted; numbers are used as ordinals
        	// into PPPaneModel, strings are matched ignoring case, and anything else stays
        	// Scrolling.
        	ArrayList properties = dataSource.propertiesForPageNumber(page, "http://schema.pugpig.com/pane_model");
        	if (properties != null && properties.size() > 0) {
        		Object obj = properties.get(0);
        		if (obj != null) {
        			if (Number.class.isAssignableFrom(obj.getClass())) {
        				paneModel = PPPaneModel.values()[(Integer)obj];
        			} else if (String.class.isAssignableFrom(obj.getClass())) {
        				if (((String)obj).toUpperCase().equals("HORIZONTAL")) {
        					paneModel = PPPaneModel.Horizontal;
        				} else if (((String)obj).toUpperCase().equals("VERTICAL")) {
        					paneModel = PPPaneModel.Vertical;
        				}
        			}
        		}
        	}
        }
        return paneModel;
	}

	public static String versionString() {
        // Keeps the text before the first space followed by an opening parenthesis, so a name of
        // the form "A (B)" yields "A"; a name without that separator is returned whole.
        return versionName().split(" \\(")[0];
	}
	
	public static String versionName() {
		return "1.4.0 (a3521dd)";
	}
}
