package com.zalrafen.driviantasks.driving;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Job mode and the vehicle in use, kept in the preferences "DrivianProPrefs".
 */
public final class DrivingUtils {

    /**
     * Broadcast (within the app) after job mode changes, with the boolean extra
     * {@link #EXTRA_ON_JOB_MODE}.
     */
    public static final String ACTION_JOB_MODE_CHANGED = "com.zalrafen.drivianproandroid.JOB_MODE_CHANGED";
    public static final String EXTRA_ON_JOB_MODE = "onJobMode";

    private static final String PREFS = "DrivianProPrefs";
    private static final String KEY_ON_JOB_MODE = "onJobMode";
    /**
     * Resource URI of the vehicle in use now (empty or absent: none).
     */
    private static final String KEY_VEHICLE = "currentVehicle";
    /**
     * Resource URI of the vehicle chosen last; the dashboard reads this key directly.
     */
    private static final String KEY_LAST_SELECTED_VEHICLE = "lastSelectedVehicle";

    private DrivingUtils() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean getOnJobMode(Context context) {
        return prefs(context).getBoolean(KEY_ON_JOB_MODE, false);
    }

    public static void setOnJobMode(Context context, boolean onJobMode) {
        prefs(context).edit().putBoolean(KEY_ON_JOB_MODE, onJobMode).apply();
    }

    /**
     * Tells the app's own receivers that job mode is now on or off.
     */
    public static void broadcastOnJobMode(Context context, boolean onJobMode) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(ACTION_JOB_MODE_CHANGED);
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_ON_JOB_MODE, onJobMode);
        context.sendBroadcast(intent);
    }

    /**
     * The resource URI of the vehicle in use, or null when none.
     */
    public static String getVehicle(Context context) {
        String vehicle = prefs(context).getString(KEY_VEHICLE, null);
        return vehicle == null || vehicle.isEmpty() ? null : vehicle;
    }

    /**
     * Sets the vehicle in use by its resource URI, which also becomes the last selected vehicle;
     * null or "" clears the vehicle in use only.
     */
    public static void setVehicle(Context context, String vehicleResourceUri) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (vehicleResourceUri == null || vehicleResourceUri.isEmpty()) {
            editor.remove(KEY_VEHICLE);
        } else {
            editor.putString(KEY_VEHICLE, vehicleResourceUri);
            editor.putString(KEY_LAST_SELECTED_VEHICLE, vehicleResourceUri);
        }
        editor.apply();
    }

    public static void setLastSelectedVehicle(Context context, String vehicleResourceUri) {
        prefs(context).edit().putString(KEY_LAST_SELECTED_VEHICLE, vehicleResourceUri == null ? "" : vehicleResourceUri).apply();
    }
}
