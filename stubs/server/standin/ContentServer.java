// Stand-in for a publisher's content server (OPDS feed, editions, covers, promos): serves the
// files under stubs/content/ on 127.0.0.1. Test/development use only; not part of the app.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Serves the files of a folder (default stubs/content, or the system property
 * standin.content) by path: GET and HEAD, Content-Type by extension, Last-Modified with
 * If-Modified-Since (304), 404 for anything that is not a file there.
 */
public class ContentServer {

    public static final int DEFAULT_PORT = 8765;

    private final HttpServer server;
    private final File root;

    private ContentServer(HttpServer server, File root) {
        this.server = server;
        this.root = root;
    }

    /** Starts serving on 127.0.0.1:port (0 = any free port). */
    public static ContentServer start(int port) throws IOException {
        return start(port, new File(System.getProperty("standin.content", "stubs/content")));
    }

    /** Starts serving the folder on 127.0.0.1:port (0 = any free port). */
    public static ContentServer start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final ContentServer contentServer = new ContentServer(server, folder.getCanonicalFile());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                contentServer.serve(exchange);
            }
        });
        server.start();
        return contentServer;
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
            String method = exchange.getRequestMethod();
            if (!method.equals("GET") && !method.equals("HEAD")) {
                send(exchange, 405, "text/plain", "Method not allowed\n".getBytes("UTF-8"));
                return;
            }
            File file = fileForPath(exchange.getRequestURI());
            if (file == null) {
                send(exchange, 404, "text/plain", "Not found\n".getBytes("UTF-8"));
                return;
            }
            long modified = file.lastModified() / 1000 * 1000;
            exchange.getResponseHeaders().set("Last-Modified", httpDate(modified));
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
            if (since != null && parseHttpDate(since) >= modified) {
                exchange.sendResponseHeaders(304, -1);
                return;
            }
            send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
        } finally {
            exchange.close();
        }
    }

    /** The file a request path names, or null when it is not a file inside the folder. */
    private File fileForPath(URI uri) throws IOException {
        String path = uri.getPath();
        if (path == null || path.length() <= 1) {
            return null;
        }
        File file = new File(root, path.substring(1)).getCanonicalFile();
        return file.isFile() && file.getPath().startsWith(root.getPath() + File.separator) ? file : null;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.equals("package.xml")) return "application/pugpigpkg+xml";
        if (n.endsWith("feed.xml") || n.endsWith("sample.xml")) return "application/atom+xml; charset=utf-8";
        if (n.endsWith(".xml")) return "application/xml; charset=utf-8";
        if (n.endsWith(".html") || n.endsWith(".htm")) return "text/html; charset=utf-8";
        if (n.endsWith(".xhtml")) return "application/xhtml+xml; charset=utf-8";
        if (n.endsWith(".css")) return "text/css; charset=utf-8";
        if (n.endsWith(".js")) return "application/javascript; charset=utf-8";
        if (n.endsWith(".json")) return "application/json; charset=utf-8";
        if (n.endsWith(".appcache") || n.endsWith(".manifest")) return "text/cache-manifest; charset=utf-8";
        if (n.endsWith(".opf")) return "application/oebps-package+xml";
        if (n.endsWith(".ncx")) return "application/x-dtbncx+xml";
        if (n.endsWith(".epub")) return "application/epub+zip";
        if (n.endsWith(".zip")) return "application/zip";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".svg")) return "image/svg+xml";
        if (n.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    private static SimpleDateFormat httpDateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    private static String httpDate(long time) {
        return httpDateFormat().format(new Date(time));
    }

    private static long parseHttpDate(String value) {
        try {
            return httpDateFormat().parse(value).getTime();
        } catch (java.text.ParseException e) {
            return -1;
        }
    }

    /** Runs the server until the process is stopped: java standin.ContentServer [port]. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        ContentServer server = start(port);
        System.out.println("Serving " + server.root + " on http://127.0.0.1:" + server.port() + "/feed.xml");
    }
}
