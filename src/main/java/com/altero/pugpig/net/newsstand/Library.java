/*
 * Holds the on-device issue list in memory and mirrors it to a plist. The constructor creates the
 * base directory and reloads saved issues, skipping entries without a name. Each change rewrites
 * the whole file through save(). The instance methods synchronize on the one shared instance, so
 * the list and the currently-reading issue change together.
 */
package com.altero.pugpig.net.newsstand;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.FileManager;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;

/**
 * The issues whose content is on this device, kept under &lt;caches&gt;/KGIssues: one directory per
 * issue and a Library.plist listing the issues and the one being read.
 */
public class Library {

    private static Library sharedLibrary;

    private final String basePath;
    private final ArrayList<Issue> issues = new ArrayList<Issue>();
    private Issue currentlyReadingIssue;

    private Library(String basePath) {
        this.basePath = basePath;
        FileManager.createDirectoryAtPath(basePath, true);
        Dictionary saved = Dictionary.withContentsOfFile(libraryFilePath());
        if (saved != null) {
            ArrayList list = (ArrayList) saved.objectForKey("issues");
            for (int i = 0; list != null && i < list.size(); i++) {
                Dictionary d = (Dictionary) list.get(i);
                String name = d.stringForKey("name");
                if (name != null) {
                    // Directories are not saved but derived again from the name, so they follow
                    // basePath.
                    issues.add(new Issue(name, (Date) d.objectForKey("date"), directoryForName(name)));
                }
            }
            // A saved currently-reading name with no matching issue leaves it null.
            currentlyReadingIssue = issueWithName(saved.stringForKey("currentlyReading"));
        }
    }

    public static synchronized Library sharedLibrary() {
        if (sharedLibrary == null) {
            // Created on first call under the caches directory; the class lock keeps it to one
            // instance.
            sharedLibrary = new Library(new File(FileManager.cachesDirectoryPath(), "KGIssues").getPath());
        }
        return sharedLibrary;
    }

    /** A copy of the list of issues, oldest addition first. */
    public synchronized ArrayList issues() {
        return new ArrayList<Issue>(issues);
    }

    public synchronized Issue issueWithName(String name) {
        for (Issue issue : issues) {
            // The first issue with an equal name wins; a null name returns null.
            if (issue.name().equals(name)) {
                return issue;
            }
        }
        return null;
    }

    /** Adds an issue with an empty content directory; an existing issue of that name is returned as is. */
    public synchronized Issue addIssueWithName(String name, Date date) {
        Issue issue = issueWithName(name);
        if (issue == null) {
            issue = new Issue(name, date, directoryForName(name));
            issues.add(issue);
            save();
        }
        // The directory is created even for an existing issue, so one whose directory was deleted
        // gets it back.
        FileManager.createDirectoryAtPath(issue.directory().getPath(), true);
        return issue;
    }

    /** Removes the issue and deletes its content directory. */
    public synchronized void removeIssue(Issue issue) {
        // Issue has no equals of its own, so removal is by identity; an issue not in this list
        // changes nothing.
        if (issues.remove(issue)) {
            if (currentlyReadingIssue == issue) {
                currentlyReadingIssue = null;
            }
            FileManager.removeItemAtPath(issue.directory().getPath());
            save();
        }
    }

    public synchronized Issue currentlyReadingIssue() {
        return currentlyReadingIssue;
    }

    public synchronized void setCurrentlyReadingIssue(Issue issue) {
        // Setting the same issue again skips the write.
        if (issue != currentlyReadingIssue) {
            currentlyReadingIssue = issue;
            save();
        }
    }

    private void save() {
        ArrayList<Dictionary> list = new ArrayList<Dictionary>();
        for (Issue issue : issues) {
            // Only name and date are saved; directories are derived on load.
            list.add(Dictionary.withObjectsAndKeys(issue.name(), "name", issue.date(), "date"));
        }
        Dictionary saved = Dictionary.withObjectsAndKeys(list, "issues",
                currentlyReadingIssue != null ? currentlyReadingIssue.name() : null, "currentlyReading");
        saved.writeToFile(libraryFilePath());
    }

    private String libraryFilePath() {
        return new File(basePath, "Library.plist").getPath();
    }

    /** Issue names are arbitrary strings (often URLs); the directory is named by their SHA-1. */
    private File directoryForName(String name) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(name.getBytes(StandardCharsets.UTF_8));
            // The digest as a positive BigInteger, zero-padded to 40 hex digits, gives a
            // fixed-length directory name whatever characters the issue name holds.
            return new File(basePath, String.format("%040x", new BigInteger(1, digest)));
        } catch (NoSuchAlgorithmException e) {
            // If SHA-1 is unavailable, characters other than letters, digits, dot, underscore and
            // hyphen become underscores, so "a/b c" becomes "a_b_c".
            return new File(basePath, name.replaceAll("[^A-Za-z0-9._-]", "_"));
        }
    }
}
