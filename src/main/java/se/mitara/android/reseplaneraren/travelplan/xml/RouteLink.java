/*
 * Serializable leg of a journey between a From and a To on one Line, with real-time data, price
 * zones and deviations. Its getters turn the raw strings into display values and decide what a
 * view may show: stop points, times, footnotes, towards text and whether the leg has details.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import java.io.Serializable;
import java.util.ArrayList;

import se.mitara.android.reseplaneraren.R;
import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.helpers.Utils;

public class RouteLink implements Serializable {
	public From from;
	public To to;
	public String depDateTime;
	public String arrDateTime;
	public Line line;
	public RealTime realTime;
	public String routeLinkKey;
	public boolean callTrip;
	public String depIsTimingPoint;
	public String arrIsTimingPoint;
	public String accessibility;
	public ArrayList<PriceZone> priceZones; 
	public ArrayList<Deviation> deviations;
	
	public String getDepartureStopPointString(){
			// Concatenation turns a null stopPoint into the text "null", which is why the
			// has...StopPoint checks test for it; ferry lines named by R.string.farjeforbindelser
			// show no stop point.
			String depStopPoint = "" + from.stopPoint;
			if(line.lineTypeName.equals(ReseplanerarenApplication.getAppContext().getString(R.string.farjeforbindelser)))
				depStopPoint = "";
			return depStopPoint;
	}
	
	public String getDepartureTime() {
		return Utils.extractTime(depDateTime);
	}

	
	public String getArrivalStopPointString(){
		String arrStopPoint = "" + to.stopPoint;
		if(line.lineTypeName.equals(ReseplanerarenApplication.getAppContext().getString(R.string.farjeforbindelser)))
			arrStopPoint = "";
		return arrStopPoint;
	}
	
	public String getArrivalTime() {
		return Utils.extractTime(arrDateTime);
	}
	
	public String getFootNotesString()
	{
		return line.getFootNotesString();
	}
	
	public boolean hasFootNotes()
	{
		return getFootNotesString() != null && !getFootNotesString().isEmpty();
	}
	
	public boolean hasDepartureStopPoint(){
		return !(getDepartureStopPointString().equals("null") || getDepartureStopPointString().equals(""));
	}
	
	public boolean hasArrivalStopPoint(){
		return !(getArrivalStopPointString().equals("null") || getArrivalStopPointString().equals(""));
	}
	
	public boolean isDepartureTimingPoint()	{
		// parseBoolean is true only for "true" in any letter case; null or other text gives false.
		return Boolean.parseBoolean(depIsTimingPoint);
	}
	
	public boolean isArrivalTimingPoint()	{
		return Boolean.parseBoolean(arrIsTimingPoint);
	}
	
	public boolean hasDetails()	{
		if(this.realTime != null)	{
			for(RealTimeInfo rti : this.realTime.realTimeInfoList)	{
				// One cancelled real-time entry with a critical arrival deviation hides details,
				// whatever the line.
				if(rti.arrDeviationAffect == RealTimeInfo.CRITICAL_ID && rti.canceled)	{
					return false;
				}
			}
		}
		// Details also need a routeLinkKey and are left out for walking, ferry and
		// R.string.nartrafik-prefixed line types.
		if(routeLinkKey == null || line.lineTypeId == Line.LINETYPE_WALKING || line.lineTypeName.equals(ReseplanerarenApplication.getAppContext().getString(R.string.farjeforbindelser))
				|| line.lineTypeName.startsWith(ReseplanerarenApplication.getAppContext().getString(R.string.nartrafik)))
			return false;
		
		return true;
	}
	
	public boolean hasTowards(){
		return !(line.towards == null || line.towards.equals(""));
	}
}
