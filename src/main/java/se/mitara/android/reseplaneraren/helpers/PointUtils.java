/*
 * Maps the numeric point type codes 0 to 3 to Point type names and builds a Point from a
 * percent-encoded, pipe-separated string. In that string, field 1 holds an id or an x:y pair and
 * field 2 holds the type code.
 */
package se.mitara.android.reseplaneraren.helpers;

import se.mitara.android.reseplaneraren.travelplan.xml.Point;

public class PointUtils {
	public static String getPointTypeName(int type) {
		switch (type) {
		case 0:
			return Point.STOP_AREA;
		case 1:
			return Point.ADDRESS;
		case 2:
			return Point.POI;
		case 3:
			return Point.LOCATION;
		}
		// Codes outside 0 to 3 give null.
		return null;
	}
	
	public static Point parsePoint(String encoded) {
		return parseEncodedPoint(encoded);
	}
	
	public static boolean isLocation(Point point) {
		return Point.LOCATION.equals(point.type);
	}
	
	private static Point parseEncodedPoint(String encoded) {
		Point result = new Point();
		// Fewer than three fields throws ArrayIndexOutOfBoundsException, and a non-numeric field 2
		// throws NumberFormatException. For example, "a%7C12%3A34%7C3" gives id "999", x "12", y
		// "34" and the type for code 3.
		String[] encodedValues = encoded.split("%7C");
		if (encodedValues[1].contains("%3A")) { // coordinate pair instead of an id
			result.id = "999";
			String[] pos = encodedValues[1].split("%3A");
			// A coordinate field that does not split into exactly two parts keeps id "999" with no
			// coordinates.
			if (pos.length == 2) {
				result.x = pos[0];
				result.y = pos[1];
			}
		} else {
			result.id = encodedValues[1];
		}
		result.type = getPointTypeName(Integer.parseInt(encodedValues[2]));
		return result;
	}
}
