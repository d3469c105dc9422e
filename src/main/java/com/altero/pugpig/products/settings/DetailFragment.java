/*
 * Builds the settings detail screens and connects them to shared app services. onCreate reads the
 * item id argument, and onCreateView uses it to inflate one of five kinds of screen: subscriber
 * login, in-app purchase, general settings, privacy, or a bundled HTML page. Every view that gets
 * built is then restyled from the current theme. Subscriber login state follows one entry of the
 * purchases manager's auth list, chosen by a static index that the login, text-watcher,
 * control-refresh and localized-key methods all read. The web view and the reachability observer
 * are released in onDestroyView and onDestroy.
 */
package com.altero.pugpig.products.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPAnalyticsManager;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.PPPugpigAuthorisation;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.net.auth.PugpigAuthorisation;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.products.slideshow.SlideshowActivity;
import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.ui.PPSegmentedControl;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.ui.Rect;
import com.altero.pugpig.ui.Theme;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Helper;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPColorUtils;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPNotifications;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.UserDefaults;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as its own TextWatcher for both login fields, so any edit in either field re-evaluates
 * whether the login button is enabled.
 */
public class DetailFragment extends Fragment implements TextWatcher
{
    /**
     * Settings item id from the fragment arguments. It stays null when the argument is absent, and
     * onCreateView then returns no view.
     */
    private String mItemId;
    /**
     * The login widgets are assigned only in accountSubscriptionsView and stay null on every other
     * screen; afterTextChanged checks login for that reason.
     */
    private EditText userID;
    private EditText password;
    private LinearLayout userIDRow, passwordRow;
    private Button login;
    private TextView loginMessage;

    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    public static final String ARG_ITEM_ID = "item_id";
    public static final String PARENT_ACTIVITY = "parent_activity";

    /**
     * Index into the purchases manager's auth list. Because it is static, every instance shares
     * it, and it keeps the value parsed by the most recent subscriber screen's onCreate; other
     * screens leave it unchanged.
     */
    private static int itemNumber = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // getArguments() must be non-null here, so the fragment has to be created with an
        // arguments bundle or this call throws NullPointerException.
        if (getArguments().containsKey(ARG_ITEM_ID))
        {
            mItemId = getArguments().getString(ARG_ITEM_ID);
        }

        // An item id of the form "account_existing_subscribers:N" selects the Nth configured auth.
        // Without a ":" suffix, it selects the first auth.
        if(mItemId != null && mItemId.startsWith("account_existing_subscribers"))
        {
            {
                //If there is more than 1 auth in place
                String[] parts = mItemId.split(":");
                if(parts != null && parts.length > 1)
                {
                    // Takes the last colon-separated part, so 'account_existing_subscribers:2'
                    // gives 2; a non-numeric suffix makes parseInt throw NumberFormatException.
                    itemNumber = Integer.parseInt(parts[parts.length -1]);
                }
                else
                {
                    itemNumber = 0;
                }

		        if(Application.context() != null)
                {
                    // The observer names the method 'updateSubscriptionControls' by string, so
                    // reachability changes refresh the login controls; that name must stay in step
                    // with the method. onDestroy removes the observer under the same conditions.
                    NetworkReachability.addObserver(this, "updateSubscriptionControls");
                }
            }
        }

        // The screen detail is reported for every item id, including a null one.
        PPAnalyticsManager.sharedInstance().setScreenDetail(getActivity(), mItemId);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // onDestroyView also calls this; cleanUpWebView nulls its field, so the second call does
        // nothing.
        cleanUpWebView();
        if(mItemId != null && mItemId.startsWith("account_existing_subscribers"))
        {
            if(Application.context() != null)
                NetworkReachability.removeObserver(this);
        }
    }

    @Override
    public void onStop()
    {
        // Hides any soft keyboard left open by the login fields when the screen stops.
        hideKeyboard();
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        ViewGroup rootView = null;

        // Pick the view for the requested settings item
        if(mItemId != null)
        {
            // startsWith is used so that every ':N' variant of the subscriber id reaches this
            // screen.
            if(mItemId.startsWith("account_existing_subscribers"))
            {
                rootView = accountSubscriptionsView(inflater, container);
            }
            else if("account_inapp_purchases".equals(mItemId))
            {
                rootView = accountPurchasesView(inflater, container);
            }
            else if("settings_general".equals(mItemId))
            {
                rootView = settingsGeneralView(inflater, container);
            }
            else if("settings_privacy".equals(mItemId))
            {
                rootView = settingsPrivacyView(inflater, container);
            }
            else if(mItemId.startsWith("settings_webcontent_"))
            {
                // For example 'settings_webcontent_3' yields index 3 and loads the asset
                // settings_3.html; a non-numeric suffix makes Integer.valueOf throw.
                String index = mItemId.substring("settings_webcontent_".length());
                rootView = settingsWebView(inflater, container, Integer.valueOf(index));
            }
        }

        if(rootView != null)
        {
            // Theme styling runs once over the whole finished tree.
            styleSettingsElements(rootView);
        }

        // Null for a missing or unrecognised item id, which leaves the fragment without a view.
        return rootView;
    }

    /**
     * Exposes the shared static auth index last set by any instance.
     */
    public static int itemNumber()
    {
        return itemNumber;
    }

    private ViewGroup accountSubscriptionsView(LayoutInflater inflater, ViewGroup container)
    {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.account_existing_subscribers, container, false);

        userID = (EditText) rootView.findViewById(R.id.userID);
        // Hints, headings and copy go through requestedKey so each configured auth can supply its
        // own numbered strings.
        userID.setHint(PPStringUtils.getLocalizedCharSequence(requestedKey("pugpig_textfieldprototype_userID"), "Username"));
        password = (EditText) rootView.findViewById(R.id.password);
        password.setHint(PPStringUtils.getLocalizedCharSequence(requestedKey("pugpig_textfieldprototype_password"), "Password"));

        userIDRow = (LinearLayout) rootView.findViewById(R.id.userIDRow);
        passwordRow = (LinearLayout) rootView.findViewById(R.id.passwordRow);

        login = (Button) rootView.findViewById(R.id.loginButton);
        PPTheme.currentTheme().styleButtonWithName(login, "Settings.LoginButton", PPTheme.currentTheme().colorForKey("PrimaryButton.BackgroundColor"));

        loginMessage = (TextView) rootView.findViewById(R.id.loginMessage);

        ((TextView) rootView.findViewById(R.id.settings_title)).setText(PPStringUtils.getLocalizedCharSequence(requestedKey("pugpig_heading_existingsubscriber"), ""));
        ((TextView) rootView.findViewById(R.id.pugpig_copy_existingsubscriber)).setText(PPStringUtils.getLocalizedCharSequence(requestedKey("pugpig_copy_existingsubscriber"), ""));
        ((TextView) rootView.findViewById(R.id.pugpig_heading_subscriberhelp)).setText(PPStringUtils.getLocalizedCharSequence(requestedKey("pugpig_heading_subscriberhelp"), ""));
        ((TextView) rootView.findViewById(R.id.pugpig_copy_subscriberhelp)).setText(PPStringUtils.getLocalizedCharSequence(requestedKey("pugpig_copy_subscriberhelp"), ""));

        login.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                handleLoginClick();
            }
        });

        // Both fields share this fragment as their watcher. The enabled state is computed from
        // both fields together, not only from the one that was edited.
        userID.addTextChangedListener(this);
        password.addTextChangedListener(this);

        // Sets field visibility, input types and button text before the view is returned. It ends
        // by calling afterTextChanged to set the initial enabled state.
        updateSubscriptionControls();

        return rootView;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count)
    {
    }

    @Override
    public void afterTextChanged(Editable editable)
    {
        // login is null until the subscriber view exists. The Editable argument is never read,
        // which is why updateSubscriptionControls can pass null.
        if (login != null)
        {
            PPPugpigAuthorisation pugpigAuth = PPPurchasesManager.sharedManager().pugpigAuths.get(itemNumber);
            // When subscribed, the button acts as Log out, so it stays enabled whatever the fields
            // contain.
            if(pugpigAuth.hasPurchasedSubscription())
            {
                login.setEnabled(true);
            }
            else
            {

                // A non-empty user ID is always required, and a non-empty password is also
                // required only when the auth has a password parameter. For example, user 'abc'
                // with an empty password enables the button only if passwordParameter is null.
                boolean enableLogin =
                        userID != null
                        &&
                        userID.getText().length() > 0;

                if(pugpigAuth.passwordParameter!=null)
                    enableLogin = enableLogin
                            &&
                            password != null
                            &&
                            password.getText().length() > 0;

                login.setEnabled(enableLogin);
            }

        }
    }

    /**
     * Toggles login for the selected auth. If subscribed it logs out at once; otherwise it sends
     * the field values and leaves the outcome to the asynchronous completion, which calls
     * showLoginResult.
     */
    private void handleLoginClick()
    {
        hideKeyboard();

        PPPugpigAuthorisation pugpigAuth = PPPurchasesManager.sharedManager().pugpigAuths.get(itemNumber);
        final boolean showUserID = pugpigAuth.userIDParameter != null;
        final boolean showPassword = pugpigAuth.passwordParameter != null;

        // Logging out refreshes the controls right away, which shows the fields again and switches
        // the button text back to Login.
        if (pugpigAuth.hasPurchasedSubscription())
        {
            pugpigAuth.logout();
            updateSubscriptionControls();
            PPAnalyticsManager.sharedInstance().trackLogout();
        }
        else
        {
            // The button stays hidden and the authorising message stays visible until
            // showLoginResult resets them through updateSubscriptionControls.
            login.setVisibility(View.GONE);
            loginMessage.setVisibility(View.VISIBLE);
            loginMessage.setText(PPStringUtils.getLocalizedString(requestedKey("pugpig_button_subscriberauthorising"), "Authorising..."));

            // Field text is stored under the auth's own parameter names, and only for the fields
            // the auth declares. For example, with userIDParameter 'email' and no password
            // parameter, the dictionary holds just the user ID under 'email'.
            Dictionary subscriberData = new Dictionary();
            if (showUserID)
                subscriberData.setObject(userID.getText().toString(), pugpigAuth.userIDParameter);
            if (showPassword)
                subscriberData.setObject(password.getText().toString(), pugpigAuth.passwordParameter);

            pugpigAuth.loginWithSubscriberData(subscriberData, new PugpigAuthorisation.PugpigAuthorisationLoginCompletionHandler() {
                @Override
                public void run(AuthError error) {
                    showLoginResult(error);
                }
            });
        }
    }

    /**
     * Runs when login completes. It resets the controls first, which hides and clears the message,
     * and then chooses the text to show.
     */
    private void showLoginResult(AuthError error)
    {
        updateSubscriptionControls();

        CharSequence msg = null;
        PPPugpigAuthorisation pugpigAuth = PPPurchasesManager.sharedManager().pugpigAuths.get(itemNumber);

        PPStringUtils.getLocalizedString("pugpig_title_authorisation_failed", "Authorisation Failed");

        // A non-empty subscription message from the auth takes precedence over any error text.
        if (pugpigAuth.subscriptionMessage() != null && !pugpigAuth.subscriptionMessage().equals(""))
        {
            msg = pugpigAuth.subscriptionMessage();
        }
        else if (error == null)
        {
            // A success with no subscription message shows no text.
            msg = null;
        }
        else if (error.code() == -7)
        {
            // Each listed code maps to a fixed localized message; any code not listed leaves msg
            // null, so no text appears.
            msg = PPStringUtils.getLocalizedCharSequence("pugpig_autherror_signin", "There is problem with your credentials.");
        }
        else if (error.code() == -2)
        {
            msg = PPStringUtils.getLocalizedCharSequence("pugpig_autherror_networkfailure", "We were unable to connect to the network.");
        }
        else if (error.code() == -4)
        {
            msg = PPStringUtils.getLocalizedCharSequence("pugpig_autherror_subscriptionexpired", "Your subscription has expired.");
        }
        else if (error.code() == -9)
        {
            msg = PPStringUtils.getLocalizedCharSequence("pugpig_error_no_internet_connection", "No internet connection available. Please connect to a Wi-Fi or mobile data network.");
        }
        else if (error.code() == -1)
        {
            // For this code, the error's own text, if there is any, is put into the detailed
            // template and parsed as HTML, so markup inside it is rendered.
            msg = error.getLocalizedMessage();
            if (msg == null)
                msg = PPStringUtils.getLocalizedCharSequence("pugpig_autherror_unknown", "There was a problem with the authorisation service.");
            else
                msg = Html.fromHtml(String.format(PPStringUtils.getLocalizedString("pugpig_autherror_unknown_detailed", "There was a problem with the authorisation service: %s"), msg));
        }

        // Any non-null error is tracked as a failed login, even when the auth now reports a
        // subscription.
        if(error != null)
            PPAnalyticsManager.sharedInstance().trackLoginFailedWithError(error);
        else
            PPAnalyticsManager.sharedInstance().trackLogin();

        if(msg!=null)
        {
            loginMessage.setVisibility(View.VISIBLE);
            loginMessage.setText(msg);
        }

        if (pugpigAuth.hasPurchasedSubscription())
        {
            // Once subscribed, settings close through the method named 'dismissSettings'. The
            // delay is 1.0 when a message was set, so the message stays on screen briefly, and 0.0
            // otherwise.
            Dispatch.performSelectorAfterDelay(this, "dismissSettings", null, msg == null || msg.length() == 0 ? 0.0 : 1.0);
        }
    }

    /**
     * Aligns the login widgets with the selected auth's state and with the network. It does
     * nothing when itemNumber is past the end of the auth list, and it uses the widget fields
     * directly, so the subscriber view must already be built.
     */
    private void updateSubscriptionControls()
    {
        if(itemNumber < PPPurchasesManager.sharedManager().pugpigAuths.size())
        {
            PPPugpigAuthorisation pugpigAuth = PPPurchasesManager.sharedManager().pugpigAuths.get(itemNumber);

            // A field shows only when the network is reachable, the user is not subscribed and the
            // auth declares that parameter.
            boolean showUserID = NetworkReachability.isNetworkReachable() && !pugpigAuth.hasPurchasedSubscription() && pugpigAuth.userIDParameter != null;
            boolean showPassword = NetworkReachability.isNetworkReachable() && !pugpigAuth.hasPurchasedSubscription() && pugpigAuth.passwordParameter != null;

            String userIDBehaviour = null;
            String passwordBehaviour = "P";

            // parameterFormatting holds user and password behaviour letters separated by ':'.
            // 'C:PA' gives capitals for the user ID and obscured text with suggestions for the
            // password. 'C' leaves the password at its default 'P', and an empty part keeps the
            // default.
            if (pugpigAuth.parameterFormatting != null)
            {
                String[] paramFormatting = pugpigAuth.parameterFormatting.split(":");
                if (paramFormatting.length > 0 && paramFormatting[0].length() > 0)
                    userIDBehaviour = paramFormatting[0];
                if (paramFormatting.length > 1 && paramFormatting[1].length() > 0)
                    passwordBehaviour = paramFormatting[1];
            }

            // A null behaviour leaves the user ID field with the input type from the layout.
            setBehaviourForEditText(userID, userIDBehaviour);
            setBehaviourForEditText(password, passwordBehaviour);

            userIDRow.setVisibility(showUserID ? View.VISIBLE : View.GONE);
            passwordRow.setVisibility(showPassword ? View.VISIBLE : View.GONE);

            // Restores the default state before the branches run: button visible, message hidden
            // and cleared.
            login.setVisibility(View.VISIBLE);
            loginMessage.setVisibility(View.GONE);
            loginMessage.setText("");

            if (pugpigAuth.hasPurchasedSubscription())
            {
                login.setText(PPStringUtils.getLocalizedCharSequence(requestedKey("pugpig_button_subscriberlogout"), "Log out"));
            }
            else if (!NetworkReachability.isNetworkReachable())
            {
                // Offline and not subscribed, a no-connection message replaces the button until a
                // reachability change calls this method again.
                login.setVisibility(View.GONE);
                loginMessage.setVisibility(View.VISIBLE);
                loginMessage.setText(PPStringUtils.getLocalizedCharSequence("pugpig_error_no_internet_connection", "No internet connection available. Please connect to a Wi-Fi or mobile data network."));
            }
            else
            {
                login.setText(PPStringUtils.getLocalizedCharSequence(requestedKey("pugpig_button_subscriberlogin"), "Login"));
            }

            // Recomputes the button's enabled state for the new field visibility.
            afterTextChanged(null);
        }
    }

    /**
     * Builds the input type from scratch out of the letters, so any non-null behaviour replaces
     * the field's input type completely. Letters match case-insensitively because of the
     * upper-casing.
     */
    private void setBehaviourForEditText(EditText textField, String behaviour)
    {
        if(behaviour != null)
        {
		    /*
            P = obscured password text
            A = allow suggestions
            C = capitalise all characters
             */

            // Plain text without suggestions by default
            int textFlags = 0x00080001;
            behaviour = behaviour.toUpperCase();

            if(behaviour.contains("P"))
                textFlags |= 128;

            // Clears the no-suggestions bit that the default value sets.
            if(behaviour.contains("A"))
                textFlags &= ~0x80000;

            if(behaviour.contains("C"))
                textFlags |= 4096;

            textField.setInputType(textFlags);
        }
    }

    /**
     * Purchase screen. Its strings use plain keys rather than requestedKey, so they are not
     * specific to an auth.
     */
    private ViewGroup accountPurchasesView(LayoutInflater inflater, ViewGroup container)
    {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.account_inapp_purchases, container, false);

        TextView subscribeTitle = (TextView) rootView.findViewById(R.id.settings_title);
        subscribeTitle.setText(PPStringUtils.getLocalizedCharSequence("pugpig_title_settings_subscribe", "New Subscriber"));

        TextView subscribeCopy = (TextView) rootView.findViewById(R.id.pugpig_copy_settings_subscribe);
        subscribeCopy.setText(PPStringUtils.getLocalizedCharSequence("pugpig_copy_settings_subscribe", "You can purchase an autorenewable subscription directly from the store. This will give you access to all past content as well as every new issue."));

        Button purchase = (Button) rootView.findViewById(R.id.purchaseButton);
        PPTheme.currentTheme().styleButtonWithName(purchase, "Settings.SubscribeButton", PPTheme.currentTheme().colorForKey("PrimaryButton.BackgroundColor"));
        purchase.setText(PPStringUtils.getLocalizedCharSequence("pugpig_button_settings_subscribe", "Purchase"));
        purchase.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Settings close first, and then buySubscription is invoked by name on the
                // purchases manager after a 0.5 delay.
                dismissSettings();
                PPDispatchUtils.performNewSelectorAfterDelay(PPPurchasesManager.sharedManager(), "buySubscription", null, 0.5);
            }
        });
        return rootView;
    }

    /**
     * Finishes the hosting activity unless it is the top view controller, then always asks the app
     * delegate to return to the document picker.
     */
    private void dismissSettings()
    {
        if(getActivity() != null && Application.topViewController() != getActivity())
            getActivity().finish();

        ((AppDelegate) Application.delegate()).returnToDocumentPicker();
    }

    // Text Resize
    PPSegmentedControl _textSize;

    /**
     * Accessors for the text-size control set up in settingsGeneralView; the field stays null
     * until that view is built.
     */
    PPSegmentedControl textSize()
    {
        return _textSize;
    }

    void setTextSize(PPSegmentedControl control)
    {
        _textSize = control;
    }

    // Night Mode
    Switch _nightModeSwitch;

    /**
     * General settings screen. Each optional section (text size, night mode, reset, more help) is
     * shown or hidden according to the shared config, followed by the feedback copy and the
     * version text.
     */
    private ViewGroup settingsGeneralView(LayoutInflater inflater, ViewGroup container)
    {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.settings_general, container, false);

        PPTheme theme = PPTheme.currentTheme();
        PPConfig config = PPConfig.sharedConfig();

        View textResizeLabel = rootView.findViewById(R.id.text_resize_label);
        setTextSize((PPSegmentedControl) rootView.findViewById(R.id.text_resize));

        if (config.enableTextResize())
        {
            textResizeLabel.setVisibility(View.VISIBLE);
            _textSize.setVisibility(View.VISIBLE);
            // Three items in the order small, medium, large, matching indices 0 to 2 used by
            // itemForCurrentTextSize and textSizeForItem.
            ArrayList<Object> items = new ArrayList<Object>();
            items.add(R.drawable.small);
            items.add(R.drawable.medium);
            items.add(R.drawable.large);
            textSize().setItems(items);

            int normalColor = theme.colorForKey("Settings.SegmentedControl.NormalColor");
            // Without a configured normal color, one is derived to contrast with the settings
            // background color.
            if(normalColor == PPColorUtils.NO_COLOR)
                normalColor =  PPColorUtils.textColorForBackgroundColor(theme.colorForKey("Settings.BackgroundColor"));
            int selectionColor = theme.colorForKey("Settings.SegmentedControl.SelectionColor");
            textSize().setNormalColor(normalColor);
            textSize().setHighlightedColor(selectionColor);
            textSize().setSelectedColor(selectionColor);

            // The initial selection comes from the stored font size.
            textSize().setSelectedItem(itemForCurrentTextSize());
            // textSizeChange is bound by its method name, so renaming that method breaks the
            // control.
            textSize().addActionForControlEvents(this, "textSizeChange", 2);
        }
        else
        {
            textResizeLabel.setVisibility(View.GONE);
            _textSize.setVisibility(View.GONE);
        }

        View nightModeLabel = rootView.findViewById(R.id.nightmodeLabel);
        _nightModeSwitch = (Switch) rootView.findViewById(R.id.nightmodeSwitch);
        if (config.enableNightMode())
        {
            nightModeLabel.setVisibility(View.VISIBLE);
            _nightModeSwitch.setVisibility(View.VISIBLE);
            // The switch starts from the stored KGNightMode flag.
            _nightModeSwitch.setChecked(new UserDefaults().boolForKey("KGNightMode"));
            _nightModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    // The switch stays disabled while render state is cleared, the flag is saved
                    // and the NightModeChange notification is posted, and is re-enabled
                    // afterwards.
                    buttonView.setEnabled(false);
                    DocumentManager.sharedManager().clearRenderState();
                    UserDefaults settings = new UserDefaults();
                    settings.setBool(buttonView.isChecked(), "KGNightMode");
                    settings.synchronize();
                    NotificationCenter.postNotification(PPNotifications.NightModeChange, null);
                    buttonView.setEnabled(true);
                }
            });
        }
        else
        {
            nightModeLabel.setVisibility(View.GONE);
            _nightModeSwitch.setVisibility(View.GONE);
        }

        // Reset button
        if (config.enableReset())
        {
            TextView resetTitle = (TextView) rootView.findViewById(R.id.reset_title);
            TextView resetCopy = (TextView) rootView.findViewById(R.id.reset_copy);
            Button resetButton = (Button) rootView.findViewById(R.id.reset_button);

            // The layout's button is removed and a theme-built button is inserted at the same
            // index, so it keeps its place among its siblings.
            ViewGroup parent = (ViewGroup)resetButton.getParent();
            int resetButtonIndex = parent.indexOfChild(resetButton);
            parent.removeViewAt(resetButtonIndex);

            resetTitle.setVisibility(View.VISIBLE);
            resetCopy.setVisibility(View.VISIBLE);
            resetButton = PPTheme.currentTheme().buttonWithName("Settings.ResetButton", new Rect(0,0, Theme.currentTheme().scaleToDisplaySize(150.0f), Theme.currentTheme().scaleToDisplaySize(39.0f)), PPTheme.currentTheme().colorForKey("PrimaryButton.BackgroundColor"));
            // The size is 150 by 39 scaled to the display, while the top margin of 20 is in raw
            // pixels.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)Theme.currentTheme().scaleToDisplaySize(150.0f), (int)Theme.currentTheme().scaleToDisplaySize(39.0f));
            params.setMargins(0, 20, 0, 0);
            resetButton.setLayoutParams(params);
            resetButton.setText(PPStringUtils.getLocalizedCharSequence("pugpig_button_reset", "Clear all app data"));
            resetButton.setVisibility(View.VISIBLE);
            parent.addView(resetButton, resetButtonIndex);

            resetTitle.setText(PPStringUtils.getLocalizedCharSequence("pugpig_title_reset", "Clear all app data"));
            resetCopy.setText(PPStringUtils.getLocalizedCharSequence("pugpig_copy_reset", "You can reset your app which will clear all your content and settings. You will need to re-download content."));
            resetButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    resetButtonPressed();
                }
            });
        }
        else
        {
            rootView.findViewById(R.id.reset_title).setVisibility(View.GONE);
            rootView.findViewById(R.id.reset_copy).setVisibility(View.GONE);
            rootView.findViewById(R.id.reset_button).setVisibility(View.GONE);
        }

        // More Help appears only when the slideshow_images array has entries. Its button is
        // swapped for a theme-built one in the same way as the reset button, at 130 by 39 scaled.
        TypedArray images = getResources().obtainTypedArray(R.array.slideshow_images);
        if(images != null && images.length() > 0)
        {
            // More help button
            Button moreHelp = (Button) rootView.findViewById(R.id.more_help);
            ViewGroup parent = (ViewGroup)moreHelp.getParent();
            int moreHelpIndex = parent.indexOfChild(moreHelp);
            parent.removeViewAt(moreHelpIndex);
            moreHelp = PPTheme.currentTheme().buttonWithName("Settings.SlideshowButton", new Rect(0,0, Theme.currentTheme().scaleToDisplaySize(130.0f), Theme.currentTheme().scaleToDisplaySize(39.0f)), PPTheme.currentTheme().colorForKey("PrimaryButton.BackgroundColor"));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)Theme.currentTheme().scaleToDisplaySize(130.0f), (int)Theme.currentTheme().scaleToDisplaySize(39.0f));
            params.setMargins(0, 20, 0, 0);
            moreHelp.setLayoutParams(params);
            moreHelp.setText(PPStringUtils.getLocalizedCharSequence("pugpig_button_more_help", "More Help"));
            moreHelp.setVisibility(View.VISIBLE);
            moreHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Application.context(), SlideshowActivity.class);
                    startActivity(intent);
                }
            });
            parent.addView(moreHelp, moreHelpIndex);
        }
        images.recycle();

        TextView feedbackCopy = (TextView) rootView.findViewById(R.id.feedback_copy);
        feedbackCopy.setText(PPStringUtils.getLocalizedCharSequence("pugpig_copy_feedback", ""));

        // Version info
        String version = "___versionName___";
        // If the package lookup fails, the placeholder set just above remains as the version text.
        try
        {
            PackageInfo pInfo = Application.context().getPackageManager().getPackageInfo(Application.context().getPackageName(), 0);
            version = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            Helper.Log("Could not get version info: %s", ex.getMessage());
        }
        // The second %s is empty when the config hides the Powered by line; otherwise it is a new
        // line followed by the library version string.
        String versionText = String.format("Version %s %s", version, PPConfig.sharedConfig().hidePoweredByPugpig() ? "" : "\nPowered by Pugpig v." + PPConfig.versionString());
        TextView versionView = (TextView) rootView.findViewById(R.id.version);
        versionView.setText(versionText);
        versionView.setAlpha(0.6f);

        return rootView;
    }

    private ViewGroup settingsPrivacyView(LayoutInflater inflater, ViewGroup container)
    {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.settings_privacy, container, false);

        TextView policyLabel = (TextView) rootView.findViewById(R.id.policy_label);
        // The policy label is hidden when the layout gives it no text, and the copy is hidden when
        // its localized string comes back empty.
        if(policyLabel.getText() == null || policyLabel.getText().equals(""))
            policyLabel.setVisibility(View.GONE);

        TextView policyCopy = (TextView) rootView.findViewById(R.id.policy_copy);
        policyCopy.setText(PPStringUtils.getLocalizedCharSequence("pugpig_copy_privacy", "Your policy goes here"));
        if(policyCopy.getText() == null || policyCopy.getText().equals(""))
            policyCopy.setVisibility(View.GONE);

        Dictionary analyticsSettings = PPConfig.sharedConfig().analyticsDictionary();
        // Analytics controls appear only when the config has at least one analytics key.
        if (analyticsSettings != null && analyticsSettings.allKeys().size() > 0)
        {
            TextView analyticsTitle = (TextView) rootView.findViewById(R.id.analytics_label);
            analyticsTitle.setVisibility(View.VISIBLE);
            CompoundButton analyticsToggle = (CompoundButton) rootView.findViewById(R.id.analytics_toggle);
            analyticsToggle.setVisibility(View.VISIBLE);
            // The toggle means opt out: it is checked when analytics is disabled, and its listener
            // passes the negated state to analyticsSwitched as the enabled value.
            analyticsToggle.setChecked(!KGAnalyticsManager.sharedInstance().isEnabled());

            analyticsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    analyticsSwitched(!isChecked);
                }
            });

            TextView analyticsCopy = (TextView) rootView.findViewById(R.id.analytics_copy);
            analyticsCopy.setText(PPStringUtils.getLocalizedCharSequence("pugpig_copy_analytics", "This app uses Google Analytics to gather anonymous usage data that helps us to improve our app. To opt out use the switch above. Please note you will need to restart the app for this change to take effect."));
            analyticsCopy.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    /**
     * Stores or applies the opt-in choice, then records it as an AnalyticsTracking event with an
     * Opted In or Opted Out state.
     */
    private void analyticsSwitched(boolean enabled)
    {
        // While the analytics manager is disabled, the choice is only saved under
        // KGAnalyticsManagerDisabled, where true means opted out; otherwise the manager itself is
        // switched.
        if (!PPAnalyticsManager.sharedInstance().isEnabled())
        {
            UserDefaults settings = new UserDefaults();
            settings.setBool(!enabled, "KGAnalyticsManagerDisabled");
            settings.synchronize();
        }
        else
            PPAnalyticsManager.sharedInstance().setEnabled(enabled);

        // Track it
        ArrayList<String> params = new ArrayList<String>();
        params.add(enabled ? "State:Opted In" : "State:Opted Out");
        PPAnalyticsManager.sharedInstance().trackCurrentScreenEvent("AnalyticsTracking", params);
    }

    /**
     * Invoked by name from the segmented control. It clears render state, stores the new size
     * under fontSize, reports it to one decimal place (for example '1.5') and posts
     * TextSizeChange.
     */
    private void textSizeChange(Object sender)
    {
        DocumentManager.sharedManager().clearRenderState();
        float textSize = textSizeForItem(textSize().selectedItem());
        UserDefaults settings = new UserDefaults();
        settings.setFloat(textSize, "fontSize");
        settings.synchronize();
        PPAnalyticsManager.sharedInstance().trackTextResize(String.format("%.1f", textSize));
        NotificationCenter.postNotification(PPNotifications.TextSizeChange, null);
    }

    /**
     * A stored 1.5 gives (1.5 - 1) * 2 = 1, the medium item. An unset value of 0 is treated as
     * 1.0, which gives item 0, and 3.0 would give 4, which is clamped to 2.
     */
    private int itemForCurrentTextSize()
    {
        // Convert sizes 1.0 to 2.0 into items 0 to 2
        float size = new UserDefaults().floatForKey("fontSize");
        if (size == 0.0)
            size = 1.0f;
        int item = (int)((size - 1.0f) * 2.0f);
        if (item < 0)
            item = 0;
        else if (item > 2)
            item = 2;
        return item;
    }

    /**
     * Inverse of itemForCurrentTextSize: items 0, 1 and 2 give sizes 1.0, 1.5 and 2.0.
     */
    private float textSizeForItem(int item)
    {
        return 0.5f * item + 1.0f;
    }

    private ViewGroup settingsWebView(LayoutInflater inflater, ViewGroup container, int index)
    {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.settings_webcontent, container, false);
        loadWebView(rootView, String.format("file:///android_asset/settings_%d.html", index));
        return rootView;
    }

    /**
     * Kept so cleanUpWebView can release it; it is non-null only while a web content screen has
     * been built.
     */
    private WebView webView;

    private void loadWebView(View rootView, String url)
    {
        webView = (WebView) rootView.findViewById(R.id.webView);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new WebViewClient()
        {
            // Returning true keeps a link out of this web view. http and https links open through
            // a chooser, mailto builds a send intent carrying only the address with an empty
            // subject and body, and tel opens the dialer. Any other scheme returns false and loads
            // inside the web view.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                Uri uri = Uri.parse(url);
                if (!uri.getScheme().equals("http") && !uri.getScheme().equals("https"))
                {
                    if(uri.getScheme().equals("mailto"))
                    {
                        MailTo mt = MailTo.parse(url);
                        Intent sendTo = new Intent(Intent.ACTION_SEND);

                        sendTo.putExtra(Intent.EXTRA_EMAIL, new String[] { mt.getTo() }); // email address
                        sendTo.putExtra(Intent.EXTRA_TEXT, ""); // email body
                        sendTo.putExtra(Intent.EXTRA_SUBJECT, ""); // email subject
                        sendTo.setType("message/rfc822");
                        startActivity(Intent.createChooser(sendTo, "Send a Message:"));
                    }
                    else if(uri.getScheme().equals("tel"))
                    {
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        callIntent.setData(Uri.parse(url));
                        view.getContext().startActivity(Intent.createChooser(callIntent, "Call number:"));
                    }
                    else
                        return false;
                }
                else
                {
                    view.getContext().startActivity(new Intent(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), "Open link:")));
                }
                return true;
            }
        });

        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        try
        {
            PPTheme theme = PPTheme.currentTheme();
            // A bad URL string makes new URL throw MalformedURLException; the catch below only
            // logs it, so the web view stays empty.
            URL baseURL = new URL(url);
            String baseURLString;
            // For file URLs on releases before Honeycomb the base becomes 'file:/' plus the path;
            // otherwise the URL string is used unchanged.
            if (baseURL == null)
                baseURLString = null;
            else if (baseURL.getProtocol().equals("file") && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
                baseURLString = "file:/" + baseURL.getFile();
            else
                baseURLString = baseURL.toString();
            // The page is read into a mutable builder so the style rule can be inserted in place.
            StringBuilder html = StringUtils.mutableStringWithContentsOfURL(baseURL);
            // If the file cannot be read, a small error page naming the URL is loaded instead.
            if (html != null)
            {
                // Add CSS styling in
                Matcher endHeadMatch = Pattern.compile("</head>", Pattern.CASE_INSENSITIVE).matcher(html);
                // Colors are masked to their low 24 bits, which drops alpha, so 0xFF336699 becomes
                // #336699. Only the first </head> gets the rule, and a page without one loads
                // unstyled.
                if (endHeadMatch.find())
                    html.insert(endHeadMatch.start(), String.format(
                            "<style> body { background: #%06X; color: #%06X; } a { color: #%06X; } </style>",
                            theme.settingsBackgroundColor() & 0x00FFFFFF,
                            theme.settingsTextColor() & 0x00FFFFFF,
                            theme.settingsLinkTextColor() & 0x00FFFFFF));
            }
            else
                html = new StringBuilder(String.format("<div style='background: #FFFFFF; color: #000000;'>Could not find file %s</div>", url));
            webView.loadDataWithBaseURL(baseURLString, html.toString(), null, null, null);
        }
        catch (MalformedURLException e)
        {
            Helper.Log("ERROR: Settings url malformed: %s", url);
        }
    }

    /**
     * Walks the tree recursively, applying theme colors and the settings font. EditText is tested
     * before TextView because every EditText is also a TextView, and Buttons are skipped so their
     * own theme styling stays.
     */
    private void styleSettingsElements(ViewGroup container)
    {
        TextView settingsTitle = (TextView) container.findViewById(R.id.settings_title);
        // Inside DetailActivity the screen's title view is hidden.
        if(getActivity() instanceof DetailActivity && settingsTitle != null)
            settingsTitle.setVisibility(View.GONE);

        PPTheme theme = PPTheme.currentTheme();
        container.setBackgroundColor(theme.settingsBackgroundColor());
        Font font = theme.fontForKey("Settings.Font");
        int childCount = container.getChildCount();
        for(int i=0; i<childCount; i++)
        {
            View child = container.getChildAt(i);
            if(child instanceof ViewGroup)
            {
                styleSettingsElements((ViewGroup) child);
            }
            else if (child instanceof EditText)
            {
                EditText label = (EditText) child;
                int style = label.getTypeface() != null ? label.getTypeface().getStyle() : Typeface.NORMAL;

                // Each view keeps its size relative to a 16 baseline. With 16 scaling to 32 px and
                // a 48 px field, the ratio is 1.5, so a theme font size of 20 gives 30 px; the
                // existing typeface style is carried over.
                float originalFontScale = label.getTextSize() / theme.scaleToDisplaySize(16.0f);
                label.setTypeface(font.typeface, style);
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size*originalFontScale);
                TransformationMethod transformMethod = label.getTransformationMethod();
                // Fields without a password transformation are forced to a single line.
                if(transformMethod == null || !(transformMethod instanceof PasswordTransformationMethod))
                    label.setSingleLine();
            }
            else if (child instanceof TextView && !(child instanceof Button))
            {
                TextView label = (TextView) child;
                int style = label.getTypeface() != null ? label.getTypeface().getStyle() : Typeface.NORMAL;
                // Only plain labels take the settings text and link colors; editable fields keep
                // their own colors.
                label.setTextColor(theme.settingsTextColor());
                label.setLinkTextColor(theme.settingsLinkTextColor());
                float originalFontScale = label.getTextSize() / theme.scaleToDisplaySize(16.0f);
                label.setTypeface(font.typeface, style);
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size*originalFontScale);
            }
        }
    }

    /**
     * Tries the focused view in this fragment's activity first. Only if that hid nothing does it
     * try the focused view of the top view controller, cast to an Activity.
     */
    private void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager)Application.context().getSystemService(Activity.INPUT_METHOD_SERVICE);
        boolean didHide = false;
        if(getActivity() != null)
        {
            View focusView = getActivity().getCurrentFocus();
            if(focusView != null)
                didHide = imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }
        if(!didHide && Application.topViewController() != null)
        {
            View focusView = ((Activity)Application.topViewController()).getCurrentFocus();
            if(focusView != null)
                imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        cleanUpWebView();
    }

    /**
     * Blanks the web view and detaches it before destroying it; removeAllViews clears every child
     * of the parent, not only the web view. Nulling the field turns later calls into no-ops.
     */
    private void cleanUpWebView()
    {
        if (webView != null)
        {
            webView.loadUrl("about:blank");
            ((ViewGroup) webView.getParent()).removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Confirmation dialog. Cancel does nothing; Yes closes settings and then calls the delegate's
     * reset by name after a 0.1 delay.
     */
    private void resetButtonPressed()
    {
        new AlertDialog.Builder(getActivity())
                .setTitle(PPStringUtils.getLocalizedCharSequence("pugpig_reset_alert_title", "Are you sure?"))
                .setMessage(PPStringUtils.getLocalizedCharSequence("pugpig_reset_alert_message", ""))
                .setNegativeButton(PPStringUtils.getLocalizedCharSequence("pugpig_button_cancel", "Cancel"), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    } // do nothing
                })
                .setPositiveButton(PPStringUtils.getLocalizedCharSequence("pugpig_reset_alert_confirm", "Yes"), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dismissSettings();
                        PPDispatchUtils.performNewSelectorAfterDelay((AppDelegate) Application.delegate(), "reset", null, 0.1f);
                    }
                })
                .create()
                .show();
    }

    /**
     * Chooses the localized key for the selected auth. With itemNumber 2 and key
     * 'pugpig_copy_existingsubscriber' it tries the '_3' key, falls back to the '_1' key if that
     * string is empty, and returns the bare key if both are empty. With itemNumber 0 the first try
     * is already '_1', so that fallback is skipped.
     */
    private String requestedKey(String key)
    {
        //If we've been asked for a dynamic number !=1 we check and return that dynamic value
        String iKey = String.format("%s_%d", key, itemNumber+1);
        CharSequence iMessage = PPStringUtils.getLocalizedCharSequence(iKey, "");
        if (iMessage != null && iMessage.length() > 0)
            key = iKey;
        else
        {
            if (itemNumber != 0)
            {
                //Else return the default page for 1 (_1)
                iKey = String.format("%s_1", key);
                iMessage = PPStringUtils.getLocalizedCharSequence(iKey, "");
                if (iMessage != null && iMessage.length() > 0)
                    key = iKey;
            }
        }
        return key;
    }
}
