package host;

import android.app.Activity;
import android.content.Context;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.ContentServer;
import standin.ParseServer;
import standin.SignInServer;

/**
 * The app's host for README's start command (left out of the test command): starts the stand-in
 * content and sign-in servers and the Parse service (stubs/server/parse.sh), launches the
 * manifest's MAIN/LAUNCHER activity under the manifest's application class on a phone-sized
 * screen, runs the main looper until the screen settles, prints the texts on the screen and writes
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-port-hdpi")
public class StartApp {

    private static ParseServer parse;

    /** Before Robolectric creates the application, whose onCreate subscribes to push. */
    @BeforeClass
    public static void startParse() throws Exception {
        parse = ParseServer.start();
    }

    @AfterClass
    public static void stopParse() throws Exception {
        parse.stop();
    }

    @Test
    public void start() throws Exception {
        ContentServer server = ContentServer.start(ContentServer.DEFAULT_PORT);
        SignInServer signIn = SignInServer.start(SignInServer.DEFAULT_PORT);
        try {
            AppHost host = new AppHost();
            Context app = RuntimeEnvironment.getApplication();
            // The class is resolved from the manifest's MAIN/LAUNCHER entry, as the launcher does.
            String launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName();
            host.launch(Class.forName(launcher).asSubclass(Activity.class));
            // The seconds system property defaults to 15, giving 30 steps of half a second.
            double seconds = Double.parseDouble(System.getProperty("seconds", "15"));
            String shown = "";
            for (int i = 0; i < seconds * 2; i++) {
                host.run(0.5);
                String screen = host.top().getClass().getSimpleName() + " " + host.texts();
                // Printed only when the screen class or its texts change, so a settled screen
                // prints once.
                if (!screen.equals(shown)) {
                    System.out.println("Screen: " + screen);
                    shown = screen;
                }
            }
            System.out.println("Back stack, bottom to top:");
            for (android.app.Activity screen : host.screens()) {
                System.out.println("  " + screen.getClass().getSimpleName() + " " + AppHost.texts(screen));
            }
            host.writeScreen("target/screen.png");
            System.out.println("Picture of the screen: target/screen.png");
        } finally {
            // In finally, so both ports are freed even if the launch or the screenshot fails.
            signIn.stop();
            server.stop();
        }
    }
}
