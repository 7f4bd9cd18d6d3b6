package se.mitara.android.reseplaneraren.travelplan.xml;

import java.io.Serializable;
import java.util.ArrayList;

import se.mitara.android.reseplaneraren.AppConfig;

/**
 * Deviation notice attached to a line. Fields are kept as raw strings from the response.
 */
public class Deviation implements Serializable {
	public String header;
	public String details;
	public String summary;

	public String importance;

	public String influence;

	public String urgency;

	public String publicNote;

	public String shortText;

	public ArrayList<DeviationScope> deviationScopes;
	public ArrayList<WebLink> webLinks;

	public String getDescriptionText() {
		// The text shown depends on the global AppConfig.showDeviationDetails flag: full details
		// when it is set, the short text otherwise.
		return AppConfig.showDeviationDetails ? this.details : shortText;
	}
	
}
