/*
 * Mirrors SearchLocation field for field, with its own serialVersionUID and the same
 * name|id|type[|x|y] string layout, type mapping and resource-based labels. Because equals checks
 * for SearchLocationLegacy, an instance never equals a SearchLocation that has the same name and
 * type. restoreFromString parses the same strings that getStringRepresentation writes, so the
 * layout must stay in step with SearchLocation's if both read shared data.
 */
package se.mitara.android.reseplaneraren.travelplan.location;

import android.content.Context;

import java.io.Serializable;

import se.mitara.android.reseplaneraren.R;

public class SearchLocationLegacy implements Serializable {

    private static final long serialVersionUID = -7137368794180833075L;
    
    // --- en journey kan ha antingen en stop_area, address eller en poi
    public static String TYPE_POI = "POI";
    public static String TYPE_POINT_OF_INTEREST = "PointOfInterest";
    public static String TYPE_ADDRESS = "ADDRESS";
    /**
     * Type checks compare these constants case-insensitively; TYPE_POINT_OF_INTEREST is only
     * reachable through setPointType, which stores TYPE_POI in its place.
     */
    public static String TYPE_STOP_AREA = "STOP_AREA";
    public static String TYPE_LOCATION = "LOCATION";

    public String name;
    public String id;
    public String type;
    public String reserved1;
    public String reserved2;
    /**
     * Coordinates stay as strings. They are written only when coordinateX is non-empty and
     * restored only when the string has five or more fields.
     */
    public String coordinateX;
    public String coordinateY;

    /**
     * Matches on exact name and type only. id and coordinates do not count, and the other
     * instance's name and type must be non-null.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        boolean isSame = false;
        if (o instanceof SearchLocationLegacy) {
            final SearchLocationLegacy s2 = (SearchLocationLegacy) o;
            isSame = (s2.name.equals(name) && s2.type.equals(type));
        }

        return isSame;
    }

    /**
     * Any name containing 'user defined coordinate:' is shown as the localized my_position text
     * instead.
     */
    public String getName(final Context c) {
        if (name.contains("user defined coordinate:")) {
            return c.getString(R.string.my_position);
        } else {
            return name;
        }
    }

    /**
     * Returns 0 for stop area, 1 address, 2 POI and 3 location, matched case-insensitively.
     * Unrecognised types keep the initial 0, and type must be non-null.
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
     * Example: name 'A', id '7', type 'ADDRESS', coordinateX '1' and coordinateY '2' produce
     * 'A|7|ADDRESS|1|2'; without coordinateX they produce 'A|7|ADDRESS'.
     */
    public String getStringRepresentation() {
        // Fields follow restoreFromString's name|id|type order.
        String locStr = name + "|" + id + "|" + type;
        // A null or empty coordinateX means no coordinates are appended.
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
     * Only POI and ADDRESS get their own label; STOP_AREA, LOCATION and anything else fall through
     * to the stop label.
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
     * Same branching as getTypeDescriptionLabel but returns the plural resource strings.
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
     * The input needs at least three pipe-separated fields, and fields must not contain '|'
     * themselves. With three or four fields the coordinates keep their previous values instead of
     * being cleared.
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
     * Only exact 'PointOfInterest' and 'Address' are rewritten to the constants; every other value
     * is stored unchanged.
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
     * Gives the unlocalized name, unlike getName(Context).
     */
    @Override
    public String toString() {
        return name;
    }
}
