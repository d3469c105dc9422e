package com.altero.pugpig.util;

import android.graphics.Color;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.ui.PagedDocControl;

import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A search for a term through the text of a document's pages, without regard to case. Pages are
 * read (and their tags stripped) one at a time as results are asked for, on the calling thread.
 * Results come in page order: nextSearchResult and previousSearchResult step through them.
 */
public class Search {

    /**
     * Removes elements a reader never sees, and comments, before tags are stripped. (?s) lets them
     * span lines, and \1 matches the same closing tag.
     */
    private static final Pattern HIDDEN = Pattern.compile("(?is)<(script|style|head|title)\\b.*?</\\1\\s*>|<!--.*?-->");
    /**
     * Each tag becomes a space so words on either side do not run together.
     */
    private static final Pattern TAG = Pattern.compile("(?s)<[^>]*>");
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");
    private static final Pattern SPACE = Pattern.compile("\\s+");
    /**
     * Characters of context on each side of a match in a snippet.
     */
    private static final int SNIPPET_CONTEXT = 40;

    private String searchTerm;
    private DocumentDataSource dataSource;
    private final ArrayList<SearchResult> results = new ArrayList<SearchResult>();
    /** The next page to read, and the index in results of the last result handed out. */
    private int nextPage;
    /**
     * -1 until the first result is handed out.
     */
    private int position = -1;
    private int highlightColor = Color.YELLOW;
    private int activeHighlightColor = 0xFFFF9632;
    private PagedDocControl highlightedControl;
    private int highlightedPage = -1;

    public Search() {
    }

    /** An empty term or a null data source gives a search without results. */
    public Object initWithSearchTerm(String term, DocumentDataSource dataSource) {
        this.searchTerm = term == null ? "" : term.trim();
        this.dataSource = dataSource;
        return this;
    }

    public String searchTerm() {
        return searchTerm;
    }

    public DocumentDataSource dataSource() {
        return dataSource;
    }

    public void setHighlightColor(int color) {
        highlightColor = color;
    }

    /** The colour of the result being shown, among the other matches of its page. */
    public void setActiveHighlightColor(int color) {
        activeHighlightColor = color;
    }

    /** The result after the last one handed out, or null when there are no more. */
    public SearchResult nextSearchResult() {
        // Pages are read only when the results run out. Pages without matches are read through in
        // the same call.
        while (position + 1 >= results.size() && readNextPage()) {
            // read pages until one has a match or none is left
        }
        if (position + 1 >= results.size()) {
            return null;
        }
        return results.get(++position);
    }

    /** The result before the last one handed out, or null at the first. */
    public SearchResult previousSearchResult() {
        // Index 0 is the first result, so there is nothing before it.
        if (position <= 0) {
            return null;
        }
        return results.get(--position);
    }

    /** Removes the highlighting the results of this search put in a document. */
    public void clearHighlights() {
        if (highlightedControl != null && highlightedPage >= 0) {
            highlightedControl.runScriptOnPageNumber(clearScript(), highlightedPage);
        }
        highlightedControl = null;
        highlightedPage = -1;
    }

    /** Highlights the term on the control's page, the match-th one (counted from 0) in the active colour, and scrolls to it. */
    void highlight(PagedDocControl control, int page, int match) {
        // The old page is cleared only when the control or page changes; the script below clears
        // the current page itself.
        if (control != highlightedControl || page != highlightedPage) {
            clearHighlights();
        }
        highlightedControl = control;
        highlightedPage = page;
        // Clearing the old spans first keeps new spans from nesting in them. An out-of-range match
        // is clamped to the last span found.
        String script = clearScript()
                + "(function(term,match,colour,active){"
                + "var lower=term.toLowerCase(),found=[],walker=document.createTreeWalker(document.body,NodeFilter.SHOW_TEXT,null,false),nodes=[],n;"
                + "while((n=walker.nextNode())){var p=n.parentNode.nodeName;if(p!='SCRIPT'&&p!='STYLE')nodes.push(n);}"
                + "nodes.forEach(function(node){var i;while(node&&(i=node.nodeValue.toLowerCase().indexOf(lower))>=0){"
                + "var m=node.splitText(i);node=m.splitText(term.length);var s=document.createElement('span');"
                + "s.className='pp-search-highlight';m.parentNode.replaceChild(s,m);s.appendChild(m);found.push(s);}});"
                + "found.forEach(function(s,i){s.style.backgroundColor=(i==Math.min(match,found.length-1))?active:colour;});"
                + "if(found.length){found[Math.min(match,found.length-1)].scrollIntoView({block:'center'});}"
                + "})(" + jsString(searchTerm) + "," + match + "," + jsString(cssColour(highlightColor)) + ","
                + jsString(cssColour(activeHighlightColor)) + ");";
        control.runScriptOnPageNumber(script, page);
    }

    /** Reads the next page and adds its matches; false when every page has been read. */
    private boolean readNextPage() {
        if (dataSource == null || searchTerm.length() == 0 || nextPage >= dataSource.numberOfPages()) {
            return false;
        }
        // The page counts as read even if reading it fails, so the search always moves on.
        int page = nextPage++;
        URL url = dataSource.urlForPageNumber(page);
        byte[] data = url != null ? DataUtils.dataWithContentsOfURL(url) : null;
        if (data == null) {
            // An unreadable page adds no results, but reading goes on.
            return true;
        }
        String text = plainText(new String(data, Charset.forName("UTF-8")));
        // Locale.ROOT avoids locale-specific case rules, such as the Turkish dotless i.
        String lowerText = text.toLowerCase(Locale.ROOT);
        String lowerTerm = searchTerm.toLowerCase(Locale.ROOT);
        int match = 0;
        // Each search starts after the previous match, so matches do not overlap: "aa" in "aaaa"
        // counts 2.
        for (int i = lowerText.indexOf(lowerTerm); i >= 0; i = lowerText.indexOf(lowerTerm, i + lowerTerm.length())) {
            SearchResult result = (SearchResult) new SearchResult().initWithSearch(this);
            // match is the index within this page, later passed to highlight as the match-th span.
            result.setPage(page, match++, snippet(text, i, searchTerm.length()));
            results.add(result);
        }
        return true;
    }

    /** The text a reader sees in the HTML: no head, scripts, styles, comments or tags, entities decoded, spaces collapsed. */
    static String plainText(String html) {
        // Hidden blocks go first; stripping tags first would leave their inner text behind.
        String text = TAG.matcher(HIDDEN.matcher(html).replaceAll(" ")).replaceAll(" ");
        Matcher m = ENTITY.matcher(text);
        StringBuffer decoded = new StringBuffer();
        while (m.find()) {
            // quoteReplacement keeps a decoded "$" or "\" from being read as a group reference.
            m.appendReplacement(decoded, Matcher.quoteReplacement(decodeEntity(m.group(1), m.group())));
        }
        m.appendTail(decoded);
        return SPACE.matcher(decoded).replaceAll(" ").trim();
    }

    private static String decodeEntity(String name, String whole) {
        try {
            if (name.startsWith("#x") || name.startsWith("#X")) {
                // A code point out of range or too many digits throws IllegalArgumentException,
                // and the entity is kept as written.
                return new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
            } else if (name.startsWith("#")) {
                return new String(Character.toChars(Integer.parseInt(name.substring(1))));
            }
        } catch (IllegalArgumentException e) {
            return whole;
        }
        switch (name) {
            case "amp": return "&";
            case "lt": return "<";
            case "gt": return ">";
            case "quot": return "\"";
            case "apos": return "'";
            // Becomes a plain space so it collapses with the whitespace around it.
            case "nbsp": return " ";
            case "mdash": return "\u2014";
            case "ndash": return "\u2013";
            case "rsquo": return "\u2019";
            case "lsquo": return "\u2018";
            case "rdquo": return "\u201d";
            case "ldquo": return "\u201c";
            case "hellip": return "\u2026";
            default: return whole;
        }
    }

    /** The match with some words either side, cut at spaces and marked with ellipses where cut. */
    private static String snippet(String text, int start, int length) {
        // Example: a match at 100 takes text from 60 to 40 past its end. Each cut moves to a space
        // so words stay whole, unless no space lies in that window.
        int from = Math.max(0, start - SNIPPET_CONTEXT);
        int to = Math.min(text.length(), start + length + SNIPPET_CONTEXT);
        if (from > 0) {
            int space = text.indexOf(' ', from);
            from = space >= 0 && space < start ? space + 1 : from;
        }
        if (to < text.length()) {
            int space = text.lastIndexOf(' ', to);
            to = space > start + length ? space : to;
        }
        return (from > 0 ? "\u2026" : "") + text.substring(from, to) + (to < text.length() ? "\u2026" : "");
    }

    private static String clearScript() {
        // Unwraps each span, and normalize() joins the split text nodes again for later searches.
        return "(function(){var s=document.querySelectorAll('span.pp-search-highlight');"
                + "for(var i=0;i<s.length;i++){var p=s[i].parentNode;while(s[i].firstChild)p.insertBefore(s[i].firstChild,s[i]);"
                + "p.removeChild(s[i]);p.normalize();}})();";
    }

    private static String cssColour(int colour) {
        // CSS alpha runs from 0 to 1, so alpha 128 gives 0.502. Locale.ROOT keeps '.' as the
        // decimal point.
        return String.format(Locale.ROOT, "rgba(%d,%d,%d,%.3f)", Color.red(colour), Color.green(colour), Color.blue(colour), Color.alpha(colour) / 255f);
    }

    private static String jsString(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c < 0x20 || c == '<' || c == '\u2028' || c == '\u2029') {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        return b.append('"').toString();
    }
}
