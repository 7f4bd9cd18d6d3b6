/*
 * A Point whose type is fixed to STOP_AREA and which carries a distance in metres that is shown as
 * its type label; for example, a distance of 250 gives "250 m".
 */
package se.mitara.android.reseplaneraren.stops.xml;

import android.content.Context;

import se.mitara.android.reseplaneraren.travelplan.xml.Point;

public class NearestStopArea extends Point {

    public int distance;

    public NearestStopArea() {
        super();
        type = Point.STOP_AREA;
    }

    @Override
    public String getTypeDescriptionLabel(Context context) {
        return distance + " m";
    }
}
