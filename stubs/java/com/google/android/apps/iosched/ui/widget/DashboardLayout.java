/*
 * Stand-in for the iosched DashboardLayout: lays its visible children out in an even grid of two
 * columns, each cell the same size; GONE children take no cell.
 */
package com.google.android.apps.iosched.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class DashboardLayout extends ViewGroup {
    /**
     * The column count is fixed at two in this stub, unlike the iosched DashboardLayout, which
     * works out how many columns and rows spread its children most evenly over the space.
     */
    private static final int COLUMNS = 2;

    public DashboardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private int visibleCount() {
        int count = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() != GONE) {
                count++;
            }
        }
        return count;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int rows = Math.max(1, (visibleCount() + COLUMNS - 1) / COLUMNS);
        int cellWidth = width / COLUMNS;
        int cellHeight = height / rows;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int rows = Math.max(1, (visibleCount() + COLUMNS - 1) / COLUMNS);
        int cellWidth = (r - l) / COLUMNS;
        int cellHeight = (b - t) / rows;
        int cell = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int left = (cell % COLUMNS) * cellWidth;
            int top = (cell / COLUMNS) * cellHeight;
            child.layout(left, top, left + cellWidth, top + cellHeight);
            cell++;
        }
    }
}
