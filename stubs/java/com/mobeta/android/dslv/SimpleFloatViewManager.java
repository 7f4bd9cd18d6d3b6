/*
 * Stand-in for DragSortListView's SimpleFloatViewManager, called under obfuscated names:
 * e(int) is setBackgroundColor of the floating row (the stand-in list draws no floating row).
 */
package com.mobeta.android.dslv;

import android.widget.ListView;

public class SimpleFloatViewManager {
    public SimpleFloatViewManager(ListView listView) {
    }

    public void e(int color) {
    }
}
