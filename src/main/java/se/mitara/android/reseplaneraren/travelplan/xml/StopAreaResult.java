package se.mitara.android.reseplaneraren.travelplan.xml;

import java.util.ArrayList;

/**
 * A stop area and its stops; stops starts empty.
 */
public class StopAreaResult {
	public String id;
	public String name;
	public String type;
	public String info;
	public ArrayList<Stop> stops = new ArrayList<Stop>(); 
}
