package se.mitara.android.reseplaneraren.travelplan.xml;

import java.util.ArrayList;

/**
 * A line-stops reply: its code and message, the line and its stops; stops starts empty.
 */
public class StopAreaResult {
	public String code;
	public String message;
	public String lineName;
	public String lineNo;
	public ArrayList<Stop> stops = new ArrayList<Stop>(); 
}
