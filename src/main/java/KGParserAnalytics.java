/*
 * Mirrors the base context's analytics to Parse: each override calls the superclass first, then
 * records a Parse analytics event, and five of them also subscribe the device to a push channel,
 * which lets pushes reach devices that downloaded, opened or bought an item or are logged in. Only
 * the logged-in channel is ever left again, in trackLogout; the other channels stay subscribed.
 */
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.analytics.KGAnalyticsContext;
import com.altero.pugpig.net.auth.AuthError;
import com.parse.ParseAnalytics;
import com.parse.ParsePush;

import java.util.HashMap;
import java.util.Map;

/**
 * Forwards analytics events to the base context first, then mirrors them to Parse events and push
 * channels; dots, and any other character a channel name may not hold, become underscores in
 * identifiers, so "com.x.issue1" gives "DownloadCompleted-com_x_issue1".
 */
public class KGParserAnalytics extends KGAnalyticsContext {
	
	/**
	 * Push channel shared by trackLogin, which subscribes to it, and trackLogout, which
	 * unsubscribes; it is not the same text as the "Login" analytics event name.
	 */
	private final String mLoggedIn;
	
	public KGParserAnalytics() {
		super();
		mLoggedIn = "LoggedIn";
	}

	@Override
	public void trackDownloadEnd(Document doc) {
		super.trackDownloadEnd(doc);
		
		// doc.uuid() must be non-null, since replaceAll is called on it; the one name serves as
		// both the event and the channel.
		String event = "DownloadCompleted-"+ doc.uuid().replaceAll("[^A-Za-z0-9_-]", "_");
		
		ParseAnalytics.trackEventInBackground(event);
		ParsePush.subscribeInBackground(event);
	}

	@Override
	public void trackDocumentOpen(Document doc) {
		super.trackDocumentOpen(doc);
		String event = "EditionOpened-"+ doc.uuid().replaceAll("[^A-Za-z0-9_-]", "_");
		ParseAnalytics.trackEventInBackground(event);
		ParsePush.subscribeInBackground(event);
	}

	@Override
	public void trackSingleIssuePurchase(String productIdentifier,
			String currency, double amount) {
		super.trackSingleIssuePurchase(productIdentifier, currency, amount);
		
		Map<String, String> dimensions = new HashMap<>();
		// Both dimension values are strings: an amount of 4.99 becomes "4.99", and a null currency
		// becomes the text "null" through String.valueOf.
		dimensions.put("Value", String.valueOf( amount ));
		dimensions.put("Currency", String.valueOf( currency ));
		// The event prefix is "SingleIssuePurchase-" while the channel prefix is
		// "SingleIssuePurchased-", so the two names differ for one product; productIdentifier must
		// be non-null.
		ParseAnalytics.trackEventInBackground("SingleIssuePurchase-"+productIdentifier.replaceAll("[^A-Za-z0-9_-]", "_"), dimensions);
		ParsePush.subscribeInBackground("SingleIssuePurchased-"+productIdentifier.replaceAll("[^A-Za-z0-9_-]", "_"));
	}

	@Override
	public void trackLogin() {
		super.trackLogin();
		ParseAnalytics.trackEventInBackground("Login");
		ParsePush.subscribeInBackground(mLoggedIn);
	}

	@Override
	public void trackLoginFailedWithError(AuthError error) {
		super.trackLoginFailedWithError(error);
		ParseAnalytics.trackEventInBackground("LoginFailed");
	}

	@Override
	public void trackSubscriptionPurchase(String productIdentifier,
			String currency, double amount) {
		super.trackSubscriptionPurchase(productIdentifier, currency, amount);
		
		Map<String, String> dimensions = new HashMap<>();
		dimensions.put("Value", String.valueOf( amount ));
		dimensions.put("Currency", String.valueOf( currency ));
		ParseAnalytics.trackEventInBackground("SubscriptionPurchase-"+productIdentifier.replaceAll("[^A-Za-z0-9_-]", "_"), dimensions);
		// This channel is one fixed name with no product in it, so every subscription buyer joins
		// the same channel.
		ParsePush.subscribeInBackground("SubscriptionPurchased");
	}

	@Override
	public void trackDownloadFailed(Document doc) {
		super.trackDownloadFailed(doc);
		// A failed download only records an event and joins no channel.
		ParseAnalytics.trackEventInBackground("DownloadFailed-"+doc.uuid().replaceAll("[^A-Za-z0-9_-]", "_"));
	}

	@Override
	public void trackLogout() {
		super.trackLogout();
		
		ParseAnalytics.trackEventInBackground("Logout");
		// Leaves the channel joined in trackLogin, so pushes sent to it no longer reach this
		// device.
		ParsePush.unsubscribeInBackground(mLoggedIn);
	}
}
