/*
 * Signs a reader in to a publisher's service and keeps the result on the device.
 * loginWithSubscriberData checks the user ID and the network, POSTs the form on a worker thread,
 * and hands the outcome to finish, which runs on the main thread, stores the token and user info,
 * posts a login change and calls the handler. Every other query (hasPurchasedSubscription, the
 * document grants, userInfo) just reads the stored values, so a sign-in lasts across launches
 * until logout clears them. Stored values are keyed per provider, so several providers can be
 * signed in side by side.
 */
package com.altero.pugpig.net.auth;

import android.os.Handler;
import android.os.Looper;

import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.UserDefaults;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A publisher's sign-in, configured by one Config.plist "Authorisation" entry:
 * "Name", "URL" (the sign-in address), "User ID Parameter", "Password Parameter" and
 * "Parameter Formatting" ("userFlags:passwordFlags", flags P, A, C).
 * Signing in POSTs the form values to the URL; a 200 answer is JSON {"token": ..., "subscriber":
 * true|false, "message": optional, "userInfo": optional {scheme: [values]}}; 401 or 403 means the
 * credentials were refused. The token is kept in UserDefaults until logout.
 */
public class PPPugpigAuthorisation extends PugpigAuthorisation {

    /**
     * When userIDParameter is set, the subscriber data must hold a non-empty value under that key,
     * or login fails with a sign-in error before any request is sent.
     */
    public String userIDParameter;
    public String passwordParameter;
    public String parameterFormatting;

    private final String _name;
    private final String _url;
    /**
     * Set from the "message" of the last answer, whether it succeeded or failed; cleared when a
     * login starts and at logout.
     */
    private String _subscriptionMessage;

    PPPugpigAuthorisation(Dictionary config) {
        _name = config.stringForKey("Name");
        _url = config.stringForKey("URL");
        userIDParameter = config.stringForKey("User ID Parameter");
        passwordParameter = config.stringForKey("Password Parameter");
        parameterFormatting = config.stringForKey("Parameter Formatting");
    }

    /** The provider's name from its configuration (matched by AppDelegate.showAccountForProvider). */
    public String name() {
        return _name;
    }

    /**
     * Keys are namespaced by provider name, falling back to the URL, e.g. name "Mag" and what
     * "token" give "PPPugpigAuthorisation.Mag.token".
     */
    private String defaultsKey(String what) {
        return String.format("PPPugpigAuthorisation.%s.%s", _name != null ? _name : _url, what);
    }

    private String stored(String what) {
        // An empty stored string is treated as absent, so either a missing or an empty value reads
        // as null.
        String value = new UserDefaults().stringForKey(defaultsKey(what));
        return value == null || value.length() == 0 ? null : value;
    }

    private void store(String token, String userInfo) {
        UserDefaults defaults = new UserDefaults();
        defaults.setObject(token, defaultsKey("token"));
        // Token and user info are always written together, and logout writes nulls to both.
        defaults.setObject(userInfo, defaultsKey("userInfo"));
        defaults.synchronize();
    }

    @Override
    public boolean hasPurchasedSubscription() {
        // Signed in means a non-empty token is stored; nothing checks it against the server or for
        // expiry.
        return stored("token") != null;
    }

    @Override
    public boolean hasAuthorisationForDocument(Document doc) {
        // Every document is granted alike once signed in.
        return hasPurchasedSubscription();
    }

    @Override
    public void authoriseDocument(Document doc, RunnableWith<Boolean> done) {
        // Answers at once on the calling thread, without asking the service.
        done.run(hasPurchasedSubscription());
    }

    /** The message of the service's last answer, or null. */
    public String subscriptionMessage() {
        return _subscriptionMessage;
    }

    /** What the service said about the signed-in reader: scheme -> ArrayList of Strings, or null. */
    Dictionary userInfo() {
        // User info is read only while a token is stored, so values left from an earlier sign-in
        // are ignored.
        String json = hasPurchasedSubscription() ? stored("userInfo") : null;
        if (json == null) {
            return null;
        }
        Dictionary info = new Dictionary();
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONArray array = object.optJSONArray(key);
                ArrayList<String> values = new ArrayList<String>();
                if (array == null) {
                    // A value that is not an array becomes a one-element list:
                    // {"a":"x","b":["y","z"]} gives a=[x] and b=[y,z].
                    values.add(object.optString(key));
                } else {
                    for (int i = 0; i < array.length(); i++) {
                        values.add(array.optString(i));
                    }
                }
                info.setObject(values, key);
            }
        } catch (JSONException e) {
            // Stored JSON that does not parse gives null rather than a partial dictionary.
            return null;
        }
        return info;
    }

    @Override
    public void logout() {
        // Only when signed in, so a second logout posts no further change.
        if (hasPurchasedSubscription()) {
            store(null, null);
            _subscriptionMessage = null;
            postChange(ChangeType.logout, _name, null);
        }
    }

    @Override
    public void loginWithSubscriberData(final Dictionary data, final PugpigAuthorisationLoginCompletionHandler handler) {
        final Handler main = new Handler(Looper.getMainLooper());
        _subscriptionMessage = null;
        String userID = userIDParameter == null ? null : data.stringForKey(userIDParameter);
        // The user-ID check comes before the network check; in both cases finish still posts to
        // the main thread, so the handler runs later and never inside this call.
        if (userIDParameter != null && (userID == null || userID.length() == 0)) {
            finish(main, handler, null, new AuthError(AuthError.SIGN_IN, null));
        } else if (!NetworkReachability.isNetworkReachable()) {
            finish(main, handler, null, new AuthError(AuthError.NO_INTERNET, null));
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    JSONObject answer = null;
                    AuthError error = null;
                    try {
                        answer = post(data);
                        // post always adds "status", so this does not throw. The checks run in
                        // order: 401/403 are refused credentials, another non-200 code is unknown
                        // (e.g. "HTTP 500" when there is no message), then a non-subscriber is
                        // expired even if a token came, then a missing token.
                        int status = answer.getInt("status");
                        if (status == 401 || status == 403) {
                            error = new AuthError(AuthError.SIGN_IN, null);
                        } else if (status != 200) {
                            error = new AuthError(AuthError.UNKNOWN, answer.optString("message", "HTTP " + status));
                        } else if (!answer.optBoolean("subscriber", false)) {
                            error = new AuthError(AuthError.SUBSCRIPTION_EXPIRED, null);
                        } else if (answer.optString("token", "").length() == 0) {
                            error = new AuthError(AuthError.UNKNOWN, "No token in the answer");
                        }
                    } catch (IOException e) {
                        error = new AuthError(AuthError.NETWORK_FAILURE, null);
                    } catch (JSONException e) {
                        // Thrown when a body starting with "{" does not parse; connection and read
                        // failures land in the IOException case above, where answer stays null.
                        error = new AuthError(AuthError.UNKNOWN, e.getMessage());
                    }
                    // The answer goes along even with an error, so its message is still recorded.
                    finish(main, handler, answer, error);
                }
            }, "PPPugpigAuthorisation").start();
        }
    }

    /** On the main thread: keeps a granted sign-in, notes the message and tells the handler. */
    private void finish(Handler main, final PugpigAuthorisationLoginCompletionHandler handler, final JSONObject answer, final AuthError error) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (answer != null && answer.has("message")) {
                    _subscriptionMessage = answer.optString("message");
                }
                // The token is stored before the login change is posted, so listeners already see
                // hasPurchasedSubscription true.
                if (error == null) {
                    JSONObject info = answer.optJSONObject("userInfo");
                    store(answer.optString("token"), info == null ? null : info.toString());
                    postChange(ChangeType.login, _name, null);
                }
                if (handler != null) {
                    handler.run(error);
                }
            }
        });
    }

    /** POSTs the form; the answer's JSON body (or {}) with the HTTP status added as "status". */
    private JSONObject post(Dictionary data) throws IOException, JSONException {
        // Every key of the data is sent URL-encoded, e.g. {"email":"a b","pw":"x&y"} gives
        // email=a+b&pw=x%26y; a null value is sent empty.
        StringBuilder form = new StringBuilder();
        for (Object key : data.allKeys()) {
            Object value = data.objectForKey((String) key);
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode((String) key, "UTF-8")).append('=')
                .append(URLEncoder.encode(value == null ? "" : value.toString(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(_url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            int status = connection.getResponseCode();
            // From 400 up the body comes from the error stream, which may be null; it is then read
            // as empty.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? "" : read(in).trim();
            // A body that is not a JSON object, such as an HTML error page, gives an empty object,
            // so the status alone decides the outcome.
            JSONObject answer = body.startsWith("{") ? new JSONObject(body) : new JSONObject();
            answer.put("status", status);
            return answer;
        } finally {
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        // The whole body is collected before decoding, so multi-byte UTF-8 characters split across
        // buffer reads stay intact.
        return bytes.toString("UTF-8");
    }
}
