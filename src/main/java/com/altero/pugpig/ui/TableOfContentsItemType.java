package com.altero.pugpig.ui;

/** The kinds of row a TableOfContentsControl shows: a section heading or a page (article). */
public enum TableOfContentsItemType {
    /**
     * Each row is styled and sized per type through the TableOfContentsDelegate calls.
     */
    Article,
    Section
}
