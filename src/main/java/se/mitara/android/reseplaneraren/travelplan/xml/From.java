/*
 * Serializable holder of a name, id and stop point, all plain strings.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import java.io.Serializable;

public class From implements Serializable {

	public String name;
	public String id;
	public String stopPoint;

}
