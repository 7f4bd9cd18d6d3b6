/*
 * Holder filled by DepartureArrivalHandler; each field stays null unless its element was parsed.
 */
package se.mitara.android.reseplaneraren.stops.xml;

import java.util.ArrayList;

import se.mitara.android.reseplaneraren.travelplan.xml.Line;

public class DepartureArrivalResult {
    public String code;
    public String message;
    public ArrayList<Line> lines;
    public StopAreaData stopAreaData;
}
