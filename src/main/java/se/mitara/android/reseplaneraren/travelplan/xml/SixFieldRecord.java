/*
 * Six package-private string fields, all null until assigned.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

public class SixFieldRecord {
	String first, second, third, fourth, fifth, sixth;
}
