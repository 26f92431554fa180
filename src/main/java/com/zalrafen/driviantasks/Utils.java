package com.zalrafen.driviantasks;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;
import android.util.Patterns;

import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.orm.SugarContext;
import com.orm.SugarRecord;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.user.User;
import com.zalrafen.driviantasks.preferences.PreferencesUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedInput;

/**
 * App-wide static helpers: database start-up, preferences, URLs, validation, dialogs, dates and
 * location state.
 */
public final class Utils {

    private static final String PREFS = "DrivianProPrefs";

    /**
     * The application context Sugar was last started with. A new application (a new process, or a
     * new test) starts Sugar again; the same one does not.
     */
    private static Context dbContext;

    private Utils() {
    }

    // ---------------------------------------------------------------------------------------------
    // Database, user and preferences

    /**
     * Starts Sugar ORM. Safe to call from every screen: it only starts Sugar once per application.
     */
    public static synchronized void initDB(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (dbContext != app) {
            SugarContext.init(app);
            dbContext = app;
        }
    }

    /**
     * Sends the messaging token to the server as the signed-in user's {@code gcm_token}. Does
     * nothing when no user is stored.
     */
    public static void sendRegistrationToServer(String token, Context context) {
        User user = User.getCurrentUser();
        if (user == null) {
            return;
        }
        Map<String, String> body = new HashMap<>();
        body.put("gcm_token", token);
        APIService.getInstance(context).patchUser(user.getServerId(), body, new Callback<User>() {
            @Override
            public void success(User updated, Response response) {
                Log.i("Registration", "gcm token sent");
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e("Registration", "gcm token not sent: " + error.getMessage());
            }
        });
    }

    /**
     * Returns the String stored under {@code key} in "DrivianProPrefs", or null when absent.
     */
    public static String getStringFromPreferences(Context context, String key) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key, null);
    }

    /**
     * Forgets the signed-in user: the stored users and the sign-in keys of the preferences.
     */
    public static void removeUser(Context context) {
        SugarRecord.deleteAll(User.class);
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        editor.remove("resourceUri");
        editor.remove("token");
        editor.apply();
    }

    // ---------------------------------------------------------------------------------------------
    // URLs and validation

    /**
     * Returns the last path segment of a resource URI or URL, e.g. "12" for "/api/v1/tasks/12/".
     * The query string is ignored. A null URL gives "".
     */
    public static String getPathFromURL(String url) {
        if (url == null) {
            return "";
        }
        String path = url;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Returns the query parameters of a URL as a map, in their order. Percent escapes are decoded;
     * the callers have already URL-decoded the link, so a '+' is kept as it is.
     */
    public static Map<String, String> getParamsFromURL(String url) {
        Map<String, String> params = new LinkedHashMap<>();
        if (url == null) {
            return params;
        }
        int query = url.indexOf('?');
        String queryString = query >= 0 ? url.substring(query + 1) : url;
        int fragment = queryString.indexOf('#');
        if (fragment >= 0) {
            queryString = queryString.substring(0, fragment);
        }
        for (String pair : queryString.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq >= 0 ? pair.substring(0, eq) : pair;
            String value = eq >= 0 ? pair.substring(eq + 1) : "";
            params.put(percentDecode(name), percentDecode(value));
        }
        return params;
    }

    /**
     * Decodes %XX escapes (as UTF-8 bytes); anything that is not a valid escape is kept as it is.
     */
    private static String percentDecode(String s) {
        if (s.indexOf('%') < 0) {
            return s;
        }
        StringBuilder result = new StringBuilder();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()
                    && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                bytes.write(Character.digit(s.charAt(i + 1), 16) * 16 + Character.digit(s.charAt(i + 2), 16));
                i += 3;
            } else {
                if (bytes.size() > 0) {
                    result.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                    bytes.reset();
                }
                result.append(c);
                i++;
            }
        }
        if (bytes.size() > 0) {
            result.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        }
        return result.toString();
    }

    /**
     * True for a non-null, non-blank String.
     */
    public static boolean isValidString(String value) {
        return value != null && value.trim().length() > 0;
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    /**
     * Reads a Retrofit body (e.g. an error response's) as UTF-8 text. A missing or unreadable body
     * gives "".
     */
    public static String decodeRetrofitBody(TypedInput body) {
        if (body == null) {
            return "";
        }
        try (InputStream in = body.in()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Dialogs

    /**
     * Shows an indeterminate progress dialog that the user cannot dismiss, and returns it.
     */
    public static MaterialDialog createProgressDialog(Context context) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .content(R.string.utils_please_wait)
                .progress(true, 0)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .theme(Theme.LIGHT);
        if (canShowDialog(context)) {
            return builder.show();
        }
        return builder.build();
    }

    public static void dismissProgressDialog(MaterialDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // The window was already gone with its activity.
                Log.w("Utils", "progress dialog already detached");
            }
        }
    }

    public static void showNetworkErrorModeDialog(Context context) {
        showErrorDialog(context, R.string.utils_network_error_title, R.string.utils_network_error_content);
    }

    public static void showNotOnWorkModeDialog(Context context) {
        showErrorDialog(context, R.string.job_mode, R.string.utils_not_on_work_mode_content);
    }

    public static void showPermissionDialog(Context context) {
        showErrorDialog(context, R.string.utils_permission_title, R.string.utils_permission_content);
    }

    /**
     * Shows a dialog with a title, a text and an OK button.
     */
    public static void showErrorDialog(Context context, @StringRes int title, @StringRes int content) {
        if (!canShowDialog(context)) {
            return;
        }
        new MaterialDialog.Builder(context)
                .title(title)
                .content(content)
                .positiveText(R.string.ok)
                .theme(Theme.LIGHT)
                .show();
    }

    /**
     * Shows a question with a positive and a negative button; {@code onPositive} runs on the
     * positive one.
     */
    public static MaterialDialog createConfirmationDialog(Context context, String message,
                                                          MaterialDialog.SingleButtonCallback onPositive,
                                                          @StringRes int positiveText, @StringRes int negativeText) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .content(message)
                .positiveText(positiveText)
                .negativeText(negativeText)
                .onPositive(onPositive)
                .theme(Theme.LIGHT);
        if (canShowDialog(context)) {
            return builder.show();
        }
        return builder.build();
    }

    private static boolean canShowDialog(Context context) {
        return !(context instanceof Activity) || !((Activity) context).isFinishing();
    }

    // ---------------------------------------------------------------------------------------------
    // Dates

    /**
     * Epoch seconds of the start (00:00) of today, local time.
     */
    public static long getTodayTimestamp() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000;
    }

    /**
     * The day as "yyyy-MM-dd", as the server's queries and the stored work plans use it.
     */
    public static String getYYYY_MM_DD(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    public static Date addDays(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * Date (in the preferred date format) and time of epoch seconds, e.g. "31/12/2024 14:05". A
     * time of 0 or less (not set) gives "-".
     */
    public static String getDateAndTime(Context context, long epochSeconds) {
        return getDateAndTimeForView(context, epochSeconds, true, true);
    }

    /**
     * Date and/or time of epoch seconds: the date in the preferred date format, the time as
     * "HH:mm". A time of 0 or less (not set) gives "-".
     */
    public static String getDateAndTimeForView(Context context, long epochSeconds, boolean showDate, boolean showTime) {
        if (epochSeconds <= 0) {
            return "-";
        }
        String pattern;
        if (showDate && showTime) {
            pattern = getPreferredDatePattern(context) + " HH:mm";
        } else if (showDate) {
            pattern = getPreferredDatePattern(context);
        } else {
            pattern = "HH:mm";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(epochSeconds * 1000L));
    }

    private static String getPreferredDatePattern(Context context) {
        return PreferencesUtils.getDateFormat(PreferencesUtils.getDateFormatIndex(context));
    }

    /**
     * A duration in seconds as hours and minutes, e.g. 3900 gives "1h 05m". Negative durations
     * count as 0.
     */
    public static String getTimeFromSeconds(long seconds) {
        long s = Math.max(seconds, 0);
        long hours = s / 3600;
        long minutes = (s % 3600) / 60;
        return String.format(Locale.getDefault(), "%dh %02dm", hours, minutes);
    }

    // ---------------------------------------------------------------------------------------------
    // Location

    /**
     * True when fine location is granted, and on Android 10+ background location as well (the
     * permissions PermissionsActivity asks for).
     */
    public static boolean isLocationEnabled(Context context) {
        boolean fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return fine && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return fine;
    }

    /**
     * True when the device's GPS provider is on.
     */
    public static boolean checkHasGpsEnabled(Context context) {
        if (context == null) {
            return false;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
