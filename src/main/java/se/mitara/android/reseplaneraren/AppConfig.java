package se.mitara.android.reseplaneraren;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Locale;

/**
 * The app's settings. The server address comes from the system property
 * reseplaneraren.baseUrl; the flags switch the app's parts on (see their comments).
 */
public class AppConfig {
    /** Root of the travel-planner server; page names are appended to it. */
    public static String baseUrl = System.getProperty("reseplaneraren.baseUrl", "https://localhost/");

    /** The customer parameter after other parameters. */
    public static String customerQuery = "&cust=mitara";
    /** The customer parameter right after the "?". */
    public static String customerParam = "cust=mitara";
    public static String customerParams = customerParam;
    public static String urlSuffix = customerQuery;

    /** Bundle keys the ticket module reads. */
    public static String langParam = "lang";
    public static String journeyTicketKey = "JourneyTicketKey";

    /** HockeyApp app id. */
    public static String hockeyAppId = "reseplaneraren";

    /** Push and subscriptions on. */
    public static boolean pushEnabled = true;
    /** Tickets on. */
    public static boolean ticketsEnabled = true;
    /** The traffic-information entry on the dashboard. */
    public static boolean trafficInfoEnabled = true;
    /** Traffic modes are TransportMode elements (LineType when false). */
    public static boolean transportModeElements = true;
    public static boolean timetablesEnabled = true;
    public static boolean mapEnabled = true;
    /** Hides the favorites button when true. */
    public static boolean testMode = false;
    /** Deviations show their details rather than their short text. */
    public static boolean showDeviationDetails = true;
    public static boolean showMinutesUntilDeparture = true;
    public static boolean sortByTimeDiff = false;

    public static LatLngBounds swedenBounds = new LatLngBounds(new LatLng(55.3, 10.9), new LatLng(69.1, 24.2));

    /** Keys of the settings in xml/push_preferences. */
    public static final String PREF_PUSH = "push_enabled";
    public static final String PREF_SOUND = "push_sound";
    public static final String PREF_VIBRATE = "push_vibrate";

    /** Sum of the ids of all traffic modes: a favorite with all of them has no filter. */
    private static final int ALL_TRAFFIC_MODES_SUM = 1 + 2 + 4 + 8;

    public static String getLanguage() {
        return "sv".equals(Locale.getDefault().getLanguage()) ? "sv" : "en";
    }

    public static int getAllTrafficModesSum() {
        return ALL_TRAFFIC_MODES_SUM;
    }

    public static boolean isPriceInfoEnabled() {
        return true;
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(ReseplanerarenApplication.getAppContext());
    }

    public static boolean isPushEnabled() {
        return preferences().getBoolean(PREF_PUSH, true);
    }

    public static boolean isSoundEnabled() {
        return preferences().getBoolean(PREF_SOUND, true);
    }

    public static boolean isVibrateEnabled() {
        return preferences().getBoolean(PREF_VIBRATE, true);
    }
}
