/*
 * Keeps the labels in step with the current scrapbook page. The page and scrapbook setters
 * schedule updateDescriptions, which fills the labels from the scrapbook's data source and then
 * calls refreshItems. refreshItems also runs when the strip area or the view's size changes, and
 * places each label from the theme's metrics and the strip's top and bottom fractions. destroy
 * drops the scrapbook and cancels any refresh still pending.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.view.Gravity;

import com.altero.pugpig.datasource.DocumentDataSource;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.scrapbooking.Scrapbook;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.PPDispatchUtils;
import com.altero.pugpig.util.PPStringUtils;

/**
 * The scrapbook's counterpart of PPDocumentActionsView, laid over the scrapbook's thumbnail strip:
 * above the strip a "Scrapbook" heading and the current page's place ("3 / 10"), below it the
 * current page's title and summary. Touches pass through to the views beneath.
 */
public class PPScrapbookDetailsView extends android.widget.RelativeLayout {

    private Scrapbook _scrapbook;
    private int _currentPageNumber;
    // The thumbnail strip's top and bottom as fractions of the height.
    private float _top, _bottom;
    private Label _headerLabel, _indexLabel, _titleLabel, _summaryLabel;
    private Size _lastLayoutSize = new Size(0, 0);

    public PPScrapbookDetailsView(Context context) {
        super(context);
        // The four labels share the scrapbook background colour and take smaller font sizes on a
        // phone.
        PPTheme theme = PPTheme.currentTheme();
        int bgColor = theme.colorForKey("Scrapbook.BackgroundColor");
        _headerLabel = theme.labelWithName("Document.TitleLabel", theme.isPhone ? 14.0f : 18.f, bgColor);
        _indexLabel = theme.labelWithName("Document.DateLabel", theme.isPhone ? 11.0f : 14.f, bgColor);
        _titleLabel = theme.labelWithName("Document.PageTitleLabel", theme.isPhone ? 11.0f : 14.f, bgColor);
        _summaryLabel = theme.labelWithName("Document.DescriptionLabel", theme.isPhone ? 12.0f : 14.f, bgColor);
        _titleLabel.setGravity(Gravity.CENTER);
        _summaryLabel.setGravity(Gravity.CENTER);
        _summaryLabel.setMaxLines(4);
        _headerLabel.setText(PPStringUtils.getLocalizedString("pugpig_label_scrapbook_title", "Scrapbook"));
        addView(_headerLabel);
        addView(_indexLabel);
        addView(_titleLabel);
        addView(_summaryLabel);
    }

    public Object initWithFrame(Rect frame) {
        ViewUtils.setViewFrame(this, frame);
        return this;
    }

    /** Where the thumbnail strip lies, as fractions of the height: the details keep clear of it. */
    public void setReservedThumbnailAreaWithTop(float top, float bottom) {
        _top = top;
        _bottom = bottom;
        refreshItems();
    }

    public void setCurrentPageNumber(int currentPageNumber) {
        // Negative numbers clamp to 0. A refresh is scheduled only when the number really changes;
        // a new scrapbook always schedules one, because its pages may differ.
        currentPageNumber = Math.max(0, currentPageNumber);
        if (currentPageNumber != _currentPageNumber) {
            _currentPageNumber = currentPageNumber;
            updateDescriptionsAsync();
        }
    }

    public void setCurrentScrapbook(Scrapbook scrapbook) {
        _scrapbook = scrapbook;
        updateDescriptionsAsync();
    }

    /** Refreshes the texts shortly, once for a burst of calls. */
    public void updateDescriptionsAsync() {
        // The selector string names the private updateDescriptions method and must match the one
        // destroy cancels.
        PPDispatchUtils.performNewSelectorAfterDelay(this, "updateDescriptions", null, 0.1f);
    }

    /** Cancels any pending refresh and lets go of the scrapbook. */
    public void destroy() {
        Dispatch.cancelPreviousPerformRequestsWithSelector(this, "updateDescriptions", null);
        _scrapbook = null;
    }

    private void updateDescriptions() {
        DocumentDataSource dataSource = _scrapbook != null ? _scrapbook.dataSource() : null;
        int pages = dataSource != null ? dataSource.numberOfPages() : 0;
        if (pages == 0) {
            _indexLabel.setText("");
            _titleLabel.setText("");
            _summaryLabel.setText(PPStringUtils.getLocalizedString("pugpig_label_scrapbook_empty", "Your scrapbook is empty."));
        } else {
            // A page past the end shows as the last page: page 12 of a 10-page scrapbook reads "10
            // / 10".
            int page = Math.min(_currentPageNumber, pages - 1);
            _indexLabel.setText((page + 1) + " / " + pages);
            // Titles and summaries come only from an extended data source; any other source leaves
            // them blank.
            if (dataSource instanceof DocumentExtendedDataSource) {
                DocumentExtendedDataSource extended = (DocumentExtendedDataSource) dataSource;
                _titleLabel.setText(extended.titleForPageNumber(page));
                _summaryLabel.setText(extended.summaryForPageNumber(page));
            } else {
                _titleLabel.setText("");
                _summaryLabel.setText("");
            }
        }
        refreshItems();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        Size size = new Size(getWidth(), getHeight());
        // Children are repositioned only when the view's size has actually changed, not on every
        // layout pass.
        if (!size.equals(_lastLayoutSize)) {
            _lastLayoutSize = size;
            refreshItems();
        }
    }

    private void refreshItems() {
        // Before the first layout the size is 0 and nothing is placed; onLayout calls this again
        // once there is a size.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        PPTheme theme = PPTheme.currentTheme();
        float spacing = theme.actionsViewSpacing();
        float labelW = getWidth() - theme.outerGutter() * 2;
        Size unbounded = new Size(labelW, Float.MAX_VALUE);

        // Heading and page place, stacked just above the strip but below the toolbar.
        Size headerSize = PPStringUtils.stringSizeWithLabel(_headerLabel.getText(), _headerLabel, unbounded);
        Size indexSize = PPStringUtils.stringSizeWithLabel(_indexLabel.getText(), _indexLabel, unbounded);
        float x = theme.outerGutter();
        // The heading and page place end `spacing` above the strip but never start above the
        // toolbar. With height 1000, _top 0.4, heading 30, place 20, spacing 10 and toolbar 60:
        // max(70, 400 - 30 - 20 - 10) = 340, so the heading sits at 340 and the place at 370.
        float y = Math.max(theme.toolbarHeight() + spacing, _top * getHeight() - headerSize.height - indexSize.height - spacing);
        ViewUtils.setViewFrame(_headerLabel, new Rect(x, y, headerSize.width, headerSize.height));
        y += headerSize.height;
        ViewUtils.setViewFrame(_indexLabel, new Rect(x, y, indexSize.width, indexSize.height));

        // Page title and summary, centred below the strip.
        y = _bottom * getHeight() + theme.scaleToDisplayDensity(24);
        Size titleSize = PPStringUtils.stringSizeWithLabel(_titleLabel.getText(), _titleLabel, unbounded);
        ViewUtils.setViewFrame(_titleLabel, new Rect((getWidth() - titleSize.width) * 0.5f, y, titleSize.width, titleSize.height));
        y += titleSize.height + spacing;
        float summaryW = getWidth() * 0.7f;
        Size summarySize = PPStringUtils.stringSizeWithLabel(_summaryLabel.getText(), _summaryLabel, new Size(summaryW, Float.MAX_VALUE));
        // The summary is 70% of the width and is cut to the height left below the title, never
        // below 0.
        float summaryH = Math.max(0, Math.min(summarySize.height, getHeight() - y));
        ViewUtils.setViewFrame(_summaryLabel, new Rect((getWidth() - summaryW) * 0.5f, y, summaryW, summaryH));
    }
}
