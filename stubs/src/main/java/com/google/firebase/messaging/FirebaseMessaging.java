/*
 * Stand-in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessaging.
 * Firebase needs Google Play services and Google's servers, which no machine here has: the
 * registration token is made on the device once (a random UUID) and kept in its
 * SharedPreferences ("firebase_messaging", key "token"), so it stays the same across launches and
 * sign-ins. No message is ever received. getToken() returns a real play-services Task.
 */
package com.google.firebase.messaging;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class FirebaseMessaging {

    private static final String PREFS = "firebase_messaging";
    private static final String KEY_TOKEN = "token";
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    /**
     * The token of a process that has no application context to keep it in.
     */
    private String memoryToken;

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * A Task with this device's token, made on first use.
     */
    public synchronized Task<String> getToken() {
        Context context = currentApplication();
        if (context == null) {
            if (memoryToken == null) {
                memoryToken = UUID.randomUUID().toString();
            }
            return Tasks.forResult(memoryToken);
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).apply();
        }
        return Tasks.forResult(token);
    }

    /**
     * The process's Application (the real library gets it from its init content provider, which
     * this stand-in does not have).
     */
    private static Context currentApplication() {
        try {
            Object application = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return application instanceof Application ? (Application) application : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
