/*
 * Trip reply: code, message and a route-part list that starts empty.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import java.util.ArrayList;

public class TripResult {
	public String code;
	public String message;
	public ArrayList<RoutePart> parts = new ArrayList<RoutePart>();
}
