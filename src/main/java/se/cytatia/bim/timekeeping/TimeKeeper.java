package se.cytatia.bim.timekeeping;

import android.content.Context;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.TimeZone;

import se.cytatia.bim.R;
import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.http.model.control.ServerCommunicator;
import se.cytatia.bim.service.TicketHandler;
import se.cytatia.bim.util.DateTimeUtil;
import se.cytatia.bim.util.PrefUtil;

/**
 * Class responsible for giving access to an up to date, trustworthy server clock (relying on server UTC
 * times).
 * <p>
 * It should be used as follows:
 * <p>
 * 1.Call init() on every process run.<br>
 * 2.Use the methods deduceServerXXX or getCurrentServerXXX to access the current server time.<br>
 * 3.All classes that have a mechanism for waking up the CPU should call onEventReceived() each time they
 * receive an event.<br>
 * 4.Use the static method TimeKeeper.onShutdown(Context context) after having forced the device into shutdown
 * state.<br>
 * 5.Call doSyncIfNeeded(InputStream keystoreFile) to have the TimeKeeper sync if it currently
 * doesn't think that the clock can be trusted or has run a sync some time ago. This call should be placed when
 * there is network connectivity.
 */
public class TimeKeeper implements ClockSyncScheduler.ClockSyncSchedulerListener {
    private static final String TAG = "TimeKeeper";
    private static final boolean DEBUG = BimConstants.DEBUG_TIME_KEEPING;
    private static final boolean DEBUG_VERBOSE = false;

    /**
     * Minimum increase before a new minimum allowed server time is written to storage. This keeps
     * frequent clock reads from writing preferences each time; forced stores skip this check.
     */
    private static final long MIN_TIME_RESOLUTION = 5 * DateUtils.MINUTE_IN_MILLIS;

    private final BootEventHandler mBootEventHandler;
    private final ClockCalculator mClockCalculator;
    private final TimeKeeperValues mTimeKeeperValues;
    private final ClockSyncScheduler mClockSyncScheduler;
    private final AppStartHandler mAppStartHandler;
    private final TicketHandler mTicketHandler;
    /**
     * Static, so setting test mode affects every TimeKeeper in the process, including the static
     * onShutdown path.
     */
    private static boolean isTestRunningMode = false;
    private static Context sApplicationContext;
    private long mLastDeducedTime;
    private long mLastStoredDeducedTime;



    TimeKeeper(TimeKeeperValues timeKeeperValues, BootEventHandler bootEventHandler, ClockCalculator clockCalculator,
            ClockSyncScheduler clockSyncScheduler, AppStartHandler appStartHandler, TicketHandler ticketHandler) {
        mBootEventHandler = bootEventHandler;
        mClockCalculator = clockCalculator;
        mTimeKeeperValues = timeKeeperValues;
        mClockSyncScheduler = clockSyncScheduler;
        mAppStartHandler = appStartHandler;
        mTicketHandler = ticketHandler;
    }

    public static TimeKeeper create(Context context, TimeZone serverTimeZone) {
        TimeKeeperValues timeKeeperValues = new TimeKeeperValues(context.getApplicationContext());
        BootEventHandler bootEventHandler = new BootEventHandler();
        ClockCalculator clockCalculator = new ClockCalculator(serverTimeZone);
        clockCalculator.updateVariables(timeKeeperValues.getElapsedRealtimeDiffUtc());
        AppStartHandler appStartHandler = new AppStartHandler(timeKeeperValues, clockCalculator);

        ClockSyncDispatcher clockSyncDispatcher = new ClockSyncDispatcher(ServerCommunicator.getInstance(),
                PrefUtil.getApplicationAppidPref(context), PrefUtil.getApplicationGuidPref(context),
                timeKeeperValues);

        NetworkStateChecker networkStateChecker = new NetworkStateChecker(context.getApplicationContext());
        ClockSyncRequestDelayer clockSyncRequestDelayer = new ClockSyncRequestAlarmDelayer(
                context.getApplicationContext());
        ClockSyncScheduler clockSyncScheduler = new ClockSyncScheduler(clockSyncDispatcher, networkStateChecker,
                clockSyncRequestDelayer);

        sApplicationContext = context.getApplicationContext();
        TicketHandler ticketHandler = TicketHandler.getInstance(context);

        return new TimeKeeper(timeKeeperValues, bootEventHandler, clockCalculator, clockSyncScheduler,
                appStartHandler, ticketHandler);
    }

    public static void onShutdown(Context context) {
        TimeKeeperValues.setValuesAtShutdown(context, System.currentTimeMillis(), getElapsedTime(), true);
    }

    /**
     * In test mode a fixed elapsed time is returned so time deductions are repeatable.
     */
    private static long getElapsedTime() {
        return !isTestRunningMode ?
                SystemClock.elapsedRealtime() :
                37108242L;
    }

    /**
     * Lazily loaded from storage the first time it is needed. A stored value of 0 makes it load
     * again on every call until a nonzero time is deduced.
     */
    private long getLastDeducedTime() {
        if (0 == mLastDeducedTime) {
            mLastDeducedTime = mTimeKeeperValues.getMinimumAllowedServerUtcTime();
        }

        return mLastDeducedTime;
    }

    /*
     * Persistently store kernel levels timestamps only if the boot has been handled.
     */
    private void maybeUpdateLastStoredTimes() {
        // Kernel timestamps are written only after the boot has been handled; writing them earlier
        // would replace the values from before the reboot that boot handling still needs.
        if (mAppStartHandler.hasHandledBoot()) {
            mTimeKeeperValues.setLastKnownElapsedRealtime(getElapsedTime());
            mTimeKeeperValues.setLastKnownDeviceUtcTime(System.currentTimeMillis());
        } else {
            if (DEBUG)
                Log.d(TAG, "Not updating last known time values since boot hasn't been handled.");
        }
    }

    /**
     * Update the minimum allowed server UTC time variable with the current allowed that has been deduced. Will
     * not persistently store a new value if it's not MIN_TIME_RESOLUTION milliseconds greater than the last
     * persistently saved time value.
     * 
     * @param newTime The new allowed server UTC time candidate
     * @param forceStore True if the new candidate time should be persistently stored regardless of resolution
     *            requirements, false otherwise
     */
    private void updateMinAllowedDeducedUtcTime(long newTime, boolean forceStore) {
        if (DEBUG_VERBOSE)
            Log.d(TAG, "Update min allowed deduced UTC time in memory: " + DateTimeUtil.getDateTimeInUtc(newTime));

        // Example: if the last stored value is 10:00:00 and newTime is 10:04:00, only memory is
        // updated. At 10:05:01 the difference is over 5 minutes, so the value is written to
        // storage.
        if (forceStore || (newTime - mLastStoredDeducedTime) > MIN_TIME_RESOLUTION) {
            if (DEBUG_VERBOSE)
                Log.d(TAG,
                        "Storing minimum allowed server UTC time persistently: "
                                + DateTimeUtil.getDateTimeInUtc(newTime));

            mLastStoredDeducedTime = newTime;
            mTimeKeeperValues.setMinimumAllowedServerUtcTime(newTime);
        }

        // The value in memory always follows the latest deduction, even when it is not written to
        // storage.
        mLastDeducedTime = newTime;
    }

    /**
     * Checks if the time keeper currently thinks her clock can be trusted.
     * <p>
     * Note that doSyncIfNeeded() need to have been called prior to this method to determine this correctly.
     * <p>
     * This is not used by the TimeKeeper for anything else than passing on information. If the client has a
     * really strict requirement for clock skew that could have been caused by user tampering this method
     * should be used to determine if a critical error occurred.
     * <p>
     * Since the TimeKeeper still always tries to use the best available time if the clock is not trusted all
     * other components of the SDK still work as normal.
     * 
     * @return true if the host clock for sure hasn't been tampered with in some way, false otherwise.
     */
    public boolean canClockBeTrusted() {
        return mTimeKeeperValues.getClockCanBeTrusted();
    }
    /**
     * <p>
     * Utility method that returns the time relative to local server time zone for a given time elapsed since boot
     * {@link android.os.SystemClock#elapsedRealtime()}.</p>
     *
     * @param time Specify time that has been elapsed since boot.
     * @return the server local time in milliseconds
     */
    public long deduceServerLocalTime(long time) {
        // The UTC value is worked out first because the backwards check compares UTC times, not
        // local times.
        long utc = mClockCalculator.deduceServerUTCTime(time);

        if (DEBUG_VERBOSE)
            Log.d(TAG, "deduceServerLocalTime - UTC = " + DateTimeUtil.getDateTimeInUtc(utc));

        long deducedTime = mClockCalculator.deduceServerLocalTime(time);

        // If the clock has gone backwards; set clockCanBeTrusted to false and recalculate server local time based on new clock
        // values.
        if (utc < getLastDeducedTime()) {
            if (DEBUG)
                Log.d(
                        TAG,
                        "Local time has gone backwards, correcting clock and setting clockCanBeTrusted = false and syncNeeded = true");

            // The offset is measured from the stored minimum, not from the in-memory last deduced
            // time, so the corrected time may still be slightly behind the last value held in
            // memory.
            long minimumAllowedDiff = time - mTimeKeeperValues.getMinimumAllowedServerUtcTime();
            mClockCalculator.updateVariables(minimumAllowedDiff);

            mTimeKeeperValues.setElapsedRealtimeDiffUtc(minimumAllowedDiff);
            mTimeKeeperValues.setClockCanBeTrusted(false);
            mTimeKeeperValues.setSyncNeeded(true);

            deducedTime = mClockCalculator.deduceServerLocalTime(time);
        } else {
            // Only a forward or equal time raises the minimum; corrected times are not stored
            // here.
            updateMinAllowedDeducedUtcTime(utc, false);
        }

        return deducedTime;
    }

    /**
     * Calculates the server time for a specified time that has been elapsed since system boot
     * {@link android.os.SystemClock#elapsedRealtime()}
     *
     * @param time The amount of milliseconds since system boot
     * @return the server time (as UTC) in unix epoch milliseconds
     */
    public long deduceServerUTCTime(long time) {
        long utc = mClockCalculator.deduceServerUTCTime(time);

        if (DEBUG_VERBOSE)
            Log.d(TAG, "deduceServerUtcTime - UTC = " + DateTimeUtil.getDateTimeInUtc(utc));

        

        // If the clock has gone backwards; set clockCanBeTrusted to false and recalculate server UTC time based on new clock
        // values.
        if (utc < getLastDeducedTime()) {
            if (DEBUG){
                Log.d(
                        TAG,
                        "Utc time has gone backwards, now: " + DateTimeUtil.getDateTimeInUtc(utc) + " last: "
                                + DateTimeUtil.getDateTimeInUtc(getLastDeducedTime()));
                Log.d(TAG, "Setting clockCanBeTrusted = false and syncNeeded = true and correcting clock");
            }
            long minimumAllowedDiff = time - mTimeKeeperValues.getMinimumAllowedServerUtcTime();
            mClockCalculator.updateVariables(minimumAllowedDiff);

            mTimeKeeperValues.setElapsedRealtimeDiffUtc(minimumAllowedDiff);
            mTimeKeeperValues.setClockCanBeTrusted(false);
            mTimeKeeperValues.setSyncNeeded(true);

            utc = mClockCalculator.deduceServerUTCTime(time);
        } else {
            updateMinAllowedDeducedUtcTime(utc, false);
        }

        return utc;
    }

    /**
     * Syncs the clock if:
     * <ol>
     * <li>Sync is needed (see getSyncNeeded in TimeKeeperValues).
     * <li>Or; Clock cannot be trusted.
     * <li>Or; Clock hasn't been synced more than X seconds (where X is {@link TimeKeeperValues#getMinimumSyncInterval()}).
     * </ol>
     * 
     * @param keystoreFile Keystore file to use for https
     */
    public void doSyncIfNeeded(final InputStream keystoreFile) {
        if (DEBUG)
            Log.d(TAG, "doSyncIfNeeded");

        boolean scheduleSync = false;

        // Unregistered users never sync, whatever the other flags say.
        if (!mTimeKeeperValues.getUserIsRegistered()) {
            if (DEBUG)
                Log.d(TAG, "Not syncing since user isn't registered");
        } else if (mTimeKeeperValues.getSyncNeeded()) {
            scheduleSync = true;
        } else if (!mTimeKeeperValues.getClockCanBeTrusted()) {
            scheduleSync = true;
            mTimeKeeperValues.setSyncNeeded(true);

            if (DEBUG)
                Log.w(TAG, "Inconsistent flag state in doSyncIfNeeded(). Both syncNeeded and clockCanBeTrusted is false.");
        } else {
            long currentUtcTime = System.currentTimeMillis();
            long lastSuccessfulSync = mTimeKeeperValues.getTimeOfLastSuccessfulSync();

            long minimumSyncInterval = mTimeKeeperValues.getMinimumSyncInterval();
            long timeSinceLastSuccessfulSync = currentUtcTime - lastSuccessfulSync;
            // Example: with a one day interval, a last sync 25 hours ago forces a sync; one 23
            // hours ago does not. This uses the device wall clock, so a device clock set backwards
            // can delay the forced sync.
            boolean timeToForceSync = (timeSinceLastSuccessfulSync >= minimumSyncInterval);

            if (timeToForceSync) {
                if (DEBUG)
                    Log.d(TAG, "Minimum time since last sync has elapsed so forcing sync.");

                scheduleSync = true;
                mTimeKeeperValues.setSyncNeeded(true);
            }
        }

        if (scheduleSync) {
            // Run in background thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    mClockSyncScheduler.scheduleNewSync(keystoreFile);
                }
            }).start();
        } else if (keystoreFile != null) {
            try {
                keystoreFile.close();
            } catch (IOException e) {
                if (DEBUG)
                    Log.w(TAG, "Could not close keystore stream", e);
            }
        }
    }

    /**
     * Gets the current server time on the form of a Unix epoch timestamp in milliseconds
     * 
     * @return the current server local time
     */
    public long getCurrentServerLocalTime() {
        return deduceServerLocalTime(getElapsedTime());
    }

    /**
     * Gets the current server time as UTC in milliseconds
     * 
     * @return the current server time (as UTC) in unix epoch milliseconds
     */
    public long getCurrentServerUtcTime() {
        return deduceServerUTCTime(getElapsedTime());
    }

    /**
     * Handles a newly started application.
     * 
     */
    public void handleAppStart() {
        mAppStartHandler.handleAppStart();

        // Boot and app start handling may change the calculator offset, so the time is deduced
        // afterwards and forced into storage as the new minimum.
        long newTime = mClockCalculator.deduceServerUTCTime(getElapsedTime());
        updateMinAllowedDeducedUtcTime(newTime, true);
        mTimeKeeperValues.setLastKnownDeviceUtcTime(System.currentTimeMillis());
        mTimeKeeperValues.setLastKnownElapsedRealtime(getElapsedTime());
    }

    /**
     * Handles a device boot.
     * 
     */
    public void handleBoot() {
        mBootEventHandler.handleBoot();

        long newTime = mClockCalculator.deduceServerUTCTime(getElapsedTime());
        updateMinAllowedDeducedUtcTime(newTime, true);
        mTimeKeeperValues.setLastKnownDeviceUtcTime(System.currentTimeMillis());
        mTimeKeeperValues.setLastKnownElapsedRealtime(getElapsedTime());
    }

    /**
     * Must be called when the TimeKeeper instance is used for the first time during a JVM session
     */
    public void init() {
        mBootEventHandler.init(mClockCalculator, mTimeKeeperValues);
        mClockSyncScheduler.setListener(this);
    }

    @Override
    public void onClockSyncFailed(int currentAttempt, long timeUntilRetry) {
        if (DEBUG)
            Log.d(TAG, "onClockSyncFailed - attempt: " + currentAttempt + " timeUntilNextAttempt: "
                    + timeUntilRetry);
    }

    @Override
    public void onClockSyncSuccess(long serverTicks, long utcUptime) {
        if (DEBUG)
            Log.d(TAG, "onClockSyncSuccess");

        //get this so we can do check that a ticket is still valid considering all affected purchased tickets will get a extended timer to keep good accuracy
        //due to clock changes
        long currentTimeOld = getCurrentServerUtcTime();

        // The new offset is the device UTC time at the response minus the server time in
        // serverTicks.
        mClockCalculator.updateVariables(utcUptime - serverTicks);
        mTimeKeeperValues.setElapsedRealtimeDiffUtc(utcUptime - serverTicks);
        mTimeKeeperValues.setTimeOfLastSuccessfulSync(serverTicks);
        mTimeKeeperValues.setSyncNeeded(false);
        mTimeKeeperValues.setClockCanBeTrusted(true);
        // Forced store so the server time becomes the persistent lower bound at once, replacing
        // any higher bound from an untrusted clock.
        updateMinAllowedDeducedUtcTime(serverTicks, true);

        //inform the ticket handler so the active ticket(s) will have the expiration timer extended if needed
        mTicketHandler.reportIfActiveTicketsWillBeConsumedWithNewTime(currentTimeOld, serverTicks);
    }

    /**
     * To be called by all subclasses of BimEventReceiver and signals that an event was received that wakes up
     * the device.
     */
    public void onEventReceived() {
        maybeUpdateLastStoredTimes();
    }

    /**
     * Called when there is a network connection; the given context is needed for reading the keystore from
     * resources.
     */
    public void onNetworkUp(Context contextThatHasNetwork) {
        if (mAppStartHandler.hasHandledBoot()) {
            // Nothing is synced until boot handling has finished, since the stored offsets may not
            // be valid before then.
            InputStream keystoreInputStream = contextThatHasNetwork.getResources().openRawResource(R.raw.keystore);
            this.doSyncIfNeeded(keystoreInputStream);
        }
    }

    /*
     * Called by ClockSyncScheduler when a clock sync request should be dispatched. Currently used when
     * ClockSyncRequestAlarmDelayer has a need to relay to scheduled sync attempts.
     */
    public void onScheduledSync(int request, InputStream keystoreFile) {
        mClockSyncScheduler.onScheduledSync(request, keystoreFile);
    }

    /**
     * Called when the application is run in test mode.
     */
    public void setIsTestRunningMode(){
        isTestRunningMode = true;
    }
}
