/*
 * A named request that the queue can send, cancel and trace back to its caller.
 */
package se.cytatia.bim.http.model.control;

public interface ServerMessage {

	public String getName();

	public void cancel();

	public void send(ServerMessageListener listener);

	public void attachStackTrace(String stackTrace);

	public String getStackTrace();
}
