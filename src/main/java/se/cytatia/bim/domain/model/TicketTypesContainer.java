/*
 * Serializable bundle grouping a list of TicketType entries with one TicketInformation, a customer
 * information string, a return-ticket flag and two agreement version numbers. It is a plain
 * holder: each setter stores its argument as given, and each getter returns that same object. The
 * list and the TicketInformation are therefore shared with whoever set them.
 */
package se.cytatia.bim.domain.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Class reports ticket info
 * 
 */
public class TicketTypesContainer implements Serializable 
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * This is null until setTicketTypeList runs, because nothing here creates a list. Other fields
	 * likewise start as null, false or 0.
	 */
	private ArrayList<TicketType> ticketTypeList;
	private TicketInformation ticketInfo;
	private String customerInformation;
	private boolean returnTicketEnabled;
	private int purchaseAgreementVersion;		//Agreement version for ticket buying
	private int userAgreementVersion;			//User agreement version
	
	public String getCustomerInformation() {
		return customerInformation;
	}
	public int getPurchaseAgreementVersion() {
		return purchaseAgreementVersion;
	}
	public boolean getReturnTicketEnabled() {
		return returnTicketEnabled;
	}
	public TicketInformation getTicketInfo() {
		return ticketInfo;
	}
	public ArrayList<TicketType> getTicketTypeList() {
		return ticketTypeList;
	}
	public int getUserAgreementVersion() {
		return userAgreementVersion;
	}
	public void setCustomerInformation(String customerInformation) {
		this.customerInformation = customerInformation;
	}
	public void setPurchaseAgreementVersion(int purchaseAgreementVersion) {
		this.purchaseAgreementVersion = purchaseAgreementVersion;
	}
	public void setReturnTicketEnabled(boolean returnTicketEnabled) {
		this.returnTicketEnabled = returnTicketEnabled;
	}
	public void setTicketInfo(TicketInformation ticketInfo) {
		this.ticketInfo = ticketInfo;
	}
	public void setTicketTypeList(ArrayList<TicketType> ticketTypeList) {
		this.ticketTypeList = ticketTypeList;
	}
	public void setUserAgreementVersion(int userAgreementVersion) {
		this.userAgreementVersion = userAgreementVersion;
	}
}
