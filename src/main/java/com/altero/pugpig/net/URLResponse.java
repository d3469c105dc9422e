package com.altero.pugpig.net;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * What a server answered: the final URL (after redirects), the status code and the header fields.
 */
public class URLResponse {

    private URL url;
    private int statusCode;
    /**
     * Case-insensitive, so lookups work whatever spelling the server used for field names.
     */
    private final TreeMap<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    URLResponse() {
    }

    /** Takes the URL, status and header fields of an answered connection. */
    void setConnection(URLConnection connection) {
        url = connection.getURL();
        try {
            // Non-HTTP connections count as 200. A failure while reading the status gives -1.
            statusCode = connection instanceof HttpURLConnection ? ((HttpURLConnection) connection).getResponseCode() : 200;
        } catch (java.io.IOException e) {
            statusCode = -1;
        }
        // The null key (HttpURLConnection's status line) is skipped. Only the first value of a
        // repeated field is kept.
        for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
            if (field.getKey() != null && field.getValue() != null && !field.getValue().isEmpty()) {
                headers.put(field.getKey(), field.getValue().get(0));
            }
        }
    }

    /** The URL the data finally came from, or null when there was no answer. */
    public URL URL() {
        return url;
    }

    /** The HTTP status code (200 for non-HTTP URLs, 0 before an answer, -1 when unreadable). */
    int statusCode() {
        return statusCode;
    }

    /** A header field of the answer, or null. */
    String valueForHTTPHeaderField(String name) {
        return headers.get(name);
    }

    /** A date header field (e.g. Last-Modified, Expires), or null when absent or unparsable. */
    Date dateForHTTPHeaderField(String name) {
        String value = headers.get(name);
        if (value == null) {
            return null;
        }
        // This is the RFC 1123 form. A new format is built per call because SimpleDateFormat is
        // not thread-safe. Older HTTP date forms give null.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            return format.parse(value);
        } catch (ParseException e) {
            return null;
        }
    }
}
