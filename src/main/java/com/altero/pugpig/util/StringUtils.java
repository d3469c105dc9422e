package com.altero.pugpig.util;

import android.text.Html;

import com.altero.pugpig.ui.Font;
import com.altero.pugpig.ui.Label;
import com.altero.pugpig.ui.Size;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers (paths, numbers, text from URLs, localisation, measuring).
 */
public class StringUtils {

    private static final Pattern LEADING_INTEGER = Pattern.compile("^\\s*([+-]?\\d+)");
    private static final Pattern LEADING_FLOAT = Pattern.compile("^\\s*([+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?)");

    /**
     * Joins a path and a component with exactly one "/" between them.
     */
    public static String stringByAppendingPathComponent(String path, String component) {
        if (path == null || path.length() == 0) {
            return component;
        }
        if (component == null || component.length() == 0) {
            return path;
        }
        String head = path;
        // The loop stops at one character, so a path of "/" stays "/" and "/" with "a" gives "/a".
        // For example, "dir//" with "/x" gives "dir/x".
        while (head.length() > 1 && head.endsWith("/")) {
            head = head.substring(0, head.length() - 1);
        }
        String tail = component;
        while (tail.startsWith("/")) {
            tail = tail.substring(1);
        }
        // Here head ends with "/" only when it is the root "/".
        return head.endsWith("/") ? head + tail : head + "/" + tail;
    }

    /**
     * "x" and "plist" give "x.plist".
     */
    public static String stringByAppendingPathExtension(String path, String extension) {
        String head = path;
        // Trailing slashes go before the dot: "dir/" with "plist" gives "dir.plist".
        while (head.length() > 1 && head.endsWith("/")) {
            head = head.substring(0, head.length() - 1);
        }
        return head + "." + extension;
    }

    /**
     * Escapes the text for use inside a JavaScript string literal (either quote).
     */
    public static String stringAsJavascriptEscapedString(String string) {
        if (string == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(string.length() + 16);
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '\b': sb.append("\\b"); break;
                case '\f': sb.append("\\f"); break;
                // '<' becomes \x3C, so a "</script>" in the text cannot end an enclosing HTML
                // script element.
                case '<': sb.append("\\x3C"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    /**
     * The UTF-8 text at the URL (app assets for file:///android_asset/...), or null.
     */
    public static String stringWithContentsOfURL(URL url) {
        byte[] data = DataUtils.dataWithContentsOfURL(url);
        return data == null ? null : new String(data, StandardCharsets.UTF_8);
    }

    /**
     * As stringWithContentsOfURL, in a StringBuilder; null when unreadable.
     */
    public static StringBuilder mutableStringWithContentsOfURL(URL url) {
        String s = stringWithContentsOfURL(url);
        return s == null ? null : new StringBuilder(s);
    }

    /**
     * The integer at the start of the string (after white space); 0 when there is none.
     */
    public static int stringIntegerValue(String string) {
        if (string == null) {
            return 0;
        }
        Matcher m = LEADING_INTEGER.matcher(string);
        if (!m.find()) {
            return 0;
        }
        String digits = m.group(1);
        try {
            // The regex only lets digits through, so the parse can fail only on overflow.
            return Integer.parseInt(digits.startsWith("+") ? digits.substring(1) : digits);
        } catch (NumberFormatException e) {
            // Overflow clamps: "99999999999" gives Integer.MAX_VALUE, and "-99999999999" gives
            // Integer.MIN_VALUE.
            return digits.startsWith("-") ? Integer.MIN_VALUE : Integer.MAX_VALUE;
        }
    }

    /**
     * The number at the start of the string (after white space); 0 when there is none.
     */
    public static float stringFloatValue(String string) {
        if (string == null) {
            return 0f;
        }
        Matcher m = LEADING_FLOAT.matcher(string);
        if (!m.find()) {
            return 0f;
        }
        try {
            // Only the leading match is parsed: "1.5e3px" gives 1500, "3." gives 3, and ".5" gives
            // 0.5.
            return Float.parseFloat(m.group(1));
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    /**
     * Runs of white space become one space, and leading and trailing white space is removed.
     */
    public static String stringWithNormalisedWhitespace(String string) {
        if (string == null) {
            return null;
        }
        // Java's \s does not match the no-break space U+00A0, so it is listed on its own.
        return string.replaceAll("[\\s\\u00A0]+", " ").trim();
    }

    /**
     * The readable text of an HTML document: no head, scripts, styles, comments or tags; entities
     * decoded. "" for null.
     */
    public static String htmlToPlainText(String html) {
        if (html == null) {
            return "";
        }
        // Comments go first, so a commented-out tag cannot open or close a removed span. The \1
        // backreference makes each span end at the same tag name, so head, script and style text
        // never reaches the output.
        String body = html.replaceAll("(?is)<!--.*?-->", " ")
                .replaceAll("(?is)<(head|script|style)\\b.*?</\\1\\s*>", " ");
        String text = Html.fromHtml(body).toString();
        // Html.fromHtml puts U+FFFC where images were. Any run of lines that holds a blank line
        // becomes exactly one blank line, and single line breaks are kept.
        return text.replace('\uFFFC', ' ').replaceAll("[ \\t\\u00A0]+", " ")
                .replaceAll(" *\\n[ \\n]*\\n *", "\n\n").trim();
    }

    /**
     * See PPStringUtils.getLocalizedString.
     */
    public static String getLocalizedString(String key, String def) {
        return PPStringUtils.getLocalizedString(key, def);
    }

    /**
     * See PPStringUtils.stringSizeWithFont.
     */
    public static Size stringSizeWithFont(CharSequence text, Font font, Size max) {
        return PPStringUtils.stringSizeWithFont(text, font, max);
    }

    /**
     * See PPStringUtils.stringSizeWithLabel.
     */
    public static Size stringSizeWithLabel(CharSequence text, Label label, Size constraint) {
        return PPStringUtils.stringSizeWithLabel(text, label, constraint);
    }
}
