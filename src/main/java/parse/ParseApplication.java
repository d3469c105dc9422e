package parse;

import android.app.Application;

import com.parse.Parse;
import com.parse.ParsePush;

/**
 * Initializes Parse once per process before any component runs, then subscribes this install to
 * the "default" push channel.
 */
public class ParseApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Parse.initialize(getApplicationContext(), "YOUR_PARSE_APPLICATION_ID", "YOUR_PARSE_CLIENT_KEY");
        ParsePush.subscribeInBackground("default");
    }
}
