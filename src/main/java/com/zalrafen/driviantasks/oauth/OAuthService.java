package com.zalrafen.driviantasks.oauth;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.zalrafen.driviantasks.R;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

/**
 * Builds the sign-in service client. It uses the same base URL as the REST backend: the
 * "serverUrl" preference, else R.string.server_url.
 */
public final class OAuthService {

    private OAuthService() {
    }

    public static OAuthInterface getInterface(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE);
        String url = prefs.getString("serverUrl", null);
        if (url == null || url.trim().isEmpty()) {
            url = context.getString(R.string.server_url);
        }
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(url.trim())
                .setConverter(new GsonConverter(new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                        .create()))
                .build();
        return restAdapter.create(OAuthInterface.class);
    }
}
