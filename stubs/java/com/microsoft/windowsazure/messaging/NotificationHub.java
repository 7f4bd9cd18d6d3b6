/*
 * Stand-in for Azure notification hubs' NotificationHub (the real one registers with an Azure
 * hub over the network). register(handle, tags...) records the device's GCM handle and tags for
 * this hub in the app's preferences and returns the registration.
 */
package com.microsoft.windowsazure.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

public class NotificationHub {
    private final String hubName;
    private final Context context;

    public NotificationHub(String hubName, String connectionString, Context context) {
        if (connectionString == null || !connectionString.startsWith("Endpoint=")) {
            throw new IllegalArgumentException("connectionString");
        }
        this.hubName = hubName;
        this.context = context.getApplicationContext();
    }

    public Registration register(String pnsHandle, String... tags) throws Exception {
        if (pnsHandle == null || pnsHandle.isEmpty()) {
            throw new IllegalArgumentException("pnsHandle");
        }
        SharedPreferences prefs = context.getSharedPreferences("azure_hub_" + hubName, Context.MODE_PRIVATE);
        String id = prefs.getString("registrationId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
        }
        prefs.edit().putString("registrationId", id).putString("pnsHandle", pnsHandle)
                .putString("tags", TextUtils.join(",", tags)).commit();
        return new Registration(id);
    }

    public static class Registration {
        private final String registrationId;

        Registration(String registrationId) {
            this.registrationId = registrationId;
        }

        public String getRegistrationId() {
            return registrationId;
        }
    }
}
