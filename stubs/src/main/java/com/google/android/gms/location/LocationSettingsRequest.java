/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationSettingsRequest
 * (play-services-location). Play services need Google's servers and the Play services app, which no machine here has.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationSettingsRequest {

    public static final class Builder {
        private final List<LocationRequest> requests = new ArrayList<>();
        private boolean alwaysShow;

        public Builder addLocationRequest(LocationRequest request) {
            requests.add(request);
            return this;
        }

        public Builder setAlwaysShow(boolean alwaysShow) {
            this.alwaysShow = alwaysShow;
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(requests, alwaysShow);
        }
    }

    private final List<LocationRequest> requests;
    /**
     * Kept for fidelity only: this stand-in has no dialog to show.
     */
    private final boolean alwaysShow;

    private LocationSettingsRequest(List<LocationRequest> requests, boolean alwaysShow) {
        this.requests = Collections.unmodifiableList(new ArrayList<>(requests));
        this.alwaysShow = alwaysShow;
    }

    public List<LocationRequest> getLocationRequests() {
        return requests;
    }
}
