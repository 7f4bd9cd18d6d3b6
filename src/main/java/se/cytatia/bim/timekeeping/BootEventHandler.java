/*
 * Handles the device boot event. Unless app start handling has already marked boot as handled, it
 * rebuilds the uptime-to-UTC offset in ClockCalculator from the wall clock and persisted values.
 * It then decides from the persisted flags whether the clock can still be trusted. The checks run
 * in order and the first match wins: clock already untrusted, shutdown handling never ran, or
 * deduced server time below the allowed floor. init must supply both collaborators before
 * handleBoot is called, and every path past the early return ends in setBootCodeFinished.
 */
package se.cytatia.bim.timekeeping;

import android.os.SystemClock;
import android.util.Log;

import se.cytatia.bim.constants.BimConstants;

public class BootEventHandler {
    private static final String TAG = "BootEventHandler";
    private static final boolean DEBUG = BimConstants.DEBUG_TIME_KEEPING;
    
    private ClockCalculator mClockCalculator;
    private TimeKeeperValues mTimeKeeperValues;
    
    
    // ========== TEST ==========
    
    private long getElapsedTime(){
        if(!isTestRunningMode){
            return SystemClock.elapsedRealtime();
        }

        return 37108242L;
    }
    
    private boolean isTestRunningMode;
    public void setIsTestRunningMode(){
        isTestRunningMode = true;
    }
    
    
    // ========== END TEST ==========

    
    private void setBootCodeFinished(){
        // Writes the same flags as app start, so a later app start sees boot as handled; the
        // stored uptime lets AppStartHandler.hasHandledBoot detect the next reboot.
        mTimeKeeperValues.setShutdownHandled(false);
        mTimeKeeperValues.setBootHandled();
        mTimeKeeperValues.setLastKnownElapsedRealtime(getElapsedTime());
        if (DEBUG) Log.d(TAG, "Setting sync needed in case we've incorrectly dealt with reboot");
        mTimeKeeperValues.setSyncNeeded(true);
    }

    public void handleBoot(){
        if (DEBUG) Log.d(TAG, "------ Handling boot ------\n" 
                + "bootHandled: " + mTimeKeeperValues.getBootHandled() + "\n" 
                + "shutdownHandled: " + mTimeKeeperValues.getShutdownHandled() + "\n" 
                + "syncNeeded: " + mTimeKeeperValues.getSyncNeeded() + "\n" 
                + "clockCanBeTrusted: "+ mTimeKeeperValues.getClockCanBeTrusted());

        boolean isHandled = false;

        // App start already did the boot work, so nothing is repeated here, including the offset
        // rebuild and the flag writes.
        if(mTimeKeeperValues.getBootHandled()){
            if (DEBUG) Log.d(TAG, "The app was started before boot event was run so we should just stop here.");
            if (DEBUG) Log.d(TAG, "----- Boot handling done ----");
            return;
        }

        // The offset is rebuilt before the checks so the floor comparison below uses post-reboot
        // values.
        mClockCalculator.updateVariablesAfterReboot(getElapsedTime(), 
                System.currentTimeMillis(), 
                mTimeKeeperValues.getLastKnownUtcUptime(), 
                mTimeKeeperValues.getLastKnownElapsedRealtime(), 
                mTimeKeeperValues.getElapsedRealtimeDiffUtc());
        mTimeKeeperValues.setElapsedRealtimeDiffUtc(mClockCalculator.getServerUtcTimeDiff());

        if(!mTimeKeeperValues.getClockCanBeTrusted()){
            mTimeKeeperValues.setSyncNeeded(true);
            if (DEBUG) Log.d(TAG, "Clock couldn't be trusted before the device lost power " +
                    "so we need to sync");
            isHandled = true;
        }

        // With no shutdown pass, clock changes made while the device was off went unobserved, so
        // trust is dropped.
        if(!isHandled && !mTimeKeeperValues.getShutdownHandled()){
            if (DEBUG) Log.d(TAG, "Shutdown code never ran, cant trust clock and sync is needed.");
            mTimeKeeperValues.setClockCanBeTrusted(false);
            mTimeKeeperValues.setSyncNeeded(true);
            isHandled = true;
        }

        if(!isHandled){
            if (mClockCalculator.deduceServerUTCTime(getElapsedTime())
                    < mTimeKeeperValues.getMinimumAllowedServerUtcTime()) {
                if(DEBUG)Log.d(TAG, "Clock can't be trusted at end of boot handling.");

                // Same clamp as at app start: the offset is set so the deduced server time equals
                // the floor exactly.
                long utcTimeDiff = getElapsedTime() - 
                        mTimeKeeperValues.getMinimumAllowedServerUtcTime();
                mClockCalculator.updateVariables(utcTimeDiff);

                mTimeKeeperValues.setElapsedRealtimeDiffUtc(utcTimeDiff);
                mTimeKeeperValues.setClockCanBeTrusted(false);
                mTimeKeeperValues.setSyncNeeded(true);
                isHandled = true;
            } else{
                if (DEBUG) Log.d(TAG, "Boot handled - everything looks fine");
                isHandled = true;
            }
        }

        // Things should always be handled.
        if (!isHandled && DEBUG) 
            Log.w(TAG, "Reached end of handleBoot() without a decision being reached");

        setBootCodeFinished();

        if (DEBUG) Log.d(TAG, "----- Boot handling done ----");
    }

    public void init(ClockCalculator clockCalculator, TimeKeeperValues timeKeeperValues){
        mClockCalculator = clockCalculator;
        mTimeKeeperValues = timeKeeperValues;
    }
}
