/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationServices
 * (play-services-location). Play services need Google's servers and the Play services app, which no machine here has.
 * Its clients hand on to Android's LocationManager, so a test sets the fix and the providers'
 * state as the device would (e.g. Robolectric's ShadowLocationManager).
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices {

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            Context context = client.getContext();
            if (!LastKnownLocation.hasPermission(context)) {
                return null;
            }
            return LastKnownLocation.get(context);
        }
    };

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
