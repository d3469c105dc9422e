/*
 * Feeds a TableView from a Rows object that acts as both its data source and its delegate. The
 * table is laid out at 300×600, so rows of height 50 all fit. The tests check three things. Rows
 * and their labels come from the data source and refresh on reloadData. A tap first asks the
 * delegate which row to select, then reports that row. A spare cell is reused only when its
 * identifier matches.
 */
package com.altero.pugpig.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** A table's rows come from its data source; taps go through its delegate. */
@RunWith(RobolectricTestRunner.class)
public class TableViewTest {

    /** Builds rows the way the feed picker does: a labelled cell, reused when the table offers one. */
    static class Rows implements TableView.DataSource, TableView.Delegate {
        /**
         * Mutable, so a test can change the row count or the identifier before reloading or
         * reusing cells.
         */
        int count = 3;
        String identifier = "Row";
        /**
         * The row returned from the will-select call while redirecting is set; a null here means
         * no row is reported as selected.
         */
        Integer redirect;
        boolean redirecting;
        final ArrayList<String> calls = new ArrayList<>();

        @Override
        public int tableViewNumberOfRowsInSection(TableView tableView, int section) {
            return count;
        }

        @Override
        public ViewGroup tableViewCellForRowAtIndexPath(TableView tableView, Integer indexPath) {
            // Only a new cell gets a label, because a reused cell already has one. The text is set
            // either way, so a reused cell shows its new row.
            ViewGroup cell = tableView.dequeueReusableCellWithIdentifier(identifier);
            if (cell == null) {
                cell = tableView.cellWithIdentifier(identifier);
                TextView label = new TextView(tableView.getContext());
                label.setTag("label");
                cell.addView(label);
            }
            ((TextView) cell.findViewWithTag("label")).setText("Row " + indexPath);
            return cell;
        }

        @Override
        public float tableViewHeightForRowAtIndexPath(TableView tableView, Integer indexPath) {
            return 50;
        }

        @Override
        public Integer tableViewWillSelectRowAtIndexPath(TableView tableView, Integer indexPath) {
            calls.add("will " + indexPath);
            // Returning a different index selects that row instead; returning null selects none.
            return redirecting ? redirect : indexPath;
        }

        @Override
        public void tableViewDidSelectRowAtIndexPath(TableView tableView, Integer indexPath) {
            calls.add("did " + indexPath);
        }

        @Override
        public void tableViewWillDisplayCell(TableView tableView, ViewGroup cell, Integer indexPath) {
        }
    }

    private final Rows rows = new Rows();
    private TableView table;

    @Before
    public void setUp() {
        table = new TableView(RuntimeEnvironment.getApplication());
        table.setDataSource(rows);
        table.setDelegate(rows);
        // Lays out only after both the data source and the delegate are set, so the first rows are
        // built with both in place.
        layOut();
    }

    @Test
    public void showsTheDataSourcesRowsAtTheDelegatesHeight() {
        assertEquals(3, table.getChildCount());
        assertEquals("Row 2", label(table.getChildAt(2)));
        // Each row takes the height that the delegate returns.
        assertEquals(50, table.getChildAt(1).getHeight());

        rows.count = 5;
        table.reloadData();
        layOut();
        assertEquals(5, table.getChildCount());
    }

    @Test
    public void aTapAsksTheDelegateWhichRowThenReportsIt() {
        // The tap on row 1 selects row 1. With the redirect set, the tap on row 2 reports row 0.
        // With a null redirect, the tap on row 2 stops after the will call.
        tap(1);
        rows.redirecting = true;
        rows.redirect = 0;
        tap(2);
        rows.redirect = null;
        tap(2);
        assertEquals("[will 1, did 1, will 2, did 0, will 2]", rows.calls.toString());
    }

    @Test
    public void aSpareCellIsOfferedOnlyForItsOwnIdentifier() {
        View first = table.getChildAt(0);
        // Passing the first row's cell back in is how the list offers a spare view. With the same
        // identifier it is reused and relabelled for row 2.
        View reused = table.getAdapter().getView(2, first, table);
        assertSame(first, reused);
        assertEquals("Row 2", label(reused));

        // Under a different identifier the data source dequeues nothing for that cell, so a new
        // cell is built.
        rows.identifier = "Other";
        assertNotSame(first, table.getAdapter().getView(1, first, table));
    }

    private void tap(int row) {
        // Passes the row as both the position and the id.
        table.performItemClick(table.getChildAt(row), row, row);
    }

    private void layOut() {
        table.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        table.layout(0, 0, 300, 600);
    }

    private static String label(View cell) {
        return ((TextView) cell.findViewWithTag("label")).getText().toString();
    }
}
