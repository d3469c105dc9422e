package com.altero.pugpig.net.newsstand;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

/**
 * One issue in the {@link Library}: a name (the document's uuid), a date and a directory holding
 * its downloaded content. Issues are made by the Library; two issues are equal only when they are
 * the same object.
 */
public class Issue {

    /** Posted (object = the Issue) when an issue's content has been downloaded and is ready. */
    public static String DownloadCompletedNotification = "IssueDownloadCompletedNotification";

    private final String name;
    private final Date date;
    private final File directory;

    /**
     * Package-private: only the Library makes issues, and equality is by identity.
     */
    Issue(String name, Date date, File directory) {
        this.name = name;
        this.date = date;
        this.directory = directory;
    }

    public String name() {
        return name;
    }

    Date date() {
        return date;
    }

    /** The file: URL of the issue's content directory. */
    public URL contentURL() {
        // Gives null if the directory cannot be expressed as a URL, so callers must handle null.
        try {
            return directory.toURI().toURL();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    /**
     * Content is stored under the Library's base path, one directory per issue.
     */
    File directory() {
        return directory;
    }
}
