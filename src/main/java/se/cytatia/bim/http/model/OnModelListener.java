/*
 * Callback pair delivering either a result object or an error message string.
 */
package se.cytatia.bim.http.model;

public interface OnModelListener
{
    public void OnData(Object result);
    public void OnError(String error);
}
