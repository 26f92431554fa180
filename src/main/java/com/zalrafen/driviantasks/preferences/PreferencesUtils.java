package com.zalrafen.driviantasks.preferences;

import android.content.Context;

/**
 * The date format preference: an index (prefs "DrivianProPrefs" key "dateFormat") into a fixed
 * list of SimpleDateFormat patterns. The labels the preferences screen shows are the string-array
 * {@code R.array.date_formats}, in the same order.
 */
public final class PreferencesUtils {

    private static final String PREFS = "DrivianProPrefs";
    private static final String KEY_DATE_FORMAT = "dateFormat";

    /**
     * The patterns, index 0 being the default.
     */
    private static final String[] DATE_FORMATS = {
            "dd/MM/yyyy",
            "MM/dd/yyyy",
            "yyyy-MM-dd",
            "dd MMM yyyy",
            "EEE, dd MMM yyyy"
    };

    private PreferencesUtils() {
    }

    /**
     * The SimpleDateFormat pattern at {@code index}; an unknown index gives the default (index 0).
     */
    public static String getDateFormat(int index) {
        if (index < 0 || index >= DATE_FORMATS.length) {
            return DATE_FORMATS[0];
        }
        return DATE_FORMATS[index];
    }

    /**
     * The number of date formats.
     */
    public static int getDateFormatCount() {
        return DATE_FORMATS.length;
    }

    public static int getDateFormatIndex(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(KEY_DATE_FORMAT, 0);
    }

    public static void setDateFormatIndex(Context context, int index) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_DATE_FORMAT, index).apply();
    }
}
