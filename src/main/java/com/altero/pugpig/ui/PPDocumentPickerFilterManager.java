package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altero.pugpig.documentfilters.PPDocumentFilter;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.util.PPColorUtils;

import java.util.ArrayList;

/**
 * A tab bar of document filters for the document picker: one tab per filter, showing its display
 * name, the current one underlined. Tapping another tab makes it current and sends control event 2.
 * The documents of a filter are those of the DocumentManager that the filter includes.
 */
public class PPDocumentPickerFilterManager extends LinearLayout implements Control {

    /**
     * Kept in step with the child tab views: tab i shows filter i.
     */
    private final ArrayList<PPDocumentFilter> _filters = new ArrayList<>();
    private final Control.EventManager _events = new Control.EventManager(this);
    private final Paint _underline = new Paint();
    /**
     * May be out of range. currentFilterIndex() clamps it on every read.
     */
    private int _currentFilterIndex;
    private int _textColor = Color.BLACK;

    public PPDocumentPickerFilterManager(Context context) {
        this(context, null);
    }

    public PPDocumentPickerFilterManager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // This view draws the underline over its children.
        setWillNotDraw(false);
        // Keeps the theme lookup out of the layout editor, which falls back to black.
        if (!isInEditMode()) {
            _textColor = PPColorUtils.textColorForBackgroundColor(PPTheme.currentTheme().colorForKey("Picker.BackgroundColor"));
        }
    }

    /**
     * Adds a tab for the filter. A filter of the same class and name as one already present
     * replaces it, so the filters can be added again on every refresh.
     */
    public void addFilter(PPDocumentFilter filter) {
        for (int i = 0; i < _filters.size(); i++) {
            PPDocumentFilter f = _filters.get(i);
            // The matching filter is replaced in place, so its tab keeps its position and the
            // current index still points at it.
            if (f.getClass() == filter.getClass() && f.displayName().equals(filter.displayName())) {
                _filters.set(i, filter);
                refreshTabs();
                return;
            }
        }
        _filters.add(filter);
        refreshTabs();
    }

    /** The documents the filter at the index includes; empty for an index with no filter. */
    public ArrayList documentsForFilterIndex(int index) {
        if (index < 0 || index >= _filters.size()) {
            return new ArrayList();
        }
        return _filters.get(index).filterDocuments(DocumentManager.sharedManager().documents());
    }

    /**
     * The current tab. An index set before its filter is added is kept; one beyond the filters
     * present reads as 0.
     */
    public int currentFilterIndex() {
        // While there are no filters, the raw value is returned, so an index set early survives
        // until its filter arrives.
        return _filters.isEmpty() || (_currentFilterIndex >= 0 && _currentFilterIndex < _filters.size()) ? _currentFilterIndex : 0;
    }

    /** Makes the tab current without sending an event. */
    public void setCurrentFilterIndex(int index) {
        _currentFilterIndex = index;
        refreshTabs();
    }

    /** The current filter, or null while there are none. */
    public PPDocumentFilter currentFilter() {
        int index = currentFilterIndex();
        return index >= 0 && index < _filters.size() ? _filters.get(index) : null;
    }

    private void refreshTabs() {
        // Tab views are reused. Only the surplus is removed and only the shortfall is added.
        while (getChildCount() > _filters.size()) {
            removeViewAt(getChildCount() - 1);
        }
        while (getChildCount() < _filters.size()) {
            final TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            int pad = Math.round(16 * getResources().getDisplayMetrics().density);
            tab.setPadding(pad, 0, pad, 0);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is looked up at click time, so it stays right after tabs are added
                    // or removed.
                    tabClicked(indexOfChild(v));
                }
            });
            addView(tab, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        int current = currentFilterIndex();
        for (int i = 0; i < _filters.size(); i++) {
            TextView tab = (TextView) getChildAt(i);
            tab.setText(_filters.get(i).displayName());
            // The current tab is opaque, the others faded.
            tab.setTextColor(i == current ? _textColor | 0xFF000000 : (_textColor & 0x00FFFFFF) | 0x99000000);
        }
        // Redraws the underline under the new current tab.
        invalidate();
    }

    private void tabClicked(int index) {
        // A tap on the current tab sends no event.
        if (index >= 0 && index != currentFilterIndex()) {
            setCurrentFilterIndex(index);
            sendActionsForControlEvents(2);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // getChildAt gives null for an index with no tab, so then no underline is drawn.
        View tab = getChildAt(currentFilterIndex());
        if (tab != null && !_filters.isEmpty()) {
            // 3 dp high, drawn along the bottom edge of the tab.
            float height = 3 * getResources().getDisplayMetrics().density;
            _underline.setColor(_textColor | 0xFF000000);
            canvas.drawRect(tab.getLeft(), tab.getBottom() - height, tab.getRight(), tab.getBottom(), _underline);
        }
    }

    @Override
    public void addActionForControlEvents(Object target, String action, int controlEvents) {
        _events.addActionForControlEvents(target, action, controlEvents);
    }

    @Override
    public void removeActionForControlEvents(Object target, String action, int controlEvents) {
        _events.removeActionForControlEvents(target, action, controlEvents);
    }

    @Override
    public void sendActionsForControlEvents(int controlEvents) {
        _events.sendActionsForControlEvents(controlEvents, this);
    }
}
