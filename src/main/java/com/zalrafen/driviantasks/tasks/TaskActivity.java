/*
 * Shows one stored task and drives its lifecycle: accepting or refusing it, starting, marking
 * arrival, suspending, continuing and closing it, and updating its location. Each action writes
 * the new state to the local Task store and redraws the screen at once, while the matching API
 * call runs in the background. A failed status or arrival call is kept as a TaskStatusRequest or
 * TaskArrival record. fillView and fillViewGivingState map acceptance and the current status to
 * the toolbar items and the floating action buttons. Location comes from a GoogleApiClient
 * connected in onCreate, and an optional voice command from the intent is spoken through
 * TextToSpeech and then run by checkMain.
 */
package com.zalrafen.driviantasks.tasks;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.activities.VoiceControlCommandsActivity;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.organization.Organization;
import com.zalrafen.driviantasks.api.task.CancelTaskBody;
import com.zalrafen.driviantasks.api.task.Coordinates;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.api.task.TaskArrival;
import com.zalrafen.driviantasks.api.task.TaskStatus;
import com.zalrafen.driviantasks.api.task.TaskStatusRequest;
import com.zalrafen.driviantasks.api.user.Permission;
import com.zalrafen.driviantasks.api.user.User;
import com.zalrafen.driviantasks.api.workplan.WorkPlanDay;
import com.zalrafen.driviantasks.driving.DrivingUtils;
import com.zalrafen.driviantasks.events.AnalyticsEvents;
import com.zalrafen.driviantasks.sms.SMSManager;
import com.zalrafen.driviantasks.voice.SpeechService;
import com.zalrafen.driviantasks.voice.VoiceRecorder;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The activity is both the connection callback and the failure listener of its own
 * GoogleApiClient, so the connected flag below tracks that client only.
 */
public class TaskActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int PERMISSION_ALL = 9999;
    /**
     * startRecording checks these together; if any one is missing, the whole array is requested
     * again.
     */
    private final String[] PERMISSIONS = {android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.ACCESS_NETWORK_STATE};
    @BindView(R.id.arrivalAction)
    RelativeLayout arrivalAction;
    @BindView(R.id.acceptButton)
    Button acceptButton;
    @BindView(R.id.continueTaskAction)
    RelativeLayout continueTaskAction;
    @BindView(R.id.closeTaskAction)
    RelativeLayout closeTaskAction;
    @BindView(R.id.suspendAction)
    RelativeLayout suspendAction;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.isAcceptedLayout)
    LinearLayout isAcceptedLayout;
    @BindView(R.id.cancelButton)
    Button cancelButton;
    @BindView(R.id.startTaskAction)
    RelativeLayout startTaskAction;
    @BindView(R.id.checklistsInfoFragment)
    View checklistsInfoFragment;
    @BindView(R.id.materialInfoFragment)
    View materialInfoFragment;
    @BindView(R.id.teamInfoFragment)
    View teamInfoFragment;
    @BindView(R.id.attachmentsFragment)
    View attachmentsFragment;
    @BindView(R.id.evidencesFragment)
    View evidencesFragment;
    @BindView(R.id.scrollView)
    ScrollView scrollView;
    @BindView(R.id.fabActions)
    LinearLayout fabActions;
    @BindView(R.id.menu)
    FloatingActionMenu menu;
    /**
     * The task on screen; several actions reload it from storage first, so their checks use the
     * stored record rather than an older copy.
     */
    private Task task;
    /**
     * Shared by the createDialog helpers; each call overwrites the reference to the dialog built
     * before it.
     */
    private MaterialDialog progressDialog = null;
    private SpeechService mSpeechService;
    /**
     * Created only when a voice command came with the intent, so it stays null otherwise.
     */
    private TextToSpeech tts;
    private UtteranceProgressListener utteranceListener;
    private VoiceRecorder mVoiceRecorder;
    /**
     * Forwards recorded audio to the speech service in start, data, end order; every callback does
     * nothing while mSpeechService is null.
     */
    private final VoiceRecorder.Callback mVoiceCallback = new VoiceRecorder.Callback() {
        @Override
        public void onVoiceStart() {
            if (mSpeechService != null) {
                mSpeechService.startRecognizing(mVoiceRecorder.getSampleRate());
            }
        }

        @Override
        public void onVoice(byte[] data, int size) {
            if (mSpeechService != null) {
                mSpeechService.recognize(data, size);
            }
        }

        @Override
        public void onVoiceEnd() {
            if (mSpeechService != null) {
                mSpeechService.finishRecognizing();
            }

        }
    };
    private Organization organization;
    /**
     * One-shot voice command flags set from the TASK extra; checkMain clears each one after
     * acting, so a later call does nothing.
     */
    private boolean finish = false;
    private boolean suspend = false;
    private boolean mark = false;
    /**
     * -1 means no scroll position has been recorded yet; the scroll listeners take their first
     * reading as the baseline.
     */
    private int scrollPositionY = -1;
    private Context context;
    /**
     * Set only by the connection callbacks; getLastKnownLocation returns null while it is false.
     */
    private boolean googleApiClientConnected = false;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Work plan day from the intent; cancelTask uses it to remove the refused task from that day's
     * plan.
     */
    String day;

    /**
     * Returns true below Android M, where permissions are granted at install, and also when
     * context or permissions is null; otherwise it returns false as soon as one permission is not
     * granted.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so lambdas and anonymous callbacks can use the activity as a Context.
        this.context = this;

        // Must run before initialize, which reads the task; a missing task extra looks up ID 0.
        loadTaskFromIntent();
        setContentView(R.layout.activity_task);

        // Binds the annotated views; initialize and fillView touch them, so this has to come
        // before either.
        ButterKnife.bind(this);

        // Started early so a location may be ready by the time the user acts; until onConnected
        // fires, every location lookup returns null.
        buildGoogleApiClient();

        Intent intent = getIntent();
        // Codes are 1 suspend, 2 finish and 3 mark arrival; 0 or any other value sets no flag, so
        // no speech engine is started.
        int voiceCommand = intent.getIntExtra("TASK", 0);
        day = intent.getStringExtra("day");
        switch (voiceCommand) {
            case 1:
                suspend = true;
                break;
            case 2:
                finish = true;
                break;
            case 3:
                mark = true;
                break;
        }

        initialize();

        // checkMain runs the command once the speech engine is ready.
        if (suspend || finish || mark) {
            initTTS();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so ViewPump can intercept view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @OnClick(R.id.suspendAction)
    void suspendAction() {
        LayoutInflater factory = getLayoutInflater();
        final View customView = factory.inflate(R.layout.dialog_suspend_task, null);

        task = Task.getTaskByID(task.getServerId());

        new MaterialDialog.Builder(this).title(R.string.suspend_task).customView(customView, true).positiveText(R.string.ok).negativeText(R.string.cancel)
                .onPositive((dialog, which) -> {
                    // The broadcast goes out before the request is sent, whatever the request's
                    // outcome.
                    broadcastSuspendedClosedTask();

                    String why = ((EditText) dialog.getCustomView().findViewById(R.id.why)).getText().toString();

                    // The status is suspended, and the reason comes from the dialog's "why"
                    // field. The task is reloaded from storage first, so the status is built from
                    // the stored record.
                    final TaskStatus taskStatus = new TaskStatus(task.getResourceUri(), why, Task.SUSPENDED, getCoordinates());

                    // A suspension is always flagged as successfully completed.
                    taskStatus.setSuccessfullyCompleted(true);

                    Bundle bundle = new Bundle();
                    bundle.putString("task", "" + task.getServerId());
                    AnalyticsEvents.getInstance(context).logEvent("suspended", bundle);

                    APIService
                            .getInstance(context).postTaskStatus(taskStatus, new retrofit.Callback<TaskStatus>() {
                        @Override
                        public void success(TaskStatus taskStatus, Response response) {
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // A failed call is stored as a TaskStatusRequest; the success branch
                            // leaves no trace.
                            new TaskStatusRequest(taskStatus).save();
                        }
                    });

                    // Memory and storage are both updated straight away, without waiting for the
                    // server reply.
                    task.setCurrentStatus(Task.SUSPENDED);

                    Task.updateTaskStatus(task.getServerId(), Task.SUSPENDED);

                    fillView();

                    // The same two fragment refreshes as in statusChanged, so the detail and
                    // evidence views show the suspended state.
                    TaskInfoFragment taskInfoFragment = (TaskInfoFragment) getSupportFragmentManager().findFragmentById(R.id.taskInfoFragment);

                    taskInfoFragment.fillView(1);

                    EvidencesFragment evidencesFragment = (EvidencesFragment) getSupportFragmentManager().findFragmentById(R.id.evidencesFragment);

                    evidencesFragment.fillView();

                    // Collapses the action panel and menu after the action, as the other actions
                    // do.
                    fabActions.setVisibility(View.GONE);
                    menu.close(true);
                })
                .show();
    }

    @OnClick(R.id.arrivalAction)
    void arrivalAction() {
        onClickArrival();
    }

    @OnClick(R.id.continueTaskAction)
    void continueTaskAction() {
        // Continuing a suspended task posts the same in-progress status as starting it.
        statusChanged(Task.IN_PROGRESS);
    }

    @OnClick(R.id.closeTaskAction)
    void closeTaskAction() {
        // The evidence and form checks below run on the freshly stored record.
        task = Task.getTaskByID(task.getServerId());

        // Missing evidences or a form with invalid items only warn; confirming still opens the
        // close dialog, which then forces the not-completed choice.
        if (!task.hasAllEvidences()) {
            Utils.createConfirmationDialog(context, getResources().getString(R.string.incomplete_task_evidences), (dialog, which) -> createCloseTaskConfirmationDialog(),
                    R.string.ok, R.string.cancel);
        } else if (task.getForm() != null && task.getForm().getInvalidItems() > 0) {
            Utils.createConfirmationDialog(context, getResources().getString(R.string.incomplete_task_form), (dialog, which) -> createCloseTaskConfirmationDialog(),
                    R.string.ok, R.string.cancel);
        } else {
            createCloseTaskConfirmationDialog();
        }
    }

    @OnClick(R.id.startTaskAction)
    void startTaskAction() {
        statusChanged(Task.IN_PROGRESS);
    }

    void initialize() {
        organization = Organization.getCurrentOrganization();

        // The team section is hidden whatever the task state.
        teamInfoFragment.setVisibility(View.GONE);

        // The accept and refuse buttons appear only for tasks not yet accepted.
        if (task.isAccepted()) {
            isAcceptedLayout.setVisibility(View.GONE);
        } else {
            isAcceptedLayout.setVisibility(View.VISIBLE);

            acceptButton.setOnClickListener(view -> acceptTask(task));
            cancelButton.setOnClickListener(view -> cancelTask(task));
        }

        // The floating menu and its scroll behaviour exist only for accepted tasks; acceptTask
        // adds the same listener once the server confirms acceptance.
        if (task.isAccepted()) {
            menu.setVisibility(View.VISIBLE);
            scrollView.getViewTreeObserver().

                    addOnScrollChangedListener(() ->

                    {
                        // On the first event the current position becomes the baseline, so the
                        // comparison below sees no upward move and hides the menu.
                        if (scrollPositionY == -1) {
                            scrollPositionY = scrollView.getScrollY();
                        }

                        // Scrolling down or staying put hides the menu, closing it first if open;
                        // scrolling up shows it again only for assigned, in-progress or suspended
                        // tasks. Example: last 200, now 350 hides it; last 350, now 120 shows it
                        // for an in-progress task.
                        if (scrollPositionY <= scrollView.getScrollY()) {
                            if (menu.isOpened()) {
                                fabActions.setVisibility(View.GONE);
                                menu.close(true);
                            }
                            menu.setVisibility(View.GONE);
                        } else {
                            if (task.getCurrentStatus() == Task.ASSIGNED || task.getCurrentStatus() == Task.IN_PROGRESS || task.getCurrentStatus() == Task.SUSPENDED) {
                                menu.setVisibility(View.VISIBLE);
                            }
                        }

                        // Saved for the next event, so each comparison is against the previous
                        // event rather than the first.
                        scrollPositionY = scrollView.getScrollY();
                    }

                    );
        } else {
            menu.setVisibility(View.GONE);
        }

        // The sub-action panel starts hidden and is shown only while the menu is open.
        fabActions.setVisibility(View.GONE);

        // Outside on-job mode the menu never opens; otherwise each tap toggles the menu and the
        // action panel together.
        menu.setOnMenuButtonClickListener(view -> {
            if (!DrivingUtils.getOnJobMode(context)) {
                Utils.showNotOnWorkModeDialog(context);
            } else {
                if (menu.isOpened()) {
                    fabActions.setVisibility(View.GONE);
                    menu.close(true);
                } else {
                    fabActions.setVisibility(View.VISIBLE);
                    menu.open(true);
                }
            }
        });

        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));

        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);

// Implement the Navigation Click Listener
        toolbar.setNavigationOnClickListener(view -> ((AppCompatActivity) context).onBackPressed());

        // Updating the location and sending an SMS need on-job mode; the voice commands page opens
        // in any mode. The listener always reports the click as handled.
        toolbar.setOnMenuItemClickListener(menuItem -> {
            switch (menuItem.getItemId()) {
                case R.id.action_update_location:
                    if (!DrivingUtils.getOnJobMode(context)) {
                        Utils.showNotOnWorkModeDialog(context);
                        break;
                    }

                    // A location update also needs the locations permission from the Permission
                    // model.
                    if (Permission.hasLocationsPermission()) {
                        updateTaskLocation();
                    } else {
                        Utils.showPermissionDialog(context);
                    }

                    break;
                case R.id.action_send_sms:
                    if (!DrivingUtils.getOnJobMode(context)) {
                        Utils.showNotOnWorkModeDialog(context);
                        break;
                    }

                    // The location passed here is null if the client is not connected or location
                    // permission is missing.
                    SMSManager.sendSMS(task, context, getLastKnownLocation());

                    break;
                case R.id.action_voice_commands:
                    Intent intent = new Intent(context, VoiceControlCommandsActivity.class);
                    startActivity(intent);
                    break;

            }

            return true;
        });

        scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Draws the toolbar items and action buttons for the current status.
        fillView();
    }

    public void acceptTask(Task task) {
        Log.e("AcceptTask", "Accept task");

        Bundle bundle = new Bundle();
        bundle.putString("task", "" + task.getServerId());
        AnalyticsEvents.getInstance(context).logEvent("accept_task", null);

        MaterialDialog progressDialog = Utils.createProgressDialog(this);
        JSONObject body;
        try {
            body = new JSONObject();
            // is_accepted is the only field patched.
            body.put("is_accepted", true);

            Gson gson = new Gson();

            // Gson parses the JSON text into a Map<String, Object>, the form patchTask takes.
            Map<String, Object> map = gson.fromJson(body.toString(), new TypeToken<HashMap<String, Object>>() {
            }.getType());

            APIService.getInstance(this).patchTask(task.getServerId(), map, new retrofit.Callback<Task>() {
                @Override
                public void success(Task task, Response response) {
                    // The local record is loaded by server id and marked accepted; the response
                    // object itself is not saved.
                    Task aTask = Task.getTaskByID(task.getServerId());
                    aTask.setAccepted(true);
                    aTask.save();

                    isAcceptedLayout.setVisibility(View.GONE);
                    menu.setVisibility(View.VISIBLE);

                    // Inside this callback, task in the lambda is the server's response parameter,
                    // not the activity field, so the status checks read that object.
                    scrollView.getViewTreeObserver().

                            addOnScrollChangedListener(() ->

                            {
                                if (scrollPositionY == -1) {
                                    scrollPositionY = scrollView.getScrollY();
                                }

                                if (scrollPositionY <= scrollView.getScrollY()) {
                                    if (menu.isOpened()) {
                                        fabActions.setVisibility(View.GONE);
                                        menu.close(true);
                                    }
                                    menu.setVisibility(View.GONE);
                                } else {
                                    if (task.getCurrentStatus() == Task.ASSIGNED || task.getCurrentStatus() == Task.IN_PROGRESS || task.getCurrentStatus() == Task.SUSPENDED) {
                                        menu.setVisibility(View.VISIBLE);
                                    }
                                }

                                scrollPositionY = scrollView.getScrollY();
                            }

                            );

                    // getTask reloads the field from storage by resource URI, so fillView sees the
                    // accepted flag just saved.
                    getTask();
                    fillView();

                    Utils.dismissProgressDialog(progressDialog);

                    Log.e("Accepted: ", task.isAccepted() ? "YES" : "NO");
                }

                @Override
                public void failure(RetrofitError error) {
                    Utils.dismissProgressDialog(progressDialog);
                    Log.e("Failure", "error accept task");
                    // On failure nothing is stored locally and the accept and refuse buttons stay
                    // on screen.
                    Utils.showNetworkErrorModeDialog(TaskActivity.this);
                }
            });

        } catch (JSONException e) {
            Utils.dismissProgressDialog(progressDialog);
            Log.e("Failure", "error accept task");
            Utils.showNetworkErrorModeDialog(TaskActivity.this);
        }
    }

    public void cancelTask(Task task) {
        Log.e("cancelTask", "cancelTask");
        Bundle bundle = new Bundle();
        bundle.putString("task", "" + task.getServerId());
        AnalyticsEvents.getInstance(context).logEvent("refuse_task", null);
        MaterialDialog progressDialog = Utils.createProgressDialog(this);
        // The refusal is sent with a null reason.
        CancelTaskBody cancelBody = new CancelTaskBody(null);
        // Uses the getInstanceNulls client, unlike the other calls in this class.
        APIService.getInstanceNulls(context).cancelTask(task.getServerId(), cancelBody, new retrofit.Callback<Task>() {
            @Override
            public void success(Task task, Response response) {
                // The task leaves the work plan of the day from the intent and is deleted locally
                // before the screen closes.
                WorkPlanDay.removeTaskFromWorkPlan(day, task.getServerId());
                Task.getTaskByID(task.getServerId()).delete();
                Utils.dismissProgressDialog(progressDialog);
                finish();
            }

            @Override
            public void failure(RetrofitError error) {
                Utils.dismissProgressDialog(progressDialog);
                Log.e("Failure", "error accept task");
                Utils.showNetworkErrorModeDialog(TaskActivity.this);
            }
        });
    }

    private void onClickArrival() {
        Location lastLocation = getLastKnownLocation();

        // Whole seconds since the epoch; integer division drops the rest, so 123,456 ms becomes
        // 123. The same value goes to the server, the task and any saved TaskArrival.
        long now = System.currentTimeMillis() / 1000l;
        JSONObject body;
        try {
            body = new JSONObject();
            // Sent as a string of seconds.
            body.put("arrival_datetime", "" + now);

            // Without a location the arrival carries only its time.
            if (lastLocation != null) {
                JSONObject geom = new JSONObject();
                geom.put("type", "Point");
                // GeoJSON order is longitude then latitude: latitude 45.2 and longitude 10.5 give
                // [10.5,45.2].
                JSONArray coordinates = new JSONArray(
                        "[" + lastLocation.getLongitude() + "," + lastLocation.getLatitude() + "]");
                geom.put("coordinates", coordinates);
                body.put("arrival_point", geom);
            }

            Gson gson = new Gson();

            Map<String, Object> map = gson.fromJson(body.toString(), new TypeToken<HashMap<String, Object>>() {
            }.getType());

            // Recorded locally before the request, so fillView hides the arrival button at once.
            task.setArrivalDatetime(now);
            Task.updateTaskArrivalDatetime(task.getServerId(), now);

            Bundle bundle = new Bundle();
            bundle.putString("task", "" + task.getServerId());
            AnalyticsEvents.getInstance(context).logEvent("task_arrival", bundle);

            APIService
                    .getInstance(context).patchTask(task.getServerId(), map, new retrofit.Callback<Task>() {
                @Override
                public void success(Task task, Response response) {
                }

                @Override
                public void failure(RetrofitError error) {
                    // On failure a TaskArrival with the same location and time is saved; the
                    // success branch does nothing more.
                    new TaskArrival(lastLocation, now, task.getServerId(), context).save();
                }
            });

            fillView();

            fabActions.setVisibility(View.GONE);
            menu.close(true);
        } catch (JSONException e) {
            // A JSON error is thrown before the local update, so in that case nothing is stored,
            // sent or redrawn, and the error is only printed.
            e.printStackTrace();
        }
    }

    @OnClick(R.id.materialInfoFragment)
    void materialInfoFragment() {
        SharedPreferences prefs = context.getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE);
        // The materials screen opens only when the is_materials_active preference is set;
        // otherwise a permission dialog shows.
        if (prefs.getBoolean("is_materials_active", false)) {
            Intent intent = new Intent(context, TaskMaterialsList.class);
            intent.putExtra("taskID", task.getServerId());
            startActivity(intent);
        } else {
            Utils.showPermissionDialog(context);
        }
    }

    @OnClick(R.id.checklistsInfoFragment)
    void checklistsInfoFragment() {
        Intent intent = new Intent(context, TaskChecklistsList.class);
        // The checklists screen is keyed by resource URI, the other list screens by server id.
        intent.putExtra("taskResourceUri", task.getResourceUri());
        startActivity(intent);
    }

    @OnClick(R.id.teamInfoFragment)
    void teamInfoFragment() {
        Intent intent = new Intent(context, TaskTeamList.class);
        intent.putExtra("taskID", task.getServerId());
        startActivity(intent);
    }

    @OnClick(R.id.attachmentsFragment)
    void attachmentsFragment() {
        Intent intent = new Intent(context, TaskAttachmentsList.class);
        intent.putExtra("taskID", task.getServerId());
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences prefs = context.getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE);
        // Materials and checklists are reloaded each time the screen comes back, so changes made
        // in those child screens show up here.
        if (prefs.getBoolean("is_materials_active", false)) {
            ((MaterialInfoFragment) getSupportFragmentManager().findFragmentById(R.id.materialInfoFragment)).getTaskMaterials(task);
        }

        ((ChecklistsInfoFragment) getSupportFragmentManager().findFragmentById(R.id.checklistsInfoFragment)).fillView();
    }

    private void updateTaskLocation() {
        Location lastKnownLocation = getLastKnownLocation();

        // Without a known location no request is sent, and a dialog says the update is not
        // possible.
        if (lastKnownLocation != null) {
            updateTaskLocationRequest(lastKnownLocation);
        } else {
            new MaterialDialog.Builder(context).title(R.string.action_update_location).content(R.string.invalid_location_update_task_location).positiveText(R.string.ok).show();
        }
    }

    private void updateTaskLocationRequest(final Location currentLocation) {
        Map<String, String> body = new HashMap<>();

        // Coordinates go as strings, unlike the numeric arrival point.
        body.put("location_latitude", "" + currentLocation.getLatitude());
        body.put("location_longitude", "" + currentLocation.getLongitude());

        // Patches the task's location record, addressed by the location's own server id.
        APIService.getInstance(context).patchTaskLocation(task.getLocation().getServerId(), body, new retrofit.Callback<com.zalrafen.driviantasks.api.Location>() {
            @Override
            public void success(com.zalrafen.driviantasks.api.Location aLocation, Response response) {
                // Copies the coordinates the server returned, not the device's, into the stored
                // location.
                com.zalrafen.driviantasks.api.Location location = task.getLocation();

                location.setLocationLatitude(aLocation.getLocationLatitude());
                location.setLocationLongitude(aLocation.getLocationLongitude());
                location.save();

                new MaterialDialog.Builder(context).title(R.string.action_update_location).content(R.string.success_update_task_location).positiveText(R.string.ok).show();
            }

            @Override
            public void failure(RetrofitError error) {
                Utils.showNetworkErrorModeDialog(context);
            }
        });
    }

    private void loadTaskFromIntent() {
        // Read as an int; later reloads replace the field again.
        int taskID = getIntent().getIntExtra("task", 0);

        task = Task.getTaskByID(taskID);
    }

    private void fillView() {
        toolbar.setTitle(R.string.task_details_title);

        // Cleared before inflating so repeated calls do not stack duplicate menu items.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.menu_task);
        SharedPreferences prefs = context.getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE);
        String defaultSms = prefs.getString("defaultSms", "");

        // With no location the first two menu items are hidden; with a location, the second is
        // hidden unless the location has a phone, the task is in progress and a default SMS text
        // is saved.
        if (task.getLocation() == null) {
            toolbar.getMenu().getItem(0).setVisible(false);
            toolbar.getMenu().getItem(1).setVisible(false);
        } else if (task.getLocation().getPhone() == null || task.getCurrentStatus() != Task.IN_PROGRESS || defaultSms.length() == 0) {
            toolbar.getMenu().getItem(1).setVisible(false);
        }

        fillViewGivingState();
    }

    private void fillViewGivingState() {
        // Unaccepted tasks change nothing here; initialize has already hidden the menu for them.
        if (task.isAccepted())
            switch (task.getCurrentStatus()) {
                // Assigned: start and close are offered.
                case Task.ASSIGNED:
                    menu.setVisibility(View.VISIBLE);

                    continueTaskAction.setVisibility(View.GONE);
                    suspendAction.setVisibility(View.GONE);
                    closeTaskAction.setVisibility(View.VISIBLE);
                    arrivalAction.setVisibility(View.GONE);
                    startTaskAction.setVisibility(View.VISIBLE);

                    break;
                // In progress: suspend and close, plus arrival until an arrival time is recorded,
                // where 0 means none.
                case Task.IN_PROGRESS:
                    menu.setVisibility(View.VISIBLE);
                    suspendAction.setVisibility(View.VISIBLE);
                    continueTaskAction.setVisibility(View.GONE);
                    startTaskAction.setVisibility(View.GONE);
                    closeTaskAction.setVisibility(View.VISIBLE);
                    if (task.getArrivalDatetime() == 0)
                        arrivalAction.setVisibility(View.VISIBLE);
                    else
                        arrivalAction.setVisibility(View.GONE);

                    break;
                // Suspended: continue and close.
                case Task.SUSPENDED:
                    menu.setVisibility(View.VISIBLE);
                    continueTaskAction.setVisibility(View.VISIBLE);
                    suspendAction.setVisibility(View.GONE);
                    closeTaskAction.setVisibility(View.VISIBLE);
                    arrivalAction.setVisibility(View.GONE);
                    startTaskAction.setVisibility(View.GONE);
                    break;
                // Closed and any other status hide the whole menu and leave the action buttons as
                // they were.
                case Task.CLOSED:
                    menu.setVisibility(View.GONE);
                    break;
                default:
                    menu.setVisibility(View.GONE);
                    break;
            }
    }

    /**
     * Each flag checks the current status and answers by speech: finish needs in progress with an
     * arrival recorded, mark needs in progress without one, suspend needs in progress. Example:
     * TASK=3 on an in-progress task with arrival 0 speaks the arrival message and marks it.
     */
    private void checkMain() {
        if (finish) {
            if (task.getCurrentStatus() == Task.IN_PROGRESS && task.getArrivalDatetime() != 0) {
                speech(getString(R.string.finish_task_tts));
                // Goes through the same checks and dialog as the close button, so the user still
                // confirms the close.
                closeTaskAction();
            } else {
                speech(getString(R.string.invalid_command));
            }

            // Cleared so the checkMain call from the utterance's onDone does not repeat the
            // command.
            finish = !finish;
        }

        if (mark) {
            if (task.getCurrentStatus() == Task.IN_PROGRESS && task.getArrivalDatetime() == 0) {
                speech(getString(R.string.mark_arrival_tts));
                // Marks the arrival straight away, with no dialog.
                arrivalAction();
            } else {
                speech(getString(R.string.invalid_command));
            }

            mark = !mark;
        }

        if (suspend) {
            if (task.getCurrentStatus() == Task.IN_PROGRESS) {
                speech(getString(R.string.suspend_task_tts));
                // Opens the suspend dialog; the status changes only if the user confirms.
                suspendAction();
            } else {
                speech(getString(R.string.invalid_command));
            }

            suspend = !suspend;
        }
    }

    public Task getTask() {
        // Reloads by resource URI and stores the result in the field before returning it.
        return task = Task.getTaskByResourceUri(task.getResourceUri());
    }

    @Override
    public void onConnected(Bundle bundle) {
        googleApiClientConnected = true;
    }

    /**
     * Suspension and failure both clear the flag and call connect again straight away.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        googleApiClientConnected = false;
        mGoogleApiClient.connect();
    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        googleApiClientConnected = false;
        mGoogleApiClient.connect();
    }

    private synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();

        mGoogleApiClient.connect();
    }

    private Location getLastKnownLocation() {
        Location lastLocation = null;

        if (googleApiClientConnected) {
            // Returns null when neither fine nor coarse location is granted; either one is enough.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            // The result can still be null when the provider has no fix yet.
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        }

        return lastLocation;
    }

    /**
     * An in-progress status first lets Task suspend any other task in progress and broadcasts the
     * start; a suspended status broadcasts the stop. Callers in this class pass only IN_PROGRESS.
     */
    private void statusChanged(final int status) {
        if (status == Task.IN_PROGRESS) {
            Task.suspendCurrentTaskInProgress(this, getCoordinates());
            broadcastStartedTask(task);
        } else if (status == Task.SUSPENDED) {
            broadcastSuspendedClosedTask();
        }

        final TaskStatus taskStatus = new TaskStatus(task.getResourceUri(), "", status, getCoordinates());
        // Sent with an empty device user list, whereas closing sends the team's ids.
        taskStatus.setDeviceUsers(new ArrayList<>());
        Bundle bundle = new Bundle();
        bundle.putString("task", "" + task.getServerId());
        // The same event name is logged whatever the status.
        AnalyticsEvents.getInstance(context).logEvent("in_progress", bundle);

        APIService
                .getInstance(context).postTaskStatus(taskStatus, new retrofit.Callback<TaskStatus>() {
            @Override
            public void success(TaskStatus taskStatus, Response response) {
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed post is stored as a TaskStatusRequest record.
                new TaskStatusRequest(taskStatus).save();
            }
        });

        // Updated locally straight away, whatever the network result.
        task.setCurrentStatus(status);
        Task.updateTaskStatus(task.getServerId(), status);

        fillView();

        TaskInfoFragment taskInfoFragment = (TaskInfoFragment) getSupportFragmentManager().findFragmentById(R.id.taskInfoFragment);

        taskInfoFragment.fillView(1);

        EvidencesFragment evidencesFragment = (EvidencesFragment) getSupportFragmentManager().findFragmentById(R.id.evidencesFragment);

        evidencesFragment.fillView();

        fabActions.setVisibility(View.GONE);
        menu.close(true);
    }

    /**
     * Returns null without a location, and that null is passed into TaskStatus as it is.
     */
    private Coordinates getCoordinates() {
        Coordinates coords = null;
        Location lastKnownLocation = getLastKnownLocation();

        if (lastKnownLocation != null) {
            coords = new Coordinates(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude());
        }

        return coords;
    }

    private void showSMSDeniedDialog() {
        new MaterialDialog.Builder(this).title(R.string.sms_not_enabled_title).content(R.string.sms_not_enabled_description).positiveText(R.string.ok).theme(Theme.LIGHT).show();
    }

    private void showRecordingDeniedDialog() {
        new MaterialDialog.Builder(this).title(R.string.recording_not_enabled_title).content(R.string.recording_not_enabled_description).positiveText(R.string.ok).theme(Theme.LIGHT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_ALL: {
                // Only the first result is checked; on success startRecording checks the whole
                // array again and asks for any still missing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRecording();
                } else {
                    showRecordingDeniedDialog();
                }

                break;
            }
        }

    }

    private void showSendSMSDialog() {
        // Prompts only when the location has a non-empty phone; otherwise it returns silently.
        if (task.getLocation() != null) {
            if (task.getLocation().getPhone() != null) {
                if (task.getLocation().getPhone().length() > 0) {

                    new MaterialDialog.Builder(this).title(R.string.action_send_sms).content(R.string.action_send_sms_content).positiveText(R.string.yes).negativeText(R.string.no)
                            .onPositive((dialog, which) -> SMSManager.sendSMS(task, context,
                                    getLastKnownLocation())).show();
                }
            }
        }
    }

    private void callNumber(String phoneNumber) {
        // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phoneNumber));
        startActivity(intent);
    }

    private void broadcastStartedTask(Task task) {
        SharedPreferences prefs = context.getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE);

        String defaultSms = prefs.getString("defaultSms", "");

        // The SMS prompt appears only when a default SMS text is saved.
        if (defaultSms.length() > 0) {
            showSendSMSDialog();
        }

        Intent intent = new Intent();

        intent.setAction("com.zalrafen.drivianproandroid.STARTED_NEW_TASK");
        // Receivers get the task's server id under the task extra.
        intent.putExtra("task", task.getServerId());

        sendBroadcast(intent);
    }

    private void broadcastSuspendedClosedTask() {
        Intent intent = new Intent();

        // Carries no extras; receivers learn only that a task was suspended or closed.
        intent.setAction("com.zalrafen.drivianproandroid.SUSPENDED_CLOSED_TASK");

        sendBroadcast(intent);
    }

    private void createCloseTaskConfirmationDialog() {
        LayoutInflater factory = getLayoutInflater();
        final View customView = factory.inflate(R.layout.dialog_close_task, null);

        RadioButton notCompletedButton = customView.findViewById(R.id.radioNotCompleted);
        RadioButton completedButton = customView.findViewById(R.id.radioCompleted);

        // Reloaded so the evidence and form checks match storage.
        task = Task.getTaskByID(task.getServerId());

        // Incomplete evidences or invalid form items force not completed and disable the completed
        // option.
        if (!task.hasAllEvidences() || (task.getForm() != null && task.getForm().getInvalidItems() > 0)) {
            notCompletedButton.setChecked(true);
            completedButton.setEnabled(false);
        }

        new MaterialDialog.Builder(this).title(R.string.task_close_type).customView(customView, true).positiveText(R.string.ok).negativeText(R.string.cancel)
                .onPositive((dialog, which) -> {
                    String why = ((EditText) dialog.getCustomView().findViewById(R.id.why)).getText().toString();

                    // Completed unless not completed is checked, so with neither button checked
                    // this is true.
                    boolean isCompleted = !notCompletedButton.isChecked();

                    final MaterialDialog progressDialog = Utils.createProgressDialog(context);

                    // Team user ids go with the closed status so the close applies to the whole
                    // team.
                    final TaskStatus taskStatus = new TaskStatus(task.getResourceUri(), why, Task.CLOSED, getCoordinates());

                    taskStatus.setSuccessfullyCompleted(isCompleted);
                    taskStatus.setDeviceUsers(User.getTeamUsersIds());
                    Bundle bundle = new Bundle();
                    bundle.putString("task", "" + task.getServerId());

                    if (isCompleted) {
                        AnalyticsEvents.getInstance(context).logEvent("closed_with_success", bundle);
                    } else {
                        AnalyticsEvents.getInstance(context).logEvent("closed_without_success", bundle);
                    }

                    APIService
                            .getInstance(context).postTaskStatus(taskStatus, new retrofit.Callback<TaskStatus>() {
                        @Override
                        public void success(TaskStatus taskStatus, Response response) {
                            // Success and failure both finish the close, so the screen closes even
                            // when the request fails.
                            Utils.dismissProgressDialog(progressDialog);

                            finishCloseTask(isCompleted, why, taskStatus);
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Utils.dismissProgressDialog(progressDialog);

                            // The failed status is saved as a TaskStatusRequest before the close
                            // is finished.
                            new TaskStatusRequest(taskStatus).save();

                            finishCloseTask(isCompleted, why, taskStatus);
                        }
                    });
                })
                .show();
    }

    /**
     * Applies the close in memory and storage with the status timestamp, updates estimates with
     * that same timestamp, broadcasts the stop and closes the screen.
     */
    final void finishCloseTask(boolean isCompleted, String why, TaskStatus taskStatus) {
        task.setCurrentStatus(Task.CLOSED);
        task.setSuccessfullyCompleted(isCompleted);
        task.setCurrentStatusDescription(why);

        Task.updateTaskStatusCompleted(task.getServerId(), Task.CLOSED, isCompleted, taskStatus.getTimestamp(), why, true);
        Task.updateTaskEstimates(task.getServerId(), taskStatus.getTimestamp());

        broadcastSuspendedClosedTask();

        finish();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Only requests missing permissions; no recording starts here.
     */
    private void startRecording() {
        if (!hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
        }
    }

    private void createDialog() {
        progressDialog = new MaterialDialog.Builder(context).title(R.string.speak_now).build();

        progressDialog.show();
    }

    private void createDialogComplete(String title, MaterialDialog.SingleButtonCallback onPositiveListener, MaterialDialog.SingleButtonCallback onNegativeListener) {
        // Asks the user to confirm a recognized command, with the title argument shown as content.
        progressDialog = new MaterialDialog.Builder(context).title(getString(R.string.wanted_command)).content(title).positiveText(R.string.yes).negativeText(R.string.no).onPositive(onPositiveListener).onNegative(onNegativeListener).build();

        progressDialog.show();
    }

    private void createDialogInComplete(MaterialDialog.SingleButtonCallback onNegativeListener) {
        progressDialog = new MaterialDialog.Builder(context).content(getString(R.string.invalid_command)).negativeText(R.string.ok).onNegative(onNegativeListener).build();

        progressDialog.show();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The speech engine started for a voice command and the location client are released
        // with the screen.
        if (tts != null) {
            // Null unless initTTS ran for a voice command.
            tts.shutdown();
        }
        mGoogleApiClient.disconnect();
        super.onDestroy();
    }

    private void initTTS() {
        tts = new TextToSpeech(this, status -> {

            if (status == TextToSpeech.SUCCESS) {
                // Uses the device locale; if its language data is missing or unsupported, nothing
                // further happens and no command runs.
                int result = tts.setLanguage(Locale.getDefault());
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    // language data is missing or the language is not supported.
                } else {
                    utteranceListener = new UtteranceProgressListener() {
                        @Override
                        public void onStart(String utteranceId) {
                        }

                        @Override
                        public void onDone(String utteranceId) {
                            // Utterance callbacks do not arrive on the main thread, so checkMain
                            // is posted to it; the flags are already cleared by then, so this call
                            // does nothing.
                            runOnUiThread(() -> checkMain());
                        }

                        @Override
                        public void onError(String utteranceId) {
                        }
                    };

                    tts.setOnUtteranceProgressListener(utteranceListener);

                    // First run of the pending command, once the engine and the listener are set.
                    checkMain();
                }
            } else {
                // initialization failed.
            }

        });
    }

    /**
     * Picks the speak overload by API level; both pass an utterance id, which onDone needs in
     * order to fire.
     */
    private void speech(String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ttsGreater21(text);
        } else {
            ttsUnder20(text);
        }
    }

    @SuppressWarnings("deprecation")
    private void ttsUnder20(String text) {
        HashMap<String, String> map = new HashMap<>();
        // A fixed id is enough, since each phrase flushes the queue.
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "MessageId");
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, map);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void ttsGreater21(String text) {
        // The activity's hash code serves as the utterance id.
        String utteranceId = this.hashCode() + "";
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
    }
}
