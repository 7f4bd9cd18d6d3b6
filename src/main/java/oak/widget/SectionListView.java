/*
 * A ListView that draws one extra view, the pinned header, over the top of its rows. That view is
 * measured with the list's own measure specs, laid out at the list's top-left corner and drawn
 * after the rows so it covers them. bindPinnedHeader fills it from the SectionAdapter for a given
 * first visible row, or hides it. setAdapter makes the adapter the list's scroll listener when it
 * is a SectionAdapter.
 */
package oak.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import oak.SectionAdapter;

/**
 * A list whose adapter is a {@link SectionAdapter}: it keeps a pinned header that shows the section of the
 * first visible row.
 */
public class SectionListView extends ListView {
    private View pinnedHeaderView;
    private SectionAdapter sectionAdapter;

    public SectionListView(Context context) {
        super(context);
    }

    public SectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPinnedHeaderView(View view) {
        pinnedHeaderView = view;
        if (view != null) {
            // Edge fading is turned off only when a header is set; clearing the header with null
            // leaves it off.
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Any other adapter clears sectionAdapter and sets a null scroll listener, so
        // bindPinnedHeader then returns at once.
        sectionAdapter = adapter instanceof SectionAdapter ? (SectionAdapter) adapter : null;
        setOnScrollListener(sectionAdapter);
    }

    /**
     * Binds the pinned header to the section of the first visible row.
     */
    public void bindPinnedHeader(int firstVisibleItem) {
        if (pinnedHeaderView == null || sectionAdapter == null) {
            return;
        }
        // Rows before the adapter are the list's header views. With 2 of them, first visible item
        // 5 is adapter row 3, and item 1 gives −1, which hides the pinned header.
        int position = firstVisibleItem - getHeaderViewsCount();
        if (position < 0 || position >= sectionAdapter.getCount()) {
            pinnedHeaderView.setVisibility(View.GONE);
            return;
        }
        pinnedHeaderView.setVisibility(View.VISIBLE);
        sectionAdapter.bindView(pinnedHeaderView, position, position);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (pinnedHeaderView != null) {
            measureChild(pinnedHeaderView, widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (pinnedHeaderView != null) {
            pinnedHeaderView.layout(0, 0, pinnedHeaderView.getMeasuredWidth(), pinnedHeaderView.getMeasuredHeight());
        }
    }

    @Override
    protected void dispatchDraw(android.graphics.Canvas canvas) {
        super.dispatchDraw(canvas);
        if (pinnedHeaderView != null && pinnedHeaderView.getVisibility() == View.VISIBLE) {
            drawChild(canvas, pinnedHeaderView, getDrawingTime());
        }
    }
}
