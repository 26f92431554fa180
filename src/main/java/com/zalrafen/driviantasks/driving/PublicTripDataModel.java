package com.zalrafen.driviantasks.driving;

import android.content.Context;
import android.util.Log;

import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.changeModes.RecordingTripRequest;
import com.zalrafen.driviantasks.api.user.User;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The open/closed state of the trip that {@link TripService} records, kept in the preferences
 * "DrivianProPrefs" under "tripOpen".
 */
public final class PublicTripDataModel {

    private static final String PREFS = "DrivianProPrefs";
    private static final String KEY_TRIP_OPEN = "tripOpen";

    private PublicTripDataModel() {
    }

    public static boolean isTripOpen(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_TRIP_OPEN, false);
    }

    static void setTripOpen(Context context, boolean open) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_TRIP_OPEN, open).apply();
    }

    /**
     * Closes a trip left open by an earlier run: when a trip is still marked open while job mode
     * is off, the server is told trip recording stopped (queued offline on failure) and the trip
     * is marked closed. A trip of a job mode still on is left alone; the dashboard restarts its
     * service.
     */
    public static void stopOpenTrip(Context context) {
        if (!isTripOpen(context) || DrivingUtils.getOnJobMode(context)) {
            return;
        }
        setTripOpen(context, false);
        User user = User.getCurrentUser();
        if (user == null) {
            return;
        }
        final RecordingTripRequest request = new RecordingTripRequest(false, user.getResourceUri());
        APIService.getInstance(context).postRecordingTrip(request, new Callback<RecordingTripRequest>() {
            @Override
            public void success(RecordingTripRequest recordingTripRequestResponse, Response response) {
                Log.i("Trips", "open trip closed");
            }

            @Override
            public void failure(RetrofitError error) {
                request.save();
                Log.e("Trips", "open trip close queued");
            }
        });
    }
}
