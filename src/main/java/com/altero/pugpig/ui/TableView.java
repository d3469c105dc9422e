package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

/**
 * A list of rows in one section, filled by a data source and styled and told of taps by a
 * delegate, in the manner of an iOS table view. A tap asks the delegate which row to select
 * (tableViewWillSelectRowAtIndexPath; null selects none) and then reports that row.
 */
public class TableView extends ListView {

    /** Supplies the rows. */
    public interface DataSource {
        /**
         * Only section 0 is ever asked for. A negative count shows no rows.
         */
        int tableViewNumberOfRowsInSection(TableView tableView, int section);

        /** Returns the row's cell, from dequeueReusableCellWithIdentifier or cellWithIdentifier. */
        ViewGroup tableViewCellForRowAtIndexPath(TableView tableView, Integer indexPath);
    }

    /** Sizes rows and handles their display and selection. */
    public interface Delegate {
        /** The row's height in pixels; 0 or less lets the cell size itself. */
        float tableViewHeightForRowAtIndexPath(TableView tableView, Integer indexPath);

        /**
         * Returns the row to report as selected, which may differ from the tapped row. Null
         * cancels the tap.
         */
        Integer tableViewWillSelectRowAtIndexPath(TableView tableView, Integer indexPath);

        void tableViewDidSelectRowAtIndexPath(TableView tableView, Integer indexPath);

        /**
         * Called every time a row is bound, reused cells included, after the cell's layout params
         * are set.
         */
        void tableViewWillDisplayCell(TableView tableView, ViewGroup cell, Integer indexPath);
    }

    /** A row cell, remembering the identifier it was made with for reuse. */
    private static class Cell extends RelativeLayout {
        final String identifier;

        Cell(Context context, String identifier) {
            super(context);
            this.identifier = identifier;
        }
    }

    private DataSource _dataSource;
    private Delegate _delegate;
    // The cell the list offers for reuse, and the height of the row being built.
    private Cell _reusableCell;
    private int _rowHeight;

    private final BaseAdapter _adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            // No data source means no rows.
            return _dataSource == null ? 0 : Math.max(0, _dataSource.tableViewNumberOfRowsInSection(TableView.this, 0));
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            float height = _delegate == null ? 0 : _delegate.tableViewHeightForRowAtIndexPath(TableView.this, position);
            // The height is rounded to whole pixels, and 0 or less means WRAP_CONTENT. It must be
            // set before the data source call, because cellWithIdentifier sizes new cells with it.
            _rowHeight = height > 0 ? Math.round(height) : 0;
            // Only one of this table's own Cells is offered for reuse. Any other convert view is
            // dropped.
            _reusableCell = convertView instanceof Cell ? (Cell) convertView : null;
            ViewGroup cell = _dataSource.tableViewCellForRowAtIndexPath(TableView.this, position);
            // Cleared so that a dequeue outside getView finds nothing.
            _reusableCell = null;
            if (cell == null) {
                // A null cell from the data source is replaced by an empty one, so the list always
                // gets a view.
                cell = new Cell(getContext(), null);
            }
            // Set on every bind, replacing any params the data source gave the cell.
            cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    _rowHeight > 0 ? _rowHeight : ViewGroup.LayoutParams.WRAP_CONTENT));
            if (_delegate != null) {
                _delegate.tableViewWillDisplayCell(TableView.this, cell, position);
            }
            return cell;
        }
    };

    public TableView(Context context) {
        this(context, null);
    }

    public TableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // No dividers between rows. The transparent cache hint lets the list's background show
        // while scrolling.
        setDivider(null);
        setDividerHeight(0);
        setCacheColorHint(Color.TRANSPARENT);
        setAdapter(_adapter);
        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (_delegate == null) {
                    return;
                }
                // The delegate may redirect the selection or cancel it.
                Integer row = _delegate.tableViewWillSelectRowAtIndexPath(TableView.this, position);
                if (row != null) {
                    _delegate.tableViewDidSelectRowAtIndexPath(TableView.this, row);
                }
            }
        });
    }

    public void setDataSource(DataSource dataSource) {
        _dataSource = dataSource;
        // Rows are asked for again from the new source.
        reloadData();
    }

    public void setDelegate(Delegate delegate) {
        _delegate = delegate;
        // Heights and cells are requested again with the new delegate.
        reloadData();
    }

    /** Asks the data source for the rows again. */
    public void reloadData() {
        _adapter.notifyDataSetChanged();
    }

    /** Shades the top and bottom edges by this many pixels while more rows lie beyond them; 0 for none. */
    public void setShadowWidth(int shadowWidth) {
        setVerticalFadingEdgeEnabled(shadowWidth > 0);
        // A negative width counts as 0.
        setFadingEdgeLength(Math.max(0, shadowWidth));
    }

    /**
     * While a cell is being asked for, the list's spare cell with this identifier, or null. A
     * reused cell keeps the views added to it before.
     */
    public ViewGroup dequeueReusableCellWithIdentifier(String identifier) {
        Cell cell = _reusableCell;
        // Identifiers must match exactly. A null identifier never gets a reused cell.
        if (cell != null && identifier != null && identifier.equals(cell.identifier)) {
            // Cleared so the same cell is handed out at most once per request.
            _reusableCell = null;
            return cell;
        }
        return null;
    }

    /** A new empty cell (a RelativeLayout) already the width of the table and the height of the row. */
    public ViewGroup cellWithIdentifier(String identifier) {
        Cell cell = new Cell(getContext(), identifier);
        // This is the table's width inside its padding, and 0 before it is laid out. Example:
        // width 320 with padding 10 on each side gives 300.
        int width = Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
        // The height is the current row's height. It is 0 outside getView, or when the delegate
        // leaves the height to the cell.
        cell.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(_rowHeight, MeasureSpec.EXACTLY));
        cell.layout(0, 0, width, _rowHeight);
        return cell;
    }
}
