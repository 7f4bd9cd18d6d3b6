/*
 * Decides at app start, from the boot, shutdown, trust and sync flags kept in TimeKeeperValues,
 * whether boot handling still has to be done, and updates those flags and the ClockCalculator
 * offset to match. handleAppStart runs a fixed sequence. It first repairs contradictory flags and
 * then checks whether boot handling already ran. If it has not, it rebuilds the uptime-to-UTC
 * offset. It then clamps a clock that deduces a time below the allowed floor, and finally records
 * boot as handled along with the current uptime. hasHandledBoot runs a similar boot check that
 * only reads state.
 */
package se.cytatia.bim.timekeeping;

import android.os.SystemClock;
import android.util.Log;

import se.cytatia.bim.constants.BimConstants;

public class AppStartHandler {
    private static final String TAG = "AppStartHandler";
    private static final boolean DEBUG = BimConstants.DEBUG_TIME_KEEPING;

    private TimeKeeperValues mTimeKeeperValues;
    private ClockCalculator mClockCalculator;
    
    
    
    // ========== TEST ==========
    
    private long getElapsedTime(){
        // Returns device uptime normally, or a fixed value once test mode is on, so results are
        // repeatable.
        if(!isTestRunningMode){
            return SystemClock.elapsedRealtime();
        }

        return 37108242L;
    }
    
    /**
     * Set only by setIsTestRunningMode; nothing turns it back off.
     */
    private boolean isTestRunningMode;
    public void setIsTestRunningMode(){
        isTestRunningMode = true;
    }
    
    
    // ========== END TEST ==========

    public AppStartHandler(TimeKeeperValues timeKeeperValues, 
            ClockCalculator clockCalculator) {
        mTimeKeeperValues = timeKeeperValues;
        mClockCalculator = clockCalculator;
    }

    private boolean handleBootAlreadyHandled(){
        // True when a boot or app start pass has run since the last shutdown pass: bootHandled is
        // set and shutdownHandled is clear.
        boolean hasHandledBoot = mTimeKeeperValues.getBootHandled() && !mTimeKeeperValues.getShutdownHandled();
        if (hasHandledBoot){
            if (DEBUG) Log.d(TAG, "Boot code or app start code has already run.");
        }

        return hasHandledBoot;
    }

    private boolean handleInconsistentFlags(){
        boolean flagsAreInconsistent = flagsAreInconsistent();
        // Contradictory flags are recovered by distrusting the clock and requesting a sync, which
        // also resolves the untrusted-but-no-sync combination.
        if (flagsAreInconsistent){
            mTimeKeeperValues.setClockCanBeTrusted(false);
            mTimeKeeperValues.setSyncNeeded(true);
        }
        
        return flagsAreInconsistent;
    }

    private void updateClockCalculatorAfterBoot(){
        if (DEBUG) Log.d(TAG, "Updating clock variables after reboot");
        // Rebuilds the uptime-to-UTC offset from how far the wall clock moved since the last save,
        // then persists it so later deductions and the next reboot start from the new value.
        mClockCalculator.updateVariablesAfterReboot(getElapsedTime(),
                System.currentTimeMillis(), 
                mTimeKeeperValues.getLastKnownUtcUptime(),
                mTimeKeeperValues.getLastKnownElapsedRealtime(), 
                mTimeKeeperValues.getElapsedRealtimeDiffUtc());
        mTimeKeeperValues.setElapsedRealtimeDiffUtc(
                mClockCalculator.getServerUtcTimeDiff());
    }

    private boolean handleClockHasGoneBackwards(){
        // Compares the server UTC time deduced from the current uptime with the persisted floor.
        boolean clockHasGoneBackwards = mClockCalculator.deduceServerUTCTime(getElapsedTime()) 
                < mTimeKeeperValues.getMinimumAllowedServerUtcTime();
        if (clockHasGoneBackwards) {
            if (DEBUG) Log.d(TAG, "Clock has gone backwards so we can't trust it");
            // Chooses an offset that makes the deduced time equal the floor exactly: uptime
            // 37108242 with a floor of 1000000000000 gives offset -999962891758, and 37108242
            // minus that offset is 1000000000000.
            long newUtcDiffMs = getElapsedTime() 
                    - mTimeKeeperValues.getMinimumAllowedServerUtcTime();
            mClockCalculator.updateVariables(newUtcDiffMs);
            mTimeKeeperValues.setElapsedRealtimeDiffUtc(newUtcDiffMs);
            mTimeKeeperValues.setClockCanBeTrusted(false);
            mTimeKeeperValues.setSyncNeeded(true);
        }

        return clockHasGoneBackwards;
    }

    private boolean handleClockNotTrusted(){
        boolean clockCanNotBeTrusted = !mTimeKeeperValues.getClockCanBeTrusted();
        if (clockCanNotBeTrusted){
            if (DEBUG) Log.d(TAG, "The clock can't be trusted.");
        }

        return clockCanNotBeTrusted;
    }

    private boolean handleBootNotHandledShutdownAndClockOk(){
        // Always returns true, so handleAppStart treats a decision as taken; flags change only
        // when the clock is trusted and tampering care is enabled.
        if (mTimeKeeperValues.getClockCanBeTrusted()){
            if (mTimeKeeperValues.getCareAboutClockTampering()){
                // Boot code didn't run - we don't know if tampering has occurred.
                mTimeKeeperValues.setClockCanBeTrusted(false);
                mTimeKeeperValues.setSyncNeeded(true);
                if (DEBUG) Log.d(TAG, "Clock might have been tampered with between device boot " +
                        "and app start. Since boot code didn't run we can't trust the clock. " +
                        "(Paranoid mode enabled)");
            } else{
                if (DEBUG){
                    Log.d(TAG, "App started when boot code or app start code has not run. " +
                            "We don't care about clock tampering and treat this as a reboot.");
                    Log.d(TAG, "App start handled - everything looks fine");
                }
            }
        } 

        return true;
    }

    // ==================== PUBLIC METHODS ====================
    
    public boolean flagsAreInconsistent(){
        // Starts as inconsistent and is cleared only when neither contradictory pair matches, for
        // example bootHandled and shutdownHandled both true, or an untrusted clock with no sync
        // pending.
        boolean isInconsistent = true;
        
        if(mTimeKeeperValues.getBootHandled() && mTimeKeeperValues.getShutdownHandled()){
            if (DEBUG) Log.d(TAG, "Inconsistent flags: bootHandled && shutdownHandled");

        } else if(!mTimeKeeperValues.getClockCanBeTrusted() && !mTimeKeeperValues.getSyncNeeded()){
            if(DEBUG)Log.d(TAG, "Inconsistent flags: !clockCanBeTrusted && !syncNeeded");

        } else{
            isInconsistent = false;
        }
        
        return isInconsistent;
    }

    public void handleAppStart(){
        if(DEBUG){
            Log.d(TAG, "------ App start handling ------\n" 
                    + "bootHandled: " + mTimeKeeperValues.getBootHandled() + "\n" 
                    + "shutdownHandled: " + mTimeKeeperValues.getShutdownHandled() + "\n" 
                    + "syncNeeded: " + mTimeKeeperValues.getSyncNeeded() + "\n" 
                    + "clockCanBeTrusted: "+ mTimeKeeperValues.getClockCanBeTrusted()); 
        }

        boolean hasHandledBeforeReboot = false;

        // Flag repair runs first so the later checks see consistent flags; after a repair the
        // boot-already-handled check is skipped, so the offset is rebuilt.
        final boolean inconsistentFlags = handleInconsistentFlags();
        if(!inconsistentFlags){
            hasHandledBeforeReboot = handleBootAlreadyHandled();
        }

        final boolean hasTakenNoAction = inconsistentFlags || hasHandledBeforeReboot;

        // The offset is recomputed whenever boot handling has not already run since the last
        // shutdown, and that includes the repaired-flags case.
        if(!hasHandledBeforeReboot){
            updateClockCalculatorAfterBoot();
        }

        boolean isNotReboot = hasTakenNoAction;
        if(!isNotReboot){
            isNotReboot = handleClockNotTrusted();
        }

        // Runs on every path, even when boot was already handled, so an offset that puts server
        // time below the floor is always clamped.
        final boolean clockHasGoneBackwards = handleClockHasGoneBackwards();
        isNotReboot = isNotReboot || clockHasGoneBackwards;
        if(!isNotReboot){
            isNotReboot = handleBootNotHandledShutdownAndClockOk();
        }

        final boolean handledDecisionTaken = isNotReboot;

        // End boot handling - app started. Write flags if needed
        if (!hasHandledBeforeReboot){
            // Writes the same flags the boot handler writes when it finishes, so a later boot
            // event stops early.
            mTimeKeeperValues.setBootHandled();
            mTimeKeeperValues.setShutdownHandled(false);
            if (DEBUG) Log.d(TAG, "Setting sync needed in case we've incorrectly dealt with reboot");
            mTimeKeeperValues.setSyncNeeded(true);
        }

        // Stored on every start so hasHandledBoot can detect the uptime reset that a reboot
        // causes.
        mTimeKeeperValues.setLastKnownElapsedRealtime(getElapsedTime());

        // Things should always be handled.
        if (!handledDecisionTaken && DEBUG) {
            Log.w(TAG, "Reached end of handleAppStart() without a decision being reached");
        }

        if (DEBUG) Log.d(TAG, "---- App start handling done ----");
    }

    public boolean hasHandledBoot(){
        // Uptime below the stored value means elapsedRealtime restarted: with 5000000 stored and
        // 120000 now, this is true and the method returns false.
        boolean hasTimeTravelled = getElapsedTime() < mTimeKeeperValues.getLastKnownElapsedRealtime();

        return mTimeKeeperValues.getBootHandled() && !mTimeKeeperValues.getShutdownHandled() && !hasTimeTravelled;
    }
}
