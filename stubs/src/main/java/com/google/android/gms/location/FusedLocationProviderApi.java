/*
 * Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi
 * (play-services-location). Play services need Google's servers and the Play services app, which no machine here has.
 * It hands on to Android's LocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {

    /**
     * The newest last known fix of the device's GPS or network provider, or null when there is
     * none or no location permission is granted.
     */
    Location getLastLocation(GoogleApiClient client);
}
