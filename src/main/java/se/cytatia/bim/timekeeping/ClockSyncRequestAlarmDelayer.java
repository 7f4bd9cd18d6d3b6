/*
 * Implements delayed clock sync requests with AlarmManager. Each schedule builds a one-shot
 * PendingIntent that starts BimService with a trigger action and the request id. It then sets an
 * uptime-based alarm for that intent. Only the most recently built PendingIntent is kept, so
 * cancelFutureRequests can cancel just that one.
 */
package se.cytatia.bim.timekeeping;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.service.BimService;
import se.cytatia.bim.util.AnalyticsTracker;

/**
 * Schedules a clock sync request after a delay by setting an alarm
 * that sends an intent to BimService.
 */
public class ClockSyncRequestAlarmDelayer implements ClockSyncRequestDelayer {
    
    private static final String TAG = "ClockSyncRequestAlarmDelayer";
    private static final boolean DEBUG = BimConstants.DEBUG_TIME_KEEPING;
    
    private Context mContext;
    /**
     * One Intent is reused for every schedule; its request id extra is overwritten before each
     * PendingIntent is built.
     */
    private Intent mOnScheduledSyncIntent;
    private int mPendingRequestId = -1;
    private PendingIntent mPendingAlarm;
    
    /**
     * Extra key under which the scheduled request id reaches BimService.
     */
    public static final String EXTRA_REQUEST_ID = "request_id";
    
    public static final String ACTION_ON_TRIGGER_SCHEDULED_SYNC 
            = "se.cytatia.bim.timekeeping.clocksyncrequestalarmdelayer.on_trigger_scheduled_sync";
    
    public ClockSyncRequestAlarmDelayer(Context context) {
        mContext = context;
        mOnScheduledSyncIntent = new Intent(ACTION_ON_TRIGGER_SCHEDULED_SYNC);
        mOnScheduledSyncIntent.setClass(mContext, BimService.class);
    }
    
    @Override
    public void cancelFutureRequests(){
        // With nothing scheduled yet there is nothing to cancel; alarms scheduled before the last
        // one are not cancelled here.
        if(mPendingAlarm != null){
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.cancel(mPendingAlarm);
            }
            if (DEBUG) Log.d(TAG, "Removing pending alarms");
        }
    }

    @Override
    public void doSyncAfterDelay(int requestId, long scheduleMs) {
        if (DEBUG) Log.d(TAG, "doSyncAfterDelay - id: " + requestId + " delay (s): " + (scheduleMs / 1000));
        
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            mOnScheduledSyncIntent.putExtra(EXTRA_REQUEST_ID, requestId);

            // Replace any previous intent with the same request code
            int flags = PendingIntent.FLAG_CANCEL_CURRENT |
            // Cancel intent after execution
                    PendingIntent.FLAG_ONE_SHOT;

            // Use request id as request code so that intents don't override
            // each other
            mPendingAlarm = PendingIntent.getService(mContext,
                    requestId,
                    mOnScheduledSyncIntent,
                    flags);

            // Start time is relative to the uptime.
            long relativeAlarmTime = (SystemClock.elapsedRealtime() + scheduleMs);
            // ELAPSED_REALTIME counts uptime including sleep and does not wake the device: with
            // uptime 1000000 and a delay of 300000, the alarm fires at 1300000 or at the next wake
            // after that.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                    relativeAlarmTime,
                    mPendingAlarm);
                if (DEBUG) Log.d(TAG, "Alarm set");
        } else{
            // Without an alarm manager no sync is scheduled, and outside debug builds nothing is
            // reported.
            if (DEBUG) {
                Log.w(TAG, "Couldn't get alarm manager");
                AnalyticsTracker.getInstance().reportEvent("Errors", "Clock sync reschedule failed", "No alarm manager");
            }
        }
    }
}
