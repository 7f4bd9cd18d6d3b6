/*
 * Parsed stop on a line, filled in by LineStopsHandler.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

public class Stop {
	public String id;
	public String name;
	public String depDateTime;
	public boolean depIsTimingPoint;
	public RealTime realTime;
	
	/**
	 * True only when realTime is set and its info list is non-null and non-empty.
	 */
	public boolean hasRealTimeInfo()
	{
		return realTime != null && realTime.realTimeInfoList != null && realTime.realTimeInfoList.size() != 0;
	}
	
	
}
