/*
 * A paged document control that always reports full-page mode, ignores most mode and styling
 * setters, and adds two features of its own. Body-class and custom-data changes are kept in two
 * sets and a dictionary. They are turned into one script that runs at once on the current page's
 * web view. The same script is inserted before the closing body tag of each page's HTML as it
 * loads, through load actions registered on the first such change. A cover image view is created
 * lazily in a new container added to the control's parent, and each layout sizes and places it
 * from the thumbnail scale and center.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.util.Dictionary;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PPPagedDocControlWithCover extends PagedDocControlEx implements PPPagedDocControl {
    /**
     * Compiled on first use and shared by all instances; it matches a closing body tag in any
     * letter case.
     */
    private static Pattern endBodyPattern;

    private ImageView _coverView;
    /**
     * Both fields are fractions of the parent's height kept in 0..1 by
     * setThumbnailPositionWithTop; until that is called they are 0, which gives the cover zero
     * height and width.
     */
    private float _thumbCenter;
    private float _thumbScale;

    
    /**
     * Pending body classes; a name is never in this set and classesToRemove at the same time,
     * since adding it to one removes it from the other.
     */
    private HashSet<String> classesToAdd = new HashSet<String>();
    private HashSet<String> classesToRemove = new HashSet<String>();

    private Dictionary customInformationDictionary = new Dictionary();
    /**
     * Guards the load actions so they are added only once and removed only if they were added.
     */
    private boolean hasRegisteredForLoadEvents = false;

    
    public PPPagedDocControlWithCover(Context context) {
        super(context);
        setup();
    }
    
    public PPPagedDocControlWithCover(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }
    
    public PPPagedDocControlWithCover(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup();
    }

    
    public void setup() {
        setBackgroundColor(Color.WHITE);
    }
    
    
    @Override
    public void releaseMemory() {
    }

    
    @Override
    public boolean isFullPageMode() {
        return true;
    }
    
    
    @Override
    public void setFullPageMode(boolean fullPageMode) {
        
    }
    
    @Override
    public void setFullPageMode(boolean fullPageMode, boolean animate) {
        
    }
    
    
    @Override
    public void setShowAllPanes(boolean showAllPanes) {
        
    }
    
    
    @Override
    public void setShowReflection(boolean showReflection) {
        
    }
    
    
    @Override
    public void setPageSeparation(EdgeInsets pageSeparation) {
        
    }
    
    @Override
    public void setThumbnailPositionWithTop(float top, float bottom) {
        // Each edge is clamped first; for example, top 0.2 and bottom 1.3 become 0.2 and 1, giving
        // scale 0.8 and center 0.6, and the abs makes the argument order irrelevant.
        top = capFloat(top);
        bottom = capFloat(bottom);
        
        setThumbScale(Math.abs(top - bottom));
        setThumbCenter(0.5f * (top + bottom));
    }

    private float capFloat(float val) {
        if (val < 0) val = 0;
        return (val > 1)? 1 : val;
    }

    
    @Override
    public float thumbPageNumber() {
        return pageNumber();
    }
    
    
    @Override
    public void setDelegate(PPPagedDocControlDelegate delegate) {
        
    }
    
    @Override
    public PagedDocControlEx innerPagedDocControlEx() {
        return this;
    }
    
    @Override
    public void addObserver(Object observer, String key, int options, Object context) {
        // Observers for fullPageMode, isChangingMode and thumbPageNumber, or for a null key, are
        // silently dropped on both add and remove.
        if(isObserverKeySupported(key)) {
            super.addObserver(observer, key, options, context);
        }
    }

    @Override
    public void removeObserver(Object observer, String key) {
        if(isObserverKeySupported(key)) {
            super.removeObserver(observer, key);
        }
    }
    
    private boolean isObserverKeySupported(String key) {
        return key != null
                && !key.equals("fullPageMode") 
                && !key.equals("isChangingMode") 
                && !key.equals("thumbPageNumber");
    }
    
    /**
     * Split on single spaces; the empty names that "a  b" or a leading space yield are skipped, as
     * the page's class list refuses them. A class moved here is taken out of the remove set, so the
     * last call for a name wins.
     */
    @Override
    public void addBodyClass(String clss) {
        String[] classes = clss.split(" ");
        for (String c : classes) {
            c = c.trim();
            if (c.isEmpty()) continue;
            classesToAdd.add(c);
            classesToRemove.remove(c);
        }
        
        // Registering makes pages that load later get the script, and the update applies it to the
        // page already shown.
        registerLoadEvent();
        updateCurrentPageView();
    }

    @Override
    public void removeBodyClass(String clss) {
        // Uses the same splitting rules as addBodyClass, and a name moved here leaves the add set.
        String[] classes = clss.split(" ");
        for (String c : classes) {
            c = c.trim();
            if (c.isEmpty()) continue;
            classesToRemove.add(c);
            classesToAdd.remove(c);
        }

        registerLoadEvent();
        updateCurrentPageView();
    }
    
    
    @Override
    public Dictionary customDataDictionary() {
        return customInformationDictionary;
    }
    
    
    @Override
    public void setCustomDataDictionary(Dictionary customDataDictionary) {
        // The dictionary reference is kept, not merged or copied, so later edits the caller makes
        // to it show up in later scripts.
        this.customInformationDictionary = customDataDictionary;

        registerLoadEvent();
        updateCurrentPageView();
    }
    
    
    private void updateCurrentPageView() {
        // With no current page this does nothing; the whole script is rebuilt each time, so every
        // pending add and remove is applied again, with ppIsBackground false for the visible page.
        WebView wv = (WebView)currentPageView;
        if (wv != null) {
            Dictionary d = new Dictionary();
            d.setBool(false, "ppIsBackground");
            
            String pageReadyScript = scriptWithDataDictionary(d);
            wv.stringByEvaluatingJavaScriptFromString(pageReadyScript);            
        }
    }

    
    private void registerLoadEvent() {
        if (!hasRegisteredForLoadEvents) {
            // These action strings name the two private handlers below, so renaming a handler must
            // be matched here and in unregisterLoadEvent.
            addActionForControlEvents(this, "runScriptOnLoadForeground", EVENT_LOAD_FOREGROUND);
            addActionForControlEvents(this, "runScriptOnLoadBackground", EVENT_LOAD_BACKGROUND);
                
            hasRegisteredForLoadEvents = true;
        }
    }
    
    
    @Override
    public void unregisterLoadEvent() {
        if (hasRegisteredForLoadEvents) {
            removeActionForControlEvents(this, "runScriptOnLoadForeground", EVENT_LOAD_FOREGROUND);
            removeActionForControlEvents(this, "runScriptOnLoadBackground", EVENT_LOAD_BACKGROUND);
            
            hasRegisteredForLoadEvents = false;
        }
    }

    
    /**
     * Both handlers receive the page's HTML as a mutable builder and edit it in place; they differ
     * only in the ppIsBackground flag.
     */
    private void runScriptOnLoadForeground(StringBuilder html) { runScriptOnLoad(html, false); }
    private void runScriptOnLoadBackground(StringBuilder html) { runScriptOnLoad(html, true); }

    
    private void runScriptOnLoad(StringBuilder html, boolean background) {
        Dictionary d = new Dictionary();
        d.setBool(background, "ppIsBackground");
        
        String pageReadyScript = scriptWithDataDictionary(d);
        // An empty script leaves the HTML untouched; otherwise the script goes just before the
        // first closing body tag, for example before "</BODY>", and HTML without one is left as
        // is.
        if(pageReadyScript.length() > 0) {
            if (endBodyPattern == null) {
                endBodyPattern = Pattern.compile("</body>", Pattern.CASE_INSENSITIVE);
            }
            
            Matcher endBodyMatch = endBodyPattern.matcher(html);
            if (endBodyMatch.find()) {
                html.insert(endBodyMatch.start(), String.format("<script>%s</script>", pageReadyScript));
            }
        }
    }
    
    
    /**
     * Builds up to three statements in order: a classList.add call, a classList.remove call, then
     * a ppCustomData function returning the merged data as JSON. For example, add {a} and remove
     * {c} give "document.body.classList.add('a');document.body.classList.remove('c');" followed by
     * the function.
     */
    private String scriptWithDataDictionary(Dictionary dictionary) {
        // add classes
        String script = "";
        if (classesToAdd.size() > 0) {
            script = String.format("document.body.classList.add(%s);", CSSClassStringFromSet(classesToAdd));
        }
        
        if (classesToRemove.size() > 0) {
            script += String.format("document.body.classList.remove(%s);", CSSClassStringFromSet(classesToRemove));
        }
        
        // Custom entries are merged into the caller's dictionary, so ppIsBackground sits beside
        // them in the JSON object.
        dictionary.addEntriesFromDictionary(customInformationDictionary);
        if (dictionary.count() > 0) {
            script += "function ppCustomData() { return " + new JSONObject(dictionary.map()).toString() + "; }";
        }
        
        return script;
    }
    
    
    /**
     * Each name is wrapped in single quotes exactly as given and joined with ", ", so {a, b} gives
     * 'a', 'b' in the set's iteration order, which HashSet does not fix.
     */
    private static String CSSClassStringFromSet(Set<String> set) {
        StringBuilder classes = new StringBuilder();
        for (String cssClass : set) {
            if (classes.length() > 0) {
                classes.append(", ");
            }

            classes.append("'");
            classes.append(cssClass);
            classes.append("'");
        }      
        return classes.toString();
    }
    
    
    @Override
    public void destroy() {
        // Page-update monitoring is switched off before the base class tears down.
        setMonitorPageUpdates(false);
        
        super.destroy();
    }
    
    
    @Override
    public void setPaywall(PaywallView paywallView) {
        
    }
    
    @Override
    public void setDataSource(DocumentDataSource dataSource) {
        // Monitoring follows whether a data source is present, and is set before the base class
        // receives the source.
        setMonitorPageUpdates(dataSource != null);
        super.setDataSource(dataSource);

        // The control shows only when there is at least one page, and the cover, once the control
        // has a parent to hold it, shows exactly when the control is hidden.
        setVisibility((dataSource != null && dataSource.numberOfPages() != 0)? View.VISIBLE : View.GONE);
        if (coverView() != null) {
            coverView().setVisibility((getVisibility() == View.VISIBLE)? View.GONE : View.VISIBLE);
        }
        // Runs layout again so the cover is placed for its new visibility.
        layoutSubviews();
    }
    
    @Override
    public void layoutSubviews() {
        super.layoutSubviews();
        
        resetCoverView();
    }
    
    
    private void resetCoverView() {
        if(coverView() != null) {
            // The cover is sized from the parent's size, not the control's.
            float parentHeight = ((ViewGroup)getParent()).getHeight();
            float parentWidth = ((ViewGroup)getParent()).getWidth();
    
            float h = (parentHeight * thumbScale());
            // Gives the cover a 3:4 shape; for example, a parent 1000 high and 800 wide with
            // thumbScale 0.5 gives h 500, w 375 and x 212.5, which centers it horizontally.
            float w = 0.75f * h;
            float x = (parentWidth - w) * 0.5f;
            
            PPTheme theme = PPTheme.currentTheme();
            // The vertical offset is 30 density-scaled units minus the theme's document-button
            // space.
            float yOffset = theme.scaleToDisplayDensity(30.0f) - PPTheme.currentTheme().documentButtonsSpace();

            float thumbsHeight = Math.round(1.2f * h);
            // The thumbnail band is 1.2 times the cover height, rounded, and centered on
            // thumbCenter. With center 0.6, parent height 1000 and h 500, the band is 600 tall,
            // its top is 300 + yOffset, and y comes out at 350 + yOffset, less the button space on
            // tablets.
            float thumbsTop = thumbCenter() * parentHeight - (thumbsHeight * 0.5f) + yOffset;
            float y = thumbsTop + (thumbsHeight / 2.0f) - (h * 0.5f) - ( theme.isTablet() ? theme.documentButtonsSpace() : 0.0f);
            
            ViewUtils.setViewFrame(coverView(), new Rect(x, y, w, h));
        }
    }
    
    
    @Override
    public ImageView coverView() {
        // Created only once, on the first call made while a parent exists; before that it returns
        // null, which is why callers check for null. The container is appended after the parent's
        // existing children.
        if(_coverView == null && getParent() != null) {
            ViewGroup frameLayout = (ViewGroup) getParent();
            
            RelativeLayout imageContainer = new RelativeLayout(getContext());
            frameLayout.addView(imageContainer);
            
            setCoverView(new ImageView(getContext()));
            imageContainer.addView(coverView());
        }
        return _coverView;
    }
    
    /**
     * Only stores the view and does not add it to any layout; a view set here before the first
     * coverView call stops the lazy creation.
     */
    public void setCoverView(ImageView _coverView) {
        this._coverView = _coverView;
    }
    

    public float thumbScale() {
        return _thumbScale;
    }
    
    
    public void setThumbScale(float _thumbScale) {
        this._thumbScale = _thumbScale;
    }
    
    
    public float thumbCenter() {
        return _thumbCenter;
    }
    
    
    public void setThumbCenter(float _thumbCenter) {
        this._thumbCenter = _thumbCenter;
    }
}
