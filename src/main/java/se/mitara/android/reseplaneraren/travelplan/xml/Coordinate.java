/*
 * Holds a point as x/y and as latitude/longitude; ensureConverted fills the latter via
 * geo.Rt90Converter ("rt90_2.5_gon_v") when either is zero.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

public class Coordinate {
	public double x, y;
	
	public double latitude = 0, longitude = 0;
	
	public boolean ensureConverted() {
		if (longitude==0 || latitude==0)
			convertToLatLon();
		return true;
	}
	
	public void convertToLatLon() {
		geo.Rt90Converter r = new geo.Rt90Converter();
		r.setProjection("rt90_2.5_gon_v");
		double[] ll = r.toLatLon(x, y);
		latitude = ll[0];
		longitude = ll[1];
	}
}
