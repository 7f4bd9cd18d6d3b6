/*
 * Checks HistoryStore's list of recently chosen places. Places come back newest first, and a
 * re-added place is not listed twice. The list can be limited to stop areas, places can be
 * removed, and it is capped at 25. point gives every place fixed coordinates and an id taken from
 * the name's hashCode, so two points with the same name match in every field.
 */
package se.mitara.android.reseplaneraren.helpers;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.mitara.android.reseplaneraren.travelplan.xml.Point;

@RunWith(RobolectricTestRunner.class)
public class HistoryStoreTest {

    private static Point point(String name, String type) {
        Point p = new Point();
        p.name = name;
        p.id = name.hashCode() + "";
        p.type = type;
        p.x = "6167930";
        p.y = "1323215";
        return p;
    }

    @Test
    public void chosenPlacesComeBackNewestFirstWithoutDuplicates() {
        Context context = RuntimeEnvironment.getApplication();
        HistoryStore.addToHistory(context, point("Lund C", Point.STOP_AREA));
        HistoryStore.addToHistory(context, point("Storgatan 1", Point.ADDRESS));
        HistoryStore.addToHistory(context, point("Malmö C", Point.STOP_AREA));
        HistoryStore.addToHistory(context, point("Lund C", Point.STOP_AREA));

        // Lund C was added again last, so the order is Lund C, Malmö C, Storgatan 1: three
        // entries, not four.
        ArrayList<Point> all = HistoryStore.getRecentPoints(context, false);
        assertEquals(3, all.size());
        assertEquals("Lund C", all.get(0).name);
        assertEquals("Malmö C", all.get(1).name);

        // With true, only stop areas are returned: Lund C and Malmö C, without the address.
        ArrayList<Point> stops = HistoryStore.getRecentPoints(context, true);
        assertEquals(2, stops.size());

        HistoryStore.removeFromHistory(context, point("Malmö C", Point.STOP_AREA));
        assertEquals(2, HistoryStore.getRecentPoints(context, false).size());
    }

    @Test
    public void onlyTheTwentyFiveNewestAreGiven() {
        Context context = RuntimeEnvironment.getApplication();
        // Thirty places, Stop 0 to Stop 29, are added. Only the 25 newest come back, with Stop 29
        // first.
        for (int i = 0; i < 30; i++) {
            HistoryStore.addToHistory(context, point("Stop " + i, Point.STOP_AREA));
        }
        ArrayList<Point> recent = HistoryStore.getRecentPoints(context, true);
        assertEquals(25, recent.size());
        assertEquals("Stop 29", recent.get(0).name);
    }
}
