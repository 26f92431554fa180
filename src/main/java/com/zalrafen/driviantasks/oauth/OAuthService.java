/*
 * Creates a new Retrofit client on every getInterface call and caches nothing, so a changed server
 * URL applies to the next sign-in.
 */
package com.zalrafen.driviantasks.oauth;

import android.content.Context;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.zalrafen.driviantasks.api.APIService;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

/**
 * Builds the sign-in service client. It uses the same base URL as the REST backend,
 * APIService.getServerUrl.
 */
public final class OAuthService {

    private OAuthService() {
    }

    public static OAuthInterface getInterface(Context context) {
        // Gson reads only @Expose fields and maps snake_case JSON names to camelCase fields, e.g.
        // "access_token" to accessToken in TokenResponse.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(APIService.getServerUrl(context))
                .setConverter(new GsonConverter(new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                        .create()))
                .build();
        return restAdapter.create(OAuthInterface.class);
    }
}
