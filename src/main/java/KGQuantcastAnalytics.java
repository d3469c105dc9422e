/*
 * Gathers string labels for Quantcast and sends them when a view goes away: a view appearing
 * starts a measurement activity with the API key stored by init, and the setters, purchase and
 * login hooks and screen calls append labels that the next view disappearing passes to
 * activityStop before clearing the list. init must run first so the key is set. Labels from
 * setAppName and setVersion are cleared at the first stop like any other, so later activities
 * carry them only if those setters run again.
 */
import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.ViewController;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.analytics.KGAnalyticsContext;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.Dictionary;
import com.quantcast.measurement.service.QCNetworkMeasurement;
import com.quantcast.measurement.service.QuantcastClient;

import java.util.ArrayList;

public class KGQuantcastAnalytics extends KGAnalyticsContext {

	static final String KGAnalyticsContextFeed = "KGAnalyticsContextFeed";
	static final String KGAnalyticsContextOrientation = "KGAnalyticsContextOrientation";
	static final String KGAnalyticsContextConnectivity =  "KGAnalyticsContextConnetivity";
	static final String KGAnalyticsContextSubscriberStatus = "KGAnalyticsContextSubscriberStatus";

	/**
	 * Set only by init; stays null if init was never called or found no "API Key" entry.
	 */
	String apiKey;
	/**
	 * Starts true, so isEnabled reports true until setEnabled is called.
	 */
	boolean enabled = true;
	/**
	 * Collects labels between a start and the next stop; duplicates are kept, so two syncContext
	 * calls with a feed set add the feed twice.
	 */
	ArrayList<String> labels = new ArrayList<String>();

	@Override
	public void trackViewWillAppear(ViewController vc) {
	    super.trackViewWillAppear(vc);
	    // Uses the key stored by init, which may be null.
	    QCNetworkMeasurement.activityStart(Application.context(), apiKey, "p--pdFEUp0Ff0WK", null, null, null, false);
	}

	@Override
	public void trackViewWillDisappear(ViewController vc) {
	    super.trackViewWillDisappear(vc);
	    // The same label array goes in both arguments; clearing afterwards means each stop reports
	    // only labels added since the previous stop.
	    QCNetworkMeasurement.activityStop(labels.toArray(new String[labels.size()]), labels.toArray(new String[labels.size()]));
	    labels.clear();
	}

	@Override
	public Object init(Dictionary dict) {
		
		super.init();
		// Stored for activityStart; if there is no dictionary or no "API Key" entry this stays null.
		apiKey = dict == null ? null : (String) dict.objectForKey("API Key");
		
        // Logging is switched on each time init runs.
        QuantcastClient.enableLogging(true);

		return this;
	}
	
	@Override
	public void setAppName(String appName) {
		super.setAppName(appName);
		// appName must be non-null; dots become underscores, as do those in the version, so
		// "1.2.3" is added as "1_2_3".
		labels.add(appName.replace(".", "_"));
	}
	
	@Override
	public void setVersion(String version) {
		super.setVersion(version);
		labels.add(version.replace(".", "_"));
	}
	
    @Override
    public void setCustomUserProperties(Dictionary customUserProperties)
    {
        super.setCustomUserProperties(customUserProperties);
        
        syncContext();
    }
	
	@Override
	public void setFeedName(String feedName) {
		super.setFeedName(feedName);
		
		syncContext();
	}
	
	@Override
	public void trackSubscriptionPurchase(String productIdentifier,	String currency, double amount) {
		
		super.trackSubscriptionPurchase(productIdentifier, currency, amount);
		
		syncContext();
	}
	
	@Override
	public void trackSingleIssuePurchase(String productIdentifier,	String currency, double amount) {
		
		super.trackSingleIssuePurchase(productIdentifier, currency, amount);
		
		syncContext();
	}

	@Override
	public void trackLogin() {
		super.trackLogin();
		
		syncContext();
	}
	
	/*
     * Adds each context value that is currently set to the labels array
     */
    public void syncContext()
    {
		// Each value is cast to String, so a non-String entry throws ClassCastException; absent
		// keys add nothing, and every call appends again, even for values already in the list.
		if (context().objectForKey(KGAnalyticsContextFeed) != null)
			labels.add(((String)context().objectForKey(KGAnalyticsContextFeed)).replace(".", "_"));
    	
		if (context().objectForKey(KGAnalyticsContextOrientation) != null)
			labels.add(((String)context().objectForKey(KGAnalyticsContextOrientation)).replace(".", "_"));
			
		if (context().objectForKey(KGAnalyticsContextConnectivity) != null)
			labels.add(((String)context().objectForKey(KGAnalyticsContextConnectivity)).replace(".", "_"));
			
		if (context().objectForKey(KGAnalyticsContextSubscriberStatus) != null)
			labels.add(((String)context().objectForKey(KGAnalyticsContextSubscriberStatus)).replace(".", "_"));
    }
	
	@Override
	public void setScreen(String screenName) {
		// Added as given, with no dot replacement, unlike the other labels.
		labels.add(screenName);
	}

    @Override
    public void setScreen(String screenName, Document doc)
    {
        // With screen "Home" and a uuid "a.b" the label is "Home.a_b"; only the uuid part has its
        // dots replaced.
        if (doc != null)
        	screenName += String.format(".%s",doc.uuid().replace(".", "_"));
            
        labels.add(screenName);
    }
	
	/**
	 * The scrapbook is not used; only the name is added.
	 */
	@Override
	public void setScreen(String screenName, Scrapbook scrapbook) {
		labels.add(screenName);
	}
	
	@Override
	public void setPageViewInPageControl(PagedDocControl pageControl, Document doc) {
    	StringBuilder screenName = new StringBuilder( "/Edition/PageView" );
		
		if( doc != null )
			screenName.append(String.format(".%s", doc.uuid().replace(".", "_")));
		
		
		// The page id comes from the base class and is appended as is, giving for uuid "a.b" a
		// label like "/Edition/PageView.a_b.<page id>".
		String pageID = uniqueNameForPage(pageControl);
		
		screenName.append( String.format(".%s",pageID) );
		
		labels.add(screenName.toString());
	}
	    
    @Override
    public void setEnabled(boolean enabled) {
    	
    	// The flag is kept here for isEnabled, since the base class always reports false.
    	this.enabled = enabled;
    	// Passes the same flag on so Quantcast starts or stops collecting.
    	QuantcastClient.setCollectionEnabled(enabled);
    }
    
    @Override
    public boolean isEnabled() {
    	return enabled;
    }

}
