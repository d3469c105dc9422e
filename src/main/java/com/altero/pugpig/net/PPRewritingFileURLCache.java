package com.altero.pugpig.net;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * A {@link FileURLCache} whose text files are rewritten as they are read: every rule added with
 * addRewrite whose file-name pattern matches the file's name replaces each match of its find
 * pattern (e.g. a CSS local() font reference becomes a url() to a font in the app's assets). The
 * rules apply wherever cached files are served, including to the web views.
 */
public class PPRewritingFileURLCache extends FileURLCache {

    /**
     * Parallel lists: the rule at index i uses the replacement at index i. Both lists change
     * together, only under the lock on rules.
     */
    private static final ArrayList<Pattern[]> rules = new ArrayList<Pattern[]>();
    private static final ArrayList<String> replacements = new ArrayList<String>();

    public PPRewritingFileURLCache() {
    }

    /**
     * Adds a rule: in files whose name matches fileNameRegex, replace findRegex with replacement
     * (which may use $1-style group references).
     */
    public static void addRewrite(String fileNameRegex, String findRegex, String replacement) {
        synchronized (rules) {
            rules.add(new Pattern[]{Pattern.compile(fileNameRegex), Pattern.compile(findRegex)});
            replacements.add(replacement);
        }
    }

    @Override
    public byte[] dataForURL(URL remote) {
        // fileForURL is null when nothing is cached for the URL; rewrite then returns the data
        // unchanged.
        File file = fileForURL(remote);
        return rewrite(file == null ? null : file.getName(), super.dataForURL(remote));
    }

    /** The data of a file with the given name after the matching rules; the data itself when none match. */
    static byte[] rewrite(String fileName, byte[] data) {
        if (fileName == null || data == null) {
            return data;
        }
        String text = null;
        synchronized (rules) {
            // Rules run in the order they were added. Each rule works on the text the previous one
            // left, so a later rule sees earlier rewrites.
            for (int i = 0; i < rules.size(); i++) {
                if (rules.get(i)[0].matcher(fileName).matches()) {
                    // The data is decoded only once a rule matches. Files that no rule names come
                    // back as the same array, byte for byte.
                    if (text == null) {
                        text = new String(data, StandardCharsets.UTF_8);
                    }
                    text = rules.get(i)[1].matcher(text).replaceAll(replacements.get(i));
                }
            }
        }
        return text == null ? data : text.getBytes(StandardCharsets.UTF_8);
    }

    static boolean hasRewrites() {
        synchronized (rules) {
            return !rules.isEmpty();
        }
    }
}
