/*
 * Stand-in for Google Play services' com.google.android.gms.location.SettingsClient
 * (play-services-location). Play services need Google's servers and the Play services app, which no machine here has.
 * It checks Android's LocationManager providers; its resolution opens the system's location
 * settings screen. The Task, ApiException, ResolvableApiException and Status are the real
 * play-services classes.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {

    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    /**
     * Succeeds when the providers the request needs are on: GPS for a high-accuracy request,
     * otherwise GPS or network. Otherwise it fails with a ResolvableApiException of status
     * RESOLUTION_REQUIRED whose resolution opens the location settings.
     */
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        boolean highAccuracy = false;
        for (LocationRequest locationRequest : request.getLocationRequests()) {
            if (locationRequest.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
                highAccuracy = true;
            }
        }
        boolean satisfied = request.getLocationRequests().isEmpty() || gps || (!highAccuracy && network);
        if (satisfied) {
            return Tasks.forResult(new LocationSettingsResponse());
        }

        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent settings = PendingIntent.getActivity(context, 0,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), flags);
        Status status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "Location settings are not satisfied", settings);
        return Tasks.forException(new ResolvableApiException(status));
    }
}
