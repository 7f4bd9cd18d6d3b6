/*
 * One widget's route choice, stored as JSON by the configuration fragment's helpers.
 */
package se.mitara.android.reseplaneraren.widget;

public class WidgetSettings {
	public int transportMode = 0;
    public String fromName;
	public String toName;
	public String fromPointId;
	public String toPointId;
}
