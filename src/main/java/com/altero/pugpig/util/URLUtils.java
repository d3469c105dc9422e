package com.altero.pugpig.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;

public class URLUtils {

    /**
     * Parses the URL; null when the string is null or not a URL. A scheme with no registered
     * handler (for example pugpig: before the handlers are installed) still parses; such a URL
     * cannot be opened.
     */
    public static URL URLWithString(String string) {
        return URLWithString(string, null);
    }

    /**
     * Resolves the string against base (when not null); null when it is not a URL.
     */
    public static URL URLWithString(String string, URL base) {
        if (string == null) {
            return null;
        }
        try {
            return new URL(base, string);
        } catch (MalformedURLException e) {
            String message = e.getMessage();
            // Only the "unknown protocol" failure is retried, and it is recognised by the
            // exception's message text. The retry parses the string alone: base is not used.
            if (message == null || !message.startsWith("unknown protocol")) {
                return null;
            }
            try {
                return new URL(null, string, UNOPENABLE);
            } catch (MalformedURLException e2) {
                return null;
            }
        }
    }

    /**
     * The URL's query parameters, names and values decoded; empty when there is no query. A name
     * without "=" gets an empty value.
     */
    public static Dictionary URLQueryParameters(URL url) {
        Dictionary params = new Dictionary();
        String query = url == null ? null : url.getQuery();
        if (query == null || query.length() == 0) {
            return params;
        }
        // Empty pairs, as in "a=1&&b=2", are skipped.
        for (String pair : query.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            // Names are decoded as well as values: "a+b=c%20d" gives the name "a b" and the value
            // "c d".
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            params.setObject(value, name);
        }
        return params;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // A bad escape such as "%zz" keeps the raw text instead of dropping the parameter.
            return s;
        }
    }

    private static final URLStreamHandler UNOPENABLE = new URLStreamHandler() {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            // A URL built with this handler parses, but opening it always fails with an
            // IOException naming its scheme.
            throw new IOException("No handler for " + u.getProtocol());
        }
    };
}
