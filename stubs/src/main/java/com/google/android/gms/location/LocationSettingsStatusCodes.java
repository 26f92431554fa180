/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationSettingsStatusCodes
 * (play-services-location): the status codes of a failed location settings check. Play services need Google's servers and the Play services app, which no machine here has.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class LocationSettingsStatusCodes {

    /**
     * The settings can be fixed by the user through the exception's resolution.
     */
    public static final int RESOLUTION_REQUIRED = CommonStatusCodes.RESOLUTION_REQUIRED;

    /**
     * The settings cannot be fixed from the app.
     */
    public static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private LocationSettingsStatusCodes() {
    }
}
