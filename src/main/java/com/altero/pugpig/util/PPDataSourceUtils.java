/*
 * Answers per-page and whole-document questions by reading property lists from a document source
 * under fixed schema keys: access, level, display, table-of-contents style and sharing mode. For a
 * source that is not the extended kind, each check returns its default: free, no levels, not
 * hidden, not shareable. shouldHidePageNumber is also the visibility test used by the page filters
 * in PPDataSource.
 */
package com.altero.pugpig.util;

import com.altero.pugpig.container.AtomEntry;
import com.altero.pugpig.data_source_filter.KGFilteredDataSource;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.datasource.HTMLManifestDataSource;

import java.util.ArrayList;
import java.util.Arrays;

public class PPDataSourceUtils {

	public static boolean implementsEntryForPageNumber(DocumentDataSource dataSource) {
		return KGFilteredDataSource.implementsEntryForPageNumber(dataSource);
	}

	public static AtomEntry entryForPageNumber(DocumentDataSource dataSource, int pageNumber) {
		return KGFilteredDataSource.entryForPageNumber(dataSource, pageNumber);
	}

	/**
	 * A page is paid only when its access values include "protected" or "metered"; page -1, a
	 * plain source or missing access values all count as free.
	 */
	public static boolean isPageFree(DocumentDataSource dataSource, int pageNumber) {
		boolean isFree = true;
		if (pageNumber > -1 && dataSource instanceof DocumentExtendedDataSource) {
			DocumentExtendedDataSource extendedDataSource = (DocumentExtendedDataSource) dataSource;
			ArrayList<String> values = extendedDataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/access");
			if (values != null && (values.contains("protected") || 
					               values.contains("metered"))) {
				isFree = false;
			}
		}
		return isFree;
	}

	/**
	 * True only for an HTML manifest source holding exactly one page.
	 */
	public static boolean isCustomDataSource(DocumentDataSource dataSource) {
		if (dataSource != null && dataSource.numberOfPages() == 1 && dataSource instanceof HTMLManifestDataSource) {
			return true;
		}
		return false;
	}

	/**
	 * Scans pages in order and stops at the first one whose first level value is non-null; later
	 * pages are not read.
	 */
	public static boolean dataSourceHasLevels(DocumentDataSource dataSource) {
		boolean hasLevels = false;
		if (dataSource instanceof DocumentExtendedDataSource) {
			DocumentExtendedDataSource extendedDataSource = (DocumentExtendedDataSource) dataSource;
			for (int i = 0; i < extendedDataSource.numberOfPages(); ++i) {
				ArrayList<String> values = extendedDataSource.propertiesForPageNumber(i, "http://schema.pugpig.com/level");
				if (values != null && values.size() > 0) {
					String value = values.get(0);
					if (value != null) {
						hasLevels = true;
						break;
					}
				}
			}
		}
		return hasLevels;
	}

	/**
	 * A page is hidden when any display value is exactly "hidden" or begins with "shuffle:", so
	 * shuffle pages stay out of filtered lists until they are injected.
	 */
	public static boolean shouldHidePageNumber(DocumentDataSource dataSource, int pageNumber) {
		if (dataSource instanceof DocumentExtendedDataSource) {
			DocumentExtendedDataSource extendedDataSource = (DocumentExtendedDataSource) dataSource;
			
			ArrayList<String> values = extendedDataSource.propertiesForPageNumber(pageNumber, PPDataSource.displayScheme);
			if (values != null) {
				for (String value : values) {
					if (value.equals("hidden") || value.startsWith("shuffle:")) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Beyond the general rule, the first toc_style value is parsed into a dictionary and the page
	 * is hidden when it has a "hidden" key; with no such values the result stays false.
	 */
	public static boolean shouldHidePageNumberInToC(DocumentDataSource dataSource, int pageNumber) {
		boolean shouldHide = shouldHidePageNumber(dataSource, pageNumber);
		if (shouldHide) return shouldHide;
		
		if (dataSource instanceof DocumentExtendedDataSource) {
			DocumentExtendedDataSource extendedDataSource = (DocumentExtendedDataSource) dataSource;
			
			ArrayList<String> values = extendedDataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/toc_style");
			if (values != null && values.size() > 0) {			
				String value = values.get(0);
				Dictionary properties = PPStringUtils.dictionaryFromPugpigPropertyString(value);
				shouldHide = properties != null && properties.objectForKey("hidden") != null;
			}
		}
		return shouldHide;
	}

	public static boolean canShareForPageNumber(DocumentDataSource dataSource, int pageNumber) {
		return canShareForPageNumber(dataSource, pageNumber, null);
	}

	public static boolean shareURLForPageNumber(DocumentDataSource dataSource, int pageNumber){
		return canShareForPageNumber(dataSource, pageNumber, "url");
	}

	public static boolean shareScreenshotForPageNumber(DocumentDataSource dataSource, int pageNumber) {
		return canShareForPageNumber(dataSource, pageNumber, "screenshot");
	}

	/**
	 * A null type asks for any sharing, while "url" or "screenshot" asks for one kind. URL sharing
	 * needs an external URL and a "url" key in the parsed first sharing_mode value; screenshot
	 * sharing needs a "screenshot" key. An empty first value gives false, and so does one that
	 * parses to null. Example: a value with only a screenshot key and a null type gives true
	 * through the screenshot branch.
	 */
	static boolean canShareForPageNumber(DocumentDataSource dataSource, int pageNumber, String type) {
		boolean can = false;
		if (dataSource != null && dataSource instanceof DocumentExtendedDataSource) {
			DocumentExtendedDataSource extendedDataSource = (DocumentExtendedDataSource) dataSource;
			
			ArrayList<String> props = null;
			// Sharing properties are read only when the source also provides an entry per page.
			if (implementsEntryForPageNumber(extendedDataSource))
				props = extendedDataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/sharing_mode");
			// Without explicit sharing properties, default to URL sharing
			if (props == null)
				props = new ArrayList<String>(Arrays.asList("url"));
		
			boolean defaultAvailable = type == null || "url".equals(type);
			if (defaultAvailable)
				defaultAvailable = extendedDataSource.externalURLForPageNumber(pageNumber) != null;
			
			if (props.size() > 0) {			
				String value = props.get(0);
				if (value != null && value.length() > 0) {
					Dictionary values = PPStringUtils.dictionaryFromPugpigPropertyString(value);
					if (values == null) return false;
					if (defaultAvailable)
						defaultAvailable = values.objectForKey("url") != null;

					if ("url".equals(type))
						can = defaultAvailable;
					else {
						boolean screenshotAvailable = values.objectForKey("screenshot") != null;
						if ("screenshot".equals(type))
							can = screenshotAvailable;
						else 
							can = defaultAvailable || screenshotAvailable;
					}
				}
			}
		}
		return can;
	}

	/**
	 * Stops at the first page with an external URL or any sharing_mode values; unlike
	 * canShareForPageNumber, it does not parse those values.
	 */
	public static boolean hasShareableContent(DocumentDataSource dataSource) {
		boolean can = false;
		if (dataSource != null && dataSource instanceof DocumentExtendedDataSource) {
			DocumentExtendedDataSource extendedDataSource = (DocumentExtendedDataSource) dataSource;
			for (int i = 0; i < extendedDataSource.numberOfPages(); ++i) {
				if (extendedDataSource.externalURLForPageNumber(i) != null ||
					extendedDataSource.propertiesForPageNumber(i, "http://schema.pugpig.com/sharing_mode") != null) {
					can = true;
					break;
				}
			}
		}
		return can;
	}
	
}
