package se.cytatia.bim.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import se.cytatia.bim.util.AnalyticsTracker;

/**
 * Singleton instance collecting and handling Services
 */
public class ServiceHandler {

    private BimService mService = null;
    boolean mBound = false;
    private boolean mBindRequested = false;
    /**
     * Process-wide singleton that holds a single binding to BimService.
     */
    private static ServiceHandler instance;

    private ServiceHandler() { }

    public static ServiceHandler getInstance(){
            if(instance==null){
                    instance = new ServiceHandler();
            }
            return  instance;
    }

    public void bindServices(Context context){

            // Bind to BimService
            Intent intent = new Intent(context, BimService.class);
            // BIND_AUTO_CREATE starts the service if it is not running. mService is set only when
            // onServiceConnected fires.
            context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            mBindRequested = true;
    }

    /**
     * Returns null until the first connection. After a disconnect it still returns the last
     * instance.
     */
    public BimService getService(){
            return mService;
    }

    public void unBindServices(Context context){
            try{
                    // Unbinds only after a bind has been requested. Exceptions from unbinding are
                    // reported instead of thrown.
                    if (mBindRequested) {
                            mBindRequested = false;
                            context.unbindService(mConnection);
                    }
            }
            catch(Exception e)
            {
                AnalyticsTracker.getInstance().reportException(e);
            }
    }

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className,
                            IBinder service) {
                    // Bound to BimService, cast the IBinder and get the BimService instance
                    BimService.LocalBinder binder = (BimService.LocalBinder) service;
                    mService = binder.getService();
                    mBound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                    // Only the flag is cleared here. mService keeps the old reference.
                    mBound = false;
            }
    };

}
