package se.cytatia.bim.timekeeping;

import android.annotation.SuppressLint;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.util.DateTimeUtil;

/**
 * Converts device uptime (elapsedRealtime) to server UTC and server local time using one stored
 * offset.
 */
public class ClockCalculator {
    private static final String TAG = "ClockCalculator";
    private static final boolean DEBUG = BimConstants.DEBUG_TIME_KEEPING;
    private static final boolean DEBUG_LOCAL_TIME_DEDUCTION = false && DEBUG;
    
    private TimeZone mServerTimeZone;
    /**
     * 3,600,000 ms.
     */
    private static final long MILLIS_IN_HOUR = 60 * 60 * 1000; 
    
    /**
     * Diff in ms between real time (UTC) and the timestamp 
     * reported by this device's elapsedRealtime() call.
     */
    private long mUtcTimeDiff = 0;
    
    public ClockCalculator(TimeZone serverTimeZone){
        mServerTimeZone = serverTimeZone;
    }
    
    /**
     * Deduces the local time of the server by calculating 
     * the server UTC time from the msSinceBoot reference
     * and using the time zone from the server time zone to offset the local time from UTC. 
     * @param msSinceBoot time in ms where UTC time 
     * can be calculated by using this device's uptime as reference.
     */
    @SuppressLint("SimpleDateFormat")
    long deduceServerLocalTime(long msSinceBoot){
        long deducedServerUtcTime = deduceServerUTCTime(msSinceBoot);
        
        long serverTimeZoneOffset = mServerTimeZone.getOffset(deducedServerUtcTime);
        // Clamped at 0 so a very small uptime or a large negative zone offset never gives a
        // negative timestamp.
        long deducedServerLocalTime = Math.max(0, deducedServerUtcTime + serverTimeZoneOffset);
        
        if(DEBUG_LOCAL_TIME_DEDUCTION){
            SimpleDateFormat dateFormatUtc = new SimpleDateFormat("dd MMM yyyy hh:mm:ss");
            dateFormatUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
            
            Log.d(TAG, "Deducing server local time with deviceElapsedRealtimeMillis: " + msSinceBoot);
            Log.d(TAG, "deducedServerUtcTime: " + dateFormatUtc.format(new Date(deducedServerUtcTime)));
            Log.d(TAG, "Server timezone raw offset (h)? " + (float)mServerTimeZone.getRawOffset() / MILLIS_IN_HOUR);
            Log.d(TAG, "local - utc (h)? " + (deducedServerLocalTime - deducedServerUtcTime) / (float)MILLIS_IN_HOUR);
            Log.d(TAG, "Deduced local server time: " 
                    + dateFormatUtc.format(new Date(deducedServerLocalTime)));
        }
        
        return deducedServerLocalTime;
    }
    
    /**
     * Deduces the UTC time of the server by subtracting the stored 
     * time diff from the given device uptime (never below 0).
     */
    long deduceServerUTCTime(long msSinceBoot){
        // Example: uptime 5,000 with diff -1,000,000 gives 1,005,000.
        return Math.max(0, msSinceBoot - mUtcTimeDiff);
    }
    
    /**
     * @return Diff in ms between real time (UTC) and the time since boot
     */
    public long getServerUtcTimeDiff(){
        return mUtcTimeDiff;
    }
    
    public void updateVariables(long serverUTCTimeDiff){
        if(DEBUG)Log.d(TAG, "updateVariables: " + serverUTCTimeDiff);
        mUtcTimeDiff = serverUTCTimeDiff;
    }
    
    /**
     * Recalculates the time diff between device uptime and server UTC time
     * after the device was restarted.
     */
    public void updateVariablesAfterReboot(long currentTimeSinceBoot,
            long currentUtcTime,
            long lastLocalTime,
            long lastSinceBoot,
            long lastSavedServerUtcTimeDiff) {

        // The stored offset is replaced here only for logging; it is overwritten with the new
        // value below.
        if(DEBUG){
            updateVariables(lastSavedServerUtcTimeDiff);
            
            long deducedLocalTimeBeforeReboot = deduceServerLocalTime(lastSinceBoot);
            String deducedLocalTimeBeforeRebootStr = DateTimeUtil.getUnspecifiedTimeZoneDateTime(deducedLocalTimeBeforeReboot);
            Log.d(TAG, "deduced local before reboot: " + deducedLocalTimeBeforeRebootStr);
            Log.d(TAG, "phone clock before reboot: " + DateTimeUtil.getDateTimeInUtc(lastLocalTime));
        }

        if(DEBUG){
            Log.d(TAG, "phone clock now: " + DateTimeUtil.getDateTimeInUtc(currentUtcTime));
            Log.d(TAG, "current uptime in minutes " + ((float)currentTimeSinceBoot / 1000f) / 60f);
            Log.d(TAG, "phone was off for " + ((currentUtcTime - lastLocalTime) / 1000f) / 60f + " minutes");
        }

        // Server UTC time at the last save plus the time the phone clock advanced since then.
        long correctSleepTime = Math.max(0, currentUtcTime - lastLocalTime + lastSinceBoot - lastSavedServerUtcTimeDiff);
        // With current uptime 2,000 the new diff is -998,000, so deduceServerUTCTime(2,000)
        // returns 1,000,000.
        long newServerUtcTimeDiff = currentTimeSinceBoot - correctSleepTime;
        updateVariables(newServerUtcTimeDiff);
        
        if(DEBUG)Log.d(TAG, "deduced server local time after reboot: " + DateTimeUtil.getUnspecifiedTimeZoneDateTime(deduceServerLocalTime(currentTimeSinceBoot)));
    }
}
