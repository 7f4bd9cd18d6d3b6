/*
 * Callback through which a sent message tells its sender it has finished.
 */
package se.cytatia.bim.http.model.control;

public interface ServerMessageListener {

	public void onMessageHandled(ServerMessage message);
}
