/*
 * Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderClient
 * (play-services-location). Play services need Google's servers and the Play services app, which no machine here has.
 * It hands on to Android's LocationManager; the Task it returns is the real play-services-tasks one.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {

    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context;
    }

    /**
     * A Task with the newest last known fix of the device's GPS or network provider (null when
     * there is none). Without a location permission the Task fails with a SecurityException.
     */
    public Task<Location> getLastLocation() {
        if (!LastKnownLocation.hasPermission(context)) {
            return Tasks.forException(new SecurityException("Client must have ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION permission"));
        }
        return Tasks.forResult(LastKnownLocation.get(context));
    }
}
