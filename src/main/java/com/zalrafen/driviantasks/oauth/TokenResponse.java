package com.zalrafen.driviantasks.oauth;

import com.google.gson.annotations.Expose;

/**
 * Answer of a successful sign-in: the access token and the signed-in user's resource URI.
 */
public class TokenResponse {

    public static final String GRANT_TYPE_PASSWORD = "password";

    @Expose
    private String accessToken;
    @Expose
    private String resourceUri;

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * The user's resource URI, e.g. "/api/v1/users/1/".
     */
    public String getResourceUri() {
        return resourceUri;
    }
}
