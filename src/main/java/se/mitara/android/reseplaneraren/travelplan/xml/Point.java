/*
 * Describes a journey end point: a name, id, type string (stop area by default) and optional x/y
 * coordinates stored as text. It shares the name|id|type[|x|y] pipe format with the location
 * classes through getStringRepresentation and restoreFromString, which must stay in step.
 * getPointType turns the type into a 0–3 code that getIconResource maps to a drawable, and the
 * label methods give localized type names through a Context. setPointType can normalise the raw
 * 'PointOfInterest' and 'Address' spellings before the type is checked.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import android.content.Context;

import java.io.Serializable;

import se.mitara.android.reseplaneraren.R;

public class Point implements Serializable {
    static final long serialVersionUID = -2459605796154671066L;
    // --- en journey kan ha antingen en stop_area, address eller en poi
    public static String POI = "POI";
    /**
     * getPointType does not match this spelling; setPointType converts the same literal to POI.
     */
    public static String POI2 = "PointOfInterest";
    public static String ADDRESS = "ADDRESS";
    public static String STOP_AREA = "STOP_AREA";
    public static String LOCATION = "LOCATION";

    public String name;
    public String id;
    /**
     * A Point built without a type counts as a stop area, code 0.
     */
    public String type = STOP_AREA;
    public String x;
    public String y;

    /**
     * Matches on exact name and type only, ignoring id and coordinates; the other point's name and
     * type must be non-null.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        boolean isSame = false;
        if (o instanceof Point) {
            final Point s2 = (Point) o;
            isSame = (s2.name.equals(this.name) && s2.type.equals(this.type));
        }

        return isSame;
    }

    /**
     * Code 0 and code 3 (LOCATION) both keep the stop-area icon, because the switch has no case
     * for 3.
     */
    public int getIconResource() {
        final int pt = getPointType();
        int ic = R.drawable.ic_point_stop_area;

        switch (pt) {
        case 0:
            // STOP_AREA
            break;
        case 1:
            // Address
            ic = R.drawable.ic_point_adress;
            break;
        case 2:
            // POI
            ic = R.drawable.ic_point_poi;
            break;
        }

        return ic;
    }

    /**
     * Names containing 'user defined coordinate:' are shown as the localized my_position text.
     */
    public String getName(final Context c) {
        if (this.name.contains("user defined coordinate:")) {
            return c.getString(R.string.my_position);
        } else {
            return this.name;
        }
    }

    /**
     * Case-insensitive mapping to 0 stop area, 1 address, 2 POI and 3 location. Anything else
     * stays 0. type must be non-null.
     */
    public int getPointType() {
        int pointType = 0;

        if (Point.STOP_AREA.toLowerCase().equals(this.type.toLowerCase())) {
            pointType = 0;
        }
        if (Point.ADDRESS.toLowerCase().equals(this.type.toLowerCase())) {
            pointType = 1;
        }
        if (Point.POI.toLowerCase().equals(this.type.toLowerCase())) {
            pointType = 2;
        }
        if (Point.LOCATION.toLowerCase().equals(this.type.toLowerCase())) {
            pointType = 3;
        }
        return pointType;
    }
    
    /**
     * Example: name 'A', id '7', type 'ADDRESS', x '1' and y '2' give 'A|7|ADDRESS|1|2'.
     */
    public String getStringRepresentation() {
        // Fields follow the name|id|type order that restoreFromString reads. Coordinates are added
        // only when x is set.
        String locStr = name + "|" + id + "|" + type;
        if (this.x != null && this.x.length() > 0) {
            // lägg på koordinater
            locStr += "|" + x + "|" + y;
        }
        return locStr;
    }

    public String getType() {
        return this.type;
    }

    /**
     * POI and ADDRESS have their own label; every other type uses the stop label.
     */
    public String getTypeDescriptionLabel(final Context c) {
        String text = "";
        if (Point.POI.toLowerCase().equals(this.type.toLowerCase())) {
            text = c.getString(R.string.place);
        } else if (Point.ADDRESS.toLowerCase().equals(this.type.toLowerCase())) {
            text = c.getString(R.string.address);
        } else {
            // stopp
            text = c.getString(R.string.travel_alternatives_from_name);
        }
        return text;
    }

    /**
     * Plural form of getTypeDescriptionLabel, with the same branches.
     */
    public String getTypeLabel(final Context c) {
        String text = "";
        if (Point.POI.toLowerCase().equals(this.type.toLowerCase())) {
            text = c.getString(R.string.places);
        } else if (Point.ADDRESS.toLowerCase().equals(this.type.toLowerCase())) {
            text = c.getString(R.string.addresses);
        } else {
            // stopp
            text = c.getString(R.string.stops);
        }
        return text;
    }
    
    /**
     * Needs at least three pipe-separated fields, none of which may contain '|'. With fewer than
     * five fields x and y keep their previous values.
     */
    public void restoreFromString(final String locationStr) {
        String[] parts = locationStr.split("\\|");
        this.name = parts[0];
        this.id = parts[1];
        this.type = parts[2];
        if (parts.length >= 5) {
            // det är en coordinate-pos
            this.x = parts[3];
            this.y = parts[4];
        }
    }

    /**
     * Only exact 'PointOfInterest' and 'Address' are rewritten; other values are stored as given.
     */
    public void setPointType(final String parsedString) {
        if (parsedString.equals("PointOfInterest")) {
            this.type = Point.POI;
        } else if (parsedString.equals("Address")) {
            this.type = Point.ADDRESS;
        } else {
            this.type = parsedString;
        }
    }

    /**
     * Raw name, not the localized getName form.
     */
    @Override
    public String toString() {
        return this.name;
    }
}
