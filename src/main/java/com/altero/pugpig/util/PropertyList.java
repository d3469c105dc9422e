/*
 * Reads and writes XML property lists. On reading, bytes from a URL, a file or an array are parsed
 * into a DOM by withData, and parseValue maps each element to a Java value recursively. On
 * writing, appendValue builds the whole document in a StringBuilder before any file is touched,
 * and writeToFile writes it to a temporary file and renames that over the target. Both directions
 * share one UTC date format, which dateFormat builds anew on each call.
 */
package com.altero.pugpig.util;

import android.util.Base64;
import android.util.Log;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * XML property lists: dict = Dictionary, array = ArrayList, string = String, integer = Integer
 * (Long when too big), real = Float, true/false = Boolean, date = Date (ISO 8601, UTC),
 * data = byte[] (base64).
 */
public class PropertyList {

    /**
     * The property list at the URL (see DataUtils.dataWithContentsOfURL for the URLs read), or null
     * when it is missing or cannot be parsed.
     */
    public static Object withContentsOfURL(URL url) {
        return withData(DataUtils.dataWithContentsOfURL(url));
    }

    /**
     * The property list in the file, or null when it is missing or cannot be parsed.
     */
    public static Object withContentsOfFile(String path) {
        // Checking for the file first makes a missing path give null without trying a read.
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        try {
            // Going through a file URL lets file reads share the URL reader. A
            // MalformedURLException from toURL is an IOException and gives null.
            return withContentsOfURL(new File(path).toURI().toURL());
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Parses property list XML; null when the data is null or not a property list.
     */
    public static Object withData(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Property lists declare a DOCTYPE; with validation off, the DTD is not needed to
            // parse them.
            factory.setValidating(false);
            factory.setNamespaceAware(false);
            try {
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (Exception e) {
                // parsers without this feature do not load the DTD anyway
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Never fetch the plist DTD.
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    // Every external entity resolves to empty text, so parsing needs no network
                    // and never depends on the DTD's URL.
                    return new InputSource(new StringReader(""));
                }
            });
            Document doc = builder.parse(new ByteArrayInputStream(data));
            Element root = doc.getDocumentElement();
            // The root may be a plist wrapper or a bare value. For a wrapper, its first child
            // element is used and the whitespace text nodes are skipped. An empty plist gives
            // null.
            Element value = root;
            if ("plist".equals(root.getNodeName())) {
                value = firstElement(root.getFirstChild());
            }
            return value == null ? null : parseValue(value);
        } catch (Exception e) {
            Log.w(Helper.TAG, "Property list not readable: " + e);
            return null;
        }
    }

    /**
     * Writes the object as an XML property list file, creating missing parent directories.
     * Values of other types are left out. False on failure.
     */
    public static boolean writeToFile(Object plist, String path) {
        if (plist == null || path == null) {
            return false;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
        sb.append("<plist version=\"1.0\">\n");
        // An unsupported root type returns false before any directory or file is created.
        if (!appendValue(sb, plist, 0)) {
            return false;
        }
        sb.append("</plist>\n");

        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        // Writing to a side file means a failed write leaves any existing file at the path as it
        // was.
        File tmp = new File(path + ".tmp");
        Writer w = null;
        try {
            w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8);
            w.write(sb.toString());
            // Closing before the rename makes sure all text is on disk first. Clearing w stops the
            // finally block from closing it a second time.
            w.close();
            w = null;
            // renameTo can fail when the target already exists, so the target is deleted and the
            // rename tried once more. If that also fails, the result is false.
            if (!tmp.renameTo(file)) {
                file.delete();
                if (!tmp.renameTo(file)) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            Log.w(Helper.TAG, "Cannot write " + path + ": " + e);
            return false;
        } finally {
            DataUtils.close(w);
            // After a successful rename the temporary file no longer exists, so this only removes
            // what a failed write left behind.
            tmp.delete();
        }
    }

    // ----- reading -----

    private static Element firstElement(Node node) {
        // Starts at node itself and skips text and comment nodes, returning the first element
        // among it and its following siblings.
        for (Node n = node; n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Object parseValue(Element e) {
        String tag = e.getNodeName();
        switch (tag) {
            case "dict": {
                Dictionary d = new Dictionary();
                String key = null;
                // A key is remembered until the next element that is not a key, which becomes its
                // value. A key followed by another key is replaced, and a value with no key before
                // it is dropped. For example, <key>a</key><key>b</key><integer>1</integer> gives
                // only b = 1.
                for (Element c = firstElement(e.getFirstChild()); c != null; c = firstElement(c.getNextSibling())) {
                    if ("key".equals(c.getNodeName())) {
                        key = c.getTextContent();
                    } else if (key != null) {
                        d.setObject(parseValue(c), key);
                        key = null;
                    }
                }
                return d;
            }
            case "array": {
                ArrayList<Object> list = new ArrayList<Object>();
                for (Element c = firstElement(e.getFirstChild()); c != null; c = firstElement(c.getNextSibling())) {
                    list.add(parseValue(c));
                }
                return list;
            }
            case "string":
            // A key element found outside a dict reads as a plain string.
            case "key":
                return e.getTextContent();
            case "integer": {
                String s = e.getTextContent().trim();
                // Text that is not a whole number throws NumberFormatException, which withData
                // catches. A value such as 3000000000 is outside the int range and stays Long.
                long l = Long.parseLong(s);
                if (l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE) {
                    return (int) l;
                }
                return l;
            }
            case "real":
                // Reals are read as Float, so precision is limited to float. A double written by
                // appendValue can come back slightly different.
                return Float.parseFloat(e.getTextContent().trim());
            case "true":
                return Boolean.TRUE;
            case "false":
                return Boolean.FALSE;
            case "date":
                try {
                    // The format needs a literal trailing Z. A date that does not parse becomes
                    // null instead of failing the whole list.
                    return dateFormat().parse(e.getTextContent().trim());
                } catch (ParseException x) {
                    return null;
                }
            case "data":
                // Invalid base64 throws IllegalArgumentException, which withData catches.
                return Base64.decode(e.getTextContent(), Base64.DEFAULT);
            default:
                // Unknown tags read as null.
                return null;
        }
    }

    // ----- writing -----

    private static boolean appendValue(StringBuilder sb, Object value, int depth) {
        if (value instanceof Dictionary) {
            // The Dictionary is swapped for the Map that map() returns, so the Map branch below
            // writes it.
            value = ((Dictionary) value).map();
        }
        if (value instanceof Map) {
            indent(sb, depth).append("<dict>\n");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Entries with a null key or an unsupported value are skipped. isPlistValue logs
                // unsupported values but not nulls.
                if (entry.getKey() == null || !isPlistValue(entry.getValue())) {
                    continue;
                }
                indent(sb, depth + 1).append("<key>").append(escape(entry.getKey().toString())).append("</key>\n");
                // The result is not checked here because isPlistValue has already accepted the
                // value.
                appendValue(sb, entry.getValue(), depth + 1);
            }
            indent(sb, depth).append("</dict>\n");
        } else if (value instanceof List) {
            indent(sb, depth).append("<array>\n");
            for (Object o : (List<?>) value) {
                if (isPlistValue(o)) {
                    appendValue(sb, o, depth + 1);
                }
            }
            indent(sb, depth).append("</array>\n");
        } else if (value instanceof String) {
            indent(sb, depth).append("<string>").append(escape((String) value)).append("</string>\n");
        } else if (value instanceof Boolean) {
            indent(sb, depth).append((Boolean) value ? "<true/>\n" : "<false/>\n");
        } else if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            indent(sb, depth).append("<integer>").append(value).append("</integer>\n");
        } else if (value instanceof Number) {
            indent(sb, depth).append("<real>").append(value).append("</real>\n");
        } else if (value instanceof Date) {
            // The same pattern as parsing is used, so milliseconds are dropped: 12:00:00.750 UTC
            // is written as 12:00:00Z.
            indent(sb, depth).append("<date>").append(dateFormat().format((Date) value)).append("</date>\n");
        } else if (value instanceof byte[]) {
            // NO_WRAP writes the base64 on a single line.
            indent(sb, depth).append("<data>").append(Base64.encodeToString((byte[]) value, Base64.NO_WRAP)).append("</data>\n");
        } else {
            return false;
        }
        return true;
    }

    /**
     * Any Number passes this check, so every Number reaches a branch in appendValue.
     */
    private static boolean isPlistValue(Object o) {
        boolean ok = o instanceof Dictionary || o instanceof Map || o instanceof List || o instanceof String
                || o instanceof Boolean || o instanceof Number || o instanceof Date || o instanceof byte[];
        if (!ok && o != null) {
            Log.w(Helper.TAG, "Not a property list value, left out: " + o.getClass().getName());
        }
        return ok;
    }

    private static StringBuilder indent(StringBuilder sb, int depth) {
        for (int i = 0; i < depth; i++) {
            sb.append('\t');
        }
        return sb;
    }

    /**
     * Only &, < and > are escaped, which is enough for element text. Quotes are left alone because
     * no attributes are written from values.
     */
    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static SimpleDateFormat dateFormat() {
        // A new instance is built on each call, because SimpleDateFormat keeps mutable state and
        // is not safe to share across threads.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }
}
