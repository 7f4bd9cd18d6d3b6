/*
 * Sends at most one clock sync request at a time and reports its outcome to a single listener.
 * dispatchClockSync claims the ongoing flag, stamps the dispatch uptime and sends the request with
 * the current attempt number and the last measured round trip. The inner response listener then
 * clears the flag, measures and persists the new round trip, and either accepts the server time or
 * counts another attempt. Callbacks are dropped while no listener has been set.
 */
package se.cytatia.bim.timekeeping;

import android.os.SystemClock;
import android.util.Log;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.domain.model.ClockSynchResponse;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.control.MessagePolicy;
import se.cytatia.bim.http.model.control.OnHttpModelControlListener;
import se.cytatia.bim.http.model.control.ServerCommunicator;

public class ClockSyncDispatcher {
    private static final String TAG = "ClockSyncDispatcher";
    private static final boolean DEBUG = BimConstants.DEBUG_TIME_KEEPING;

    private ClockSyncDispatchListener mListener;
    private ServerCommunicator mServerCommunicator;
    private String mAppId;
    private String mAppUuid;
    private TimeKeeperValues mTimeKeeperValues;
    
    /**
     * Starts at 1, grows after each too-slow response and resets to 1 after an accepted one; it is
     * sent with every request.
     */
    private int mClockSyncAttemptNumber = 1;
    private AtomicBoolean mClockSyncOngoing = new AtomicBoolean(false);
    private long mTimeOfDispatch;

    public ClockSyncDispatcher(ServerCommunicator serverCommunicator, 
            String appId, 
            String appUuid, 
            TimeKeeperValues timeKeeperValues) {
        mServerCommunicator = serverCommunicator;
        mAppId = appId;
        mAppUuid = appUuid;
        mTimeKeeperValues = timeKeeperValues;
    }

    

    // ========== TEST ==========

    /**
     * @return the real device uptime if in normal running mode.
     * A fixed test value if in test mode.
     */
    private static long getElapsedTime(){
        if(!isTestRunningMode){
            return SystemClock.elapsedRealtime();
        }

        return 37108242L;
    }

    /**
     * Static, so calling setIsTestRunningMode on any instance switches test mode for all
     * instances.
     */
    private static boolean isTestRunningMode;
    public void setIsTestRunningMode(){
        isTestRunningMode = true;
    }

    // ========== END TEST ==========

    
    public boolean dispatchClockSync(InputStream phonePokes){
        boolean hasDispatchedRequest = true;
        
        // The atomic getAndSet lets only one caller start a request; the flag is cleared in onData,
        // onError or onCancel.
        if(!mClockSyncOngoing.getAndSet(true)){
            // Uptime is used rather than the wall clock, so the round-trip measurement is not
            // affected by clock changes.
            mTimeOfDispatch = getElapsedTime();
            mServerCommunicator.sendClockSync(MessagePolicy.FAST_LANE, 
                    mAppId, 
                    mAppUuid, 
                    mClockSyncAttemptNumber, 
                    mTimeKeeperValues.getLastClockSyncRequestDuration(), 
                    phonePokes, 
                    new ClockSyncResponseListener());
            
        } else{
            hasDispatchedRequest = false;
            if(BimConstants.DEBUG_TIME_KEEPING)Log.d(TAG, "Not dispatching clock sync - a request is already ongoing");
        }
        
        return hasDispatchedRequest;
    }

    public void setListener(ClockSyncDispatchListener listener){
        mListener = listener;
    }

    private class ClockSyncResponseListener implements OnHttpModelControlListener {

        @Override
        public void onData(Object model, Object headers) {
            mClockSyncOngoing.set(false);
            
            long now = getElapsedTime();
            // Example: a request dispatched at uptime 10000 and answered at 10800 takes 800 ms,
            // which counts as too long against a response threshold of 500.
            long lastSyncDuration = now - mTimeOfDispatch;
            if(DEBUG && lastSyncDuration < 0){
                Log.w(TAG, "Last sync duration is negative: " + lastSyncDuration);
            }
            mTimeKeeperValues.setLastClockSyncRequestDuration(lastSyncDuration);

            ClockSynchResponse response = (ClockSynchResponse) model;
            if(lastSyncDuration > response.getMinAcceptableClockSyncRequestTimeMs()){
                // A slow round trip makes the server time unreliable, so it is discarded and the
                // next request carries a higher attempt number.
                mClockSyncAttemptNumber++;
                if(mListener != null){
                    mListener.onClockSyncTookTooLong();
                }
            } else{
                mClockSyncAttemptNumber = 1;
                if(mListener != null){
                    // Passes the uptime at receipt together with the server time so the listener
                    // can pair them.
                    mListener.onClockSyncSuccess(response.getCurrentDateTimeUTC(), now);
                }
            }
        }

        @Override
        public void onError(SHError error) {
            mClockSyncOngoing.set(false);
            if(mListener != null){
                mListener.onClockSyncError(error);
            }
        }

        /**
         * Cancel clears mClockSyncOngoing so later syncs can still be dispatched.
         */
        @Override
        public void onCancel() {
            mClockSyncOngoing.set(false);
        }
    }
    
    public interface ClockSyncDispatchListener{
        /**
         * Dispatched if clock sync was successful and sync was done within acceptable time.
         */
        public void onClockSyncSuccess(long utcDateTimeFromServer, long elapsedRealtimeNow);
        
        public void onClockSyncTookTooLong();
        public void onClockSyncError(SHError error);
    }
}
