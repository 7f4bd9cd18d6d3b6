/*
 * Robolectric unit tests for SectionedAdapter's grouping, position lookups, filtering and
 * clearing. They use a minimal Item carrying a section and a name, and an Adapter whose view hooks
 * only return a TextView. Each test builds its adapter through adapterWith and checks only public
 * results.
 */
package oak;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SectionedAdapterTest {

    static class Item implements SectionItem {
        final String section;
        final String name;

        Item(String section, String name) {
            this.section = section;
            this.name = name;
        }

        @Override
        public String getSection() {
            return section;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    static class Adapter extends SectionedAdapter<Item> {
        @Override
        public View createView(int position, View convertView, ViewGroup parent) {
            return new TextView(parent.getContext());
        }

        @Override
        public void bindView(View header, int position, int firstVisiblePosition) {
        }

        @Override
        protected void bindSectionState(View row, int position, boolean isFirstInSection) {
        }
    }

    private Adapter adapterWith(Item... items) {
        Adapter adapter = new Adapter();
        adapter.setItems(Arrays.asList(items));
        return adapter;
    }

    @Test
    public void runsOfEqualSectionNamesBecomeSectionsInInputOrder() {
        // Equal neighbouring section names merge, but a name that returns after another one starts
        // a new section: four items give three sections, the first with two items.
        Adapter adapter = adapterWith(new Item("2026-12-18", "a"), new Item("2026-12-18", "b"),
                new Item("2026-12-19", "c"), new Item("2026-12-18", "d"));

        assertArrayEquals(new String[] { "2026-12-18", "2026-12-19", "2026-12-18" }, adapter.getSectionNames());
        // Each initial is the first character of its section name, which is the same character for
        // all three here.
        assertArrayEquals(new String[] { "2", "2", "2" }, adapter.getSectionInitials());
        assertEquals(4, adapter.getCount());
    }

    @Test
    public void positionsAndSectionsMapBothWays() {
        Adapter adapter = adapterWith(new Item("x", "a"), new Item("x", "b"), new Item("x", "c"),
                new Item("y", "d"), new Item("y", "e"));

        assertEquals("e", adapter.getItemAt(4).name);
        // Five items occupy positions 0 to 4, so position 5 gives null.
        assertNull(adapter.getItemAt(5));
        // Positions 3 and 4 hold section y, which is section 1; position 7 is past the end and
        // gives -1.
        assertEquals(1, adapter.getSectionForPosition(3));
        assertEquals(-1, adapter.getSectionForPosition(7));
        assertEquals(3, adapter.getPositionForSection(1));
        // Section 9 does not exist, and the result is the same as for the last section, its first
        // position 3.
        assertEquals(3, adapter.getPositionForSection(9));
        // Row types as the adapter reports them: 2 for position 2, the last row of x; 1 for
        // position 0, the first row of x; 0 for the out-of-range position -1.
        assertEquals(2, adapter.getRowType(2));
        assertEquals(1, adapter.getRowType(0));
        assertEquals(0, adapter.getRowType(-1));
    }

    @Test
    public void filterKeepsMatchingItemsAndDropsEmptySections() {
        Adapter adapter = adapterWith(new Item("x", "Lund C"), new Item("y", "Malmo C"), new Item("y", "Centrum Lund"));

        adapter.getFilter().filter("lund");
        // The filter delivers its results through the main looper, so idling it applies them
        // before the checks.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        // Matching ignores case and is not limited to a prefix: "lund" keeps "Lund C" in x and
        // "Centrum Lund" in y, and drops "Malmo C", so y keeps one row at position 1.
        assertEquals(2, adapter.getCount());
        assertArrayEquals(new String[] { "x", "y" }, adapter.getSectionNames());
        assertEquals("Centrum Lund", adapter.getItemAt(1).name);
    }

    @Test
    public void clearedAdapterCountsNoRows() {
        Adapter adapter = adapterWith(new Item("x", "a"));
        adapter.clearSections();
        assertEquals(0, adapter.getCount());
    }
}
