package com.zalrafen.driviantasks.oauth;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

/**
 * The sign-in service, on the same server as the REST backend.
 */
public interface OAuthInterface {

    /**
     * OAuth2 password grant: pass "password" as grantType. A wrong username or password fails
     * with 400 and {"error": "invalid_grant"}.
     */
    @FormUrlEncoded
    @POST("/oauth/token/")
    void signIn(@Field("grant_type") String grantType, @Field("username") String username,
                @Field("password") String password, Callback<TokenResponse> callback);

    /**
     * Sends a password reset email. An email no account uses fails with 400 and
     * {"error": "unknown_email"}.
     */
    @FormUrlEncoded
    @POST("/oauth/password_reset/")
    void resetPassword(@Field("email") String email, Callback<Object> callback);
}
