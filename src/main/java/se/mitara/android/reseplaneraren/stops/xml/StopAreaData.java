/*
 * Plain holder of a stop area's name and its x and y coordinate strings, with no behaviour.
 */
package se.mitara.android.reseplaneraren.stops.xml;

public class StopAreaData {
    public String name;
    public String x;
    public String y;
}
