/*
 * Parsed lookup reply; startPoints stays null until a StartPoints element is read.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

public class StartEndPointResult {

	public PointList startPoints;
	public String code;
	public String message;
	
	public PointList getStartPoints(){
		return this.startPoints;
	}
}
