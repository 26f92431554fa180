/*
 * Robolectric tests of the main screen's dashboard page and toolbar menu. They cover the task
 * counters and their shortcut to the tasks page, the current-task card, the job mode switch
 * clocking in and out with a location and TripService, vehicle choice, organization data saved to
 * preferences, calling the central number, and menu items that follow the user's permissions.
 * openMain signs in, removes "centralNumber", builds MainActivity and waits until the number is
 * stored again, which marks the dashboard as loaded. It then keeps the DashboardFragment and its
 * view in fields read by text(). Started screens come from a queue, so tests skip or drain earlier
 * ones before checking the next.
 */
package com.zalrafen.driviantasks;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.zalrafen.driviantasks.activities.FilterTasksActivity;
import com.zalrafen.driviantasks.activities.MainActivity;
import com.zalrafen.driviantasks.activities.PermissionsActivity;
import com.zalrafen.driviantasks.activities.VehiclesList;
import com.zalrafen.driviantasks.api.changeModes.ClockOutRequest;
import com.zalrafen.driviantasks.api.changeModes.RecordingTripRequest;
import com.zalrafen.driviantasks.api.organization.Organization;
import com.zalrafen.driviantasks.api.user.Metrics;
import com.zalrafen.driviantasks.api.vehicle.Vehicle;
import com.zalrafen.driviantasks.dashboard.DashboardFragment;
import com.zalrafen.driviantasks.driving.TripService;
import com.zalrafen.driviantasks.tasks.TaskActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends AppTestBase {

    /**
     * main, page and dashboard are replaced on every openMain, so a second sign-in in one test
     * reads the new screen.
     */
    private MainActivity main;
    private View page;
    private DashboardFragment dashboard;

    /** Signs in and opens the main screen; the dashboard page has loaded once the organization is stored. */
    private void openMain(String login, String password) {
        // Empties the application's started-activity queue so started() sees only this screen's
        // starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // drops what an earlier main screen started
        }
        signIn(login, password);
        // Removing the number first means the wait below only passes once this screen's load has
        // stored it again.
        prefs().edit().remove("centralNumber").commit();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> prefs().contains("centralNumber"));
        // The dashboard is found among the fragment manager's fragments; page stays null if there
        // is none.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DashboardFragment) {
                dashboard = (DashboardFragment) f;
                page = f.getView();
            }
        }
    }

    /** A tap; ButterKnife takes the next tap only once the main looper has run. */
    private static void tap(View view) {
        // The assert requires a click listener to have handled the tap; idling afterwards lets the
        // next tap be taken.
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE);
    }

    private String text(int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** The next started screen of the given class (others, e.g. team management, are skipped). */
    private static Intent started(Activity activity, Class<?> screen) {
        Intent intent;
        // Intents of other screens are consumed while searching; null when the queue runs out.
        while ((intent = nextStarted(activity)) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                return intent;
            }
        }
        return null;
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must be showing and be a MaterialDialog.
        assertTrue(dialog.isShowing());
        return ((MaterialDialog) dialog).getContentView().getText().toString();
    }

    private static void grantLocation() {
        // Grants both fine and background location to the application.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    private LocationManager gps(boolean on) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Sets the GPS provider on or off and returns the manager so a location can be simulated
        // on it.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        return locationManager;
    }

    private JsonObject last(String collection) {
        List<JsonObject> records = backend.records(collection);
        // The newest record of a collection, or null when the collection is empty.
        return records.isEmpty() ? null : records.get(records.size() - 1);
    }

    @Test
    public void overviewShowsNameAndCountersAndOpensTasksWithPreset() {
        openMain("van01", "van01-pass");
        assertEquals("Van 01", text(R.id.userNameTextView));
        // Metrics are loaded asynchronously, so the counters are compared only after they are
        // stored.
        waitFor(() -> Metrics.getMetrics().getTotalTasks() > 0);
        Metrics metrics = Metrics.getMetrics();
        waitFor(() -> text(R.id.completedTasksTextView).equals(String.valueOf(metrics.getCompletedTasks())));
        // Remaining is total minus completed: with 10 total and 4 completed it shows "6".
        assertEquals(String.valueOf(metrics.getTotalTasks() - metrics.getCompletedTasks()), text(R.id.remainingTasksTextView));
        assertEquals(String.valueOf(metrics.getRemainingOffScheduleTasks()), text(R.id.offScheduleTasksTextView));

        // The off-schedule shortcut moves the pager to the tasks page, index 1.
        tap(page.findViewById(R.id.offScheduleClick));
        assertEquals(1, ((ViewPager) main.findViewById(R.id.vpPager)).getCurrentItem());
        // The tasks page took the off-schedule preset: its filter screen opens with it
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.actionFilter, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent filter = started(main, FilterTasksActivity.class);
        // The filter screen receives the off-schedule preset as two boolean arrays.
        assertArrayEquals(new boolean[]{false, true, true, true}, filter.getBooleanArrayExtra("currentOperationalStatus"));
        assertArrayEquals(new boolean[]{true, false}, filter.getBooleanArrayExtra("currentExecutionStatus"));
    }

    @Test
    public void overviewWithoutTasksPermissionShowsPermissionDialog() {
        // diogo.reis lacks the tasks permission, so the page shows the tasks-permission text.
        openMain("diogo.reis", "diogo-pass-2024");
        assertEquals(context.getString(R.string.tasks_permission), text(R.id.textView22));
        // Tapping a counter then shows the permission dialog, leaves the overview option at 0 and
        // keeps the pager on page 0.
        tap(page.findViewById(R.id.completedClick));
        assertEquals(context.getString(R.string.utils_permission_content), dialogText());
        assertEquals(0, main.getTodayOverviewOption());
        assertEquals(0, ((ViewPager) main.findViewById(R.id.vpPager)).getCurrentItem());
    }

    @Test
    public void currentTaskCardShowsTaskInProgressAndOpensIt() {
        openMain("van01", "van01-pass");
        waitFor(() -> page.findViewById(R.id.currentTaskInfoContainer).getVisibility() == View.VISIBLE);
        // van01 has task 2 in progress, so the card shows its id and hides the no-task view.
        assertEquals("2", text(R.id.currentTaskID));
        assertEquals(View.GONE, page.findViewById(R.id.noCurrentTaskView).getVisibility());

        // Both the card label and the go-to button start TaskActivity with task 2.
        tap(page.findViewById(R.id.currentTaskLabel));
        assertEquals(2, started(main, TaskActivity.class).getIntExtra("task", 0));
        tap(page.findViewById(R.id.goToCurrentTaskButton));
        assertEquals(2, started(main, TaskActivity.class).getIntExtra("task", 0));

        // A user with no task in progress
        openMain("ana.costa", "ana-pass-2024");
        waitFor(() -> text(R.id.textView22).equals(context.getString(R.string.no_current_task)));
        assertEquals(View.GONE, page.findViewById(R.id.currentTaskInfoContainer).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.goToCurrentTaskButton).getVisibility());
    }

    @Test
    public void removedPageTakesNoLateCurrentTaskOrStartedWorking() {
        openMain("van01", "van01-pass");
        waitFor(() -> page.findViewById(R.id.currentTaskInfoContainer).getVisibility() == View.VISIBLE);
        // The waits let the first load's requests finish before the late request is started.
        waitMillis(500);

        // The page leaves the main screen while its current task request is on its way
        dashboard.fetchCurrentTask();
        main.getSupportFragmentManager().beginTransaction().remove(dashboard).commitNow();
        waitMillis(500);
        // Nor does a started-working broadcast reach it
        context.sendBroadcast(new Intent("com.zalrafen.drivianproandroid.STARTED_WORKING").setPackage(context.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs().getBoolean("onJobMode", false));
    }

    @Test
    public void jobModeSwitchClocksInAndOut() {
        grantLocation();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // A fixed location is simulated so the clock-in record can be compared against it.
        location.setLatitude(38.7223);
        location.setLongitude(-9.1393);
        shadowOf(gps(true)).simulateLocation(location);
        openMain("van01", "van01-pass");
        SwitchCompat jobMode = page.findViewById(R.id.jobModeSwitch);

        jobMode.performClick();
        // Clock in and clock out both post to "clock_out"; the newest record with is_working true
        // is the clock in.
        waitFor(() -> last("clock_out") != null);
        JsonObject clockIn = last("clock_out");
        assertTrue(clockIn.get("is_working").getAsBoolean());
        assertEquals(location.getLatitude(), clockIn.get("latitude").getAsDouble(), 1e-6);
        assertEquals(location.getLongitude(), clockIn.get("longitude").getAsDouble(), 1e-6);
        // Clocking in starts TripService and sets onJobMode.
        assertEquals(TripService.class.getName(), shadowOf(main.getApplication()).getNextStartedService().getComponent().getClassName());
        assertTrue(prefs().getBoolean("onJobMode", false));

        jobMode.performClick();
        // The second click posts is_working false and stops TripService.
        waitFor(() -> !last("clock_out").get("is_working").getAsBoolean());
        assertEquals(TripService.class.getName(), shadowOf(main.getApplication()).getNextStoppedService().getComponent().getClassName());

        // Without the network the clock in is kept to be sent later
        goOffline();
        // Offline, the clock in is kept as one ClockOutRequest while the switch stays on.
        jobMode.performClick();
        waitFor(() -> ClockOutRequest.count(ClockOutRequest.class) == 1);
        assertTrue(jobMode.isChecked());
    }

    @Test
    public void jobModeWithoutLocationGoesBackOffAndAsksForPermissions() {
        gps(false);
        openMain("van01", "van01-pass");
        SwitchCompat jobMode = page.findViewById(R.id.jobModeSwitch);

        // With GPS off the switch turns back off and PermissionsActivity is started.
        jobMode.performClick();
        assertFalse(jobMode.isChecked());
        Intent ask = started(main, PermissionsActivity.class);
        assertNotNull(ask);

        PermissionsActivity permissions = Robolectric.buildActivity(PermissionsActivity.class, ask).setup().get();
        assertTrue(permissions.findViewById(R.id.locationBtn).isEnabled());
        assertTrue(permissions.findViewById(R.id.gpsBtn).isEnabled());
        // The user grants the location permission, then turns GPS on from the settings prompt
        grantLocation();
        permissions.findViewById(R.id.locationBtn).performClick();
        // Granting location disables its button but does not return to the main screen while GPS
        // is still off.
        waitFor(() -> !permissions.findViewById(R.id.locationBtn).isEnabled());
        assertNull(started(permissions, MainActivity.class));
        permissions.findViewById(R.id.gpsBtn).performClick();
        // The GPS button raises an intent-sender request; its result is delivered after GPS is
        // turned on.
        waitFor(() -> shadowOf(permissions).getLastIntentSenderRequest() != null);
        gps(true);
        shadowOf(permissions).callOnActivityResult(shadowOf(permissions).getLastIntentSenderRequest().requestCode,
                Activity.RESULT_OK, null);
        Intent back = started(permissions, MainActivity.class);
        assertNotNull(back);
        // The return to the main screen clears the stack above it.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // GPS turned on outside the app while the screen shows: its GPS button finds it on and leaves.
        gps(false);
        PermissionsActivity again = Robolectric.buildActivity(PermissionsActivity.class, ask).setup().get();
        gps(true);
        again.findViewById(R.id.gpsBtn).performClick();
        waitFor(() -> started(again, MainActivity.class) != null);
    }

    @Test
    public void vehicleChosenShowsOnPlateAndIsSent() {
        openMain("van01", "van01-pass");
        tap(page.findViewById(R.id.vehicleLicencePlateButton));
        Intent pick = started(main, VehiclesList.class);
        assertNotNull(pick);

        VehiclesList vehicles = Robolectric.buildActivity(VehiclesList.class, pick).setup().get();
        ListView list = vehicles.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        int row = 0;
        // Walks the adapter until it finds plate "AA-12-BB"; the plate must be listed.
        while (!"AA-12-BB".equals(((Vehicle) list.getAdapter().getItem(row)).getLicencePlate())) {
            row++;
        }
        // The click passes a null view; the list sets the result intent with the chosen Vehicle.
        list.performItemClick(null, row, row);
        assertEquals(Activity.RESULT_OK, shadowOf(vehicles).getResultCode());
        assertEquals("AA-12-BB", ((Vehicle) shadowOf(vehicles).getResultIntent().getSerializableExtra("Vehicle")).getLicencePlate());
        // The result is fed to the main screen by hand, as returning from the list would.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(vehicles).getResultIntent());

        assertEquals("AA-12-BB", text(R.id.vehicleLicencePlate));
        waitFor(() -> last("recording_trips") != null);
        // Choosing a vehicle posts is_recording_trips true.
        assertTrue(last("recording_trips").get("is_recording_trips").getAsBoolean());

        // With a vehicle chosen the plate offers to change or deselect it; deselecting offline is queued
        goOffline();
        tap(page.findViewById(R.id.vehicleLicencePlateButton));
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = findList(popup.getContentView());
        // The plate popup offers two items; item 1 deselects, showing "-" and queuing one
        // RecordingTripRequest while offline.
        assertEquals(2, items.getAdapter().getCount());
        items.performItemClick(null, 1, 1);
        assertEquals("-", text(R.id.vehicleLicencePlate));
        waitFor(() -> RecordingTripRequest.count(RecordingTripRequest.class) == 1);
    }

    private static ListView findList(View view) {
        // Depth-first: returns the first ListView found under view, or null.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    @Test
    public void organizationRefreshStoresCentralNumberAndSms() {
        openMain("van01", "van01-pass");
        // The stored central number and default SMS come from organization record 1 on the
        // backend.
        JsonObject organization = backend.record("organizations", 1);
        assertEquals(organization.get("emergency_phone").getAsString(), prefs().getString("centralNumber", null));
        assertEquals(organization.get("default_sms").getAsString(), prefs().getString("defaultSms", null));
    }

    @Test
    public void pageShownWithNoOrganizationStoredSavesItAndRefreshesMetricsLater() {
        openMain("van01", "van01-pass");
        waitFor(() -> Metrics.getMetrics().getTotalTasks() > 0);
        // Both local tables are emptied so the page must fetch again when shown.
        Organization.deleteAll(Organization.class);
        Metrics.deleteAll(Metrics.class);

        // Showing the page with no organization stored fetches and saves it.
        dashboard.setUserVisibleHint(true);
        waitFor(() -> Organization.getCurrentOrganization() != null);
        // The metrics skipped without an organization are fetched when the page is shown again
        dashboard.setUserVisibleHint(true);
        waitFor(() -> Metrics.getMetrics().getTotalTasks() > 0);
    }

    @Test
    public void callCentralDialsStoredNumber() {
        openMain("van01", "van01-pass");
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Drains the screens started when the main screen opened, so the next start is the dial
        // intent.
        while (nextStarted(main) != null) {
            // drops the screens opened at start
        }
        toolbar.getMenu().performIdentifierAction(R.id.actionCallCentral, 0);
        Intent dial = nextStarted(main);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI is "tel: " followed by the stored number.
        assertEquals("tel: " + prefs().getString("centralNumber", ""), dial.getData().toString());

        // With no number stored, the action shows the invalid-number dialog.
        prefs().edit().remove("centralNumber").commit();
        toolbar.getMenu().performIdentifierAction(R.id.actionCallCentral, 0);
        assertEquals(context.getString(R.string.invalid_central_number), dialogText());
    }

    @Test
    public void menuFollowsPermissionsAndDeviceUser() {
        openMain("van01", "van01-pass");
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.actionTeam).isVisible());
        assertTrue(menu.findItem(R.id.actionAddExpense).isVisible());
        assertTrue(menu.findItem(R.id.nfc).isVisible());
        assertTrue(menu.findItem(R.id.actionManageLocations).isVisible());
        // The item at index 5 is read by position, not id, and is hidden for van01.
        assertFalse(menu.getItem(5).isVisible());
        assertFalse(menu.findItem(R.id.actionAddTask).isVisible());
        assertFalse(menu.findItem(R.id.actionFilter).isVisible());
        // Switching to page 1 shows add-task and filter but not search.
        main.changePagerTab(1);
        assertTrue(menu.findItem(R.id.actionAddTask).isVisible());
        assertTrue(menu.findItem(R.id.actionFilter).isVisible());
        assertFalse(menu.findItem(R.id.actionSearch).isVisible());

        // For diogo.reis the team and manage-locations items are hidden while expense and NFC stay
        // visible.
        openMain("diogo.reis", "diogo-pass-2024");
        menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertFalse(menu.findItem(R.id.actionTeam).isVisible());
        assertTrue(menu.findItem(R.id.actionAddExpense).isVisible());
        assertTrue(menu.findItem(R.id.nfc).isVisible());
        assertFalse(menu.findItem(R.id.actionManageLocations).isVisible());
    }
}
