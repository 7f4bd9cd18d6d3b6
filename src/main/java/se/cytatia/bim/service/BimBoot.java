/*
 * Receives system broadcasts and forwards each one to BimService by starting it with the same
 * action. The shutdown broadcast is the exception: it lets the time keeper record the shutdown and
 * starts nothing. Boot-completed, time-zone, time-set and connectivity actions differ here only in
 * debug logging, and BimService decides what each one means.
 */
package se.cytatia.bim.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import se.cytatia.bim.timekeeping.TimeKeeper;

public class BimBoot extends BroadcastReceiver {
    private static final boolean DEBUG = false;
    final String TAG = "BimBoot";
    
    @Override
    public void onReceive(Context context, Intent intent) {
        // Defaults to forwarding, so an unmatched or null action still starts the service.
        boolean startRequested = true;
        // Set only when DEBUG is on, and the total built from it is logged only then.
        long startTime = 0;
        
        String action = intent.getAction();
        if (DEBUG) startTime = System.currentTimeMillis();
        if (action != null) {
            if (!action.equals("android.intent.action.BOOT_COMPLETED")) {
                if (action.equals("android.intent.action.ACTION_SHUTDOWN")) {
                    TimeKeeper.onShutdown(context);
                    // Shutdown is handled here alone and is not passed on to the service.
                    startRequested = false;
                } else if (action.equals("android.intent.action.TIMEZONE_CHANGED")) {
                    if (DEBUG) Log.d(TAG, "timezone changed");
                } else if (action.equals("android.intent.action.TIME_SET")) {
                    if (DEBUG) Log.d(TAG, "time set");
                } else if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                    if (DEBUG) Log.d(TAG, "Network changed");
                }
            } else {
                if (DEBUG) Log.d(TAG, "Booting done");
            }
        }
        if (startRequested) {
            Intent service = new Intent(context, BimService.class);
            // The service picks its work from this action in handleStartCommand, so the
            // broadcast's action is copied unchanged.
            service.setAction(action);
            context.startService(service);
        }
        if (DEBUG) {
            Log.d("time", "onReceive total: " + (System.currentTimeMillis() - startTime));
        }
    }
}
