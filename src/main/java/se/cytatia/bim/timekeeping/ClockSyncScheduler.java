/*
 * Sends clock sync requests through a dispatcher and, when one fails or takes too long, asks a
 * delayer to retry after the next wait in a fixed delay table. It stops when the table is used up
 * or the device is offline. scheduleNewSync resets the retry position and dispatches at once. The
 * dispatcher reports back through the listener methods here: success resets the position, while a
 * failure while online moves it on. The delayer later calls onScheduledSync to send the retry, and
 * each outcome is passed on to an optional listener.
 */
package se.cytatia.bim.timekeeping;

import android.text.format.DateUtils;
import android.util.Log;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.http.SHError;

/**
 * Class responsible for scheduling clock sync requests.
 *
 * Currently the delays between requests is as follows:
 * Request 1: 0 ms
 * Request 2: 0 ms
 * Request 3: 30 sec
 * Request 4: 30 sec
 * Request 5: 5 min
 * Request 6: 5 min
 */
public class ClockSyncScheduler implements ClockSyncDispatcher.ClockSyncDispatchListener {
    private static final String TAG = "ClockSyncScheduler";
    private static final boolean DEBUG = BimConstants.DEBUG_TIME_KEEPING;

    /**
     * Waits in milliseconds, indexed by mDelayIndex; after the first dispatch, up to six retries
     * follow, the first two with no wait.
     */
    private static final long[] mDelays = new long[] {
            0L, 0L, 30L * DateUtils.SECOND_IN_MILLIS, 30L * DateUtils.SECOND_IN_MILLIS, 5L * DateUtils.MINUTE_IN_MILLIS,
            5L * DateUtils.MINUTE_IN_MILLIS };

    private ClockSyncDispatcher mClockSyncDispatcher;

    private ClockSyncSchedulerListener mListener;
    private NetworkStateChecker mNetworkStateChecker;
    private ClockSyncRequestDelayer mRequestDelayer;

    /**
     * Index of the next retry delay; a value of mDelays.length means no retries are left.
     */
    private int mDelayIndex = 0;

    /**
     * Set by scheduleNewSync and cleared on success or when retries stop; getAndSet tells whether
     * a new sync interrupts a running schedule.
     */
    private AtomicBoolean mDispatchIsScheduled = new AtomicBoolean(false);

    public ClockSyncScheduler(ClockSyncDispatcher clockSyncDispatcher, NetworkStateChecker networkStateChecker,
            ClockSyncRequestDelayer clockSyncRequestDelayer) {
        mClockSyncDispatcher = clockSyncDispatcher;
        // Registers this object so that dispatch results arrive in the onClockSync callbacks
        // below.
        mClockSyncDispatcher.setListener(this);

        mNetworkStateChecker = networkStateChecker;
        mRequestDelayer = clockSyncRequestDelayer;
    }

    private void handleClockSyncFailure() {
        // Reported attempt numbers start at 1: the first failure, at index 0, reports attempt 1
        // with a wait of 0, and the -1 stays when no retry is scheduled.
        int currentAttempt = mDelayIndex + 1;
        long timeUntilNextAttempt = -1;

        if (mDelayIndex >= mDelays.length) {
            if (DEBUG)
                Log.d(TAG, "handleClockSyncError - not scheduling new sync, we've used up all attempts");

            mDispatchIsScheduled.set(false);
        } else {
            timeUntilNextAttempt = mDelays[mDelayIndex];

            if (mNetworkStateChecker.isOnline()) {
                // The index is handed over as the request number, which comes back through
                // onScheduledSync.
                mRequestDelayer.doSyncAfterDelay(mDelayIndex, timeUntilNextAttempt);
                mDelayIndex++;
            } else {
                if (DEBUG)
                    Log.d(TAG, "onClockSyncError - stopping schedule since we're offline");

                // Stop trying
                mDelayIndex = mDelays.length;
                // Setting the index to the table length makes later failures stop too, until a
                // reset.
                mDispatchIsScheduled.set(false);
            }
        }

        // The listener hears about every failure, whether or not a retry was scheduled.
        if (null != mListener) {
            mListener.onClockSyncFailed(currentAttempt, timeUntilNextAttempt);
        }
    }

    private void resetSchedule() {
        // Pending retries from the previous schedule are cancelled before starting over at index
        // 0.
        mRequestDelayer.cancelFutureRequests();
        mDelayIndex = 0;

        if (DEBUG)
            Log.d(TAG, "Resetting schedule");
    }

    @Override
    public void onClockSyncError(SHError error) {
        if (DEBUG)
            Log.d(TAG, "onClockSyncError " + error.getLabel());

        handleClockSyncFailure();
    }

    @Override
    public void onClockSyncSuccess(long serverTicks, long utcUptime) {
        if (null != mListener) {
            mListener.onClockSyncSuccess(serverTicks, utcUptime);
        }

        // Success resets the index, so the next failure starts from the first delay again.
        mDelayIndex = 0;
        mDispatchIsScheduled.set(false);
    }

    @Override
    public void onClockSyncTookTooLong() {
        if (DEBUG)
            Log.d(TAG, "onClockSyncTookTooLong");

        handleClockSyncFailure();
    }

    /*
     * Called by the delayer when a request should be sent.
     *
     * @param keystoreFile Keystore file to use for SSL request
     */
    public void onScheduledSync(int request, InputStream keystoreFile) {
        if (DEBUG)
            Log.d(TAG, "onScheduledSync request: " + request);

        // Dispatches without checking the index; the retry limit is enforced only in
        // handleClockSyncFailure.
        mClockSyncDispatcher.dispatchClockSync(keystoreFile);
    }

    /*
     * Schedules a new sync.
     *
     * @param keystoreFile Keystore file to be used for SSL requests.
     */
    public void scheduleNewSync(InputStream keystoreFile) {
        if (null != mClockSyncDispatcher) {
            resetSchedule();

            if (!mDispatchIsScheduled.getAndSet(true)) {
                if (DEBUG)
                    Log.d(TAG, "Scheduling new sync");
            } else {
                if (DEBUG)
                    Log.d(TAG, "Scheduling new sync - interrupting ongoing schedule.");
            }

            // The first request is sent at once, whether or not a schedule was already running.
            mClockSyncDispatcher.dispatchClockSync(keystoreFile);
        }
    }

    public void setListener(ClockSyncSchedulerListener listener) {
        mListener = listener;
    }

    public interface ClockSyncSchedulerListener {
        public void onClockSyncFailed(int currentAttempt, long timeUntilRetry);

        public void onClockSyncSuccess(long serverTicks, long utcUptime);
    }
}
