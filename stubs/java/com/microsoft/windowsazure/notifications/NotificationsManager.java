/*
 * Stand-in for Azure notifications' NotificationsManager: remembers which handler class gets the
 * push messages; NotificationsBroadcastReceiver hands each message to a new instance of it.
 */
package com.microsoft.windowsazure.notifications;

import android.content.Context;

public class NotificationsManager {
    static Class<? extends NotificationsHandler> handlerClass;

    public static void handleNotifications(Context context, String senderId,
            Class<? extends NotificationsHandler> notificationsHandler) {
        handlerClass = notificationsHandler;
    }
}
