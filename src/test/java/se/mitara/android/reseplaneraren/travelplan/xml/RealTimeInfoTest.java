/*
 * Checks two parts of RealTimeInfo. convertFromStringValue reads signed numbers as numbers, maps
 * the four status names to their constants, and takes "-" as on time. getDescription ranks a new
 * platform over a time deviation over a cancellation, and the test sets each field on the same
 * object in turn.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RealTimeInfoTest {

    @Test
    public void codesAreReadAsNumbersOrByName() {
        assertEquals(5, RealTimeInfo.convertFromStringValue("5"));
        assertEquals(-3, RealTimeInfo.convertFromStringValue("-3"));
        assertEquals(RealTimeInfo.PASSED_ID, RealTimeInfo.convertFromStringValue("PASSED"));
        assertEquals(RealTimeInfo.NONE_ID, RealTimeInfo.convertFromStringValue("NONE"));
        assertEquals(RealTimeInfo.NON_CRITICAL_ID, RealTimeInfo.convertFromStringValue("NON_CRITICAL"));
        assertEquals(RealTimeInfo.CRITICAL_ID, RealTimeInfo.convertFromStringValue("CRITICAL"));
        assertEquals(RealTimeInfo.ON_TIME_ID, RealTimeInfo.convertFromStringValue("-"));
        assertEquals(RealTimeInfo.ON_TIME_ID, RealTimeInfo.convertFromStringValue(""));
    }

    @Test
    public void descriptionPutsNewPlatformBeforeDeviationBeforeCancellation() {
        RealTimeInfo info = new RealTimeInfo();
        info.canceled = true;
        assertEquals("Inställd", info.getDescription());
        // canceled is still true here, yet the early deviation is what shows; a negative value
        // reads as early by that many minutes.
        info.depTimeDeviation = -3;
        assertEquals("Tidig 3 min", info.getDescription());
        info.depTimeDeviation = 4;
        assertEquals("Sen 4 min", info.getDescription());
        info.depTimeDeviation = 0;
        assertEquals("I tid", info.getDescription());
        // A new platform wins over both the deviation and the cancellation still set on this
        // object.
        info.newDepPoint = "B";
        assertEquals("Nytt läge: B", info.getDescription());
    }
}
