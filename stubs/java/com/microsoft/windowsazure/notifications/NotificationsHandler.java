/*
 * Stand-in for Azure notifications' NotificationsHandler: the app's subclass gets each push
 * message's extras.
 */
package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.os.Bundle;

public class NotificationsHandler {
    public void onReceive(Context context, Bundle bundle) {
    }
}
