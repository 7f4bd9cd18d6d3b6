package se.cytatia.bim.service;

import android.content.Context;

import java.util.ArrayList;
import java.util.TimerTask;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Singleton Time Ticker
 */

public class TimeTicker {
    private static TimeTicker mInstance = null;
     private ArrayList<OnTimerService> tfList = new ArrayList<OnTimerService>();
    ScheduledThreadPoolExecutor exec = null;
    private static String TAG = TimeTicker.class.getSimpleName();
    private static final boolean DEBUG = false;
    
    private TimeTicker(Context context) {

    }

    /**
     * The context is ignored by the constructor, so any caller may pass one; the first call
     * creates the shared instance, and the check is not synchronized.
     */
    public static TimeTicker getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new TimeTicker(context);
        }
        return mInstance;
    }

    /**
     * Register Listener to Ticker
     * 
     * @param listener OnTimerService interface
     */
    public synchronized void register(OnTimerService listener) {
        try {
            tfList.add(listener);
        } catch (ClassCastException e) {
            throw new ClassCastException(listener.toString() + " must implement tf");
        }

        // The executor exists only while at least one listener is registered; the first
        // registration starts a single-thread tick every 1000 ms, beginning immediately.
        if (exec == null) {
            exec = new ScheduledThreadPoolExecutor(1);
            exec.scheduleAtFixedRate(new TimerTickTask(), 0, 1000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Remove Listener from Ticker
     * 
     * @param listener OnTimerService interface
     */
    public synchronized void remove(OnTimerService listener) {
        int index = tfList.indexOf(listener);
        if (index >= 0)
        {
            tfList.remove(index);
        }
        // Removing the last listener shuts the executor down and clears it, so a later register
        // starts a fresh one.
        if (tfList != null && tfList.size() == 0) {
            if (exec != null) {
                exec.shutdown();
            }
            exec = null;
        }
    }

    private class TimerTickTask extends TimerTask {
        @Override
        public void run() {

            // Runs on the executor thread, so onSecondTick is never called on the UI thread; the
            // list is copied here under the lock that register and remove hold.
            ArrayList<OnTimerService> snapshot;
            synchronized (TimeTicker.this) {
                snapshot = new ArrayList<OnTimerService>(tfList);
            }
            for (int i = 0; i < snapshot.size(); i++) {
                snapshot.get(i).onSecondTick(System.currentTimeMillis());
            }
        }
    }
        
}
