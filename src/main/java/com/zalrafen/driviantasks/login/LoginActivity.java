/*
 * Sign-in runs as a chain where each step starts the next from its success callback: signIn gets a
 * token, fetchUser stores the user, fetchOrganization stores the organization, fetchPermissions
 * stores the permissions, and openMainScreen leaves. A failure while fetching the user or the
 * organization calls forgetSignIn and then showError. A failed permissions fetch still opens the
 * main screen. showSpinner and showError switch between the busy view and the form, so exactly one
 * of them shows at a time.
 */
package com.zalrafen.driviantasks.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.RetrofitErrorHandler;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.activities.MainActivity;
import com.zalrafen.driviantasks.activities.RecoverPasswordActivity;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.organization.Organization;
import com.zalrafen.driviantasks.api.user.Permission;
import com.zalrafen.driviantasks.api.user.PermissionsResponse;
import com.zalrafen.driviantasks.api.user.User;
import com.zalrafen.driviantasks.events.AnalyticsEvents;
import com.zalrafen.driviantasks.oauth.OAuthService;
import com.zalrafen.driviantasks.oauth.TokenResponse;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Signs the user in with username and password. On success the token and the user's resource URI
 * go to the "DrivianProPrefs" preferences, the user and the organization are stored locally, and
 * the main screen opens. A failure shows its message and the screen stays.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * The keys "token" and "resourceUri" are written in signIn and removed in forgetSignIn, so
     * both places must use the same names.
     */
    private static final String PREFS = "DrivianProPrefs";

    private View loginForm;
    private ProgressBar loginSpinner;
    private EditText loginUsername;
    private EditText loginPassword;
    private TextView loginErrorMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.initDB(this);
        setContentView(R.layout.activity_login);

        loginForm = findViewById(R.id.loginForm);
        loginSpinner = findViewById(R.id.loginSpinner);
        loginUsername = findViewById(R.id.loginUsername);
        loginPassword = findViewById(R.id.loginPassword);
        loginErrorMessage = findViewById(R.id.loginErrorMessage);
        Button loginButton = findViewById(R.id.loginButton);
        TextView forgotPassword = findViewById(R.id.loginForgotPassword);

        loginButton.setOnClickListener(view -> signIn());
        forgotPassword.setOnClickListener(view ->
                startActivity(new Intent(this, RecoverPasswordActivity.class)));
    }

    private void signIn() {
        // Only the username is trimmed; the password is sent exactly as typed, spaces included.
        String username = loginUsername.getText().toString().trim();
        String password = loginPassword.getText().toString();
        // A username of "   " trims to "" and is rejected here with no request sent.
        if (username.isEmpty() || password.isEmpty()) {
            showError(R.string.login_fields_required);
            return;
        }
        // The form and any earlier error stay hidden until a callback calls showError or the
        // screen finishes.
        showSpinner();
        OAuthService.getInterface(this).signIn(TokenResponse.GRANT_TYPE_PASSWORD, username, password,
                new Callback<TokenResponse>() {
                    @Override
                    public void success(TokenResponse tokenResponse, Response response) {
                        // The token is saved before the user is fetched; if a later step fails,
                        // forgetSignIn removes both keys again.
                        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                                .putString("token", tokenResponse.getAccessToken())
                                .putString("resourceUri", tokenResponse.getResourceUri())
                                .apply();
                        fetchUser(tokenResponse.getResourceUri());
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        showError(error);
                    }
                });
    }

    /**
     * Stores the signed-in user as the only local User, which User.getCurrentUser() then returns.
     */
    private void fetchUser(String resourceUri) {
        APIService.getInstance(this).getUser(Utils.getPathFromURL(resourceUri), new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                // Deleting every stored User before saving leaves the signed-in user as the only
                // one.
                User.deleteAll(User.class);
                user.save();
                fetchOrganization(user);
            }

            @Override
            public void failure(RetrofitError error) {
                forgetSignIn();
                showError(error);
            }
        });
    }

    /**
     * AnalyticsEvents reads the stored organization's name once a user is stored, so it is
     * fetched before the main screen opens.
     */
    private void fetchOrganization(User user) {
        // Without an organization URI there is nothing to fetch, so this counts as a failed
        // sign-in and shows the generic message.
        if (user.getOrganization() == null) {
            forgetSignIn();
            showError(R.string.login_error);
            return;
        }
        APIService.getInstance(this).getOrganization(Utils.getPathFromURL(user.getOrganization()),
                new Callback<Organization>() {
                    @Override
                    public void success(Organization organization, Response response) {
                        // Same replace-all pattern as the user, so only one Organization is
                        // stored.
                        Organization.deleteAll(Organization.class);
                        organization.save();
                        fetchPermissions(user);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        forgetSignIn();
                        showError(error);
                    }
                });
    }

    /**
     * MainActivity sets its menu from the stored permissions as it starts, so they are stored
     * first; without them the main screen still opens and fetches them again.
     */
    private void fetchPermissions(User user) {
        // Permissions are requested by the user's numeric server id, not by its resource URI.
        APIService.getInstance(this).getPermissions(user.getServerId(), new Callback<PermissionsResponse>() {
            @Override
            public void success(PermissionsResponse permissionsResponse, Response response) {
                Permission.savePermissions(permissionsResponse.getResults().iterator());
                openMainScreen();
            }

            @Override
            public void failure(RetrofitError error) {
                openMainScreen();
            }
        });
    }

    private void openMainScreen() {
        AnalyticsEvents.updateInstance(this);
        Intent intent = new Intent(this, MainActivity.class);
        // Clearing the task removes this screen from the back stack, so Back from the main screen
        // does not return to sign-in.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Undoes a sign-in that could not be completed, so the app does not start half signed in.
     */
    private void forgetSignIn() {
        User.deleteAll(User.class);
        SharedPreferences.Editor editor = getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        editor.remove("token");
        editor.remove("resourceUri");
        editor.apply();
    }

    private void showError(RetrofitError error) {
        // The handler gives -1 when it has no message for the error; the generic login_error is
        // shown instead.
        int message = new RetrofitErrorHandler().getErrorMessage(error, this);
        showError(message != -1 ? message : R.string.login_error);
    }

    /**
     * message is a string resource id, not text; it also brings the form back after showSpinner
     * hid it.
     */
    private void showError(int message) {
        loginSpinner.setVisibility(View.GONE);
        loginForm.setVisibility(View.VISIBLE);
        loginErrorMessage.setText(message);
        loginErrorMessage.setVisibility(View.VISIBLE);
    }

    private void showSpinner() {
        loginErrorMessage.setVisibility(View.GONE);
        loginForm.setVisibility(View.GONE);
        loginSpinner.setVisibility(View.VISIBLE);
    }
}
