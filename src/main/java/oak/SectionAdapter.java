package oak;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import oak.widget.SectionListView;

/**
 * This class helps creating a indexed list.
 */
public abstract class SectionAdapter extends BaseAdapter implements AbsListView.OnScrollListener, SectionIndexer {
    public static final String TAG = SectionAdapter.class.getSimpleName();

    /**
     * Must return the row view for this position, reusing convertView when it can.
     */
    public abstract View createView(int position, View convertView, ViewGroup parent);

    public abstract void bindView(View header, int position, int firstVisiblePosition);

    protected abstract void bindSectionState(View row, int position, boolean isFirstInSection);

    /*
     * @see android.widget.SectionIndexer#getPositionForSection(int) abstract
     */
    @Override
    public abstract int getPositionForSection(int section);

    /*
     * @see android.widget.SectionIndexer#getSectionForPosition(int) abstract
     */
    @Override
    public abstract int getSectionForPosition(int position);

    /**
     * Returns the view type of a given position - to be able to differentiate between sections and regular items in the list
     * @param pos the int position to check
     * @return 0 for an invalid position or an empty list, 2 for the last row of a section, 1 otherwise
     */
    public int getRowType(int pos) {
        if (pos < 0 || getCount() == 0) {
            return 0;
        }
        int sectionForPosition = getSectionForPosition(pos);
        // A missing next section makes getPositionForSection clamp to the last section, not return
        // -1, so the last row of the final section gets 1 here.
        int posForNextSection = getPositionForSection(sectionForPosition + 1);
        // A row is type 2 when it sits just before the first row of the following section, i.e. it
        // closes its own section.
        if (posForNextSection != -1 && pos == posForNextSection - 1) {
            return 2;
        }
        return 1;
    }

    @Override
    public final View getView(final int position, View convertView, ViewGroup parent) {
        View row = createView(position, convertView, parent);

        int sectionForPosition = getSectionForPosition(position);
        int sectionStart = getPositionForSection(sectionForPosition);
        bindSectionState(row, position, sectionStart == position);
        return row;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Only a SectionListView is told the first visible row; other list views ignore scrolling.
        if (view instanceof SectionListView) {
            ((SectionListView) view).bindPinnedHeader(firstVisibleItem);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
