/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationSettingsResponse
 * (play-services-location): the answer of a successful location settings check. Play services need Google's servers and the Play services app, which no machine here has.
 */
package com.google.android.gms.location;

public class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
