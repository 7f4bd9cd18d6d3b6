/*
 * Serializable time window and scope attribute; Deviation holds a list of these.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import java.io.Serializable;

public class DeviationScope implements Serializable {
	public String fromDateTime;
	public String toDateTime;

	public String scopeAttribute;

}
