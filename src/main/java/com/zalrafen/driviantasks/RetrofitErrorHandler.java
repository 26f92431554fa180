package com.zalrafen.driviantasks;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;

/**
 * Maps a failed request to the message shown to the user. Screens with their own fallback
 * subclass it and replace -1 ("no message for this error") with theirs.
 */
public class RetrofitErrorHandler {

    /** "error" value the sign-in service answers for a wrong username or password. */
    public static final String ERROR_INVALID_GRANT = "invalid_grant";
    /** "error" value the password reset answers for an email no account uses. */
    public static final String ERROR_UNKNOWN_EMAIL = "unknown_email";

    public RetrofitErrorHandler() {
    }

    /**
     * @return a string resource id, or -1 when there is no message for this error
     */
    public int getErrorMessage(RetrofitError error, Context context) {
        if (error == null) {
            return -1;
        }
        if (error.getKind() == RetrofitError.Kind.NETWORK) {
            return R.string.api_error_no_connection;
        }
        Response response = error.getResponse();
        if (error.getKind() != RetrofitError.Kind.HTTP || response == null) {
            return -1;
        }
        int status = response.getStatus();
        String errorCode = readErrorCode(response);
        if (ERROR_INVALID_GRANT.equals(errorCode)) {
            return R.string.api_error_wrong_credentials;
        }
        if (ERROR_UNKNOWN_EMAIL.equals(errorCode)) {
            return R.string.api_error_unknown_email;
        }
        if (status == 401) {
            return R.string.api_error_session_expired;
        }
        if (status == 403) {
            return R.string.api_error_forbidden;
        }
        if (status >= 500) {
            return R.string.api_error_server;
        }
        return -1;
    }

    /**
     * The "error" field of a JSON error body, or null.
     */
    private static String readErrorCode(Response response) {
        TypedInput body = response.getBody();
        if (body == null) {
            return null;
        }
        try {
            byte[] bytes;
            if (body instanceof TypedByteArray) {
                bytes = ((TypedByteArray) body).getBytes();
            } else {
                InputStream in = body.in();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                bytes = out.toByteArray();
            }
            JsonElement json = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
            if (json.isJsonObject()) {
                JsonObject object = json.getAsJsonObject();
                if (object.has("error") && object.get("error").isJsonPrimitive()) {
                    return object.get("error").getAsString();
                }
            }
        } catch (IOException | RuntimeException e) {
            return null;
        }
        return null;
    }
}
