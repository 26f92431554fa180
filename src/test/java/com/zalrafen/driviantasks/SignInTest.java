/*
 * Robolectric tests of signing in, how later launches are routed, a wrong password, password
 * recovery, upload of the push token, and logout, all checked against the test backend and the
 * local store. FLAGS holds the two intent flags that every routed launch must carry. gcmToken
 * reads the push token stored on user record 1 on the backend.
 */
package com.zalrafen.driviantasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonObject;
import com.zalrafen.driviantasks.activities.MainActivity;
import com.zalrafen.driviantasks.activities.OnBoardingActivity;
import com.zalrafen.driviantasks.activities.RecoverPasswordActivity;
import com.zalrafen.driviantasks.api.organization.Organization;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.api.user.User;
import com.zalrafen.driviantasks.driving.TripService;
import com.zalrafen.driviantasks.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTestBase {

    /**
     * Both flags must be set on the routed intent so that the next screen replaces the whole task;
     * tests mask with FLAGS, so other flags on the intent do not matter.
     */
    private static final int FLAGS = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;

    @Test
    public void seededUserSignsIn() {
        signInDevice();
        // Signing in stores the user locally together with exactly one organization.
        assertEquals("van01", User.getCurrentUser().getLogin());
        assertEquals(1, Organization.listAll(Organization.class).size());
    }

    @Test
    public void laterLaunchGoesToLoginOrToTheMainScreen() {
        // Marking the first launch as done makes the onboarding screen route at once instead of
        // showing tips.
        context.getSharedPreferences("firstTimeLaunched", 0).edit().putBoolean("firstTime", false).commit();
        Intent next = nextStarted(Robolectric.buildActivity(OnBoardingActivity.class).setup().get());
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(FLAGS, next.getFlags() & FLAGS);

        signInDevice();
        // The same launch, once signed in, routes to the main screen with the same flags.
        next = nextStarted(Robolectric.buildActivity(OnBoardingActivity.class).setup().get());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(FLAGS, next.getFlags() & FLAGS);

        // Signed in, but no stored user and no network: the main screen closes instead of crashing.
        User.deleteAll(User.class);
        goOffline();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitFor(main::isFinishing);
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStaysOnLogin() {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.loginUsername)).setText("van01");
        ((EditText) screen.findViewById(R.id.loginPassword)).setText("ana-pass-2024");
        screen.findViewById(R.id.loginButton).performClick();
        TextView error = screen.findViewById(R.id.loginErrorMessage);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(screen.getString(R.string.api_error_wrong_credentials), error.getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loginForm).getVisibility());
        // A failed login starts nothing, stays open, and stores neither a user nor a token.
        assertNull(nextStarted(screen));
        assertFalse(screen.isFinishing());
        assertNull(User.getCurrentUser());
        assertNull(Utils.getStringFromPreferences(context, "token"));
    }

    @Test
    public void recoverPassword() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.loginForgotPassword).performClick();
        Activity screen = Robolectric.buildActivity(RecoverPasswordActivity.class, nextStarted(login)).setup().get();
        EditText email = screen.findViewById(R.id.recoverEmail);
        TextView error = screen.findViewById(R.id.recoverErrorMessage);

        // The address has no "@", so it fails the local check and no reset request is ever sent.
        email.setText("van01-at-zalrafen");
        screen.findViewById(R.id.recoverButton).performClick();
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(screen.getString(R.string.invalid_email), error.getText().toString());
        assertTrue(backend.records("password_resets").isEmpty());

        email.setText("nobody@zalrafen.test");
        shadowOf(Looper.getMainLooper()).idle(); // ButterKnife takes one click per main-loop pass
        screen.findViewById(R.id.recoverButton).performClick();
        // A well-formed but unknown address reaches the server, whose error is shown while the
        // screen stays open.
        waitFor(() -> error.getText().toString().equals(screen.getString(R.string.api_error_unknown_email)));
        assertFalse(screen.isFinishing());

        email.setText("van01@zalrafen.test");
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.recoverButton).performClick();
        waitFor(screen::isFinishing);
        // A known address closes the screen and is stored as the first password reset on the
        // backend.
        assertEquals("van01@zalrafen.test", backend.records("password_resets").get(0).get("email").getAsString());
    }

    @Test
    public void pushTokenReachesTheServer() {
        signInDevice();
        Robolectric.buildActivity(MainActivity.class).setup();
        // The app is expected to upload this same token to user 1 on the backend.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        waitFor(() -> token.equals(gcmToken()));
    }

    @Test
    public void logoutFromTheMenu() {
        signInDevice();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Logout is tapped only once the token, the tasks and the central number have all arrived,
        // so that the clears checked below are not undone by answers still on their way.
        waitFor(() -> gcmToken() != null && !gcmToken().isEmpty() && Task.count(Task.class) > 0
                && context.getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE).contains("centralNumber"));
        letRequestsLand();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.actionLogout, 0);
        // The login screen's CLEAR_TASK ends this one, as the system does.
        controller.destroy();

        // Logout blanks the token on the server to an empty string; gcmToken would return null
        // only if the field were missing.
        waitFor(() -> "".equals(gcmToken()));
        // The trip service is stopped, and the user, task and organization tables and the app's
        // preferences are all emptied.
        assertEquals(TripService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, User.count(User.class));
        assertEquals(0, Task.count(Task.class));
        assertEquals(0, Organization.count(Organization.class));
        assertTrue(context.getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE).getAll().isEmpty());
        Intent next;
        // Skips any other activities started along the way until LoginActivity is found. If none
        // is found, the loop hits a null intent and the test fails.
        do {
            next = nextStarted(main);
        } while (!next.getComponent().getClassName().equals(LoginActivity.class.getName()));
        assertEquals(FLAGS, next.getFlags() & FLAGS);

        // The backend's address outlives the logout: signing in again reaches the main screen and its tasks.
        signInDevice();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> Task.count(Task.class) > 0);
    }

    private String gcmToken() {
        JsonObject user = backend.record("users", 1);
        return user.has("gcm_token") ? user.get("gcm_token").getAsString() : null;
    }
}
