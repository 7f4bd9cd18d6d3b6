/*
 * Three package-private string fields, all null until assigned.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

public class ThreeFieldRecord {
	String first;
	String second;
	String third;
}
