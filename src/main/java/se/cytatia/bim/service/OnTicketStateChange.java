/*
 * Callback with no arguments, signalling that ticket state changed.
 */
package se.cytatia.bim.service;

public interface OnTicketStateChange {
	void OnTicketStateChanged();
}
