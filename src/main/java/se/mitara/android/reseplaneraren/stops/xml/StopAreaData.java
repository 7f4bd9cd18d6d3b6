/*
 * Plain holder of label, value and extra strings, with no behaviour.
 */
package se.mitara.android.reseplaneraren.stops.xml;

public class StopAreaData {
    public String label;
    public String value;
    public String extra;
}
