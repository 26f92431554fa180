package com.zalrafen.driviantasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.user.User;
import com.zalrafen.driviantasks.login.LoginActivity;
import com.zalrafen.driviantasks.stub.StubBackend;

import butterknife.internal.DebouncingOnClickListener;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the backend stand-in in-process for each test and points the app at it. */
public abstract class AppTestBase {

    protected StubBackend backend;
    protected Context context;

    @Before
    public void startBackend() throws ReflectiveOperationException {
        // ButterKnife's @OnClick ignores taps until a posted runnable turns taps back on; a test
        // that ends before the looper runs it would leave every later test's taps ignored.
        Field taps = DebouncingOnClickListener.class.getDeclaredField("enabled");
        taps.setAccessible(true);
        taps.setBoolean(null, true);
        backend = StubBackend.start(0);
        context = RuntimeEnvironment.getApplication();
        pointAppAt(backend);
    }

    @After
    public void stopBackend() {
        // Requests still on their way answer on the main looper: let them land now, not in the
        // next test.
        letRequestsLand();
        APIService.removeInstance();
        backend.stop();
    }

    /**
     * Waits until no request is on its way and its answer has run. Retrofit names a thread after its
     * request while it runs.
     */
    protected static void letRequestsLand() {
        int quiet = 0;
        long end = System.currentTimeMillis() + 5000;
        while (quiet < 5 && System.currentTimeMillis() < end) {
            boolean busy = Thread.getAllStackTraces().keySet().stream().anyMatch(thread ->
                    thread.getName().startsWith("Retrofit-") && !thread.getName().equals("Retrofit-Idle"));
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (RuntimeException e) {
                // A late answer's own failure is not what the caller waits for.
            }
        }
    }

    /** The backend's base URL is the setting "serverUrl" in APIService.SERVER_PREFS. */
    static void pointAppAt(StubBackend backend) {
        setServerUrl(backend.getBaseUrl());
    }

    /** Requests from now on fail as with no network, until pointAppAt(backend). */
    protected static void goOffline() {
        setServerUrl("http://127.0.0.1:1/");
    }

    private static void setServerUrl(String url) {
        APIService.removeInstance();
        RuntimeEnvironment.getApplication().getSharedPreferences(APIService.SERVER_PREFS, Context.MODE_PRIVATE)
                .edit().putString("serverUrl", url).commit();
    }

    /** Signs in through the login screen, as a user would, and waits for the stored user. */
    protected void signIn(String login, String password) {
        context.getSharedPreferences("firstTimeLaunched", 0).edit().putBoolean("firstTime", false).commit();
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity screen = controller.get();
        ((EditText) screen.findViewById(R.id.loginUsername)).setText(login);
        ((EditText) screen.findViewById(R.id.loginPassword)).setText(password);
        screen.findViewById(R.id.loginButton).performClick();
        waitFor(() -> User.getCurrentUser() != null && shadowOf(screen).getNextStartedActivity() != null);
    }

    protected void signInDevice() {
        signIn("van01", "van01-pass");
    }

    /** Lets Retrofit's callbacks reach the main looper until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets Retrofit's callbacks reach the main looper for the given time, as waitFor does. */
    protected static void waitMillis(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Pulls the screen's list down to refresh it, as a user's swipe does. */
    protected static void pullToRefresh(Activity screen) throws ReflectiveOperationException {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(screen.findViewById(R.id.swipeContainer))).onRefresh();
    }

    protected static Intent nextStarted(android.app.Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Builds the screen of the given class that the caller started last. */
    protected static <T extends Activity> T open(Activity caller, Class<T> screen) {
        Intent intent;
        do {
            intent = nextStarted(caller);
        } while (!intent.getComponent().getClassName().equals(screen.getName()));
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Hands a finished screen's result back to the screen that started it. */
    protected static void finishInto(Activity caller, Activity screen) {
        assertTrue(screen.isFinishing());
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
    }
}
