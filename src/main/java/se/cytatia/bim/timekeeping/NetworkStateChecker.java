/*
 * Reports whether the device has a connected active network, asking the platform connectivity
 * service on each call.
 */
package se.cytatia.bim.timekeeping;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStateChecker {
    private Context mContext;

    public NetworkStateChecker(Context context) {
        mContext = context;
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        // Having no active network counts as offline.
        return (netInfo == null) ? false : netInfo.isConnected();
    }
}
