/*
 * Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability
 * (play-services-base). Play services need Google's servers and the Play services app, which no
 * machine here has; the location stand-ins of this folder serve through Android's LocationManager
 * instead, so this always answers that the services are available.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * Always {@link ConnectionResult#SUCCESS}: the stand-ins need nothing more than Android.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /**
     * No resolution screen exists here: shows nothing and returns false.
     */
    public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode) {
        return false;
    }
}
