/*
 * Journey-path reply: code, message and resultXml, which starts empty.
 */
package se.mitara.android.reseplaneraren.travelplan.xml;

public class JourneyPathResult {
	public String code;
	public String message;
	public String resultXml = "";
}
