/*
 * Plain holder for one parsed journey widget response; realTimeInfo and deviations stay null
 * unless their elements were present.
 */
package se.mitara.android.reseplaneraren.widget.journey;

import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.travelplan.xml.Deviation;
import se.mitara.android.reseplaneraren.travelplan.xml.RealTimeInfo;

public class JourneyWidgetResult {
	public int code; // WidgetCode
	public String message; // string
	public String serverDateTime; // DateTime

	// Fields:
	public String previousDepDateTime; // DateTime
	public String depDateTime; // DateTime
	public String nextDepDateTime; // DateTime

	// Field-Group:
	public RealTimeInfo realTimeInfo;

	public Deviation deviations;

	public boolean hasDeviations() {
		return deviations != null;
	}

	public boolean hasRealTimeInfo() {
		return realTimeInfo != null;
	}

	/**
	 * Values compared against realTimeInfo.depDeviationAffect to pick a triangle colour.
	 */
	private static int AFFECT_RED = 0;
	private static int AFFECT_BLUE = 1;
	private static int AFFECT_GREY = 2;
	private static int AFFECT_GREEN = 3;

	/**
	 * Requires realTimeInfo to be non-null, so check hasRealTimeInfo first; maps 0 to red, 1 blue,
	 * 2 grey, 3 green, and any other value, for example 4, to 0, which is no resource id.
	 */
	public int getDeviationIcon() {
		return realTimeInfo.depDeviationAffect == AFFECT_RED ? R.drawable.triangle_red
				: realTimeInfo.depDeviationAffect == AFFECT_BLUE ? R.drawable.triangle_blue
						: realTimeInfo.depDeviationAffect == AFFECT_GREY ? R.drawable.triangle_grey
								: realTimeInfo.depDeviationAffect == AFFECT_GREEN ? R.drawable.triangle_green
										: 0;
	}
}
