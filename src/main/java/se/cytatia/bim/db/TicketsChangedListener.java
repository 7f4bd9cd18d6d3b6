/*
 * Callback with one no-argument notification that the stored tickets changed.
 */
package se.cytatia.bim.db;

public interface TicketsChangedListener {
  void onTicketsChanged();
}
