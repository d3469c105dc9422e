package host;

import com.altero.pugpig.products.StartViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.ContentServer;
import standin.ParseServer;

/**
 * The app's host for README's start command (left out of the test command): starts the stand-in
 * content server, launches the manifest's MAIN/LAUNCHER activity under the manifest's application
 * class, runs the main looper until the screen settles, prints the texts on the screen and writes
 * target/screen.png, with the Parse service (stubs/server/parse.sh) running meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ContentServer server = ContentServer.start(ContentServer.DEFAULT_PORT);
        ParseServer parse = ParseServer.start();
        try {
            AppHost host = new AppHost();
            host.launch(StartViewController.class);
            double seconds = Double.parseDouble(System.getProperty("seconds", "15"));
            String shown = "";
            for (int i = 0; i < seconds * 2; i++) {
                host.run(0.5);
                String screen = host.top().getClass().getSimpleName() + " " + host.texts();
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
            server.stop();
            parse.stop();
        }
    }
}
