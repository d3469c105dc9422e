package parse;

import android.app.Application;

import com.altero.pugpig.products.lib.R;
import com.parse.Parse;
import com.parse.ParsePush;

/**
 * Initializes Parse once per process before any component runs, then subscribes this install to
 * the "default" push channel. The push service's address is the parse_server_url setting.
 */
public class ParseApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Parse.initialize(new Parse.Configuration.Builder(getApplicationContext())
                .applicationId("YOUR_PARSE_APPLICATION_ID")
                .clientKey("YOUR_PARSE_CLIENT_KEY")
                .server(getString(R.string.parse_server_url))
                .build());
        ParsePush.subscribeInBackground("default");
    }
}
