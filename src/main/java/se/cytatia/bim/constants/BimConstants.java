package se.cytatia.bim.constants;

import android.content.Context;
import android.os.Build;

import java.util.TimeZone;

import se.cytatia.bim.timekeeping.TimeKeeper;

/**
 * Global values of the ticket module: the server address, the server's time zone, the device
 * strings sent with each question and the one TimeKeeper of the process.
 */
public class BimConstants {

    public static final boolean DEBUG_TIME_KEEPING = false;

    /** Sent as form field "i"; filled from prefs by TicketPurchaseActivity when still null. */
    public static String APP_ID = null;
    public static String OS_VERSION = Build.VERSION.RELEASE;
    public static String PHONE_MODEL = Build.MODEL;

    /** The ticket server's address is a setting: system property bim.serverUrl. */
    private static final String SERVER_URL_PROPERTY = "bim.serverUrl";
    private static final String DEFAULT_SERVER_URL = "http://localhost:8089/";
    private static final TimeZone SERVER_TIME_ZONE = TimeZone.getTimeZone("Europe/Stockholm");
    private static final long TIME_TO_ANIMATE_TEMPLATE_AFTER_EXPIRATION_MILLIS = 60 * 1000L;

    private static BimConstants sInstance;

    private Context mContext;
    private TimeKeeper mTimeKeeper;

    public static synchronized BimConstants getInstance() {
        if (sInstance == null) {
            sInstance = new BimConstants();
        }
        return sInstance;
    }

    public synchronized TimeKeeper getTimeKeeper(Context context) {
        if (mTimeKeeper == null) {
            mTimeKeeper = TimeKeeper.create(context, getServerTimeZone());
            mTimeKeeper.init();
        }
        return mTimeKeeper;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        mContext = context.getApplicationContext();
    }

    public String getServerUrl() {
        String url = System.getProperty(SERVER_URL_PROPERTY, DEFAULT_SERVER_URL);
        return url.endsWith("/") ? url : url + "/";
    }

    public TimeZone getServerTimeZone() {
        return SERVER_TIME_ZONE;
    }

    public long getTimeToAnimateTemplateAfterExpirationMillis() {
        return TIME_TO_ANIMATE_TEMPLATE_AFTER_EXPIRATION_MILLIS;
    }
}
