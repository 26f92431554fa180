/*
 * Static helpers that move a task through starting, arrival, arrival reset, suspension and
 * closing, and that change its location on the server. Each updates the in-memory Task, calls
 * Task's static update methods, and sends the change through APIService. Suspension and closing
 * save a TaskStatusRequest when the post fails, and the arrival paths save a TaskArrival;
 * beginTask leaves failure handling to its caller's callback. Starting, suspending and closing
 * also send a broadcast so other components learn that the active task changed. An Android
 * Location becomes Coordinates, or null when no fix is known.
 */
package com.zalrafen.driviantasks.helpers;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.forms.Item;
import com.zalrafen.driviantasks.api.task.Coordinates;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.api.task.TaskArrival;
import com.zalrafen.driviantasks.api.task.TaskStatus;
import com.zalrafen.driviantasks.api.task.TaskStatusRequest;
import com.zalrafen.driviantasks.api.user.Metrics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.oscim.core.GeoPoint;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TaskHelper {
    final static String TAG = "tbtTaskHelper";

    /**
     * Any task already in progress is suspended first, then the start broadcast goes out, then the
     * status is posted. The local status becomes IN_PROGRESS right after posting, without waiting
     * for the reply, so it holds even if the request fails.
     */
    public static void beginTask(Task task, Callback<TaskStatus> callback, AppCompatActivity activity, Location userLastLocation) {
        Coordinates coordinates = null;

        if (userLastLocation != null) {
            double latitude = userLastLocation.getLatitude();
            double longitude = userLastLocation.getLongitude();
            coordinates = new Coordinates(latitude, longitude);
        }

        Task.suspendCurrentTaskInProgress(activity, coordinates);
        broadcastStartedTask(task, activity);

        // A start carries an empty description.
        TaskStatus taskStatus = new TaskStatus(task.getResourceUri(), "", Task.IN_PROGRESS, coordinates);
        APIService.getInstance(activity).postTaskStatus(taskStatus, callback);

        task.setCurrentStatus(Task.IN_PROGRESS);
        Task.updateTaskStatus(task.getServerId(), Task.IN_PROGRESS);
    }

    private static void broadcastStartedTask(Task task, AppCompatActivity activity) {
        Intent intent = new Intent();
        // Receivers get the started task's server id under the "task" extra.
        intent.setAction("com.zalrafen.drivianproandroid.STARTED_NEW_TASK");
        intent.putExtra("task", task.getServerId());
        activity.sendBroadcast(intent);
    }

    /**
     * A null task or activity is only logged, and nothing is changed or sent.
     */
    public static void arriveAtTaskDestination(final Task task, final AppCompatActivity activity, final Location lastLocation) {
        if (task == null || activity == null) {
            Log.e(TAG, "ERROR: arriveAtTaskDestination(). Task or Activity was null");
            return;
        }

        // Unix time in whole seconds; for example, 5,250 ms becomes 5.
        long arrivalDatetime = System.currentTimeMillis() / 1000L;

        try {
            JSONObject patchObject = new JSONObject();
            // The time is sent as a string, not a number.
            patchObject.put("arrival_datetime", arrivalDatetime + "");

            if (lastLocation != null) {
                JSONObject pointObject = new JSONObject();
                pointObject.put("type", "Point");
                // The point lists longitude before latitude, so latitude 40.4 and longitude -3.7
                // give [-3.7,40.4].
                pointObject.put("coordinates", new JSONArray("[" + lastLocation.getLongitude() + "," + lastLocation.getLatitude() + "]"));
                patchObject.put("arrival_point", pointObject);
            }

            // The JSON is parsed back through Gson to get a plain map for the request body. Gson
            // reads numbers in an Object map as Double, so the coordinates become doubles while
            // arrival_datetime stays a string.
            final Map<String, Object> resultMap = new Gson()
                    .fromJson(patchObject.toString(), new TypeToken<HashMap<String, Object>>() {
                    }.getType());

            // The local arrival is set before the request, so it stays set whether or not the
            // server accepts it.
            task.setArrivalDatetime(arrivalDatetime);
            Task.updateTaskArrivalDatetime(task.getServerId(), arrivalDatetime);

            APIService.getInstance(activity)
                    .patchTask(task.getServerId(), resultMap, new Callback<Task>() {
                        @Override
                        public void success(Task result, Response response) {
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // On failure the same time and location are saved as a TaskArrival;
                            // success needs no extra work.
                            TaskArrival taskArrival = new TaskArrival(lastLocation, arrivalDatetime, task.getServerId(), activity);
                            taskArrival.save();
                        }
                    });
        } catch (JSONException ex) {
            // A JSONException from building the body happens before the local updates, so the task
            // is left unchanged.
            ex.printStackTrace();
        }
    }

    /**
     * Follows the same flow as arriveAtTaskDestination, but with time 0 and no point in the body.
     * lastLocation is used only by the TaskArrival saved on failure.
     */
    public static void resetTaskArrivalDateTime(final Task task, final AppCompatActivity activity, final Location lastLocation) {
        // Zero clears the arrival time and is sent as the string "0".
        long arrivalDatetime = 0;
        try {
            JSONObject patchObject = new JSONObject();
            patchObject.put("arrival_datetime", arrivalDatetime + "");

            final Map<String, Object> resultMap = new Gson()
                    .fromJson(patchObject.toString(), new TypeToken<HashMap<String, Object>>() {
                    }.getType());

            task.setArrivalDatetime(arrivalDatetime);
            Task.updateTaskArrivalDatetime(task.getServerId(), arrivalDatetime);

            APIService.getInstance(activity)
                    .patchTask(task.getServerId(), resultMap, new Callback<Task>() {
                        @Override
                        public void success(Task result, Response response) {
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            TaskArrival taskArrival = new TaskArrival(lastLocation, 0, task.getServerId(), activity);
                            taskArrival.save();
                        }
                    });
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A null context or task is only logged. The broadcast, which carries no extras, is sent
     * before the status is posted.
     */
    public static void suspendTask(Task task, Context context, Location userLastLocation) {
        if (context == null || task == null) {
            Log.e(TAG, "ERROR: The requirements for suspendTask() were not met. Returning.");
            return;
        }

        Intent intent = new Intent();
        intent.setAction("com.zalrafen.drivianproandroid.SUSPENDED_CLOSED_TASK");
        context.sendBroadcast(intent);

        Coordinates coordinates = null;
        if (userLastLocation != null) {
            double latitude = userLastLocation.getLatitude();
            double longitude = userLastLocation.getLongitude();
            coordinates = new Coordinates(latitude, longitude);
        }

        final TaskStatus taskStatus = new TaskStatus(task.getResourceUri(), "", Task.SUSPENDED, coordinates);

        APIService.getInstance(context)
                .postTaskStatus(taskStatus, new Callback<TaskStatus>() {
                    @Override
                    public void success(TaskStatus result, Response response) {
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // A failed post keeps the SUSPENDED status as a saved TaskStatusRequest.
                        TaskStatusRequest taskStatusRequest = new TaskStatusRequest(taskStatus);
                        taskStatusRequest.save();
                    }
                });

        // The local status changes right after posting, without waiting for the reply.
        task.setCurrentStatus(Task.SUSPENDED);

        Task.updateTaskStatus(task.getServerId(), Task.SUSPENDED);
    }

    /**
     * Builds a dialog that asks whether the task was completed. Confirming posts a CLOSED status,
     * and the task is closed locally on both success and failure, before the caller's callback
     * runs.
     */
    public static void createCloseTaskConfirmationDialog(final AppCompatActivity activity, final Task task, final Callback<TaskStatus> callback, final Location lastLocation) {
        final View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_close_task, null);

        final RadioButton radioNotCompleted = dialogView.findViewById(R.id.radioNotCompleted);
        RadioButton radioCompleted = dialogView.findViewById(R.id.radioCompleted);

        int totalItemsChecked = 0;
        int totalItems = 0;

        // Counts the checked items stored for this task's resource URI.
        Iterator<Item> iterator = Item.getItemsByTask(task.getResourceUri());

        while (iterator.hasNext()) {
            if (iterator.next().getChecked()) {
                totalItemsChecked++;
            }
        }

        // The form total is valid plus invalid items. With no form the total stays 0, so only
        // missing evidence can block completion. For example, 3 valid plus 1 invalid gives 4, and
        // with 3 items checked the completed option is disabled.
        if (task.getForm() != null) {
            totalItems = task.getForm().getInvalidItems() + task.getForm().getValidItems();
        }

        // Missing evidence or unchecked items force "not completed" and disable the completed
        // option, so the user cannot pick it.
        if (!task.hasAllEvidences() || totalItemsChecked < totalItems) {
            radioNotCompleted.setChecked(true);
            radioCompleted.setEnabled(false);
        }

        new MaterialDialog.Builder(activity)
                .title(R.string.task_close_type)
                .customView(dialogView, true)
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .onPositive((dialog, which) -> {
                    // The text from the "why" field becomes the status description.
                    String description = ((EditText) Objects.requireNonNull(dialog.getCustomView()).findViewById(R.id.why)).getText().toString();

                    // The task counts as completed exactly when the not-completed option is
                    // unchecked.
                    final boolean isCompleted = !radioNotCompleted.isChecked();

                    Coordinates coordinates = null;

                    if (lastLocation != null) {
                        coordinates = new Coordinates(lastLocation.getLatitude(), lastLocation.getLongitude());
                    }

                    // The progress dialog is dismissed in both branches of the callback.
                    final MaterialDialog progressDialog = Utils.createProgressDialog(activity);

                    TaskStatus taskStatus = new TaskStatus(task.getResourceUri(), description, Task.CLOSED, coordinates);
                    taskStatus.setSuccessfullyCompleted(isCompleted);

                    final Callback<TaskStatus> statusCallback = new Callback<TaskStatus>() {
                        @Override
                        public void success(TaskStatus result, Response response) {
                            progressDialog.dismiss();
                            // On success the server's returned status is passed on, so its
                            // timestamp is the one stored.
                            finishCloseTask(activity, task, isCompleted, description, result);

                            if (callback != null) {
                                callback.success(result, response);
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // On failure the request is saved, and the task still closes locally
                            // using the unsent status's timestamp. The caller then gets the error.
                            TaskStatusRequest taskStatusRequest = new TaskStatusRequest(taskStatus);
                            taskStatusRequest.save();
                            progressDialog.dismiss();
                            finishCloseTask(activity, task, isCompleted, description, taskStatus);

                            if (callback != null) {
                                callback.failure(error);
                            }
                        }
                    };

                    APIService.getInstance(activity)
                            .postTaskStatus(taskStatus, statusCallback);


                })
                .show();
    }

    /**
     * Applies CLOSED, the completion flag and the description to the task. It hands them, with the
     * status timestamp, to Task.updateTaskStatusCompleted, then updates the user's close metrics
     * with whether the task was on schedule, then broadcasts.
     */
    private static void finishCloseTask(AppCompatActivity activity, Task task, boolean isCompleted, String description, TaskStatus taskStatus) {
        task.setCurrentStatus(Task.CLOSED);
        task.setSuccessfullyCompleted(isCompleted);
        task.setCurrentStatusDescription(description);

        Task.updateTaskStatusCompleted(task.getServerId(), Task.CLOSED, isCompleted, taskStatus.getTimestamp(), description, true);
        Metrics.updateUserMetricsOnCloseTasks(task.isOnSchedule());

        Intent intent = new Intent();
        intent.setAction("com.zalrafen.drivianproandroid.SUSPENDED_CLOSED_TASK");
        activity.sendBroadcast(intent);
    }

    /**
     * Sends the new point to the task's location record. On success it copies the coordinates the
     * server returned, not geoPoint, onto the local location and saves it, optionally shows a
     * success dialog, and then calls the caller's callback.
     */
    public static void updateTaskLocationRequest(final Task task, GeoPoint geoPoint, final Context context, final boolean showFeedbackMessage, final Callback<com.zalrafen.driviantasks.api.Location> callback) {
        Map<String, String> paramsMap = new HashMap<>();
        // Both values are sent as decimal strings built by string concatenation.
        paramsMap.put("location_latitude", geoPoint.getLatitude() + "");
        paramsMap.put("location_longitude", geoPoint.getLongitude() + "");

        APIService.getInstance(context)
                .patchLocation(task.getLocation().getServerId(), paramsMap, new Callback<com.zalrafen.driviantasks.api.Location>() {
                    @Override
                    public void success(com.zalrafen.driviantasks.api.Location newPatchedLocation, Response response) {
                        com.zalrafen.driviantasks.api.Location location = task.getLocation();

                        location.setLocationLatitude(newPatchedLocation.getLocationLatitude());
                        location.setLocationLongitude(newPatchedLocation.getLocationLongitude());
                        location.save();

                        if (showFeedbackMessage) {
                            new MaterialDialog.Builder(context)
                                    .title(R.string.action_update_location)
                                    .content(R.string.success_update_task_location)
                                    .positiveText(R.string.ok)
                                    .show();
                        }

                        if (callback != null) {
                            callback.success(newPatchedLocation, response);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // On failure the local location is left unchanged; only the optional
                        // network dialog and the caller's callback run.
                        if (showFeedbackMessage) {
                            Utils.showNetworkErrorModeDialog(context);
                        }

                        if (callback != null) {
                            callback.failure(error);
                        }
                    }
                });
    }

}
