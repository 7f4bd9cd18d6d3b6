/*
 * Base callbacks through which a fragment ends its activity with a result code or toggles
 * progress.
 */
package se.cytatia.bim;

public interface OnFragmentActivityListener
{
    void onFinish(int resultCode);

    void enableProgressBar(boolean isActivated);
}
