/*
 * Builds filtered page lists over a document source, then re-inserts "shuffle" pages into them at
 * spaced positions. Each factory's predicate drops pages that the display scheme marks hidden or
 * shuffled, and keeps pages that match a section or all the given properties. The overloads taking
 * a target page pass the result to injectedDataSourceForDataSource. That method reads each gap
 * with shuffleForPageNumber, picks pages with nextShuffleablePageNumber and inserts them with
 * injectPageNumber, which keeps the two inherited page-number maps in step.
 */
package com.altero.pugpig.util;

import android.util.SparseIntArray;

import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;

import java.net.URL;
import java.util.ArrayList;

public class PPDataSource extends KGFilteredDataSource {

	public static final String displayScheme = "http://schema.pugpig.com/display";	

	protected PPDataSource(DocumentDataSource dataSource, FilterPredicate filterPredicate) {
		super(dataSource, filterPredicate);
	}
	
	/**
	 * A page survives only if it is visible and its section equals the given one, so a null
	 * section keeps no pages.
	 */
	public static PPDataSource dataSourceForSection(DocumentDataSource dataSource, final String section) {
		FilterPredicate filterPredicate = new FilterPredicate() {
			@Override
			public boolean apply(DocumentExtendedDataSource dataSource, int pageNumber) {
				return !PPDataSourceUtils.shouldHidePageNumber(dataSource, pageNumber) &&
						section != null && section.equals(dataSource.sectionForPageNumber(pageNumber));
			}			
		};
		return new PPDataSource(dataSource, filterPredicate);
	}

	public static PPDataSource dataSourceForSection(DocumentDataSource dataSource, final String section,
			URL targetPage, int injectedGap, URL originalURL) {
		PPDataSource result = PPDataSource.dataSourceForSection(dataSource, section);
		return PPDataSource.injectedDataSourceForDataSource(result, dataSource, targetPage, injectedGap, originalURL);
	}
	
	public static final String positionKey = "pageControlState";
	
	/**
	 * Keeps a visible page when, for each key except positionKey, the page's values under that key
	 * contain the dictionary's value; a null or empty dictionary keeps every visible page.
	 * Example: {section: news} keeps a page whose section values are [news, world].
	 */
	public static PPDataSource dataSourceForProperties(DocumentDataSource dataSource, final Dictionary properties) {
		FilterPredicate filterPredicate = new FilterPredicate() {
			@Override
			public boolean apply(DocumentExtendedDataSource dataSource, int pageNumber) {
				boolean ok = !PPDataSourceUtils.shouldHidePageNumber(dataSource, pageNumber);
				if (!ok)
					return false;
				if (properties == null)
					return true;
				
				ArrayList<String> allKeys = (ArrayList<String>) properties.allKeys();
				for (String key : allKeys) {
					if (key.equals(positionKey)) continue;
					
					ArrayList<String> values = dataSource.propertiesForPageNumber(pageNumber, key);
					ok = values != null && values.contains(properties.objectForKey(key));
					if (!ok)
						return false;
				}				
				return ok;
			}
		};
		return new PPDataSource(dataSource, filterPredicate);
	}
	
	public static PPDataSource dataSourceForProperties(DocumentDataSource dataSource, final Dictionary properties,
			URL targetPage, int injectedGap, URL originalURL) {
		PPDataSource result = PPDataSource.dataSourceForProperties(dataSource, properties);
		return PPDataSource.injectedDataSourceForDataSource(result, dataSource, targetPage, injectedGap, originalURL);
	}
	
	/**
	 * Inserts at filtered index filteredPageNumber, then rebuilds the reverse map from the whole
	 * list, because every later filtered index has shifted. Example: [0,2,5] with 7 injected at 1
	 * becomes [0,7,2,5], and original 2 now maps to 2.
	 */
	public void injectPageNumber(int originalPageNumber, int filteredPageNumber) {
		mFilteredToOriginalPageNumbers.add(filteredPageNumber, originalPageNumber);
		int count = mFilteredToOriginalPageNumbers.size();
		mOriginalToFilteredPageNumbers = new SparseIntArray(count);
		for (int i = 0; i < count; ++i)
			mOriginalToFilteredPageNumbers.put(mFilteredToOriginalPageNumbers.get(i), i);
	}

	public int shuffleGapForPageNumber(int pageNumber) {
		return PPDataSource.shuffleForPageNumber(this, pageNumber);
	}

	// Static helper methods
	
	protected static PPDataSource injectedDataSourceForDataSource(PPDataSource dataSource, DocumentDataSource originalDataSource,
			URL targetPage, int injectedGap, URL originalURL) {
		// Injection needs page properties, so a plain source or an empty filtered list is returned
		// unchanged.
		if (!(originalDataSource instanceof DocumentExtendedDataSource))
			return dataSource;
		DocumentExtendedDataSource originalExtendedDataSource = (DocumentExtendedDataSource) originalDataSource;
		
		if (dataSource.numberOfPages() <= 0) return dataSource;
		
		int nextShufflePageNumber = -1;
		if (originalURL != null) {
			nextShufflePageNumber = originalExtendedDataSource.pageNumberForURL(originalURL);
		}
		// An absent or unknown original URL starts at page 0; the search then begins after that
		// page, and if no page has a shuffle value nothing is injected.
		if (nextShufflePageNumber == -1) nextShufflePageNumber = 0;
		
		nextShufflePageNumber = PPDataSource.nextShuffleablePageNumber(originalExtendedDataSource, nextShufflePageNumber);
		if (nextShufflePageNumber == -1)
			return dataSource;
		
		// A negative gap means the first shuffle page's own value sets the first gap.
		if (injectedGap < 0)
			injectedGap = PPDataSource.shuffleForPageNumber(originalExtendedDataSource, nextShufflePageNumber);

		int targetPageNumber = -1;
		if (targetPage != null) {
			targetPageNumber = dataSource.pageNumberForURL(targetPage);
		}				
		if (targetPageNumber == -1) targetPageNumber = 0;
		
		// Example: with target 0, gap 3 and 10 pages, injections land at 3, then one past it plus
		// the next gap, and so on, until the position wraps past the end and reaches the target
		// again.
		int injectedPageNumber = targetPageNumber;
		boolean finishedLoop = false;
		// Each injection adds a page, which the position steps past, so gap pages lie between two
		// injections and the position reaches the end: at most one injection per original page is
		// made.
		for (int injections = dataSource.numberOfPages(); injections > 0; --injections)  {
			// A zero or negative gap would never advance the position, so it is raised to 1.
			if (injectedGap <= 0) injectedGap = 1;
			injectedPageNumber += injectedGap;
	
			// The list grows with each injection, so wrapping uses its current length. Example:
			// position 15 in a 13-page list becomes 2, which is at or past target 0 and ends the
			// loop.
			if (injectedPageNumber >= dataSource.numberOfPages()) {
				injectedPageNumber = injectedPageNumber % dataSource.numberOfPages();
				finishedLoop = true;
			}
			
			// Stop the loop if we've made it back full circle, to what the user wanted to be the first
			// page
			if (finishedLoop == true && 
				injectedPageNumber >= targetPageNumber) 
				break;
			
			dataSource.injectPageNumber(nextShufflePageNumber, injectedPageNumber);
			injectedPageNumber++;
			// The gap after an injected page is that page's own shuffle value, and the following
			// shuffle page wraps in original order, so pages repeat once all have been placed.
			injectedGap = PPDataSource.shuffleForPageNumber(originalExtendedDataSource, nextShufflePageNumber);
			nextShufflePageNumber = PPDataSource.nextShuffleablePageNumber(originalExtendedDataSource, nextShufflePageNumber);
		}

		return dataSource;
	}
	
	/**
	 * Scans forward from the page after pageNumber, wrapping to 0, and checks the start page last;
	 * -1 means no page has a shuffle value. Example: with shuffle pages 2 and 6 of 8, starting
	 * from 6 it visits 7, 0, 1, 2 and returns 2.
	 */
	protected static int nextShuffleablePageNumber(DocumentExtendedDataSource dataSource, int pageNumber) {
		int numberOfPages = dataSource.numberOfPages();
		int page = pageNumber;
		while (true) {
			page += 1;
			if (page >= numberOfPages) page = 0;
			if (PPDataSource.shuffleForPageNumber(dataSource, page) != -1)
				return page;
			
			if (page == pageNumber) return -1;
		}
	}
	
	/**
	 * Parses the text after the eight-character "shuffle:" prefix of the first such display value,
	 * so "shuffle:4" gives 4; no such value gives -1.
	 */
	protected static int shuffleForPageNumber(DocumentExtendedDataSource dataSource, int pageNumber) {
		ArrayList<String> properties = dataSource.propertiesForPageNumber(pageNumber, displayScheme);
		if (properties == null)
			return -1;
		
		for (String property : properties) {
			if (property.startsWith("shuffle:")) {
				return StringUtils.stringIntegerValue(property.substring(8));
			}
		}
		return -1;
	}

}
