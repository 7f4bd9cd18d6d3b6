/*
 * Turns incoming push payloads into system notifications. onReceive stores the context and takes
 * the text from the "message" key or, failing that, "msg". A notification is built only when push
 * is enabled in AppConfig, and tapping it opens MainActivity with the text as an extra. Each
 * notification gets a new id from a process-wide counter, so later notifications do not replace
 * earlier ones.
 */
package se.mitara.android.reseplaneraren.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import java.util.concurrent.atomic.AtomicInteger;

import se.mitara.android.reseplaneraren.AppConfig;
import se.mitara.android.reseplaneraren.MainActivity;
import se.mitara.android.reseplaneraren.R;

public class PushReceiver extends com.microsoft.windowsazure.notifications.NotificationsHandler {
    /**
     * Set by onReceive before showNotification runs, and showNotification depends on it.
     */
    private Context context;

    private void showNotification(String message) {
		if (AppConfig.isPushEnabled()) {
			int mId = NotificationIdGenerator.nextId();

			NotificationManager notificationManager =
					(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			Intent resultIntent = new Intent();
            resultIntent.setClass(context, MainActivity.class);

            resultIntent.putExtra("message", message);

			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

			stackBuilder.addNextIntent(resultIntent);
			// The notification id doubles as the request code. Extras are not part of intent
			// matching, so a shared request code with FLAG_UPDATE_CURRENT would rewrite the
			// message in earlier notifications' intents.
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(mId, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(context)
                            .setSmallIcon(R.mipmap.ic_launcher)
							.setAutoCancel(true)
                            .setContentTitle(context.getString(R.string.app_name))
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
							.setContentText(message);

			mBuilder.setContentIntent(resultPendingIntent);

			Notification not = mBuilder.build();

            // Sound and vibration are OR'd into defaults after build, each only when its own
            // setting is on.
            if (AppConfig.isSoundEnabled()) {
                not.defaults |= Notification.DEFAULT_SOUND;
            }

            if (AppConfig.isVibrateEnabled()) {
                not.defaults |= Notification.DEFAULT_VIBRATE;
            }

			notificationManager.notify(mId, not);
      	}
    }
    
    @Override
	public void onReceive(Context context, Bundle bundle) {
		this.context = context;

        String message = bundle.getString("message");

        if (message == null) {
            message = bundle.getString("msg");
        }

		if (message != null) {
			showNotification(message);
		}
	}

    public static class NotificationIdGenerator {
       /**
        * Static, so ids start at 1 again whenever the process restarts. incrementAndGet gives
        * distinct ids even to concurrent calls.
        */
       private final static AtomicInteger counter = new AtomicInteger(0);

       public static int nextId() {
           return counter.incrementAndGet();
       }
    } 
}
