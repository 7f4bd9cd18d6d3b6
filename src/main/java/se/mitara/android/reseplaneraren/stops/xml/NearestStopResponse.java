/*
 * Collects the reply's code and message strings plus the parsed stop areas in arrival order. The
 * list is made in the constructor, so addStopArea needs no null check.
 */
package se.mitara.android.reseplaneraren.stops.xml;

import java.util.ArrayList;
import java.util.List;

public class NearestStopResponse {
    public String code;
    public String message;
    public List<NearestStopArea> stopAreas;

    public NearestStopResponse() {
        stopAreas = new ArrayList<>();
    }

    public void addStopArea(NearestStopArea stopArea) {
        stopAreas.add(stopArea);
    }

    @Override
    public String toString() {
        // Each area follows on its own line through its own toString.
        String string = "code:" + code + "\n" + "Message:" + message + "\n";

        for (NearestStopArea stopArea : stopAreas) {
            string += stopArea + "\n";
        }

        return string;
    }
}
