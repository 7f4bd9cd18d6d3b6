package oak;

import android.util.Pair;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of a list that displays items based on a list of values. eg 'a', 'b', ... 'z' for a regular a-z search
 * Usage of filtering can be made with the element implementing the <code>Matchable</code> interface.
 */
public abstract class SectionedAdapter<T extends SectionItem> extends SectionAdapter implements Filterable {
    /**
     * Null until setItems runs and after clearSections; most lookups here then throw, getCount
     * alone tolerates it and returns 0.
     */
    private List<Pair<String, List<T>>> sections;

    private ArrayList<Pair<String, List<T>>> filterSource;
    private final Object lock = new Object();
    private SectionFilter sectionFilter;

    /**
     * Clear all values from the adapter.
     */
    public void clearSections() {
        sections = null;
    }

    /**
     * Populate the list with a set of items, with several ones belonging to
     * the same section. These items are then mapped to sections based on the
     * section names of the elements in the list. To separate two items in
     * different sections, include an item with a section value different than
     * the previous section
     *
     * @param items The list of items to set
     */
    public void setItems(List<T> items) {
        List<Pair<String, List<T>>> newSections = new ArrayList<>();
        List<T> currentList = null;
        // Each item's getSection must not be null, since equals is called on it.
        for (int i = 0; i < items.size(); i++) {
            T currentValue = items.get(i);
            if (currentList == null) {
                currentList = new ArrayList<>();
            }
            // The last item always closes its section; other items close it when the next name
            // differs.
            String nextValue = "";
            if (i + 1 < items.size()) {
                nextValue = items.get(i + 1).getSection();
            }
            String currentKey = currentValue.getSection();
            currentList.add(currentValue);
            // Sections follow runs of equal names in input order, so items with names a, b, a give
            // three sections, not two.
            if (i + 1 == items.size() || !currentKey.equals(nextValue)) {
                newSections.add(new Pair<>(currentKey, currentList));
                currentList = null;
            }
        }
        synchronized (lock) {
            filterSource = null;
        }
        sections = newSections;
        notifyDataSetChanged();
    }

    public T getItemAt(int pos) {
        int offset = 0;
        for (int s = 0; s < sections.size(); s++) {
            // Linear walk over sections; for sizes 3 and 2, position 4 lies in section 1 at index
            // 1.
            if (pos >= offset && pos < offset + sections.get(s).second.size()) {
                return sections.get(s).second.get(pos - offset);
            }
            offset += sections.get(s).second.size();
        }

        // Positions past the last row, or negative, give null.
        return null;
    }

    /**
     * Gets the initial names for the sections from which the user can choose. (will only display the first character)
     * @return First initial for each section found in the current list of items
     */
    public String[] getSectionInitials() {
        String[] sections = new String[this.sections.size()];
        for (int s = 0; s < this.sections.size(); s++) {
            // Throws if a section name is empty, because substring(0, 1) needs one character.
            sections[s] = this.sections.get(s).first.substring(0, 1);
        }

        return sections;
    }

    /**
     * Gets the names of the sections based on the found items on the current list
     * @return Names for each section found in the current list of items
     */
    public String[] getSectionNames() {
        String[] sections = new String[this.sections.size()];
        for (int s = 0; s < this.sections.size(); s++) {
            sections[s] = this.sections.get(s).first;
        }

        return sections;
    }

    @Override
    public int getCount() {
        int count = 0;
        if (sections != null) {
            for (int i = 0; i < sections.size(); i++) {
                count += sections.get(i).second.size();
            }
        }

        return count;
    }

    @Override
    public Filter getFilter() {
        if (sectionFilter == null) {
            sectionFilter = new SectionFilter();
        }

        return sectionFilter;
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getPositionForSection(int section) {
        // Out-of-range sections are clamped, so a section past the end maps to the first row of
        // the last section.
        if (section < 0) {
            section = 0;
        }
        if (section >= sections.size()) {
            section = sections.size() - 1;
        }
        int offset = 0;
        for (int s = 0; s < sections.size(); s++) {
            if (section == s) {
                return offset;
            } else {
                offset += sections.get(s).second.size();
            }
        }
        // Reached only when there are no sections.
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        int offset = 0;
        for (int s = 0; s < sections.size(); s++) {
            if (position >= offset && position < offset + sections.get(s).second.size()) {
                return s;
            } else {
                offset += sections.get(s).second.size();
            }
        }
        // -1 when the position lies outside every section.
        return -1;
    }

    @Override
    public Object[] getSections() {
        return getSectionInitials();
    }

    private class SectionFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // The source is captured on the first filtering after each setItems call and kept
            // until the next one.
            if (filterSource == null) {
                synchronized (lock) {
                    filterSource = new ArrayList<>(sections);
                }
            }

            // An empty query restores the full captured set.
            if (prefix == null || prefix.length() == 0) {
                synchronized (lock) {
                    ArrayList<Pair<String, List<T>>> list = new ArrayList<>(filterSource);
                    results.values = list;
                    results.count = list.size();
                }
            } else {
                String prefixString = prefix.toString().toLowerCase();

                ArrayList<Pair<String, List<T>>> values = filterSource;
                int count = values.size();

                ArrayList<Pair<String, List<T>>> newValues = new ArrayList<>(count);

                for (int i = 0; i < count; i++) {
                    String currentSectionValue = values.get(i).first;
                    int countNested = values.get(i).second.size();
                    List<T> newValuesNested = new ArrayList<>(countNested);

                    for (int y = 0; y < countNested; y++) {
                        T value = values.get(i).second.get(y);
                        String valueText = value.toString().toLowerCase();

                        // An item is kept when it matches by Matchable, by prefix of its
                        // lower-cased toString, or by prefix of any space-separated word of that
                        // text.
                        if (value instanceof Matchable && ((Matchable) value).matches(prefix)) {
                            newValuesNested.add(value);
                        } else if (valueText.startsWith(prefixString)) {
                            newValuesNested.add(value);
                        } else {
                            final String[] words = valueText.split(" ");
                            for (String word : words) {
                                if (word.startsWith(prefixString)) {
                                    newValuesNested.add(value);
                                    break;
                                }
                            }
                        }
                    }
                    // Sections with no surviving item are dropped, so section indices shift after
                    // filtering.
                    if (newValuesNested.size() > 0) {
                        Pair<String, List<T>> sectionValue = new Pair<>(currentSectionValue, newValuesNested);
                        newValues.add(sectionValue);
                    }
                }

                results.values = newValues;
                // The count is the number of sections, not rows; zero invalidates the data set.
                results.count = newValues.size();
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            sections = (List<Pair<String, List<T>>>) results.values;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

    }
}
