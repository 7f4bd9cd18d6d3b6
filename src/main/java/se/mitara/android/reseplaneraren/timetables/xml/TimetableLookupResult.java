/*
 * Holds line types and municipalities together with a status code and message. Both lists are
 * created empty, so callers can add to them without null checks.
 */
package se.mitara.android.reseplaneraren.timetables.xml;

import java.util.ArrayList;

public class TimetableLookupResult {
    public ArrayList<LineType> lineTypes;
    public ArrayList<Municipality> municipalities;
    public String code;
    public String message;

    public TimetableLookupResult() {
        lineTypes = new ArrayList<LineType>();
        municipalities = new ArrayList<Municipality>();
    }

}
