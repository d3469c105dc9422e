/*
 * A search panel view: a single-line text field with a search icon, previous and next buttons, and
 * a list of results below. Pressing the keyboard search action builds a Search over the current
 * DocumentDataSource. In list mode it collects up to 50 results into the table, and in stepping
 * mode it pulls one result at a time through the buttons. Selecting a row or stepping sets
 * currentResult and fires control event 2 through the EventManager to the registered targets. The
 * fields currentSearch, currentResult, searchResults and selectedPath are shared by all these
 * paths and are reset together whenever the search is cleared or the data source changes.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Search;
import com.altero.pugpig.util.SearchResult;
import com.altero.pugpig.util.StringUtils;

import java.util.ArrayList;

/**
 * Acts as its own TableView data source and delegate, so the result list reads rows from
 * searchResults and reports selection back into this class.
 */
public class SearchControl extends AbsoluteLayout implements TableView.DataSource, TableView.Delegate, Control {
    protected Label titleLabel;
    protected Label resultLabel;
    protected EditText searchBar;
    protected TableView resultView;

    protected int resultBackgroundColor;
    /**
     * Background of the highlighted row; initControl sets its default, and
     * tableViewWillDisplayCell applies it to the cell at selectedPath.
     */
    protected int selectedResultBackgroundColor;

    protected boolean showPageTitles;           // defaults to YES
    protected boolean showNavigationButtons;    // defaults to YES
    protected boolean showResultList;           // defaults to YES

    /**
     * Row index of the highlighted result, or null when nothing is selected; it is reset to null
     * every time the result list is reloaded.
     */
    private Integer selectedPath = null;
    /**
     * Starts at 44 but initControl replaces it with the measured text height. It sizes the search
     * icon, both square buttons and every frame set in onLayout.
     */
    private int searchBarHeight = 44;
    /**
     * Margin in pixels around the search bar, the buttons and the result list.
     */
    private final int borderSize = 4;

    protected DocumentDataSource dataSource;
    protected Integer highlightColor;
    protected Integer activeHighlightColor;

    protected Search currentSearch;
    protected SearchResult currentResult;
    protected ArrayList<SearchResult> searchResults;
    /**
     * True only when the data source is a DocumentExtendedDataSource, which is what lets cell
     * building cast it to look up page titles.
     */
    protected boolean canShowTitles;

    protected ImageButton nextButton;
    protected ImageButton prevButton;

    public SearchControl(Context context) {
        super(context);
        initControl();
    }

    public SearchControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initControl();
    }

    public SearchControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initControl();
    }

    public String searchTerm() {
        // Returns null while no search has been started or after it was cleared.
        return currentSearch() != null ? currentSearch().searchTerm() : null;
    }

    public void setResultBackgroundColor(int newResultBackgroundColor) {
        // Only a real change recolours the list and reloads it; resultView is created in
        // initControl, so this must not run before construction finishes.
        if (newResultBackgroundColor != resultBackgroundColor) {
            resultBackgroundColor = newResultBackgroundColor;
            resultView().setBackgroundColor(resultBackgroundColor);
            resultView.reloadData();
        }
    }

    public int resultBackgroundColor() {
        return resultBackgroundColor;
    }

    public void setSelectedResultBackgroundColor(int newSelectedResultBackgroundColor) {
        selectedResultBackgroundColor = newSelectedResultBackgroundColor;
    }

    public int selectedResultBackgroundColor() {
        return selectedResultBackgroundColor;
    }

    public void setPlaceholder(String placeholder) {
        searchBar().setHint(placeholder);
    }

    public String placeholder() {
        CharSequence hint = searchBar().getHint();
        return hint != null ? hint.toString() : null;
    }

    /**
     * Switching to a different source discards everything tied to the old one: highlights, search,
     * current result, results, the typed text and the row selection. Setting the same source again
     * does nothing.
     */
    public void setDataSource(DocumentDataSource newDataSource) {
        if (dataSource != newDataSource) {
            dataSource = newDataSource;

            if (currentSearch != null) {
                currentSearch.clearHighlights();
            }
            setCurrentSearch(null);
            setCurrentResult(null);
            setSearchResults(null);

            if (searchBar != null) {
                // Emptying the text goes through the text watcher as well, which schedules the
                // delayed empty-term handling.
                searchBar.setText("");
            }
            setCanShowTitles(dataSource instanceof DocumentExtendedDataSource);

            // With searchResults now null, both buttons end up disabled in list mode and enabled
            // in stepping mode.
            updateNextPrevButtonStates();

            if (resultView != null) {
                resultView.reloadData();
                selectedPath = null;
            }
        }
    }

    public DocumentDataSource dataSource() {
        return dataSource;
    }

    public Integer getHighlightColor() {
        return highlightColor;
    }

    public void setHighlightColor(Integer highlightColor) {
        this.highlightColor = highlightColor;
    }

    public Integer getActiveHighlightColor() {
        return activeHighlightColor;
    }

    public void setActiveHighlightColor(Integer activeHighlightColor) {
        this.activeHighlightColor = activeHighlightColor;
    }

    void setCurrentResult(SearchResult newCurrentResult) {
        currentResult = newCurrentResult;
    }

    public SearchResult currentResult() {
        return currentResult;
    }

    /**
     * Hiding the list shrinks the control to the search bar plus 8 pixels. This needs layout
     * params, so the control must already have them from its parent. Turning the list back on
     * leaves the height unchanged.
     */
    public void setShowResultList(boolean newShowResultList) {
        showResultList = newShowResultList;

        if (!newShowResultList) {
            ViewGroup.LayoutParams lp = getLayoutParams();
            lp.height = searchBarHeight + 8;
            setLayoutParams(lp);
            requestLayout();
        }
    }

    public boolean showResultList() {
        return showResultList;
    }

    public void setShowNavigationButtons(boolean newShowNavigationButtons) {
        if (showNavigationButtons != newShowNavigationButtons) {
            showNavigationButtons = newShowNavigationButtons;
            // GONE rather than INVISIBLE; onLayout then gives the search bar the width the buttons
            // used.
            nextButton.setVisibility(showNavigationButtons ? View.VISIBLE : View.GONE);
            prevButton.setVisibility(showNavigationButtons ? View.VISIBLE : View.GONE);
            invalidate();
            requestLayout();
        }
    }

    public boolean showNavigationButtons() {
        return showNavigationButtons;
    }

    public void setShowPageTitles(boolean newShowPageTitles) {
        // Has an effect only when canShowTitles is also true; both are checked when rows are built
        // and measured.
        showPageTitles = newShowPageTitles;
    }

    public boolean showPageTitles() {
        return showPageTitles;
    }

    void setTitleLabel(Label newTitleLabel) {
        titleLabel = newTitleLabel;
    }

    public Label titleLabel() {
        return titleLabel;
    }

    void setResultLabel(Label newResultLabel) {
        resultLabel = newResultLabel;
    }

    public Label resultLabel() {
        return resultLabel;
    }

    void setSearchBar(EditText newSearchBar) {
        searchBar = newSearchBar;
    }

    EditText searchBar() {
        return searchBar;
    }

    void setResultView(TableView newResultView) {
        resultView = newResultView;
    }

    TableView resultView() {
        return resultView;
    }

    /**
     * Replacing the search clears the old one's highlights first. Passing the same instance is a
     * no-op, so its highlights stay.
     */
    void setCurrentSearch(Search newCurrentSearch) {
        if (currentSearch != newCurrentSearch) {
            if (currentSearch != null) {
                currentSearch.clearHighlights();
            }
            currentSearch = newCurrentSearch;
        }
    }

    Search currentSearch() {
        return currentSearch;
    }

    void setSearchResults(ArrayList newSearchResults) {
        searchResults = newSearchResults;
    }

    ArrayList searchResults() {
        return searchResults;
    }

    void setCanShowTitles(boolean newCanShowTitles) {
        canShowTitles = newCanShowTitles;
    }

    boolean canShowTitles() {
        return canShowTitles;
    }

    @Override
    public void setVisibility(int visibility) {
        // Skips the superclass call when the visibility would not change.
        if (getVisibility() != visibility) {
            super.setVisibility(visibility);
        }
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        super.setBackgroundColor(backgroundColor);
    }

    public void setSearchIconImage(Drawable searchIcon) {
        // The icon is drawn as a square as tall as the search bar, matching the default set in
        // initControl.
        searchIcon.setBounds(0, 0, searchBarHeight, searchBarHeight);
        searchBar.setCompoundDrawables(searchIcon, null, null, null);
        invalidate();
    }

    public void setButtonImages(Drawable prev, Drawable next) {
        prevButton.setImageDrawable(prev);
        nextButton.setImageDrawable(next);
        invalidate();
    }

    /**
     * Builds the child views in a fixed order. The search bar is configured first so that
     * searchBarHeight can be measured before the icon bounds, button frames and list frame use it.
     * For example, a line height of 19 with 12 pixels of padding above and below gives 43.
     */
    void initControl() {
        showPageTitles = true;
        showNavigationButtons = true;
        showResultList = true;
        // Opaque grey default for the selected row background.
        selectedResultBackgroundColor = 0xFF888888;

        setTitleLabel(new Label(getContext()));
        titleLabel().setEllipsize(TextUtils.TruncateAt.END);
        titleLabel().setMaxLines(1);
        titleLabel().setTextColor(Color.BLACK);
        // Font sizes are scaled by screen density, so 14 becomes 28 on a density of 2.
        titleLabel().setFont(new Font(Typeface.DEFAULT_BOLD, 14f * ViewUtils.screenDensity()));
        titleLabel().setBackgroundColor(Color.TRANSPARENT);

        setResultLabel(new Label(getContext()));
        resultLabel().setTextColor(Color.BLACK);
        resultLabel().setFont(new Font(Typeface.DEFAULT, 14f * ViewUtils.screenDensity()));
        resultLabel().setBackgroundColor(Color.TRANSPARENT);
        resultLabel().setMaxLines(2);
        resultLabel().setEllipsize(TextUtils.TruncateAt.END);

        searchBar = new EditText(getContext());
        searchBar.setTypeface(Typeface.DEFAULT);
        searchBar.setTextSize(14);
        searchBar.setSingleLine();
        searchBar.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search; other editor actions return
                // false so default handling continues.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchBarSearchButtonClicked(searchBar());
                    return true;
                }
                return false;
            }
        });
        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Debounce: each edit cancels the pending call and schedules a new one, so only
                // the last edit within the delay reaches searchBarTextDidChange. The selector
                // string must keep matching that method's name.
                Dispatch.cancelPreviousPerformRequestsWithSelector(SearchControl.this, "searchBarTextDidChange", null);
                Dispatch.performSelectorAfterDelay(SearchControl.this,"searchBarTextDidChange", null, 1);
            }
        });
        searchBarHeight = searchBar.getLineHeight() + searchBar.getPaddingTop() + searchBar.getPaddingBottom();

        Drawable searchIcon = getResources().getDrawable(android.R.drawable.ic_menu_search);
        searchIcon.setBounds(0, 0, searchBarHeight, searchBarHeight);
        searchBar.setCompoundDrawables(searchIcon, null, null, null);

        addView(searchBar);

        nextButton = new ImageButton(getContext());
        nextButton.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_media_next));
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onNextClick(v);
            }
        });
        addView(nextButton);

        prevButton = new ImageButton(getContext());
        prevButton.setImageDrawable(getResources().getDrawable(android.R.drawable.ic_media_previous));
        prevButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onPrevClick(v);
            }
        });
        addView(prevButton);

        // At this point searchResults is null and the list is shown, so both buttons start
        // disabled.
        updateNextPrevButtonStates();


        resultView = new TableView(getContext());
        // Width and height are still 0 before the first layout; onLayout replaces this frame with
        // the real one.
        ViewUtils.setViewFrame(resultView, new Rect(borderSize, searchBarHeight, getWidth() - 2 * borderSize, getHeight() - searchBarHeight - borderSize));
        resultView.setDataSource(this);
        resultView.setDelegate(this);
        resultView.setShadowWidth(0);

        searchBar.setBackgroundColor(Color.WHITE);
        resultView.setBackgroundColor(Color.WHITE);
        addView(resultView);

        // Collapses the control to the search bar's height until a parent layout gives it more
        // room.
        ViewUtils.setViewFrame(this, new Rect(getLeft(), getTop(), getWidth(), searchBarHeight));
    }

    /**
     * Starts a new search from the trimmed text. It hides the keyboard, drops any pending
     * debounced update and clears the old highlights. It then creates the Search and an empty
     * placeholder result, applies any custom highlight colours and notifies listeners before
     * results are gathered.
     */
    public void searchBarSearchButtonClicked(EditText sender) {
        resignKeyboardFocus();

        // Cancelling here keeps a pending debounced update from running after the search has
        // already started.
        Dispatch.cancelPreviousPerformRequestsWithSelector(this, "searchBarTextDidChange", null);

        String searchTerm = searchBar.getText().toString().trim();

        if (currentSearch != null) {
            currentSearch.clearHighlights();
        }
        setSearchResults(null);

        setCurrentSearch((Search)new Search().initWithSearchTerm(searchTerm, dataSource));
        setCurrentResult((SearchResult)new SearchResult().initWithSearch(currentSearch));
        // Listeners always receive a non-null currentResult with event 2, even before any match is
        // found.
        currentResult().setEmptyResult(true);

        if (highlightColor != null) {
            currentSearch().setHighlightColor(highlightColor);
        }
        if (activeHighlightColor != null) {
            currentSearch().setActiveHighlightColor(activeHighlightColor);
        }

        sendActionsForControlEvents(2);

        // In list mode the list is filled eagerly. Otherwise the search is stepped lazily through
        // onNextClick.
        if (showResultList) {
            setSearchResults(new ArrayList<SearchResult>());

            // An empty term leaves an empty list, which the table shows as a single "no results"
            // row.
            if (searchTerm.length() != 0) {
                // Fetch at most the first N results
                int searchGrainLimit = 50;

                // The loop stops at the first null. For example, 120 matches put only the first 50
                // in the list, and 3 matches stop the loop after the fourth call.
                for (int i = 0; i < searchGrainLimit; ++i) {
                    SearchResult result = currentSearch.nextSearchResult();
                    if (result == null) {
                        break;
                    }
                    searchResults.add(result);
                }
            }

            resultView.reloadData();
            selectedPath = null;

            updateNextPrevButtonStates();
        } else {
            // With the list hidden, the first match is selected right away, as if next had been
            // pressed.
            onNextClick(null);
        }
    }

    /**
     * Called by name from Dispatch once the typing debounce has elapsed.
     */
    protected void searchBarTextDidChange() {
        searchBarUpdate(searchBar, searchBar.getText().toString().trim());
    }

    protected void searchBarUpdate(EditText searchBar, String searchText) {
        // Only an emptied field has an effect here. Non-empty text waits for the explicit search
        // action.
        if (searchText.length() == 0) {
            // Clearing a search term is equivalent to cancelling.
            if (currentSearch != null) {
                currentSearch.clearHighlights();
            }

            setCurrentSearch(null);
            setCurrentResult(null);
            setSearchResults(null);

            updateNextPrevButtonStates();

            resultView.reloadData();
            selectedPath = null;
        }
    }

    /**
     * In list mode this moves the selection one row down, clamped to the last row. For example,
     * with 3 results, row 2 stays at 2 and no selection goes to 0. In stepping mode it asks the
     * Search for its next result and notifies listeners only when one exists.
     */
    void onNextClick(Object sender) {
        if (showResultList) {
            if (searchResults != null && searchResults.size() > 0) {
                Integer selPath = selectedPath;

                if (selPath != null) {
                    selPath = Math.min(selPath + 1, searchResults.size() - 1);
                } else {
                    selPath = 0;
                }

                tableViewDidSelectRowAtIndexPath(resultView, selPath);
                resultView.smoothScrollToPosition(selPath);
            }
        } else {
            SearchResult nextResult = currentSearch != null ? currentSearch.nextSearchResult() : null;
            if (nextResult != null) {
                setCurrentResult(nextResult);
                sendActionsForControlEvents(2);
            }

            // The keyboard is hidden and button states are refreshed even when no further result
            // exists.
            resignKeyboardFocus();
            updateNextPrevButtonStates();
        }
    }

    /**
     * Mirror of onNextClick: with no selection or at row 0, the selection goes to row 0, which is
     * re-selected and re-announced.
     */
    void onPrevClick(Object sender) {
        if (showResultList) {
            if (searchResults != null && searchResults.size() > 0) {
                Integer selPath = selectedPath;

                if (selPath != null && selPath > 0) {
                    selPath = selPath - 1;
                } else {
                    selPath = 0;
                }

                tableViewDidSelectRowAtIndexPath(resultView, selPath);
                resultView.smoothScrollToPosition(selPath);
            }
        } else {
            SearchResult prevResult = currentSearch != null ? currentSearch.previousSearchResult() : null;
            if (prevResult != null) {
                setCurrentResult(prevResult);
                sendActionsForControlEvents(2);
            }

            resignKeyboardFocus();
            updateNextPrevButtonStates();
        }
    }

    /**
     * Builds a row from fresh labels copied from the title and result templates. The text width is
     * the cell width minus 32. Each label's height is the line height times max lines plus the
     * font's extra padding, rounded up. For example, 20 times 2 plus 3 gives 43, capped by the
     * measured text height when more than one line is allowed.
     */
    public ViewGroup tableViewCellForRowAtIndexPath(TableView tableView, Integer indexPath) {
        ViewGroup cell = resultView.cellWithIdentifier("SearchResultCell");

        float w = cell.getWidth() - 4 * 8;
        String title = null;
        String text = null;
        if (searchResults != null && searchResults.size() != 0) {
            // Only reached when the list is non-empty, so indexPath is a real result index.
            SearchResult result = searchResults.get(indexPath);
            text = result.snippet();
            if (canShowTitles() && showPageTitles()) {
                // The cast relies on canShowTitles, which is set only for
                // DocumentExtendedDataSource sources.
                title = ((DocumentExtendedDataSource)dataSource()).titleForPageNumber(result.pageNumber());
            }
        } else {
            // With an empty list, the one row shows only this title and no snippet.
            title = StringUtils.getLocalizedString("pugpig_label_search_noresults", "No search results found");
        }

        float titleH = 0;
        Label cellTitleLabel;
        Label cellCopyLabel;

        if (title != null) {
            cellTitleLabel = createLabelFromTemplate(titleLabel());
            Paint.FontMetricsInt cm = cellTitleLabel.getPaint().getFontMetricsInt();
            int fontPadding = (cm.ascent - cm.top) + (cm.bottom - cm.descent);
            int lineHeight = titleLabel.getLineHeight();
            titleH = (float) Math.ceil(lineHeight * (titleLabel.getMaxLines() == 0 ? 1 : titleLabel.getMaxLines()) + fontPadding);
            float h = titleH;
            if (titleLabel.getMaxLines() > 1) {
                h = Math.min(h, StringUtils.stringSizeWithLabel(title, titleLabel, new Size(w, 1024)).height);
            }
            // Adds a 4-pixel gap, so the snippet starts 4 pixels below the title area; without a
            // title it sits at the top offset of 8.
            titleH += 4;
            cellTitleLabel.setText(title);
            ViewUtils.addSubview(cell, cellTitleLabel, new Rect(4 * 4, 2 * 4, w, h), PPViewUtils.FlexibleWidth);
        }

        if (text != null) {
            cellCopyLabel = createLabelFromTemplate(resultLabel());

            Paint.FontMetricsInt cm = cellCopyLabel.getPaint().getFontMetricsInt();
            int fontPadding = (cm.ascent - cm.top) + (cm.bottom - cm.descent);
            int lineHeight = resultLabel.getLineHeight();
            float h = (float) Math.ceil(lineHeight * (resultLabel.getMaxLines() == 0 ? 1 : resultLabel.getMaxLines()) + fontPadding);
            if (resultLabel.getMaxLines() > 1) {
                h = Math.min(h, StringUtils.stringSizeWithLabel(text, resultLabel, new Size(w, 1024)).height);
            }
            cellCopyLabel.setText(text);
            ViewUtils.addSubview(cell, cellCopyLabel, new Rect(4 * 4, 2 * 4 + titleH, w, h), PPViewUtils.FlexibleWidth);
        }

        return cell;
    }

    public int tableViewNumberOfRowsInSection(TableView tableView, int section) {
        // Null results give 0 rows, an empty list gives 1 row for the no-results message, and
        // otherwise there is one row per result.
        return searchResults == null ? 0 : searchResults.size() == 0 ? 1 : searchResults.size();
    }

    /**
     * Records the new selection, repaints the previously selected cell back to transparent, then
     * publishes the chosen result and repaints its cell. Selecting the no-results row updates
     * selectedPath but publishes nothing.
     */
    public void tableViewDidSelectRowAtIndexPath(TableView tableView, Integer indexPath) {
        Integer oldSelectedPath;
        oldSelectedPath = selectedPath;
        selectedPath = indexPath;

        if (oldSelectedPath != null) {
            // Converts the row index to a child position among visible rows. Off-screen rows
            // return null and are skipped; they get their colour when displayed again.
            ViewGroup cell = (ViewGroup)tableView.getChildAt(oldSelectedPath - tableView.getFirstVisiblePosition());
            if (cell != null) {
                tableViewWillDisplayCell(tableView, cell, oldSelectedPath);
            }
        }

        int index = indexPath;
        if (searchResults != null && index < searchResults.size()) {
            SearchResult selectedResult = searchResults.get(index);
            setCurrentResult(selectedResult);
            sendActionsForControlEvents(2);

            resignKeyboardFocus();
            ViewGroup cell = (ViewGroup)tableView.getChildAt(indexPath - tableView.getFirstVisiblePosition());
            if (cell != null) {
                tableViewWillDisplayCell(tableView, cell, indexPath);
            }
        }

        updateNextPrevButtonStates();
    }

    public void tableViewWillDisplayCell(TableView tableView, ViewGroup cell, Integer indexPath) {
        // Compares the boxed indexes by value as well as by reference, so equal rows match even
        // when they are different Integer objects.
        cell.setBackgroundColor((selectedPath != null && (selectedPath == indexPath || selectedPath.equals(indexPath)))
                        ? selectedResultBackgroundColor : Color.TRANSPARENT);
    }

    /**
     * In list mode the buttons follow the selection. With 3 results, row 0 enables only next, row
     * 1 enables both and row 2 enables only prev. With no list, stepping mode keeps both enabled
     * and list mode disables both.
     */
    private void updateNextPrevButtonStates() {
        if (searchResults() != null) {
            Integer selPath = selectedPath != null ? selectedPath : 0;
            prevButton.setEnabled(searchResults.size() > 0 && selPath > 0);
            nextButton.setEnabled(searchResults.size() > 0 && selPath + 1 < searchResults.size());
        } else {
            if (!showResultList) {
                prevButton.setEnabled(true);
                nextButton.setEnabled(true);
            } else {
                prevButton.setEnabled(false);
                nextButton.setEnabled(false);
            }
        }
    }

    /**
     * Must stay in step with the label sizes used in tableViewCellForRowAtIndexPath. It starts at
     * 16, adds the title block, a 4-pixel gap when both blocks exist, and then the snippet block.
     * It reads searchResults without a null check, which holds because the row count is 0 when it
     * is null.
     */
    public float tableViewHeightForRowAtIndexPath(TableView tableView, Integer indexPath) {
        int titleLines = 0;
        int textLines = resultLabel().getMaxLines() == 0 ? 1 : resultLabel().getMaxLines();

        if (searchResults.size() == 0) {
            // The no-results row has a single title line and no snippet.
            titleLines = 1;
            textLines = 0;
        } else if (canShowTitles() && showPageTitles()) {
            titleLines = titleLabel().getMaxLines() == 0 ? 1 : titleLabel().getMaxLines();
        }

        float totalHeight = 4 * 4;

        if (titleLines != 0) {
            Paint.FontMetricsInt cm = titleLabel.getPaint().getFontMetricsInt();
            int fontPadding = (cm.ascent - cm.top) + (cm.bottom - cm.descent);
            totalHeight += (float) Math.ceil(titleLabel.getLineHeight() * titleLines + fontPadding);
            if (textLines != 0) {
                totalHeight += 8 / 2;
            }
        }

        if (textLines != 0) {
            Paint.FontMetricsInt cm = resultLabel.getPaint().getFontMetricsInt();
            int fontPadding = (cm.ascent - cm.top) + (cm.bottom - cm.descent);
            totalHeight += (float) Math.ceil(resultLabel.getLineHeight() * textLines + fontPadding);
        }

        return totalHeight;
    }

    public Integer tableViewWillSelectRowAtIndexPath(TableView tableView, Integer indexPath) {
        return indexPath;
    }

    /**
     * Copies a template label's font, colours, shadow, line limit, ellipsis, rotation, gravity and
     * insets, but not its text, so each cell gets its own label.
     */
    private Label createLabelFromTemplate(Label templateLabel) {
        Label label = new Label(getContext());
        label.setFont(templateLabel.getFont());
        label.setBackgroundColor(ViewUtils.getBackgroundColor(templateLabel));
        label.setTextColor(templateLabel.getTextColors());
        label.setShadowLayer(templateLabel.getShadowRadius(), templateLabel.getShadowDx(), templateLabel.getShadowDy(), templateLabel.getShadowColor());
        label.setMaxLines(templateLabel.getMaxLines());
        label.setEllipsize(templateLabel.getEllipsize());
        label.setRotation(templateLabel.getRotation());
        label.setGravity(templateLabel.getGravity());
        label.setEdgeInsets(templateLabel.getEdgeInsets());

        return label;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (searchBar != null) {
            // Lays out children by hand from the control's own size. With a width of 400,
            // searchBarHeight 44 and border 4, the buttons take 96, the search bar is 296 wide,
            // next sits at x 352 and prev at x 304. The list starts at y 52 and is the height
            // minus 56 tall.
            int buttonsWidth = (showNavigationButtons ? 2 * searchBarHeight + 8 : 0);
            ViewUtils.setViewFrame(searchBar, new Rect(borderSize, borderSize, right - left - 2 * borderSize - buttonsWidth, searchBarHeight));
            if (showNavigationButtons) {
                ViewUtils.setViewFrame(nextButton, new Rect(right - left - borderSize - searchBarHeight, borderSize, searchBarHeight, searchBarHeight));
                ViewUtils.setViewFrame(prevButton, new Rect(right - left - 2 * borderSize - 2 * searchBarHeight, borderSize, searchBarHeight, searchBarHeight));
            }
        }

        if (resultView != null) {
            ViewUtils.setViewFrame(resultView, new Rect(borderSize, searchBarHeight + 2 * borderSize, right - left - 2 * borderSize, bottom - top - searchBarHeight - 3 * borderSize));
        }
    }

    private void requestKeyboardFocus() {
        InputMethodManager imm = (InputMethodManager)Application.context().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchBar, InputMethodManager.SHOW_IMPLICIT);
    }

    private void resignKeyboardFocus() {
        // Hides the soft keyboard using the search bar's window token; the search bar itself is
        // left unchanged.
        InputMethodManager imm = (InputMethodManager)Application.context().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
    }

    /**
     * Holds the target, action and event registrations that the add, remove and send methods below
     * delegate to.
     */
    private Control.EventManager em = new Control.EventManager(this);

    @Override
    public void addActionForControlEvents(Object target, String action, int controlEvents) {
        em.addActionForControlEvents(target, action, controlEvents);
    }

    @Override
    public void removeActionForControlEvents(Object target, String action, int controlEvents) {
        em.removeActionForControlEvents(target, action, controlEvents);
    }

    public void sendActionsForControlEvents(int controlEvents) {
        // Sends the actions registered for the given events with this control as the sender; the
        // two-argument form lets the caller choose the sender.
        em.sendActionsForControlEvents(controlEvents, this);
    }

    public void sendActionsForControlEvent(int controlEvents, Object sender) {
        em.sendActionsForControlEvents(controlEvents, sender);
    }
}
