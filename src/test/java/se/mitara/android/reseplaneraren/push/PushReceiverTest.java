/*
 * Sends a push broadcast with the C2DM receive action to this app and reads what the notification
 * manager then holds. One test checks that the notification uses the default sound and that its
 * content intent opens MainActivity with the message. The other turns AppConfig.PREF_PUSH off in
 * the default preferences and expects no notification. receive idles the main looper so the
 * receiver has run before the notifications are read.
 */
package se.mitara.android.reseplaneraren.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

    private List<Notification> receive(String message) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("message", message));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void aPushMessageBecomesANotificationThatOpensTheDashboardWithIt() {
        List<Notification> shown = receive("Line 5 is diverted.");

        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        // The DEFAULT_SOUND bit must be set in the defaults mask.
        assertTrue((notification.defaults & Notification.DEFAULT_SOUND) != 0);
        // The first intent saved in the content PendingIntent is the one the notification
        // launches.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntents()[0];
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Line 5 is diverted.", opened.getStringExtra("message"));
    }

    @Test
    public void noNotificationWhenTheUserTurnedPushOff() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(AppConfig.PREF_PUSH, false).commit();

        assertTrue(receive("Line 5 is diverted.").isEmpty());
    }
}
