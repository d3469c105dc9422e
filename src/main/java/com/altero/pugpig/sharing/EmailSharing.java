package com.altero.pugpig.sharing;

import android.content.Intent;
import android.net.Uri;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.ui.PagedDocControl;
import com.altero.pugpig.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Shares the current page by email, filling a subject template and a body template from page
 * metadata and content.
 */
public class EmailSharing extends DocumentSharingBase implements DocumentSharingDelegate {

    private PagedDocControl pageControl;
    private String          subjectFormat;
    private String          bodyFormat;
    private boolean         attachSnapshot;
    private List<String>    resolvedPackages;
    
    /**
     * EmailSharing class is a shortcut utility class to enable sharing a page of a PagedDocControl via email.
     * EmailSharing is instantiated by passing in the PagedDocControl for the page to be shared
     * @param pageControl PagedDocControl containing the page to be shared
     */
    public EmailSharing(PagedDocControl pageControl) {
        this.pageControl = pageControl;
        
        subjectFormat = "%title%";
        bodyFormat = "%content%";
        attachSnapshot = true; // By default we take a snapshot     
    }

    @Override
    public boolean canShare() {
        DocumentDataSource dataSource = pageControl.dataSource();
        // Packages are resolved only for a valid page backed by extended metadata; otherwise
        // there are none and canShare returns false.
        if( dataSource instanceof DocumentExtendedDataSource && pageControl.pageNumber() < dataSource.numberOfPages() ) {
            resolvedPackages = buildPackageList(Intent.ACTION_SEND, "message/rfc822");
        } else {
            resolvedPackages = null;
        }
        
        return ( resolvedPackages == null || resolvedPackages.size() <= 0 ) ? false : true;
    }

    @Override
    public List<Intent> getIntents() {
        
        List<Intent> shareList = new ArrayList<Intent>();
        for(String packageName : resolvedPackages) {
            Intent targetShareIntent = new Intent(Intent.ACTION_SEND);
            targetShareIntent.setType("message/rfc822");
            targetShareIntent.setPackage(packageName);
            
            // Subject and body are rebuilt for each package, so the page content is fetched and
            // converted once per email app.
            targetShareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject());
            targetShareIntent.putExtra(android.content.Intent.EXTRA_TEXT,    body());
            
            if( attachSnapshot ) {
                Uri imageUri = getPageSnapshotUri(pageControl);
                if( imageUri != null ) {
                    targetShareIntent.putExtra(android.content.Intent.EXTRA_STREAM, imageUri); 
                    targetShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }    
            
            shareList.add(targetShareIntent);
        }
        
        return shareList;
    }

    /**
     * Sets the subject of the email to the specified template
     * Template may contain keywords of the form %keyword% where keyword may be url or title;
     * title also accepts the form %title:n% where n is an optional field length (up to 5 digits)
     */
    public void setSubjectFormat(String subjectFormat) {
        this.subjectFormat = subjectFormat;
    }
    
    /**
     * Returns the template used for the subject of the email
     * @return The subject template
     */
    public String subjectFormat() {
        return subjectFormat;
    }

    /**
     * Normalises whitespace in the title because a subject is a single line.
     */
    private String subject() {

        String subject = subjectFormat;
        String title = StringUtils.stringWithNormalisedWhitespace(getPageTitle(pageControl));
        subject = stringReplaceWithSizeLimit(subject, "title", title, 0);

        String url = getExternalURL(pageControl);
        // "%url%" is replaced literally and takes no size limit.
        subject = subject.replace("%url%", url);
        
        return subject;
    }

    /**
     * Sets the body of the email to the specified template
     * Template may contain keywords of the form %keyword% where keyword may be url, content, title or summary;
     * content, title and summary also accept the form %keyword:n% where n is an optional field length (up to 5 digits)
     */
    public void setBodyFormat(String bodyFormat) {
        this.bodyFormat = bodyFormat;
    }
    
    /**
     * Returns the template used for the body of the email
     * @return The body template
     */
    public String bodyFormat() {
        return bodyFormat;
    }

    private String body() {

        String body = bodyFormat;
        
        String title = StringUtils.stringWithNormalisedWhitespace(getPageTitle(pageControl));
        String summary = getPageSummary(pageControl);
        String url = getExternalURL(pageControl);
        // The full page HTML is loaded and reduced to plain text for "%content%", which is clipped
        // to 2048 characters unless the template sets its own limit.
        URL fileURL = pageControl.dataSource().urlForPageNumber(pageControl.pageNumber());
        String htmlContent = StringUtils.stringWithContentsOfURL(fileURL);
        String plainTextContent = StringUtils.htmlToPlainText(htmlContent);
        
        body = stringReplaceWithSizeLimit(body, "title", title, 0);
        body = body.replace("%url%", url);
        // Summary defaults to 1024 characters and title to no limit.
        body = stringReplaceWithSizeLimit(body, "summary", summary, 1024);
        body = stringReplaceWithSizeLimit(body, "content", plainTextContent, 2048);
	    
        return body;
    }

    /**
     * Determines whether EmailSharing should attach the snapshot of the page.
     * Default value is true.
     */
    public void setAttachSnapshot(boolean attachSnapshot) {
        this.attachSnapshot = attachSnapshot;
    }
    
    /**
     * Returns whether EmailSharing should attach the snapshot of the page
     * @return yes or no
     */
    public boolean attachSnapshot() {
        return attachSnapshot;
    }
}
