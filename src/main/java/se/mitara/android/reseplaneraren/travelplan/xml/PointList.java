/*
 * Ordered list of points, appended by addPoint as StartEndPointHandler finishes each Point
 * element.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import java.util.ArrayList;

public class PointList {
	
	public ArrayList<Point> points = new ArrayList<Point>();
	
	public ArrayList<Point> getPoints(){
		return this.points;
	}
	
	public void addPoint(Point point){
		this.points.add(point);
	}
}
