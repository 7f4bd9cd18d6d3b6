package se.cytatia.bim.timekeeping;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import se.cytatia.bim.service.BimService;
import se.cytatia.bim.util.PrefUtil;

/**
 * Class that handles the persistent storage of values used by the TimeKeeper.
 */
public class TimeKeeperValues {
    /**
     * The action and request code identify the pending intent that acts as the boot-handled flag;
     * getBootHandled and setBootHandled must use the same values.
     */
    private static final String ACTION_BOOT_HANDLED = "se.cytatia.bim.time.boot_handled";
    private static final int NON_PERSISTENT_BOOT_ALARM_REQUEST_CODE = 9;
    private static final long DAY_IN_MILLIS = 24 * 60 * 60 * 1000L;

    private Context mApplicationContext;

    public TimeKeeperValues(Context context) {
        mApplicationContext = context;
    }

    /**
     * Helper method that persistently stores all values that need to be stored during shutdown.
     *
     * @param applicationContext The context used to access the preferences.
     * @param utcUptime Device uptime in milliseconds since January 1, 1970 UTC just prior to shutdown.
     * @param elapsedRealtime Device uptime in milliseconds incorporating sleeps just prior to shutdown.
     * @param shutdownHandled Whether the shutdown has been handled.
     */
    public static void setValuesAtShutdown(Context applicationContext, long utcUptime, long elapsedRealtime,
            boolean shutdownHandled) {
        // Written in static form because shutdown may happen with no TimeKeeperValues instance;
        // these are the same preferences the instance setters use.
        PrefUtil.set_st_Pref(applicationContext, utcUptime);
        PrefUtil.set_rt_Pref(applicationContext, elapsedRealtime);
        PrefUtil.setShutdownHandled(applicationContext, shutdownHandled);
    }

    /**
     * Returns true if the boot handled flag has been set for this boot, false otherwise.
     *
     */
    public boolean getBootHandled() {
        // The flag is kept as a pending intent registered with the alarm service
        Intent intent = new Intent(ACTION_BOOT_HANDLED);
        intent.setClass(mApplicationContext, BimService.class);

        // FLAG_NO_CREATE only looks up an existing pending intent, so null means setBootHandled
        // has not run since the last reboot. Pending intents and alarms do not survive a reboot,
        // so the flag clears itself.
        PendingIntent pendingIntent = PendingIntent.getService(mApplicationContext,
                NON_PERSISTENT_BOOT_ALARM_REQUEST_CODE, intent, PendingIntent.FLAG_NO_CREATE);

        return (pendingIntent != null);
    }

    /**
     * Used to signal whether the clock should be monitored for tampering.
     *
     * @return Always returns true
     */
    public boolean getCareAboutClockTampering() {
        return true;
    }

    /**
     * Returns true if the clock can be trusted.
     *
     */
    public boolean getClockCanBeTrusted() {
        return PrefUtil.getClockCanBeTrusted(mApplicationContext);
    }

    /**
     * Returns the current difference between UTC time and elapsed realtime. In milliseconds.
     *
     */
    public long getElapsedRealtimeDiffUtc() {
        return PrefUtil.get_rt_utc_Pref(mApplicationContext);
    }

    /**
     * @return the last clock sync request duration (in milliseconds).
     */
    public long getLastClockSyncRequestDuration() {
        return PrefUtil.getLastClockSyncRequestDuration(mApplicationContext);
    }

    /**
     * Returns the last known UTC time seen by the kernel. In milliseconds.
     *
     */
    public long getLastKnownUtcUptime() {
        return PrefUtil.get_st_Pref(mApplicationContext);
    }

    /**
     * Returns the last known elapsed realtime time seen by the kernel. In milliseconds.
     *
     */
    public long getLastKnownElapsedRealtime() {
        return PrefUtil.get_rt_Pref(mApplicationContext);
    }

    /**
     * Returns the minimum allowed server UTC time known. In milliseconds.
     *
     */
    public long getMinimumAllowedServerUtcTime() {
        return PrefUtil.getMinimumAllowedServerUtcTime(mApplicationContext);
    }

    /**
     * The minimum interval (in milliseconds) after which to sync the clock if there hasn't been a sync op
     * within the time since a success. Always one day (in milliseconds).
     *
     */
    public long getMinimumSyncInterval() {
        // Fixed at 24 hours; doSyncIfNeeded forces a sync once this much wall-clock time has
        // passed since the last success.
        return DAY_IN_MILLIS;
    }

    /**
     * Returns true if the shutdown has been handled.
     */
    public boolean getShutdownHandled() {
        return PrefUtil.getShutdownHandled(mApplicationContext);
    }

    /**
     * Returns true if the clock should be synced.
     *
     */
    public boolean getSyncNeeded() {
        return PrefUtil.getClockSyncNeeded(mApplicationContext);
    }

    /**
     * Returns the UTC time of the last successful clock sync. In milliseconds.
     *
     */
    public long getTimeOfLastSuccessfulSync() {
        return PrefUtil.getTimeOfLastSuccessfulSync(mApplicationContext);
    }

    /**
     * Returns true if user is registered in the app
     *
     * @return true if the user is registered and confirmed, else false
     */
    public boolean getUserIsRegistered() {
        return PrefUtil.getIsApplicationRegistredAndConfirmedPref(mApplicationContext);
    }

    public void setBootHandled() {
        AlarmManager alarmManager = (AlarmManager) mApplicationContext.getSystemService(Context.ALARM_SERVICE);

        // If there is no alarm service, nothing is registered and getBootHandled keeps returning
        // false.
        if (alarmManager != null) {
            Intent intent = new Intent(ACTION_BOOT_HANDLED);
            intent.setClass(mApplicationContext, BimService.class);

            // An alarm that never fires keeps the pending intent alive until the next reboot
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, Long.MAX_VALUE, PendingIntent.getService(
                    mApplicationContext, NON_PERSISTENT_BOOT_ALARM_REQUEST_CODE, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT));
        }
    }

    /**
     * Sets the "clock can be trusted" flag to true if trusted is true.
     *
     */
    public void setClockCanBeTrusted(boolean trusted) {
        PrefUtil.setClockCanBeTrusted(mApplicationContext, trusted);
    }

    /**
     * Sets the current estimate of the difference in between elapsed realtime and UTC time.
     *
     */
    public void setElapsedRealtimeDiffUtc(long elapsedRealtimeDiffUtc) {
        PrefUtil.set_rt_utc_Pref(mApplicationContext, elapsedRealtimeDiffUtc);
    }

    /**
     * Sets the last clock sync request duration.
     *
     * @param durationTime Request duration in milliseconds
     */
    public void setLastClockSyncRequestDuration(long durationTime) {
        PrefUtil.setLastClockSyncRequestDuration(mApplicationContext, durationTime);
    }

    /**
     * Sets the last device UTC time known. In milliseconds.
     *
     */
    public void setLastKnownDeviceUtcTime(long newLastKnownKernelTime) {
        PrefUtil.set_st_Pref(mApplicationContext, newLastKnownKernelTime);
    }

    /**
     * Sets the last elapsed realtime time known. In milliseconds.
     *
     */
    public void setLastKnownElapsedRealtime(long newLastKnownElapsedRealtime) {
        PrefUtil.set_rt_Pref(mApplicationContext, newLastKnownElapsedRealtime);
    }

    /**
     * Sets the minimum allowed server UTC time known. In milliseconds.
     *
     */
    public void setMinimumAllowedServerUtcTime(long minTime) {
        PrefUtil.setMinimumAllowedServerUtcTime(mApplicationContext, minTime);
    }

    /**
     * Sets whether the shutdown has been handled.
     */
    public void setShutdownHandled(boolean handled) {
        PrefUtil.setShutdownHandled(mApplicationContext, handled);
    }

    /**
     * Sets the "sync needed" flag to true if syncNeeded is true.
     *
     */
    public void setSyncNeeded(boolean syncNeeded) {
        PrefUtil.setClockSyncNeeded(mApplicationContext, syncNeeded);
    }

    /**
     * Sets the time of last successful sync. In milliseconds. Should only be set by TimeKeeper on a sync
     * success.
     *
     */
    public void setTimeOfLastSuccessfulSync(long timeOfLastSuccessfulSync) {
        PrefUtil.setTimeOfLastSuccessfulSync(mApplicationContext, timeOfLastSuccessfulSync);
    }
}
