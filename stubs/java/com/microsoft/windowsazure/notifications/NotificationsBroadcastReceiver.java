/*
 * Stand-in for Azure notifications' NotificationsBroadcastReceiver: the manifest's receiver for
 * GCM's RECEIVE broadcast; it hands the message's extras to the handler set with
 * NotificationsManager.handleNotifications.
 */
package com.microsoft.windowsazure.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationsBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (NotificationsManager.handlerClass == null || intent.getExtras() == null) {
            return;
        }
        try {
            NotificationsManager.handlerClass.newInstance().onReceive(context, intent.getExtras());
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
