/*
 * Runs each dispatched task on its own new, unpooled thread and returns immediately.
 */
package se.cytatia.bim.db;

public class ThreadedRunnableDispatcher {
    public void dispatch(Runnable runnable) {
        new Thread(runnable).start();
    }
}
