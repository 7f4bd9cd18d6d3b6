/*
 * Two no-argument callbacks: one for elapsed time, one for elapsed animation time.
 */
package se.cytatia.bim.ticket;

public interface OnBimTimer
{

    public void onElapsedTime();

    public void onElapsedAnimationTime();
}
