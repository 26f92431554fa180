/*
 * Stand-in for Firebase Crashlytics' com.google.firebase.crashlytics.FirebaseCrashlytics.
 * Firebase needs Google Play services and Google's servers, which no machine here has: crash
 * reports, messages and the user id go to the log (tag "FirebaseCrashlytics") instead.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setUserId(String id) {
        Log.i(TAG, "user id " + id);
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "non-fatal exception", throwable);
    }

    public void log(String message) {
        Log.i(TAG, message);
    }
}
