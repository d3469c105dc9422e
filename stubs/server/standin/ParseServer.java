// Not a stand-in: starts and stops the real Parse service on this machine (parse-server from the
// npm registry, with its PostgreSQL) through stubs/server/parse.sh. Test/development use only.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** The Parse service at http://127.0.0.1:1337/parse while started; run from the project folder. */
public final class ParseServer {

    /** The master key parse.sh gives the service, to read back what the app stored. */
    public static final String MASTER_KEY = "stoke-sentinel-master";

    private ParseServer() {
    }

    /** Starts the service and returns once it answers; fails with the script's words if it cannot. */
    public static ParseServer start() throws IOException, InterruptedException {
        run("start");
        return new ParseServer();
    }

    public void stop() throws IOException, InterruptedException {
        run("stop");
    }

    private static void run(String command) throws IOException, InterruptedException {
        Process script = new ProcessBuilder("bash", "stubs/server/parse.sh", command).redirectErrorStream(true).start();
        String said = new String(script.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (script.waitFor() != 0) {
            throw new IOException("stubs/server/parse.sh " + command + ": " + said);
        }
    }
}
