/*
 * Callback telling a listener that a ticket template's state changed.
 */
package se.cytatia.bim.service;

import se.cytatia.bim.domain.model.TicketPattern;

public interface OnTemplateStateChange {
	void OnTemplateStateChanged(TicketPattern ticketPattern);
}
