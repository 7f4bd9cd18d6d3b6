/*
 * Colours reply: code, message and a line-type list that starts empty.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import java.util.ArrayList;

public class ColorsResult {
	public String code;
	public String message;
	public ArrayList<LineTypeEntry> lineTypes = new ArrayList<LineTypeEntry>();
}
