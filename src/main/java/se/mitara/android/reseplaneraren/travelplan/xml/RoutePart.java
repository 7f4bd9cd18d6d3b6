/*
 * Map route section with coordinates, stops, line and ARGB colour, black at 50% by default.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class RoutePart {
	public List<Coordinate> coordinates = new ArrayList<Coordinate>();
	public Location2 fromStop;
	public Location2 toStop;
	public Line line;
	public int color;
	public RoutePart() {
		setColor("0,0,0", 50);
	}
	public void setColor(String rgb, int trans) {
		String[] parts = rgb.split(",");
		// trans is a percentage turned into alpha: 50 gives 127.5, truncated to 127; rgb must read
		// "r,g,b".
		int t = (int)(255 * (trans / 100.f));
		color = Color.argb(
				t,
				Integer.parseInt(parts[0]),
				Integer.parseInt(parts[1]),
				Integer.parseInt(parts[2]));
	}
}
