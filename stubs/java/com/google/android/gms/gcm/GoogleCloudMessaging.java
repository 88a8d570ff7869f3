/*
 * Stand-in for Google Cloud Messaging's client (no registry serves it): register() hands out one
 * registration id for this install, kept in the app's private preferences.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("MISSING_SENDER");
        }
        SharedPreferences store = context.getSharedPreferences("gcm_registration", Context.MODE_PRIVATE);
        String id = store.getString("registration_id", null);
        if (id == null) {
            id = "gcm-" + UUID.randomUUID();
            store.edit().putString("registration_id", id).commit();
        }
        return id;
    }
}
