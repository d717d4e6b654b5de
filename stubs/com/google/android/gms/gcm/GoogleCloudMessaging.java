// Stand-in for Google Cloud Messaging (a server): registration hands out one id per install,
// made here and kept in the app's shared preferences; received messages are read from the intent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private static final String PREFS_NAME = "gcm";
    private static final String PREF_KEY_REGISTRATION_ID = "registration_id";
    private static final String EXTRA_MESSAGE_TYPE = "message_type";

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * The same id comes back for every call from this install.
     */
    public String register(String... senderIds) throws IOException {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String registrationId = prefs.getString(PREF_KEY_REGISTRATION_ID, null);
        if (registrationId == null) {
            registrationId = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_KEY_REGISTRATION_ID, registrationId).commit();
        }
        return registrationId;
    }

    /**
     * The intent's "message_type" extra; a plain message when it has none.
     */
    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return messageType == null ? MESSAGE_TYPE_MESSAGE : messageType;
    }
}
