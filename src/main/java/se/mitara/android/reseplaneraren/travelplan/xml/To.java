/*
 * Serializable leg end: id, name and stop point strings.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import java.io.Serializable;

public class To implements Serializable {
	public String id;
	public String name;
	public String stopPoint;
}
