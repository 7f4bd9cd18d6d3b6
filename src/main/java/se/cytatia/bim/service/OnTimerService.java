package se.cytatia.bim.service;

/**
 * Tick callback that carries the current time in milliseconds (System.currentTimeMillis()).
 */
public interface OnTimerService {
	void onSecondTick(long timestamp);
}
