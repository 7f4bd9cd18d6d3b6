/*
 * Callbacks for a finished request: data with an extra value, an error, or cancellation.
 */
package se.cytatia.bim.http.model.control;

import se.cytatia.bim.http.SHError;

public interface OnHttpModelControlListener
{
    public void onData(Object result, Object extra);

    public void onError(SHError error);
    
    public void onCancel();
    
    /**
     * No-op implementation for callers that need a listener but ignore every outcome.
     */
    class Ignore implements OnHttpModelControlListener
    {
        @Override
        public void onData(Object result, Object extra)
        {
        }

        @Override
        public void onError(SHError error)
        {
        }

        @Override
        public void onCancel()
        {
        }
    }
}
