/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging, a push service, not served
 * here): this device's registration token and the topics it subscribes to are kept in the app's
 * "firebase_messaging" preferences; nothing is sent anywhere. Only the members the app calls.
 */
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences store() {
        return ActivityThread.currentApplication().getSharedPreferences("firebase_messaging", Context.MODE_PRIVATE);
    }

    /** The device's token, made on first use. */
    public Task<String> getToken() {
        String token = store().getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            store().edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        Set<String> topics = new HashSet<>(store().getStringSet("topics", new HashSet<String>()));
        topics.add(topic);
        store().edit().putStringSet("topics", topics).apply();
        return Tasks.forResult(null);
    }
}
