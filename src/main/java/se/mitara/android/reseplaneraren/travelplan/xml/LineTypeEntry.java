/*
 * One line type: id, name, rgb text and an integer transparency.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

public class LineTypeEntry {
	public String id;
	public String name;
	public String rgb;
	public int transparency;
}
