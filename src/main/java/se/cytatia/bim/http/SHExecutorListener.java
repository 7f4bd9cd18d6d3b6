/*
 * Callbacks for a finished method with its request, or a failure as SHError.
 */
package se.cytatia.bim.http;

public interface SHExecutorListener {
	public void methodExecuted(SHHttpMethod hbHttpMethod, SHRequest hbRequest);
	public void methodFailed(SHError hbError);
}
