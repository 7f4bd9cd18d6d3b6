/*
 * Checks that sorting timetables with the name comparator reads a leading run of digits as a
 * number and places those names first, with the other names after them in the expected text order.
 */
package se.mitara.android.reseplaneraren.timetables;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import se.mitara.android.reseplaneraren.helpers.TimetableNameComparator;
import se.mitara.android.reseplaneraren.timetables.xml.TimetableInfo;

public class TimetableNameOrderTest {

    @Test
    public void namesStartingWithDigitsGoByTheirNumberTheOthersByTextWhateverTheCase() {
        List<TimetableInfo> timetables = new ArrayList<>();
        for (String name : new String[] {"Öresundståg", "101", "buss", "10 Pågatåg", "2", "Bil", "9X"}) {
            TimetableInfo t = new TimetableInfo();
            t.setName(name);
            timetables.add(t);
        }
        Collections.sort(timetables, new TimetableNameComparator());
        List<String> names = new ArrayList<>();
        for (TimetableInfo t : timetables)
            names.add(t.getName());
        // A plain text comparison would put "10 Pågatåg" and "101" before "9X" because '1' sorts
        // before '9'; here 2, 9 and 10 are compared as numbers, so "9X" comes second.
        assertEquals(Arrays.asList("2", "9X", "10 Pågatåg", "101", "Bil", "buss", "Öresundståg"), names);
    }
}
