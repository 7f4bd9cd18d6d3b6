/*
 * Serializable price type for tickets, holding a name, unit price, VAT, icon id and short
 * description. It also counts how many of this type are reserved for a purchase.
 * reservTicketForPurchase and removeReservedTicket move that count, and getTotalPrice derives the
 * total from the count and the price.
 */
package se.cytatia.bim.domain.model;

import java.io.Serializable;

/**
 * Class reports ticket specific values
 * 
 */
public class TicketType implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public static final int ICON_ID_ADULT = 1;
	public static final int ICON_ID_CHILD = 2;
	public static final int ICON_ID_DUO   = 3;
	
	private int id; 						// Ticket ID
	private String priceTypeName; 			// Ticket type (E.g. Adult, child, Duo)
	private String shortDescription; 		// Ticket type short description
	private double price;					// Ticket price
	private int nbr; 						// Number of tickets
	private double totalPrice; 				// Total price
	private int iconId;						// what icon to use
	private double vat;
	
	public TicketType() {
	}

	/**
	 * Starts with no reserved tickets. The id, icon id and short description keep their defaults
	 * until they are set.
	 */
	public TicketType(String name, double price, double vat) {
		this.priceTypeName = name;
		this.price = price;
		this.vat = vat;
		this.nbr = 0;
		this.totalPrice = 0.0;

	}

	public int getIconId() {
		return iconId;
	}
	
	public int getId() {
		return id;
	}

	public String getName() {
		return priceTypeName;
	}

	public int getNumberOfTickets() {
		return nbr;
	}

	public double getPrice() {
		return price;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	/**
	 * Computed on each call from the count and the unit price, so 3 tickets at 25.0 give 75.0.
	 */
	public double getTotalPrice() {
		return nbr * price;
	}

	public double getVat() {
		return vat;
	}

	/**
	 * Clamps at zero, so calling this with nothing reserved leaves the count at 0 instead of going
	 * negative.
	 */
	public void removeReservedTicket() {
		nbr--;
		if (nbr < 0) {
			nbr = 0;
		}
	}

	/**
	 * No upper bound is checked; each call adds one.
	 */
	public void reservTicketForPurchase() {
		nbr++;
	}

	public void setIconId(int iconId) {
		this.iconId = iconId;
	} 

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.priceTypeName = name;
	}

	public void setPrice(double price) {
		this.price = price;
	}
	
	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}
	
	public void setVat(double vat) {
		this.vat = vat;
	}

}
