/*
 * Checks that NaturalOrderComparator compares runs of digits by their value. Plain string order
 * would put "Linje 11" before "Linje 3"; here it comes last. Leading zeros and spaces are also
 * skipped, and letters still compare as usual.
 */
package se.mitara.android.reseplaneraren.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class NaturalOrderComparatorTest {

    @SuppressWarnings("unchecked")
    @Test
    public void numbersInNamesSortByValue() {
        List<String> names = new ArrayList<>(Arrays.asList("Linje 11", "Linje 2a", "Linje 1", "Linje 3", "Linje 2"));
        Collections.sort(names, new NaturalOrderComparator());
        assertEquals(Arrays.asList("Linje 1", "Linje 2", "Linje 2a", "Linje 3", "Linje 11"), names);
    }

    @Test
    public void leadingZerosAndSpacesAreSkipped() {
        NaturalOrderComparator comparator = new NaturalOrderComparator();
        // "007" is read as 7, which is less than 10.
        assertTrue(comparator.compare("007", "10") < 0);
        assertTrue(comparator.compare("b", "a") > 0);
        // The space is skipped, so "x 5" and "x5" compare as equal.
        assertEquals(0, comparator.compare("x 5", "x5"));
    }
}
