/*
 * Serializable holder for a single URL string in uRL.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import java.io.Serializable;

public class WebLink implements Serializable {
	public String uRL;
}
