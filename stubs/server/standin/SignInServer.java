// Stand-in for a publisher's sign-in service (subscriber accounts): signs in the users listed in
// stubs/signin/users.properties on 127.0.0.1, as subscribers or with a lapsed subscription as
// listed, and refuses everyone else. Test/development use only; not part of the app.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * POST /signin with a form body (application/x-www-form-urlencoded) holding "username" and
 * "password". A listed user with the right password gets 200 and
 * {"token":"...","subscriber":true,"userInfo":{"http://schema.pugpig.com/user":["<user>"]}},
 * with "subscriber":false when the file lists the user's subscription as lapsed;
 * any other user, an empty user or a wrong password gets 401 {"error":"invalid credentials"}.
 * Other paths give 404, other methods 405.
 */
public class SignInServer {

    public static final int DEFAULT_PORT = 8766;
    public static final String SIGN_IN_PATH = "/signin";

    private final HttpServer server;
    private final Properties users;
    private final SecureRandom random = new SecureRandom();

    private SignInServer(HttpServer server, Properties users) {
        this.server = server;
        this.users = users;
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with stubs/signin/users.properties. */
    public static SignInServer start(int port) throws IOException {
        return start(port, new File(System.getProperty("standin.users", "stubs/signin/users.properties")));
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with the accounts of a user=password,current|lapsed file. */
    public static SignInServer start(int port, File usersFile) throws IOException {
        Properties users = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(usersFile), StandardCharsets.UTF_8)) {
            users.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final SignInServer signIn = new SignInServer(server, users);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                signIn.serve(exchange);
            }
        });
        server.start();
        return signIn;
    }

    /** The port served. */
    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            if (!SIGN_IN_PATH.equals(exchange.getRequestURI().getPath())) {
                send(exchange, 404, "{\"error\":\"not found\"}");
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Allow", "POST");
                send(exchange, 405, "{\"error\":\"method not allowed\"}");
            } else {
                Map<String, String> form = parseForm(readBody(exchange.getRequestBody()));
                String user = form.get("username");
                String password = form.get("password");
                String[] account = user == null || !users.containsKey(user) ? null : users.getProperty(user).split(",");
                if (account != null && account[0].equals(password)) {
                    send(exchange, 200, String.format(
                            "{\"token\":\"%s\",\"subscriber\":%b,\"userInfo\":{\"http://schema.pugpig.com/user\":[\"%s\"]}}",
                            newToken(), account.length > 1 && account[1].equals("current"), jsonEscape(user)));
                } else {
                    send(exchange, 401, "{\"error\":\"invalid credentials\"}");
                }
            }
        } finally {
            exchange.close();
        }
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b & 0xff));
        }
        return token.toString();
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }

    private static String jsonEscape(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Runs the server until the process is stopped; optional argument: the port. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        SignInServer server = start(port);
        System.out.println("Sign-in stand-in on http://127.0.0.1:" + server.port() + SIGN_IN_PATH);
    }
}
