/*
 * A started and bindable service that runs the app's background work for each forwarded broadcast
 * or alarm. Every start command first loads the database libraries. It then either waits for a
 * running migration or runs one, and re-enters handleStartCommand on the main thread once that
 * finishes. Only after that does it dispatch on the intent's action to the time keeper and to the
 * pending ticket and status report handlers. The service stops itself after dispatch, when the
 * libraries fail to load, or when a start throws, and binding hands out the instance itself
 * through LocalBinder.
 */
package se.cytatia.bim.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import se.cytatia.bim.R;
import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.db.DatabaseAdapter;
import se.cytatia.bim.db.DatabaseHelper;
import se.cytatia.bim.util.AnalyticsTracker;

public class BimService extends Service {
    private static final String TAG = "BimService";
    private static final boolean DEBUG_LIFECYCLE = false;
    private static final boolean DEBUG = false;
    
    // Binder given to clients
    public class LocalBinder extends Binder {
        public BimService getService() {
            // Return this instance so clients can call public methods
            return BimService.this;
        }
    }

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        if (DEBUG_LIFECYCLE)
            Log.v(TAG, "onBind");
        return mBinder;

    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (DEBUG_LIFECYCLE)
            Log.v(TAG, "onCreate");

    }

    @Override
    public void onDestroy() {
        if (DEBUG_LIFECYCLE)
            Log.v(TAG, "onDestroy");

        super.onDestroy();
        // Releases the binding made through ServiceHandler, using the application context;
        // unBindServices skips the unbind unless a bind was requested.
        ServiceHandler.getInstance().unBindServices(getApplicationContext());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (DEBUG_LIFECYCLE)
            Log.v(TAG, "onStartCommand:" + intent);

        try
        {
            handleStartCommand(intent);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().reportException(e);
            stopSelf();
        }
        // The system will not recreate the service with a null intent after killing it, so work
        // arrives only through new start requests.
        return Service.START_NOT_STICKY;
    }

    /**
     * Waits on a background thread for the migration already in progress, then re-runs the whole
     * start command with the same intent, which repeats every check before dispatching.
     */
    private void handleWaitingOnMigrate(final Intent intent) {
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                DatabaseHelper.waitForMigrationToFinish();
                return null;
            }

            @Override
            protected void onPostExecute(Object result) {
                handleStartCommand(intent);
            }
        }.execute();
    }

    /**
     * Migrates on a background thread, then re-runs handleStartCommand with the same intent so the
     * library and migration checks are made again.
     */
    private void migrateDatabase(final Intent intent) {
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object... params) {
                DatabaseHelper.migrateDatabase(getApplicationContext());
                return null;
            }
            @Override
            protected void onPostExecute(Object result) {
                handleStartCommand(intent);
            }
        }.execute();
    }

    protected void handleStartCommand(Intent intent) {
        long startTime = 0;
        // Nothing below can run without the database libraries, so the service stops here.
        if (DatabaseAdapter.loadLibs(getApplicationContext()) == false) {
            stopSelf();
            return;
        }

        if (DEBUG) startTime = System.currentTimeMillis();

        // An ongoing migration is checked first, so this start waits on it instead of calling
        // migrateDatabase while one is in progress; neither migration branch stops the service,
        // its retry does.
        if (DatabaseHelper.isCurrentlyMigratingDatabase()) {
            handleWaitingOnMigrate(intent);
        } else if (DatabaseHelper.shouldDatabaseBeMigrated(getApplicationContext())) {
            migrateDatabase(intent);
        } else {
            // Every dispatched start, whatever its action, first tells the time keeper that an
            // event arrived.
            BimConstants.getInstance().getTimeKeeper(BimService.this).onEventReceived();
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals("se.cytatia.bim.timekeeping.clocksyncrequestalarmdelayer.on_trigger_scheduled_sync")) {
                        // request_id becomes -1 when the extra is missing.
                        BimConstants.getInstance().getTimeKeeper(BimService.this).onScheduledSync(intent.getIntExtra("request_id", -1), BimService.this.getResources().openRawResource(R.raw.keystore));
                    } else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")){
                        try {
                            // This will retrieve the currently active connection
                            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
                            // No active network gives null, which counts as disconnected; a
                            // connection still being set up counts as connected.
                            boolean connected = info != null ? info.isConnectedOrConnecting() : false;
                            // Once connected, unfetched tickets are requested, queued status
                            // reports are sent and the time keeper is told the network is up, in
                            // that order.
                            if (connected) {
                                PendingTicketsHandler.getInstance(BimService.this).checkIfThereIsPenndingTicketsToGet();
                                StatusRepportHandler.getInstance(BimService.this).checkIfThereIsStatusReportToReport();
                                BimConstants.getInstance().getTimeKeeper(BimService.this).onNetworkUp(BimService.this);
                            }                  
                        } catch(Exception e) {
                            AnalyticsTracker.getInstance().reportException(e);
                        }
                    } else if (action.equals("android.intent.action.BOOT_COMPLETED")) {
                        if (DEBUG) Log.d(TAG, "Booting done");
                        BimConstants.getInstance().getTimeKeeper(BimService.this).handleBoot();
                    } else if (action.equals("android.intent.action.TIMEZONE_CHANGED")) {
                        if (DEBUG) Log.d(TAG, "timezone changed");
                    } else if (action.equals("android.intent.action.TIME_SET")) {
                        if (DEBUG) Log.d(TAG, "time set");
                    }
                }
            }

            stopSelf();
        }

        // startTime is only set when DEBUG is on.
        if (DEBUG) {
            Log.d("time", "onHandleIntent total: " + (System.currentTimeMillis() - startTime));
        }
    }
}
