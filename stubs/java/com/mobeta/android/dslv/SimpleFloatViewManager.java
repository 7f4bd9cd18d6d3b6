/*
 * Stand-in for DragSortListView's SimpleFloatViewManager: setBackgroundColor(int) would colour the
 * floating row, so it does nothing here (the stand-in list draws no floating row).
 */
package com.mobeta.android.dslv;

import android.widget.ListView;

public class SimpleFloatViewManager {
    public SimpleFloatViewManager(ListView listView) {
    }

    public void setBackgroundColor(int color) {
    }
}
