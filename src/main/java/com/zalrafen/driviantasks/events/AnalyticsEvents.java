/*
 * Keeps one shared Firebase Analytics wrapper that logs events and tags the signed-in user with
 * name, login and organization name as user properties. Any exception thrown while logging is
 * recorded in Crashlytics and does not reach the caller. getInstance builds the wrapper lazily,
 * and updateInstance rebuilds it so the properties reflect whoever is signed in now.
 */
package com.zalrafen.driviantasks.events;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalrafen.driviantasks.api.organization.Organization;
import com.zalrafen.driviantasks.api.user.User;

public class AnalyticsEvents {

    private static AnalyticsEvents instance;
    private FirebaseAnalytics mFirebaseAnalytics;

    private AnalyticsEvents(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        User currentUser = User.getCurrentUser();
        // With no signed-in user, no user properties are set at this point.
        if (currentUser != null) {
            mFirebaseAnalytics.setUserProperty("name", currentUser.getName());
            mFirebaseAnalytics.setUserProperty("email", currentUser.getLogin());
            mFirebaseAnalytics.setUserProperty("tenant", Organization.getCurrentOrganization().getName());
        }
    }

    public static AnalyticsEvents getInstance(Context c) {
        if (instance == null) {
            instance = new AnalyticsEvents(c);
        }
        return instance;
    }

    /**
     * Replaces the cached instance whenever a context is given, so the constructor re-reads the
     * current user; a null context keeps the old instance.
     */
    public static void updateInstance(Context context) {
        if (context != null) {
            instance = new AnalyticsEvents(context);
        }
    }


    public void logEvent(String event, Bundle bundle) {
        try {
            mFirebaseAnalytics.logEvent(event, bundle);
        } catch (Exception ex) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }
}
