/*
 * Filled by TimetableResponseHandler with the parsed timetables in document order, plus the
 * response code and message.
 */
package se.mitara.android.reseplaneraren.timetables.xml;

import java.util.ArrayList;

public class TimetableResponse {
    public ArrayList<TimetableInfo> timetables;

    public String code, message;
    public boolean truncated;

    public TimetableResponse() {
        timetables = new ArrayList<TimetableInfo>();
    }
}
