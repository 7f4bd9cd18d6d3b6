/*
 * Serializable holder for one ticket's route: start and end names with their numeric ids, a zone
 * name and the list of travelled zone names. It only stores what its setters are given, and the
 * zone list is kept by reference, so getTicketZoneList returns the same list object that was set.
 */
package se.cytatia.bim.domain.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Class reports ticket info
 * 
 */
public class TicketInformation implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private ArrayList<String> ticketZoneList;   // list of travelled zones
	private String zone;					    //Zone name
	private String from; 
	private String to; 
	/**
	 * Both ids are primitive ints, so they read as 0 until set.
	 */
	private int fromId;
	private int toId; 
	
	public String getFrom() {
		return from;
	}
	public int getFromId() {
		return fromId;
	}
	public ArrayList<String> getTicketZoneList() {
		return ticketZoneList;
	}
	public String getTo() {
		return to;
	}
	public int getToId() {
		return toId;
	}
	public String getZone() {
		return zone;
	}
	public void setFrom(String from) {
		this.from = from;
	}
	public void setFromId(int fromId) {
		this.fromId = fromId;
	}
	public void setTicketZoneList(ArrayList<String> ticketZoneList) {
		this.ticketZoneList = ticketZoneList;
	}
	public void setTo(String to) {
		this.to = to;
	}
	public void setToId(int toId) {
		this.toId = toId;
	}
	public void setZone(String zone) {
		this.zone = zone;
	} 

}
