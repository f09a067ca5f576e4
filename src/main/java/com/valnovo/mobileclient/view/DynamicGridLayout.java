/*
 * Arranges the children of a GridLayout in two ways. relayoutChildren keeps a one-time snapshot of
 * the children and rebuilds the grid from the snapshot entries whose span is still zero.
 * onMeasure, when a positive column width is set, turns the measured width into a column count and
 * gives every visible child an explicit row and column. setChildSpan writes into the shared
 * snapshot and span arrays, and relayoutChildren reads them from onLayout before the superclass
 * lays out. Attributes are read from the styleable by index: 0 is the column count, 1 the column
 * width, and 2 whether re-added children get fresh layout params.
 */
package com.valnovo.mobileclient.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.gridlayout.widget.GridLayout;

import com.brisazo.resources.IdRes;
import com.brisazo.fieldwarrior.R;
import com.valnovo.mobileclient.utils.ClientUtils;

/**
  A GridLayout with additional automatica layout and division capabilites
 */
public class DynamicGridLayout extends GridLayout {
    /**
     * Snapshot of the children, taken by snapshotChildren. It is not retaken while non-empty, so
     * views added later are not in it.
     */
    View[] children = new View[0];
    private int columnCount;
    private boolean useSpanLayoutParams;
    /**
     * Parallel to children. Zero keeps the child in the grid, and any other value makes
     * relayoutChildren leave it out; only zero versus non-zero is read.
     */
    int[] childSpans = null;
    private float dividerDp;

    public DynamicGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    public DynamicGridLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        readAttributes(context, attrs);
    }

    public DynamicGridLayout(Context context) {
        this(context, null);
        readAttributes(context, null);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, IdRes.DutySurfaceViewStyleable.DynamicGridLayout);
            final int N = a.getIndexCount();
            for (int i = 0; i < N; ++i) {
                int attr = a.getIndex(i);
                switch (attr) {
                    case 0:
                        columnCount = a.getInteger(attr, 0);
                        break;
                    case 1:
                        if (Build.VERSION.SDK_INT >= 17) {
                            // getDimension returns pixels already scaled for the display, and
                            // onMeasure divides the pixel width by this value.
                            dividerDp = a.getDimension(attr, 0);
                            if (dividerDp > 0) {
                                // Right-to-left direction makes column 0 the rightmost, which
                                // pairs with distributeColumns giving the first visible child the
                                // highest column index.
                                setLayoutDirection(LAYOUT_DIRECTION_RTL);
                            }
                        }
                        break;
                    case 2:
                        useSpanLayoutParams = a.getBoolean(attr, false);
                        break;
                }
            }
            a.recycle();
        }
    }

    private void snapshotChildren() {
        // The snapshot is taken on the first call that finds children. childSpans starts all zero,
        // so every child is kept at first.
        if (ClientUtils.isEmpty(children)) {
            children = new View[getChildCount()];
            childSpans = new int[getChildCount()];
            for (int i = 0; i < getChildCount(); i++) {
                children[i] = getChildAt(i);
            }
        }
    }

    /**
     * Compares by identity and returns -1 when v is not in the snapshot.
     */
    private int snapshotIndexOf(View v) {
        for (int i = 0; i < children.length; i++) {
            if (children[i] == v) {
                return i;
            }
        }
        return -1;
    }


    /**
     * Returns true when the attached children no longer match the kept snapshot entries: each
     * zero-span entry must sit at the next child position, and a non-zero-span entry must not.
     * Example: snapshot [A,B,C] with spans [0,2,0] gives false for children [A,C] and true for
     * [A,B,C], at B.
     */
    private boolean childOrderChanged() {
        int childIndex = 0;
        for (int i = 0; i < children.length; i++) {
            if (childSpans[i] == 0) {
                if (getChildAt(childIndex) != children[i]) {
                    return true;
                }
                childIndex++;
            } else {
                if (getChildAt(childIndex) == children[i]) {
                    return true;
                }
            }
        }
        return false;

    }

    public void relayoutChildren() {
        snapshotChildren();
        // With no configured column count there is one column per snapshot child, so by default
        // the grid is a single row.
        if (columnCount == 0) {
            setColumnCount(children != null ? children.length : 0);
        }
        if (childOrderChanged()) {
            // Every current child is dropped, including any view added after the snapshot, and
            // only zero-span entries are re-added, in snapshot order.
            removeAllViews();
            int count = children != null ? children.length : 0;
            for (int i = 0; i < count; i++) {
                if (childSpans[i] == 0) {
                    if (useSpanLayoutParams) {
                        // A fresh GridLayout.LayoutParams carries no row or column spec, so
                        // GridLayout places the child itself.
                        children[i].setLayoutParams(new LayoutParams());
                    }
                    addView(children[i]);
                }
            }
            requestLayout();
        }
    }

    /**
     * child must be in the snapshot; otherwise snapshotIndexOf gives -1 and the array write throws
     * ArrayIndexOutOfBoundsException. The span takes effect at the next relayoutChildren, which
     * onLayout runs.
     */
    public void setChildSpan(View child, int columns) {
        snapshotChildren();
        childSpans[snapshotIndexOf(child)] = columns;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Runs before the superclass lays out, so a span change is applied in the same layout
        // pass.
        relayoutChildren();
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // The column arrangement is worked out after the superclass measure, from the width spec's
        // size rather than the measured width.
        super.onMeasure(widthSpec, heightSpec);
        // With no visible child, distributeColumns gets 0 columns and its row division throws
        // ArithmeticException, which this catch prints; the children keep their earlier specs.
        try {
            if (dividerDp > 0) {
                int width = MeasureSpec.getSize(widthSpec);
                // Example: width 1000, paddings 20 and 20 and column width 300 give 960 / 300 =
                // 3.2, truncated to 3, then capped by the visible child count.
                if (width > 0 && Build.VERSION.SDK_INT >= 17) {
                    // as many columns of dividerDp as fit the inner width, at least one, at most one per visible child
                    distributeColumns(Math.min((int) Math.max(1, (width - getPaddingRight() - getPaddingLeft()) / dividerDp), getVisibleChildCount()));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Counts only VISIBLE children, so INVISIBLE and GONE ones get no row or column from
     * distributeColumns.
     */
    private int getVisibleChildCount() {
        int visibleChildCount = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE) {
                visibleChildCount++;
            }
        }
        return visibleChildCount;
    }

    private boolean hasVisibleStopsCompletedView() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE && child.getId() == R.id.stops_completed_view) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rows is the ceiling of visible children over columns. Each visible child gets row index /
     * columns, and within a row columns are given in decreasing order, with the last row using
     * only as many columns as it has children. Example: 5 visible and 3 columns give 2 rows;
     * children 0 to 2 get columns 2, 1, 0 in row 0, and children 3 and 4 get columns 1, 0 in row
     * 1.
     */
    private void distributeColumns(int columns) {
        boolean hasStopsCompletedView = hasVisibleStopsCompletedView();
        int childCount = getVisibleChildCount();
        columns = Math.min(columns, childCount);
        int rows = (childCount + columns - 1) / columns;

        int childIndex = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE) {
                LayoutParams p = (LayoutParams) child.getLayoutParams();
                int row = childIndex / columns;
                int itemCols = rows == row + 1 ? (childCount - (rows - 1) * columns) : columns;
                int col = itemCols - 1 - childIndex % columns;

                // Weight 1 goes to whichever child sits in the highest column, but only while some
                // visible child has the stops_completed_view id. That weighted column takes the
                // spare width.
                if (col == columns - 1 && hasStopsCompletedView) {
                    p.columnSpec = GridLayout.spec(col, 1, 1f);
                } else {
                    p.columnSpec = GridLayout.spec(col);
                }
                p.rowSpec = GridLayout.spec(row);
                child.setLayoutParams(p);
                childIndex++;
            }
        }
        // Every assigned column index is below columns and every row below rows, so the counts set
        // here cover all specs.
        setColumnCount(columns);
        setRowCount(rows);
    }

}
