/*
 * A place; getName shows names containing "user defined coordinate:" as "Min position".
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

public class Location2 {
	public String name;
	public double x, y;
	public String poi;
	public String poiAlias;
	public String type;
	public String id;
	
	public String getName() {
		return name.contains("user defined coordinate:") ? "Min position" : name;
	}
}
