/*
 * Parsed version reply; both date fields start empty rather than null.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

public class VersionInfo {
	public String code;
	public String message;
	public String validToDate = "";
	public String validFromDate = "";
}
