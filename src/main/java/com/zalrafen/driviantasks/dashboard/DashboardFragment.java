/*
 * Shows the user's dashboard: today's task counts, the task in progress, the current vehicle and
 * an on-job switch. When the view is created, init binds the views, registers a broadcast
 * receiver, restores the switch and shows stored counts before asking the server. When the
 * fragment becomes visible or resumes, it fetches the metrics and the in-progress task again,
 * passes the results to Task.saveTasks and redraws. Turning the switch on or off, or receiving the
 * started-working broadcast, goes through changeOnJobState, which stores the mode, starts or stops
 * TripService, picks a vehicle, and posts clock and trip-recording requests. Network callbacks
 * check mContext, which is non-null only while the fragment is attached.
 */
package com.zalrafen.driviantasks.dashboard;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.zalrafen.driviantasks.ConnectionChangeReceiver;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.activities.MainActivity;
import com.zalrafen.driviantasks.activities.PermissionsActivity;
import com.zalrafen.driviantasks.activities.VehiclesList;
import com.zalrafen.driviantasks.api.APIInterface;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.changeModes.ClockOutRequest;
import com.zalrafen.driviantasks.api.changeModes.RecordingTripRequest;
import com.zalrafen.driviantasks.api.organization.Organization;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.api.task.TaskListResponse;
import com.zalrafen.driviantasks.api.task.TaskStatusRequest;
import com.zalrafen.driviantasks.api.user.Metrics;
import com.zalrafen.driviantasks.api.user.Permission;
import com.zalrafen.driviantasks.api.user.User;
import com.zalrafen.driviantasks.api.user.UserMetrics;
import com.zalrafen.driviantasks.api.vehicle.Vehicle;
import com.zalrafen.driviantasks.driving.DrivingUtils;
import com.zalrafen.driviantasks.driving.TripService;
import com.zalrafen.driviantasks.events.AnalyticsEvents;
import com.zalrafen.driviantasks.tasks.TaskActivity;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Views are bound by ButterKnife in onCreateView, so the bound fields are null before that.
 * setUserVisibleHint and onResume use currentTaskInfoContainer being non-null to tell that binding
 * has happened.
 */
public class DashboardFragment extends Fragment {

    @BindView(R.id.userNameTextView)
    TextView userNameTextView;

    @BindView(R.id.completedTasksTextView)
    TextView completedTasksTextView;

    @BindView(R.id.remainingTasksTextView)
    TextView remainingTasksTextView;

    @BindView(R.id.offScheduleTasksTextView)
    TextView offScheduleTasksTextView;

    @BindView(R.id.currentTaskInfoContainer)
    LinearLayout currentTaskInfoContainer;

    @BindView(R.id.noCurrentTaskView)
    FrameLayout noCurrentTaskView;

    @BindView(R.id.jobModeSwitch)
    SwitchCompat jobModeSwitch;

    @BindView(R.id.currentTaskLocationName)
    TextView currentTaskLocationName;

    @BindView(R.id.currentTaskLocationAddress)
    TextView currentTaskLocationAddress;

    @BindView(R.id.currentTaskType)
    TextView currentTaskType;

    @BindView(R.id.currentTaskID)
    TextView currentTaskID;

    @BindView(R.id.currentTaskOverdue)
    TextView currentTaskOverdue;

    @BindView(R.id.vehicleLicencePlate)
    TextView vehicleLicencePlate;

    @BindView(R.id.goToCurrentTaskButton)
    ImageView goToCurrentTaskButton;

    @BindView(R.id.onScheduleView)
    TextView onScheduleView;

    @BindView(R.id.dateView)
    LinearLayout dateView;

    /**
     * Set in onAttach and cleared in onDetach. Callbacks test it for null to skip work after the
     * fragment has left its activity.
     */
    private Context mContext;
    /**
     * Read by fillTodayOverview, so it must be non-null before that method runs. init loads the
     * stored metrics for this reason.
     */
    private Metrics userMetrics;
    /**
     * Null means no task is in progress. fillCurrentTaskInfoContainer then shows the empty view,
     * and the other current-task handlers do nothing.
     */
    private Task currentTask;
    private DashboardReceiver receiver;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Stops a second metrics request from starting while one is pending. Every path out of
     * fetchUserMetrics sets it back to false, in the network case only from inside the callbacks.
     */
    private boolean fetching = false;

    @BindView(R.id.textView22)
    TextView textView22;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
        // Binding must come before init, because init writes to the bound views straight away.
        ButterKnife.bind(this, view);

        // Created before init. changeOnJobState, which the switch can trigger, needs it for the
        // last known location.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        init();

        return view;
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        // init registers the receiver for each view, so it goes with the view.
        mContext.unregisterReceiver(receiver);
    }

    @Override public void onDetach() {
        super.onDetach();
        // Cleared so that replies landing after the fragment left its activity skip their work.
        mContext = null;
    }


    /**
     * Picks one of three ways to get today's counts. If status changes were queued locally today,
     * it uploads them and uses the stored metrics. Otherwise, if an organization is stored, it
     * asks the server. With neither, it only clears the guard.
     */
    private void fetchUserMetrics(){

        if(fetching)
            return;

        fetching = true;
        String organization = User.getCurrentUser().getOrganization();

        // Counts queued TaskStatusRequest rows for the user's organization that are newer than the
        // start of today. The threshold multiplies Utils.getTodayTimestamp() by 1000, so a value
        // of 1,700 gives 1,700,000 in the unit the stored timestamps are compared in.
        long count = Select.from(TaskStatusRequest.class).where(Condition.prop(
                "organization").eq(organization)).and(Condition.prop("timestamp").gt(Utils.getTodayTimestamp() * 1000L)).count();

        if(count > 0) {

            // Any queued rows are handed to ConnectionChangeReceiver for upload. The counts shown
            // then come from local storage, not from the server.
            ConnectionChangeReceiver.uploadOfflineInfo(getActivity());
            userMetrics = Metrics.getMetrics();
            fillTodayOverview();
            fetching = false;

        } else if(Organization.getCurrentOrganization() != null) {

            APIInterface apiService = APIService.getInstance(getActivity());

            apiService.getUserMetrics(User.getCurrentUser().getServerId(),
                    false,new Callback<UserMetrics>() {
                        @Override
                        public void success(UserMetrics metricsResponse, Response response) {

                            // The server metrics are stored through Metrics.updateMetrics, so the
                            // failure path and later calls to Metrics.getMetrics can fall back to
                            // them.
                            userMetrics = metricsResponse.getMetrics();
                            Metrics.updateMetrics(userMetrics);
                            fillTodayOverview();
                            fetching = false;

                            if(mContext != null) {

                                // Checks the server counts against the local task lists and
                                // refetches only the list that disagrees. For example, 5 completed
                                // on the server but 4 stored locally refetches completed tasks.
                                // With a total of 8, the remaining count of 3 is compared with the
                                // local remaining list.
                                if(userMetrics.getCompletedTasks() != Task.getTodayCompletedTasks(mContext).size()){
                                    getTodayCompletedTasks();
                                }

                                if(userMetrics.getTotalTasks() - userMetrics.getCompletedTasks() != Task.getTodayRemainingTasks(mContext).size()) {
                                    getTodayRemainingTasks();
                                }
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            userMetrics = Metrics.getMetrics();
                            fillTodayOverview();
                            fetching = false;
                        }
                    });
        } else {
            fetching = false;
        }
    }

    /**
     * Requests the user's closed tasks, ordered by end date, and saves them. The only_today and
     * today filters are added only when an organization is stored, so without one the request
     * carries no day filter.
     */
    private void getTodayCompletedTasks(){

        Map<String, String> params = new HashMap<>();

        if(Organization.getCurrentOrganization() != null){
            params.put("only_today", "True");
            params.put("today", "False");
        }

        params.put("user_id", String.format(Locale.getDefault(), "%d", User.getCurrentUser().getServerId()));
        params.put("current_status", String.format(Locale.getDefault(), "%d", Task.CLOSED));
        params.put("ordering", "end_date");
        params.put("fields", Task.getFields());

        APIService.getInstance(getActivity()).getTasks(params, new Callback<TaskListResponse>() {
            @Override
            public void success(TaskListResponse taskListResponse, Response response) {
                Log.e("Parameters", "getTodayCompletedTasks");
                // Failures are ignored here, so the local task list and the counts shown stay as
                // they were. Saving needs the activity, so nothing is saved once it is gone.
                if(mContext != null)
                    Task.saveTasks(taskListResponse.getResults().iterator(), (AppCompatActivity) getActivity());
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    /**
     * Requests the user's in-progress, suspended and assigned tasks for today and saves them.
     * Unlike the completed query, it always sends only_today. Failures are ignored.
     */
    private void getTodayRemainingTasks(){

        Map<String, String> params = new HashMap<>();

        params.put("only_today", "True");

        params.put("user_id", String.format(Locale.getDefault(), "%d", User.getCurrentUser().getServerId()));
        // The three status codes are joined with commas in this order into a single current_status
        // value.
        params.put("current_status", String.format(Locale.getDefault(), "%d", Task.IN_PROGRESS) + "," + String.format(Locale.getDefault(), "%d", Task.SUSPENDED) + "," + String.format(Locale.getDefault(), "%d", Task.ASSIGNED));
        params.put("ordering", "scheduled_end_datetime,-classification");
        params.put("fields", Task.getFields());

        APIService.getInstance(getActivity()).getTasks(params, new Callback<TaskListResponse>() {
            @Override
            public void success(TaskListResponse taskListResponse, Response response) {
                Log.e("Parameters", "getTodayRemainingTasks");
                if(mContext != null)
                    Task.saveTasks(taskListResponse.getResults().iterator(), (AppCompatActivity) getActivity());
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    /**
     * Refreshes everything when the fragment becomes visible, but only after the views are bound.
     * Old task data is cleared first, so the fetches that follow start from trimmed local data. A
     * parse error is only printed and the refresh still runs.
     */
    @Override public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser && currentTaskInfoContainer != null) {
            try {
                Task.clearOldTasksInfo(); // Clear old tasks info.
            } catch (ParseException e) {
                e.printStackTrace();
            }

            fetchUserMetrics();
            fetchCurrentTask();
            // The organization is refreshed on visibility changes only. onResume does not refresh
            // it.
            getOrganization(User.getCurrentUser());
        }
    }

    /**
     * Asks the server for the user's in-progress tasks. Unlike the other requests, it builds the
     * API client from mContext.
     */
    public void fetchCurrentTask() {
        Map<String, String> params = new HashMap<>();
        params.put("current_status", String.format(Locale.getDefault(), "%d", Task.IN_PROGRESS));
        params.put("user_id", String.format(Locale.getDefault(), "%d", User.getCurrentUser().getServerId()));
        params.put("fields", Task.getFields());

        APIService.getInstance(mContext).getTasks(params, new Callback<TaskListResponse>() {
            @Override
            public void success(TaskListResponse taskListResponse, Response response) {
                // Results are saved first and the current task is then read back from local
                // storage, not taken from the response. Nothing is saved or shown once the
                // fragment has left its activity.
                if (mContext == null)
                    return;
                if (taskListResponse.getResults().size() > 0) {
                    Task.saveTasks(taskListResponse.getResults().iterator(), (AppCompatActivity) getActivity());
                    currentTask = Task.getCurrentTaskInProgress();
                    fillCurrentTaskInfoContainer();
                } else {
                    // An empty result means no task is in progress, so the container switches to
                    // the empty view.
                    currentTask = null;
                    fillCurrentTaskInfoContainer();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure, the last stored in-progress task is used, so the dashboard still
                // shows a task when offline. The view is redrawn only while attached.
                currentTask = Task.getCurrentTaskInProgress();
                if(mContext != null)
                    fillCurrentTaskInfoContainer();
            }
        });
    }

    /**
     * With a remembered vehicle, tapping the plate opens a menu to change or deselect it. Without
     * one, it goes straight to the vehicle list. Both launches use request code 1, which
     * onActivityResult answers by reporting trip recording on.
     */
    @OnClick(R.id.vehicleLicencePlate)
    void vehicleLicencePlateButton(){

        SharedPreferences preferences = mContext.getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE);
        Vehicle lastSelectedVehicle = Vehicle.getVehicleByResourceURI(preferences.getString("lastSelectedVehicle", ""));

        if (lastSelectedVehicle != null) {

            PopupMenu popup = new PopupMenu(mContext, vehicleLicencePlate);
            MenuInflater inflater = popup.getMenuInflater();
            inflater.inflate(R.menu.menu_dashboard_vehicle, popup.getMenu());

            popup.setOnMenuItemClickListener(item -> {

                int itemId = item.getItemId();

                if (itemId == R.id.changeVehicle) {


                    Intent vehicleIntent = new Intent(getActivity(), VehiclesList.class);
                    vehicleIntent.putExtra("requestCode", 1);
                    startActivityForResult(vehicleIntent, 1);
                    return true;
                } else if (itemId == R.id.deselectVehicle) {

                    // Deselecting clears both the last-selected and the current vehicle before
                    // updateTripRecording(false). That call redraws the plate, so it shows "-".
                    DrivingUtils.setLastSelectedVehicle(mContext, "");
                    DrivingUtils.setVehicle(mContext, null);
                    updateTripRecording(false);

                    return true;
                } else {
                    return false;
                }

            });

            popup.show();
        }else {

            Intent intent = new Intent(getActivity(), VehiclesList.class);
            intent.putExtra("requestCode", 1);
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Logs the tap twice, first without data and then with the task's server id when a task
     * exists. The task screen opens only when there is a current task.
     */
    @OnClick(R.id.currentTaskLabel)
    void currentTaskLabel() {
        AnalyticsEvents.getInstance(mContext).logEvent("dashboard_current_task", null);
        if (currentTask != null) {
            Bundle bundle = new Bundle();
            bundle.putString("task", "" + currentTask.getServerId());
            AnalyticsEvents.getInstance(mContext).logEvent("dashboard_current_task", bundle);
            Intent intent = new Intent(getActivity(), TaskActivity.class);
            intent.putExtra("task", currentTask.getServerId());
            startActivity(intent);
        }
    }

    /**
     * Each of the three counters passes its own overview option (1, 2 or 3) to MainActivity before
     * switching the pager to tab 1. Users without task permission get the permission dialog. The
     * cast assumes the host activity is MainActivity.
     */
    @OnClick(R.id.completedTasksTextView)
    void completedClick() {
        AnalyticsEvents.getInstance(mContext).logEvent("dashboard_completed", null);

        if(Permission.hasTasksPermission()) {
            ((MainActivity) Objects.requireNonNull(getActivity())).setTodayOverviewOption(1);
            ((MainActivity) getActivity()).changePagerTab(1);
        } else
            Utils.showPermissionDialog(getActivity());
    }

    @OnClick(R.id.remainingTasksTextView)
    void remainingClick() {
        AnalyticsEvents.getInstance(mContext).logEvent("dashboard_remaining", null);
        if(Permission.hasTasksPermission()) {
            ((MainActivity) Objects.requireNonNull(getActivity())).setTodayOverviewOption(2);
            ((MainActivity) getActivity()).changePagerTab(1);
        } else
            Utils.showPermissionDialog(getActivity());
    }

    @OnClick(R.id.offScheduleTasksTextView)
    void offScheduleClick() {
        AnalyticsEvents.getInstance(mContext).logEvent("dashboard_overdue", null);
        if(Permission.hasTasksPermission()) {
            ((MainActivity) Objects.requireNonNull(getActivity())).setTodayOverviewOption(3);
            ((MainActivity) getActivity()).changePagerTab(1);
        } else
            Utils.showPermissionDialog(getActivity());
    }

    /**
     * Shows the plate of the vehicle stored in DrivingUtils, or "-" when no stored vehicle
     * matches.
     */
    private void setVehicleLicencePlate(){
        Vehicle currentVehicle = Vehicle.getVehicleByResourceURI(DrivingUtils.getVehicle(mContext));
        if(currentVehicle != null)
            vehicleLicencePlate.setText(currentVehicle.getLicencePlate());
        else
            vehicleLicencePlate.setText("-");
    }

    /**
     * Sets up the view once per created view. The receiver registered here is the one
     * onDestroyView unregisters. The switch's checked state is restored before the listener is
     * attached, so restoring it does not itself start a clock request.
     */
    void init() {
        User currentUser = User.getCurrentUser();
        userNameTextView.setText(currentUser.getName());

        receiver = new DashboardReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zalrafen.drivianproandroid.STARTED_WORKING");

        // Registered as not exported, so only broadcasts from this app reach the receiver.
        ContextCompat.registerReceiver(mContext, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        setVehicleLicencePlate();

        jobModeSwitch.setChecked(DrivingUtils.getOnJobMode(mContext));
        // If on-job mode was saved as on, TripService is started again whenever the view is
        // created.
        if (DrivingUtils.getOnJobMode(mContext)) {
            getActivity().startService(new Intent(getActivity(), TripService.class));
        }

        // Turning the switch on needs both Utils location checks to pass. Otherwise the switch is
        // turned back off and PermissionsActivity is opened. Setting it back fires this listener
        // again with the switch off.
        jobModeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {

            Log.e("Check", "Check");
            if (jobModeSwitch.isChecked()) {
                if (Utils.isLocationEnabled(mContext) && Utils.checkHasGpsEnabled(getActivity())) {
                    changeOnJobState(true);
                } else {
                    changeOnJobState(false);
                    jobModeSwitch.setChecked(!jobModeSwitch.isChecked());

                    Intent permissionsIntent = new Intent(mContext, PermissionsActivity.class);
                    permissionsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // NEW_TASK is added because the activity is started from the fragment's stored
                    // context rather than directly from the activity.
                    permissionsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(permissionsIntent);
                }
            } else {
                changeOnJobState(false);
            }
        });

        // Stored metrics are loaded before the fetch, so fillTodayOverview always has values even
        // when fetchUserMetrics returns early or waits on the network.
        userMetrics = Metrics.getMetrics();
        fetchUserMetrics();
        fillTodayOverview();
        // Draws the current-task area from currentTask as it is now. The task fetch in
        // setUserVisibleHint and onResume fills it in later.
        fillCurrentTaskInfoContainer();
    }

    /**
     * Fetches the user's organization by the path taken from its URL. While attached, it stores
     * the emergency number and default SMS in the shared preferences. The database step runs even
     * after detaching.
     */
    private void getOrganization(final User currentUser) {

        APIInterface apiService = APIService.getInstance(mContext);

        apiService.getOrganization(Utils.getPathFromURL(currentUser.getOrganization()),
                new Callback<Organization>() {
                    @Override
                    public void success(Organization organizationResponse, Response response) {
                        if(mContext != null) {
                            SharedPreferences.Editor editor = Objects.requireNonNull(mContext).getSharedPreferences(
                                    "DrivianProPrefs",
                                    Context.MODE_PRIVATE).edit();

                            editor.putString("centralNumber", organizationResponse.getEmergency_phone());
                            editor.putString("defaultSms", organizationResponse.getDefaultSms());

                            editor.apply();
                        }

                        // The stored organization, if any, is deleted and the response saved in
                        // its place.
                        if(Organization.getCurrentOrganization() != null)
                            Organization.getCurrentOrganization().delete();
                        organizationResponse.save();
                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                });
    }

    /**
     * Each view is checked for null, so a callback arriving after the views are gone or unbound
     * does not fail.
     */
    private void fillTodayOverview() {

        if (completedTasksTextView != null)
            completedTasksTextView.setText(String.valueOf(userMetrics.getCompletedTasks()));

        int remainingTasks = userMetrics.getTotalTasks() - userMetrics.getCompletedTasks();

        // Remaining tasks never show below zero. With a total of 3 and 5 completed, the difference
        // of -2 is shown as 0.
        remainingTasks = remainingTasks < 0 ? 0 : remainingTasks;

        if (remainingTasksTextView != null)
            remainingTasksTextView.setText(String.valueOf(remainingTasks));

        if (offScheduleTasksTextView != null)
            offScheduleTasksTextView.setText(String.valueOf(userMetrics.getRemainingOffScheduleTasks()));
    }

    /**
     * Assumes currentTask is non-null, which the caller fillCurrentTaskInfoContainer guarantees.
     * It fills every field of the task card.
     */
    private void fillCurrentTaskInfo() {

        dateView.setVisibility(View.VISIBLE);
        if(currentTask.isOnSchedule()) {
            currentTaskOverdue.setText("-");
            currentTaskOverdue.setTextColor(ContextCompat.getColor(Objects.requireNonNull(mContext), R.color.lightText));
        } else {
            currentTaskOverdue.setTextColor(ContextCompat.getColor(Objects.requireNonNull(mContext), R.color.current_task_off_schedule));
            // Overdue time is the current time in seconds minus the scheduled end. A scheduled end
            // of 9,400 at time 10,000 passes 600 seconds to Utils.getTimeFromSeconds.
            currentTaskOverdue.setText(Utils.getTimeFromSeconds(System.currentTimeMillis()/1000 - currentTask.getScheduledEndDatetime()));
        }

        currentTaskType.setText(currentTask.getTypeName());
        currentTaskID.setText(String.format(Locale.getDefault(), "%s", currentTask.getServerId()));

        if(currentTask.getLocation() != null) {
            currentTaskLocationName.setText(currentTask.getLocation().getName());
            currentTaskLocationAddress.setText(currentTask.getLocation().getLocation());
        } else {
            currentTaskLocationName.setText("-");
            currentTaskLocationAddress.setText("-");
        }

        // The scheduled end is passed with both trailing flags set to true for formatting.
        onScheduleView.setText(Utils.getDateAndTimeForView(Objects.requireNonNull(getActivity()), currentTask.getScheduledEndDatetime(), true, true));
    }

    /**
     * The click listener reads currentTask when clicked, not when set, so it opens whatever task
     * is current at tap time.
     */
    private void setGoToCurrentTaskButton(){
        goToCurrentTaskButton.setVisibility(View.VISIBLE);
        goToCurrentTaskButton.setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), TaskActivity.class);
            intent.putExtra("task", currentTask.getServerId());
            startActivity(intent);
        });
    }

    /**
     * Missing task permission takes priority over having a task. Both fallbacks show the same
     * empty view with a different message and hide the task card and schedule line.
     */
    private void fillCurrentTaskInfoContainer() {

        if(!Permission.hasTasksPermission()){
            goToCurrentTaskButton.setVisibility(View.GONE);
            noCurrentTaskView.setVisibility(View.VISIBLE);
            textView22.setText(R.string.tasks_permission);
            currentTaskInfoContainer.setVisibility(View.GONE);
            onScheduleView.setVisibility(View.GONE);
            return;
        }

        if (currentTask == null) {
            goToCurrentTaskButton.setVisibility(View.GONE);
            noCurrentTaskView.setVisibility(View.VISIBLE);
            textView22.setText(R.string.no_current_task);
            currentTaskInfoContainer.setVisibility(View.GONE);
            onScheduleView.setVisibility(View.GONE);
        } else {
            currentTaskInfoContainer.setVisibility(View.VISIBLE);
            onScheduleView.setVisibility(View.VISIBLE);
            fillCurrentTaskInfo();
            setGoToCurrentTaskButton();

            noCurrentTaskView.setVisibility(View.GONE);
        }
    }

    /**
     * Checks only the GPS provider. The switch listener uses the Utils checks instead.
     */
    private boolean checkIfGPSIsEnabled() {
        LocationManager locationManager = (LocationManager) Objects.requireNonNull(getActivity()).getSystemService(Context.LOCATION_SERVICE);
        return Objects.requireNonNull(locationManager).isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Opens the location settings with request code 103. onActivityResult acts only on code 1, so
     * returning from settings does not change the switch.
     */
    private void showEnableGPSDialog() {
        Context activity = getActivity();
        new MaterialDialog.Builder(Objects.requireNonNull(activity))
                .title(R.string.gps_not_enabled_title)
                .content(R.string.gps_not_enabled_description)
                .positiveText(R.string.open_location_settings)
                .negativeText(R.string.cancel)
                .onPositive((dialog, which) -> startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 103))
                .theme(Theme.LIGHT)
                .show();
    }

    /**
     * Stores the on-job mode and broadcasts it before anything else, then starts or stops
     * TripService. The vehicle is chosen from the user's default vehicle, falling back to the last
     * selected one. Trip recording is reported on only when a vehicle is found. Turning off always
     * reports it off.
     */
    private void changeOnJobState(boolean onJob) {

        DrivingUtils.setOnJobMode(Objects.requireNonNull(getActivity()), onJob);
        DrivingUtils.broadcastOnJobMode(this.getActivity(), onJob);

        if (onJob) {

            getActivity().startService(new Intent(getActivity(), TripService.class));

            Vehicle currentVehicle = Vehicle.getVehicleByResourceURI(User.getCurrentUser().getDefaultVehicle());

            if (currentVehicle == null) {

                SharedPreferences preferences = mContext.getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE);
                currentVehicle = Vehicle.getVehicleByResourceURI(preferences.getString("lastSelectedVehicle", ""));
            }

            // The chosen vehicle becomes both the current and the last-selected vehicle, so the
            // plate menu offers it next time.
            if (currentVehicle != null) {
                DrivingUtils.setVehicle(mContext, currentVehicle.getResourceUri());
                DrivingUtils.setLastSelectedVehicle(mContext, currentVehicle.getResourceUri());
                updateTripRecording(true);
            }
        } else {
            getActivity().stopService(new Intent(getActivity(), TripService.class));
            updateTripRecording(false);
        }

        // Exactly one clock request is sent, whether the location lookup succeeds, fails or is
        // cancelled. A successful lookup may still give a null location. Listeners are tied to the
        // activity, so they are dropped when it stops.
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(getActivity(), location -> createClock(onJob, location))
                .addOnFailureListener(getActivity(), e -> createClock(onJob, null))
                .addOnCanceledListener(getActivity(), () -> createClock(onJob, null));
    }

    /**
     * Posts the clock request with the on-job flag, the user's resource URI and the location,
     * which may be null. On success the request is deleted from local storage. On failure it is
     * saved there.
     */
    private void createClock(boolean onJob, Location location) {

        ClockOutRequest clockOutRequest = new ClockOutRequest(onJob, User.getCurrentUser().getResourceUri(), location);

        APIInterface apiService = APIService.getInstance(mContext);
        apiService.postClockOut(clockOutRequest, new Callback<ClockOutRequest>() {
            @Override
            public void success(ClockOutRequest clockOutResponse, Response response) {
                Log.e("Success clockOut", "clock out");
                clockOutRequest.delete();
            }

            @Override
            public void failure(RetrofitError error) {
                clockOutRequest.save();
                Log.e("Failure clockOut", "clock out");
            }
        });
    }

    /**
     * Redraws the plate, logs the vehicle event and posts the recording state, keeping the request
     * locally only if the post fails. Turning recording on needs a stored vehicle, because its
     * plate is read without a null check.
     */
    private void updateTripRecording(boolean onTrip) {
        setVehicleLicencePlate();

        if(onTrip){
            Vehicle currentVehicle = Vehicle.getVehicleByResourceURI(DrivingUtils.getVehicle(mContext));
            Bundle bundle = new Bundle();
            bundle.putString("license_plate", currentVehicle.getLicencePlate());
            AnalyticsEvents.getInstance(mContext).logEvent("vehicle_selected", bundle);
        } else
            AnalyticsEvents.getInstance(mContext).logEvent("vehicle_unselected", null);

        // Uses the same save-on-failure and delete-on-success pattern as createClock.
        RecordingTripRequest recordingTripRequest = new RecordingTripRequest(onTrip, User.getCurrentUser().getResourceUri());

        APIInterface apiService = APIService.getInstance(mContext);
        apiService.postRecordingTrip(recordingTripRequest, new Callback<RecordingTripRequest>() {
            @Override
            public void success(RecordingTripRequest recordingTripRequestResponse, Response response) {
                Log.e("Success recording trip", "recording trip");
                recordingTripRequest.delete();
            }

            @Override
            public void failure(RetrofitError error) {
                recordingTripRequest.save();
                Log.e("Failure recording trip", "recording trip");
            }
        });
    }

    /**
     * Refreshes the counts and the current task each time the fragment resumes, once the views are
     * bound. The fetching guard keeps this from overlapping the refresh in setUserVisibleHint.
     */
    @Override public void onResume() {
        super.onResume();
        if (currentTaskInfoContainer != null) {
            fetchUserMetrics();
            fetchCurrentTask();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is used only by the vehicle-list launches. A successful result is taken
        // to mean a vehicle is now stored, which updateTripRecording(true) needs.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            updateTripRecording(true);
        }
    }

    /**
     * An inner class, so it works on this fragment's switch and methods directly. It is live
     * between init and onDestroyView.
     */
    private class DashboardReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            switch(Objects.requireNonNull(intent.getAction())){
                case "com.zalrafen.drivianproandroid.STARTED_WORKING": {

                    // The broadcast is ignored when the switch is already on. Otherwise it turns
                    // the switch on only if GPS is enabled, and asks the user to enable GPS if it
                    // is not.
                    if(!jobModeSwitch.isChecked()) {

                        if (!checkIfGPSIsEnabled()) {
                            showEnableGPSDialog();
                            jobModeSwitch.setChecked(false);
                        } else {
                            changeOnJobState(true);
                            // Checking the switch also fires the listener set in init, which runs
                            // the location checks and changeOnJobState again.
                            jobModeSwitch.setChecked(true);
                        }
                    }

                    break;
                }
            }
        }
    }
}
