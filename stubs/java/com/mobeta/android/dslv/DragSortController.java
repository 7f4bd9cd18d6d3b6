/*
 * Stand-in for DragSortListView's DragSortController (setRemoveEnabled and setDragInitMode do
 * nothing here). As the list's touch listener it starts a drag when a row is pressed on its handle
 * and, when the finger is lifted over another row, calls the list's DropListener.
 */
package com.mobeta.android.dslv;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

/**
 * Unlike the library's DragSortController, which extends SimpleFloatViewManager and also takes
 * gestures to start drags or remove rows, this one only implements View.OnTouchListener and reacts
 * to a press on the handle, a move and a lift.
 */
public class DragSortController implements View.OnTouchListener {
    private final DragSortListView list;
    private int dragHandleId;
    private boolean sortEnabled = true;
    private int dragFrom = AdapterView.INVALID_POSITION;

    public DragSortController(DragSortListView list) {
        this.list = list;
    }

    public void setDragHandleId(int id) {
        dragHandleId = id;
    }

    public void setRemoveEnabled(boolean enabled) {
    }

    public void setSortEnabled(boolean enabled) {
        sortEnabled = enabled;
    }

    public void setDragInitMode(int mode) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!list.isDragEnabled() || !sortEnabled) {
            return false;
        }
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragFrom = onHandle(x, y);
                return dragFrom != AdapterView.INVALID_POSITION;
            case MotionEvent.ACTION_MOVE:
                return dragFrom != AdapterView.INVALID_POSITION;
            case MotionEvent.ACTION_UP:
                if (dragFrom == AdapterView.INVALID_POSITION) {
                    return false;
                }
                int from = dragFrom - list.getHeaderViewsCount();
                int to = list.pointToPosition(x, y) - list.getHeaderViewsCount();
                dragFrom = AdapterView.INVALID_POSITION;
                if (to >= 0 && to < list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount()
                        && list.dropListener != null) {
                    list.dropListener.drop(from, to);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragFrom = AdapterView.INVALID_POSITION;
                return false;
        }
        return false;
    }

    private int onHandle(int x, int y) {
        int position = list.pointToPosition(x, y);
        if (position == AdapterView.INVALID_POSITION) {
            return position;
        }
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        View handle = dragHandleId == 0 ? row : row.findViewById(dragHandleId);
        if (handle == null || handle.getVisibility() != View.VISIBLE) {
            return AdapterView.INVALID_POSITION;
        }
        int[] handleAt = new int[2];
        int[] listAt = new int[2];
        handle.getLocationInWindow(handleAt);
        list.getLocationInWindow(listAt);
        int left = handleAt[0] - listAt[0];
        int top = handleAt[1] - listAt[1];
        Rect rect = new Rect(left, top, left + handle.getWidth(), top + handle.getHeight());
        return rect.contains(x, y) ? position : AdapterView.INVALID_POSITION;
    }
}
