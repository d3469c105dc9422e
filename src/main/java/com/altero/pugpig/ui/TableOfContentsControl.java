/*
 * Turns a data source's pages into a flat list of section and article rows and shows them through
 * an inner TableView. The inner Rows object serves that TableView as both data source and
 * delegate. rebuildRows refills the list when the data source or the unsectioned-items setting
 * changes; the other setters only store a value and reload the table. For each row, Rows reuses or
 * builds a cell and restyles it from the templates, the border settings and the selection. Row
 * heights come from the delegate or from measuring a label, and a tap selects a page and sends
 * control event 2.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.util.PPColorUtils;

import java.util.ArrayList;

/**
 * The table of contents of a data source: a scrolling list with a Section row wherever the
 * section name changes and an Article row for every page. Rows are styled from the template labels
 * articleTitleLabel and sectionTitleLabel, inset by the edge insets; the row of the selected page
 * takes the selection colours. Tapping a row selects its page (a section row selects its first
 * page) and sends control event 2 to the targets.
 * <p>
 * Each row view handed to the delegate is a RelativeLayout whose title Label has the tag
 * Integer 5.
 */
public class TableOfContentsControl extends FrameLayout implements Control {

    /** Templates whose font, colours, gravity and line count the row titles copy. */
    public Label articleTitleLabel;
    /**
     * Section titles start from the bold form of the label's typeface (see the constructor).
     */
    public Label sectionTitleLabel;
    /**
     * Used as the padding of article titles; when the delegate gives heights, its top and bottom
     * are also added to them.
     */
    public EdgeInsets articleEdgeInsets = new EdgeInsets(0, 0, 0, 0);
    /** The selected page, -1 for none. */
    public int selectedPageNumber = -1;
    /**
     * Assigning this field directly rebuilds nothing; only setDataSource does.
     */
    public DocumentExtendedDataSource dataSource;

    private static final int NO_COLOR = PPColorUtils.NO_COLOR;
    /**
     * Set on each title label so a reused cell can find its label again.
     */
    static final Integer TITLE_TAG = 5;

    private EdgeInsets _sectionEdgeInsets = new EdgeInsets(0, 0, 0, 0);
    /**
     * The first two flags only change borders and need a reload; the third changes which rows
     * exist and needs a rebuild.
     */
    private boolean _hidesFirstArticleBorderInSection, _hidesLastArticleBorderInSection, _hidesUnsectionedItems;
    private int _articleBorderColor = Color.TRANSPARENT;
    private EdgeInsets _articleBorderDimensions = new EdgeInsets(0, 0, 0, 0);
    /**
     * While unset, a selected row gets a light grey background and keeps the template's text
     * colour.
     */
    private int _selectedBackgroundColor = NO_COLOR;
    private int _selectedTextColor = NO_COLOR;
    private TableOfContentsDelegate _delegate;

    private final TableView _table;
    /**
     * Flattened rows; an index here is the table's row index. A section row carries the page
     * number of its first page.
     */
    private final ArrayList<Row> _rows = new ArrayList<>();
    /**
     * Holds the target and action pairs that sendActionsForControlEvents calls.
     */
    private final Control.EventManager _events = new Control.EventManager(this);

    private static class Row {
        final TableOfContentsItemType type;
        final int page;
        final String title;

        Row(TableOfContentsItemType type, int page, String title) {
            this.type = type;
            this.page = page;
            // A null title becomes empty, so styling and measuring never get null text.
            this.title = title == null ? "" : title;
        }
    }

    /** A row view that draws its border over its content. */
    private static class Line extends RelativeLayout {
        private final Paint _paint = new Paint();
        private EdgeInsets _border;
        private boolean _hideTop, _hideBottom;

        Line(Context context) {
            super(context);
        }

        void setBorder(EdgeInsets border, int color, boolean hideTop, boolean hideBottom) {
            _border = border;
            _paint.setColor(color);
            _hideTop = hideTop;
            _hideBottom = hideBottom;
            invalidate();
        }

        /**
         * The border is drawn after the children, so it lies over the title's background. Top and
         * bottom can be hidden; left and right always span the full height. For example, with top
         * 1 and bottom 2 in a row 44 high, the fills are 0 to 1 and 42 to 44.
         */
        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            // Section rows pass a null border, so nothing is drawn.
            if (_border == null) {
                return;
            }
            int w = getWidth(), h = getHeight();
            if (!_hideTop && _border.top > 0) canvas.drawRect(0, 0, w, _border.top, _paint);
            if (!_hideBottom && _border.bottom > 0) canvas.drawRect(0, h - _border.bottom, w, h, _paint);
            if (_border.left > 0) canvas.drawRect(0, 0, _border.left, h, _paint);
            if (_border.right > 0) canvas.drawRect(w - _border.right, 0, w, h, _paint);
        }
    }

    public TableOfContentsControl(Context context) {
        this(context, null);
    }

    public TableOfContentsControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        articleTitleLabel = new Label(context);
        sectionTitleLabel = new Label(context);
        // styleTitle copies this typeface only when the template has no font.
        sectionTitleLabel.setTypeface(sectionTitleLabel.getTypeface(), android.graphics.Typeface.BOLD);

        _table = new TableView(context);
        _table.setBackgroundColor(Color.TRANSPARENT);
        // One object serves as both data source and delegate, so counts, cells, heights and taps
        // all read the same _rows.
        Rows rows = new Rows();
        _table.setDataSource(rows);
        _table.setDelegate(rows);
        addView(_table, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public DocumentExtendedDataSource dataSource() {
        return dataSource;
    }

    public void setDataSource(DocumentExtendedDataSource dataSource) {
        this.dataSource = dataSource;
        // The rows are rebuilt at once and the table is reloaded.
        rebuildRows();
    }

    public int selectedPageNumber() {
        return selectedPageNumber;
    }

    /** Selects the page's row, bringing it into view; -1 selects none. Sends no event. */
    public void setSelectedPageNumber(int selectedPageNumber) {
        // Reselecting the same page neither reloads nor scrolls.
        if (selectedPageNumber == this.selectedPageNumber) {
            return;
        }
        this.selectedPageNumber = selectedPageNumber;
        // The reload restyles both the old and the new selected row. The table scrolls only when
        // the new row lies outside the visible positions. Choosing -1 matches no row, so the table
        // does not scroll.
        _table.reloadData();
        for (int i = 0; i < _rows.size(); i++) {
            Row row = _rows.get(i);
            if (row.type == TableOfContentsItemType.Article && row.page == selectedPageNumber) {
                if (i < _table.getFirstVisiblePosition() || i > _table.getLastVisiblePosition()) {
                    _table.setSelection(i);
                }
                break;
            }
        }
    }

    public void setDelegate(TableOfContentsDelegate delegate) {
        _delegate = delegate;
        // Reloading lets cell styling and heights consult the new delegate.
        _table.reloadData();
    }

    public void setSectionEdgeInsets(EdgeInsets insets) {
        _sectionEdgeInsets = insets;
        _table.reloadData();
    }

    public void setArticleEdgeInsets(EdgeInsets insets) {
        articleEdgeInsets = insets;
        _table.reloadData();
    }

    /** Leaves out the top border of an article row straight after a section row. */
    public void setHidesFirstArticleBorderInSection(boolean hides) {
        _hidesFirstArticleBorderInSection = hides;
        _table.reloadData();
    }

    /** Leaves out the bottom border of an article row straight before a section row or the end. */
    public void setHidesLastArticleBorderInSection(boolean hides) {
        _hidesLastArticleBorderInSection = hides;
        _table.reloadData();
    }

    /** Leaves out pages that have no section. */
    public void setHidesUnsectionedItems(boolean hides) {
        _hidesUnsectionedItems = hides;
        // Hiding changes which rows exist, so a reload alone would leave stale indexes.
        rebuildRows();
    }

    public void setArticleBorderColor(int color) {
        _articleBorderColor = color;
        _table.reloadData();
    }

    /** The border widths of article rows, per side. */
    public void setArticleBorderDimensions(EdgeInsets dimensions) {
        _articleBorderDimensions = dimensions;
        _table.reloadData();
    }

    public void setSelectedBackgroundColor(int color) {
        _selectedBackgroundColor = color;
        _table.reloadData();
    }

    public void setSelectedTextColor(int color) {
        _selectedTextColor = color;
        _table.reloadData();
    }

    /** Shades the list's top and bottom edges while more rows lie beyond; 0 for none. */
    public void setShadowWidth(int shadowWidth) {
        _table.setShadowWidth(shadowWidth);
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
        // Passes this control as the sender.
        _events.sendActionsForControlEvents(controlEvents, this);
    }

    /**
     * For example, pages 0 to 3 with sections A, A, none and B give: section A (page 0), article
     * 0, article 1, article 2, section B (page 3), article 3. With hidden items, article 2 is
     * dropped. A page with no section resets current, so a later page in A gets a new A section
     * row.
     */
    private void rebuildRows() {
        _rows.clear();
        if (dataSource != null) {
            String current = null;
            for (int page = 0, n = dataSource.numberOfPages(); page < n; page++) {
                String section = dataSource.sectionForPageNumber(page);
                // Blank section names count as no section.
                if (section != null && section.trim().length() == 0) {
                    section = null;
                }
                if (section == null) {
                    current = null;
                    if (_hidesUnsectionedItems) {
                        continue;
                    }
                } else if (!section.equals(current)) {
                    _rows.add(new Row(TableOfContentsItemType.Section, page, section));
                    current = section;
                }
                // Each page that is not skipped gets an article row, whether or not it opens a
                // section.
                _rows.add(new Row(TableOfContentsItemType.Article, page, dataSource.titleForPageNumber(page)));
            }
        }
        _table.reloadData();
    }

    private EdgeInsets insetsFor(Row row) {
        return row.type == TableOfContentsItemType.Section ? _sectionEdgeInsets : articleEdgeInsets;
    }

    private void styleTitle(Label label, Row row) {
        Label template = row.type == TableOfContentsItemType.Section ? sectionTitleLabel : articleTitleLabel;
        // A template font wins. Otherwise the typeface and size are copied; the size is set in
        // pixels because getTextSize returns pixels, so no rescaling happens.
        if (template.getFont() != null) {
            label.setFont(template.getFont());
        } else {
            label.setTypeface(template.getTypeface());
            label.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, template.getTextSize());
        }
        label.setTextColor(template.getTextColors());
        label.setBackgroundColor(ViewUtils.getBackgroundColor(template));
        label.setGravity(template.getGravity());
        label.setMaxLines(template.getMaxLines());
        label.setEllipsize(template.getEllipsize());
        EdgeInsets insets = insetsFor(row);
        // Insets become padding, rounded to whole pixels; for example, 7.5 becomes 8.
        label.setPadding(Math.round(insets.left), Math.round(insets.top), Math.round(insets.right), Math.round(insets.bottom));
        label.setText(row.title);
    }

    private boolean isSectionRow(int index) {
        // The bounds check makes the neighbours of the first and last rows test false instead of
        // throwing.
        return index >= 0 && index < _rows.size() && _rows.get(index).type == TableOfContentsItemType.Section;
    }

    /** Supplies and styles the rows of the inner table, and turns taps into selections. */
    private class Rows implements TableView.DataSource, TableView.Delegate {

        @Override
        public int tableViewNumberOfRowsInSection(TableView tableView, int section) {
            // All rows sit in one section; the section argument is not used.
            return _rows.size();
        }

        @Override
        public ViewGroup tableViewCellForRowAtIndexPath(TableView tableView, Integer indexPath) {
            Row row = _rows.get(indexPath);
            // Section and article cells are pooled under their own type name, so a reused cell has
            // the structure its type needs.
            ViewGroup cell = tableView.dequeueReusableCellWithIdentifier(row.type.name());
            Line line;
            Label label;
            if (cell == null) {
                // A new cell is built as cell, then Line, then the tagged Label. The delegate can
                // add its own controls to the Line once, here.
                cell = tableView.cellWithIdentifier(row.type.name());
                line = new Line(getContext());
                cell.addView(line, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                label = new Label(getContext());
                label.setTag(TITLE_TAG);
                line.addView(label, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                if (_delegate != null) {
                    _delegate.contentsDidAddControlsForItemType(TableOfContentsControl.this, row.type, line);
                }
            } else {
                // The Line was the first view added to the cell, and the label is found by its
                // tag.
                line = (Line) cell.getChildAt(0);
                label = (Label) line.findViewWithTag(TITLE_TAG);
            }

            // Styling runs on every call because a reused cell keeps the previous row's look.
            // styleTitle resets the background and text colour, so selection colours do not
            // linger.
            styleTitle(label, row);
            boolean selected = row.type == TableOfContentsItemType.Article && row.page == selectedPageNumber;
            if (selected) {
                int background = _selectedBackgroundColor != NO_COLOR ? _selectedBackgroundColor : 0xFFDDDDDD;
                label.setBackgroundColor(background);
                if (_selectedTextColor != NO_COLOR) {
                    label.setTextColor(_selectedTextColor);
                }
            }
            // The row's own background matches its title, selection colour included.
            line.setBackgroundColor(ViewUtils.getBackgroundColor(label));
            if (row.type == TableOfContentsItemType.Article) {
                // For example, with rows section, article, article, section, row 1 can hide its
                // top border and row 2 its bottom border. Index 0 and the last index also count as
                // edges.
                line.setBorder(_articleBorderDimensions, _articleBorderColor,
                        _hidesFirstArticleBorderInSection && (indexPath == 0 || isSectionRow(indexPath - 1)),
                        _hidesLastArticleBorderInSection && (indexPath == _rows.size() - 1 || isSectionRow(indexPath + 1)));
            } else {
                line.setBorder(null, Color.TRANSPARENT, false, false);
            }

            if (_delegate != null) {
                // Called after all styling, so the delegate's changes win.
                _delegate.contentsWillRenderItemType(TableOfContentsControl.this, row.type, row.page, line);
            }
            return cell;
        }

        @Override
        public float tableViewHeightForRowAtIndexPath(TableView tableView, Integer indexPath) {
            Row row = _rows.get(indexPath);
            EdgeInsets insets = insetsFor(row);
            // Kept at zero or more before the table has a width.
            int width = Math.max(0, tableView.getWidth());
            if (_delegate != null) {
                // The delegate gives the content height and the insets are added; for example, 40
                // plus 8 plus 8 gives 56.
                return _delegate.contentsHeightForItemType(TableOfContentsControl.this, row.type, row.page, width)
                        + insets.top + insets.bottom;
            }
            // A fresh label styled like the row is measured at the table width with unbounded
            // height. Its padding already holds the insets, so they are not added again.
            Label measure = new Label(getContext());
            styleTitle(measure, row);
            measure.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            return measure.getMeasuredHeight();
        }

        @Override
        public Integer tableViewWillSelectRowAtIndexPath(TableView tableView, Integer indexPath) {
            // Every selection is allowed unchanged.
            return indexPath;
        }

        @Override
        public void tableViewDidSelectRowAtIndexPath(TableView tableView, Integer indexPath) {
            // A section row selects its first page. A tap on the selected page changes nothing,
            // but the event is still sent.
            setSelectedPageNumber(_rows.get(indexPath).page);
            sendActionsForControlEvents(2);
        }

        @Override
        public void tableViewWillDisplayCell(TableView tableView, ViewGroup cell, Integer indexPath) {
        }
    }
}
