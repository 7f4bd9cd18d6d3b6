/*
 * Journey list with a title, subtitle and summary; the list starts null.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import java.util.ArrayList;

public class JourneyResult {
	public ArrayList<Journey> journeys;
	public String title;
	public String subtitle;
	public String summary;
}
