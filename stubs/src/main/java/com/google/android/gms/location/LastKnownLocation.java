/*
 * Part of the stand-in for Google Play services' location API (play-services-location). Play services need Google's servers and the Play services app, which no machine here has.
 * The stand-ins hand on to Android's LocationManager: this reads its last known fix.
 */
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;

final class LastKnownLocation {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private LastKnownLocation() {
    }

    static boolean hasPermission(Context context) {
        return context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED
                || context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The newest of the GPS and network providers' last known fixes, or null when there is none.
     */
    static Location get(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return null;
        }
        Location newest = null;
        for (String provider : PROVIDERS) {
            Location location;
            try {
                location = locationManager.getLastKnownLocation(provider);
            } catch (SecurityException | IllegalArgumentException e) {
                location = null;
            }
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
