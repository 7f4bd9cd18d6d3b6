/*
 * Holds a location as a name, id, type string and optional x/y coordinate strings, and converts it
 * to and from a pipe-separated string. getStringRepresentation writes name|id|type, plus
 * coordinates when present, and restoreFromString reads the same layout, so the two must change
 * together. The type string drives getPointType, the two label methods and equals, and
 * setPointType can normalise the raw 'PointOfInterest' and 'Address' spellings into the upper-case
 * constants. Localized labels and the 'my position' name come from string resources through the
 * Context passed in.
 */
package se.mitara.android.reseplaneraren.travelplan.location;

import android.content.Context;

import java.io.Serializable;

import se.mitara.android.reseplaneraren.R;

public class SearchLocation implements Serializable {

    private static final long serialVersionUID = -691919172765114694L;
    
    // --- en journey kan ha antingen en stop_area, address eller en poi
    public static String TYPE_POI = "POI";
    /**
     * getPointType and the label methods do not compare against this spelling; setPointType
     * converts the identical literal to TYPE_POI before it is stored.
     */
    public static String TYPE_POINT_OF_INTEREST = "PointOfInterest";
    /**
     * getPointType and both label methods compare against these constants case-insensitively, so a
     * stored 'address' matches TYPE_ADDRESS.
     */
    public static String TYPE_ADDRESS = "ADDRESS";
    public static String TYPE_STOP_AREA = "STOP_AREA";
    public static String TYPE_LOCATION = "LOCATION";

    public String name;
    public String id;
    public String type;

    public String reserved1;
    public String reserved2;

    /**
     * Kept as text. getStringRepresentation writes both only when coordinateX is non-empty, and
     * restoreFromString sets both only when five or more fields are present.
     */
    public String coordinateX;
    public String coordinateY;

    /**
     * Equality needs an exact, case-sensitive match of name and type only, so id and coordinates
     * are ignored; the other object's name and type must be non-null.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        boolean isSame = false;
        if (o instanceof SearchLocation) {
            final SearchLocation s2 = (SearchLocation) o;
            isSame = (s2.name.equals(name) && s2.type.equals(type));
        }

        return isSame;
    }

    /**
     * Any name that contains the marker 'user defined coordinate:' anywhere is replaced by the
     * localized my_position text; other names come back unchanged.
     */
    public String getName(final Context c) {
        if (name.contains("user defined coordinate:")) {
            return c.getString(R.string.my_position);
        } else {
            return name;
        }
    }

    /**
     * Case-insensitive mapping: 0 stop area, 1 address, 2 POI, 3 location. Any other type, such as
     * an unnormalised 'PointOfInterest', keeps the starting 0. type must be non-null.
     */
    public int getPointType() {
        int pointType = 0;

        if (TYPE_STOP_AREA.toLowerCase().equals(type.toLowerCase())) {
            pointType = 0;
        }
        if (TYPE_ADDRESS.toLowerCase().equals(type.toLowerCase())) {
            pointType = 1;
        }
        if (TYPE_POI.toLowerCase().equals(type.toLowerCase())) {
            pointType = 2;
        }
        if (TYPE_LOCATION.toLowerCase().equals(type.toLowerCase())) {
            pointType = 3;
        }
        return pointType;
    }
    
    /**
     * Example: name 'A', id '7', type 'POI', coordinateX '1' and coordinateY '2' give
     * 'A|7|POI|1|2'. With coordinateX empty the result is 'A|7|POI'.
     */
    public String getStringRepresentation() {
        // Fields follow restoreFromString's name|id|type order.
        String locStr = name + "|" + id + "|" + type;
        // Coordinates are written only when coordinateX has been set.
        if (this.coordinateX != null && this.coordinateX.length() > 0) {
            // lägg på koordinater
            locStr += "|" + coordinateX + "|" + coordinateY;
        }
        return locStr;
    }

    public String getType() {
        return type;
    }

    /**
     * POI maps to the place label and ADDRESS to the address label. Every other type, including
     * STOP_AREA and LOCATION, gets the stop-style label.
     */
    public String getTypeDescriptionLabel(final Context c) {
        String text = "";
        if (TYPE_POI.toLowerCase().equals(type.toLowerCase())) {
            text = c.getString(R.string.place);
        } else if (TYPE_ADDRESS.toLowerCase().equals(type.toLowerCase())) {
            text = c.getString(R.string.address);
        } else {
            // stopp
            text = c.getString(R.string.travel_alternatives_from_name);
        }
        return text;
    }

    /**
     * Plural counterpart of getTypeDescriptionLabel, with the same case-insensitive branches and
     * the same fallback to the stops label.
     */
    public String getTypeLabel(final Context c) {
        String text = "";
        if (TYPE_POI.toLowerCase().equals(type.toLowerCase())) {
            text = c.getString(R.string.places);
        } else if (TYPE_ADDRESS.toLowerCase().equals(type.toLowerCase())) {
            text = c.getString(R.string.addresses);
        } else {
            // stopp
            text = c.getString(R.string.stops);
        }
        return text;
    }
    
    /**
     * The pipe is escaped because split takes a regex. The string needs at least three fields or
     * reading parts[2] throws, and a name containing '|' shifts every later field. With three or
     * four fields the coordinate fields keep their earlier values.
     */
    public void restoreFromString(final String locationStr) {
        String[] parts = locationStr.split("\\|");
        this.name = parts[0];
        this.id = parts[1];
        this.type = parts[2];
        if (parts.length >= 5) {
            // det är en coordinate-pos
            this.coordinateX = parts[3];
            this.coordinateY = parts[4];
        }
    }

    /**
     * Only the exact, case-sensitive spellings 'PointOfInterest' and 'Address' are converted; any
     * other value, such as 'STOP_AREA', is stored as given.
     */
    public void setPointType(final String parsedString) {
        if (parsedString.equals("PointOfInterest")) {
            this.type = TYPE_POI;
        } else if (parsedString.equals("Address")) {
            this.type = TYPE_ADDRESS;
        } else {
            this.type = parsedString;
        }
    }

    /**
     * Returns the raw name, not the localized form from getName, so a coordinate marker shows
     * through here.
     */
    @Override
    public String toString() {
        return name;
    }
}
