/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.Api (play-services-base),
 * the token of an API added to a GoogleApiClient. Play services need Google's servers and the Play
 * services app, which no machine here has.
 */
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {

    /**
     * Options of an API.
     */
    public interface ApiOptions {

        /**
         * An API without options.
         */
        final class NoOptions implements ApiOptions {
            private NoOptions() {
            }
        }
    }

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
