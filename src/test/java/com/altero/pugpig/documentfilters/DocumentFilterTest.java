/*
 * Builds five Documents with different states and section categories, then checks which ones the
 * picker's filters return and how PPDocumentPickerFilterManager keeps its tabs. edition() gives
 * every document a subtitle category, and a section category too unless section is null, so
 * filters must match on scheme rather than on any category. Grouped filters are built from a
 * Name/Scheme/Term dictionary. The manager tests cover requests before any filter exists,
 * out-of-range indexes, replacing a filter that is added again, and click notification.
 */
package com.altero.pugpig.documentfilters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.ui.PPDocumentPickerFilterManager;
import com.altero.pugpig.util.Dictionary;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import host.StandinApp;

/** The picker's filter tabs: which editions each filter shows. */
@RunWith(RobolectricTestRunner.class)
public class DocumentFilterTest {

    private static final String SECTION = "http://schema.pugpig.com/section";

    /**
     * The states are 0, 1, 3, 5 and 5; the downloaded filter is expected to keep those at 1 and 5
     * and drop those at 0 and 3.
     */
    private Document notDownloaded, updateAvailable, downloading, ready, sport;
    private ArrayList<Document> all;

    @Before
    public void setUp() {
        StandinApp.newProcess();
        // Application is initialised before any Document is made, and the filter manager test adds
        // the documents to DocumentManager's shared list.
        Application.initialise(RuntimeEnvironment.getApplication());
        notDownloaded = edition("a", 0, "news");
        updateAvailable = edition("b", 1, "news");
        // No section category, only the subtitle one, so a section group leaves it out.
        downloading = edition("c", 3, null);
        ready = edition("d", 5, "news");
        sport = edition("e", 5, "sport");
        all = new ArrayList<>(Arrays.asList(notDownloaded, updateAvailable, downloading, ready, sport));
    }

    @Test
    public void groupedFilterMatchesTheCategoryOfItsScheme() {
        // Without a term, any category of the scheme belongs to the group.
        assertEquals(Arrays.asList(notDownloaded, updateAvailable, ready, sport), group("Any", SECTION, null).filterDocuments(all));
        // A filter with no scheme matches nothing, even for a term that some editions have.
        assertEquals(0, group("None", null, "news").filterDocuments(all).size());
    }

    @Test
    public void filterManagerGivesTheDocumentsOfATabAndNothingForAMissingOne() {
        PPDocumentPickerFilterManager manager = new PPDocumentPickerFilterManager(RuntimeEnvironment.getApplication());
        // Before any filter is added (the phone picker asks this early).
        assertEquals(0, manager.documentsForFilterIndex(0).size());
        // The saved tab is restored before the filters are added, and kept.
        manager.setCurrentFilterIndex(1);

        // The documents go into the shared manager's list before the filters are added, and the
        // tabs read from that list.
        DocumentManager.sharedManager().documents().addAll(all);
        manager.addFilter(new PPAllDocumentFilter());
        manager.addFilter(new PPDownloadedDocumentFilter());
        // Adding a filter again on a refresh replaces it.
        manager.addFilter(new PPDownloadedDocumentFilter());

        // Three additions but two tabs: the second downloaded filter replaced the first instead of
        // being appended.
        assertEquals(2, manager.getChildCount());
        // The index 1 set before any filter existed now selects the downloaded filter.
        assertTrue(manager.currentFilter() instanceof PPDownloadedDocumentFilter);
        assertEquals(Arrays.asList(updateAvailable, ready, sport), manager.documentsForFilterIndex(1));
        // Indexes past the end or below zero give an empty list rather than an error.
        assertEquals(0, manager.documentsForFilterIndex(2).size());
        assertEquals(0, manager.documentsForFilterIndex(-1).size());
    }

    @Test
    public void tappingATabMakesItCurrentAndTellsThePicker() {
        PPDocumentPickerFilterManager manager = new PPDocumentPickerFilterManager(RuntimeEnvironment.getApplication());
        manager.addFilter(new PPAllDocumentFilter());
        manager.addFilter(new PPDownloadedDocumentFilter());
        // A one-element array, so the anonymous picker can change the count.
        final int[] clicks = {0};
        Object picker = new Object() {
            private void filterClicked() {
                clicks[0]++;
            }
        };
        // The action is found by method name, here a private method, and registered with event
        // value 2.
        manager.addActionForControlEvents(picker, "filterClicked", 2);

        // Two clicks on one tab notify the picker only once, because the second click lands on the
        // tab that is already current.
        manager.getChildAt(1).performClick();
        manager.getChildAt(1).performClick();

        assertEquals(1, clicks[0]);
        assertTrue(manager.currentFilter() instanceof PPDownloadedDocumentFilter);
    }

    /**
     * The group keys are capitalised, unlike the lowercase "scheme" and "term" of category
     * dictionaries, and null values are stored as given.
     */
    private static PPGroupedDocumentFilter group(String name, String scheme, String term) {
        Dictionary d = new Dictionary();
        d.setObject(name, "Name");
        d.setObject(scheme, "Scheme");
        d.setObject(term, "Term");
        return new PPGroupedDocumentFilter(d);
    }

    private static Document edition(String uuid, int state, String section) {
        Document doc = (Document) new Document().initWithUuid("filter-test-" + uuid, new Date());
        doc.setState(state);
        // Each category is a Dictionary with "scheme" and "term", matching what
        // attributesForNodeFromQuery yields for parsed categories.
        ArrayList categories = new ArrayList();
        if (section != null) {
            Dictionary category = new Dictionary();
            category.setObject(SECTION, "scheme");
            category.setObject(section, "term");
            categories.add(category);
        }
        Dictionary other = new Dictionary();
        other.setObject("http://schema.pugpig.com/subtitle", "scheme");
        other.setObject("Weekend", "term");
        categories.add(other);
        doc.setCategories(categories);
        return doc;
    }
}
