package se.cytatia.bim.service;

/**
 * Tick callback that carries the id of the ticket it concerns.
 */
public interface OnTimerService {
	void onSecondTick(long ticketId);
}
