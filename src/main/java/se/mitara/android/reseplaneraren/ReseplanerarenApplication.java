/*
 * Records a static application context and, when push is enabled, registers the device for push
 * notifications. onCreate sets appContext first, because the static preference helpers depend on
 * it. Then, if no token is saved, it starts the Urban Airship client. It makes sure a random
 * generated id exists, and it creates the GCM and notification hub clients before calling
 * registerInBackground. The background task registers with GCM, passes that token and the
 * generated id to the notification hub, and then updates the device through PushDeviceHelper.
 */
package se.mitara.android.reseplaneraren;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.multidex.MultiDex;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.microsoft.windowsazure.messaging.NotificationHub;
import com.microsoft.windowsazure.notifications.NotificationsManager;
import com.urbanairship.UAirship;

import debug.log.DebugLog;
import se.mitara.android.reseplaneraren.push.PushDeviceHelper;
import se.mitara.android.reseplaneraren.push.PushReceiver;

import java.util.UUID;

public class ReseplanerarenApplication extends Application {
    /**
     * Set in onCreate and null before that, so the static helpers below must not run earlier.
     */
    private static Context appContext;

    private GoogleCloudMessaging gcm;
    private NotificationHub notificationHub;

    private String senderId = "YOUR_GCM_SENDER_ID";

    private String hubName = "YOUR_NOTIFICATION_HUB_NAME";
    private String connectionString = "Endpoint=sb://hub.example/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=YOUR_SHARED_ACCESS_KEY";

    public static Context getAppContext() {
        return appContext;
    }

    private static SharedPreferences getPreferences(Context context) {
        // All push ids are kept in the private preferences file named gcm_key.
        return context.getSharedPreferences("gcm_key", Context.MODE_PRIVATE);
    }

    private static void storeRegistrationId(String registrationId) {
        final SharedPreferences prefs = getPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("generated_registration_id", registrationId);
        editor.commit();
    }

    public static String getRegistrationId() {
        return readRegistrationId();
    }

    public static String readRegistrationId() {
        final SharedPreferences prefs = getPreferences(appContext);

        // Returns an empty string, not null, when no id has been stored yet.
        return prefs.getString("generated_registration_id", "");
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate, so classes from secondary dex files can be
        // loaded.
        MultiDex.install(this);
    }

    private AsyncTask registrationTask = null;

    public void registerInBackground() {
        if (!AppConfig.pushEnabled) return;
        // A non-null task means a registration is already running, so a second one is not started.
        if (registrationTask != null) return;

        registrationTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                try {
                    String gcmRegistId = gcm.register(senderId);
                    // The stored generated id is passed along with the GCM token when registering
                    // with the notification hub.
                    String registrationId = notificationHub.register(
                            gcmRegistId,
                            readRegistrationId()).getRegistrationId();

                    DebugLog.log("gcm: " + gcmRegistId);
                    DebugLog.log("azure: " + registrationId);
                    DebugLog.log("generated: " + readRegistrationId());

                    PushDeviceHelper.updateDevice();

                } catch (Exception e) {
                    // On failure registrationTask is cleared, so a later call to
                    // registerInBackground may try again.
                    DebugLog.log("push registration failed: " + e);
                    registrationTask = null;
                    return e;
                }
                // Cleared after success so another registration may start later.
                registrationTask = null;
                return null;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
        };

        // Runs on the thread pool executor, so it does not queue behind other tasks on the serial
        // default executor.
        registrationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        // Push setup is skipped entirely when the push flag is off, though appContext is still
        // set.
        if (!AppConfig.pushEnabled) return;

        // The Urban Airship client is started and its APID saved only on a run where no token has
        // been saved yet.
        if (!PushDeviceHelper.hasSavedUrbanAirshipToken()) {
            UAirship.takeOff(this);
            com.urbanairship.push.PushManager.enablePush();
            com.urbanairship.Logger.debug("My Application onCreate - App APID: " + com.urbanairship.push.PushManager.shared().getAPID());
            PushDeviceHelper.setSavedUrbanAirshipToken(com.urbanairship.push.PushManager.shared().getAPID());
            com.urbanairship.push.PushManager.e();
        }

        // A random UUID is generated once and reused on later launches, since readRegistrationId
        // returns it from preferences.
        if(readRegistrationId() == null || readRegistrationId().isEmpty()) {
            String id = UUID.randomUUID().toString();
            storeRegistrationId(id);
        }

        NotificationsManager.handleNotifications(this, senderId, PushReceiver.class);
        // gcm and notificationHub must be assigned before registerInBackground, because its
        // background task uses both.
        gcm = GoogleCloudMessaging.getInstance(this);
        notificationHub = new NotificationHub(hubName, connectionString, this);
        registerInBackground();
    }
}
