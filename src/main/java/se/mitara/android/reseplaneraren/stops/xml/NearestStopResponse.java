/*
 * Collects the reply's code and message strings plus the parsed stop areas in arrival order. The
 * list is made in the constructor, so addStopArea needs no null check.
 */
package se.mitara.android.reseplaneraren.stops.xml;

import java.util.ArrayList;
import java.util.List;

public class NearestStopResponse {
    public String errorCode;
    public String errorMessage;
    public List<NearestStopArea> areas;

    public NearestStopResponse() {
        areas = new ArrayList<>();
    }

    public void addStopArea(NearestStopArea stopArea) {
        areas.add(stopArea);
    }

    @Override
    public String toString() {
        // Each area follows on its own line through its own toString.
        String string = "code:" + errorCode + "\n" + "Message:" + errorMessage + "\n";

        for (NearestStopArea stopArea : areas) {
            string += stopArea + "\n";
        }

        return string;
    }
}
