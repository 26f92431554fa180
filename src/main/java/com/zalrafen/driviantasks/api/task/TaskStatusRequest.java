package com.zalrafen.driviantasks.api.task;

import android.content.Context;
import android.os.AsyncTask;

import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.user.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A task status change that could not be posted, stored until it can be sent again. While one
 * exists for a task, the local copy of the task is not overwritten by the server's.
 * The timestamp column is in milliseconds (the status's own time in seconds times 1000), so that
 * it compares with Utils.getTodayTimestamp() * 1000L.
 */
public class TaskStatusRequest extends SugarRecord implements Serializable {

    /**
     * True from the start of an upload run until its last request has been answered, so a call
     * made meanwhile starts nothing and no request is posted twice.
     */
    private static volatile boolean uploading;

    /**
     * The organization resource URI of the user who made the change.
     */
    private String organization;

    /**
     * The task's resource URI.
     */
    private String task;
    private String description;
    private int status;
    private boolean successfullyCompleted;
    private boolean hasCoordinates;
    private double latitude;
    private double longitude;

    /**
     * Server ids of the team members, joined by commas; null when none were sent.
     */
    private String deviceUsers;

    /**
     * Epoch milliseconds of the change.
     */
    private long timestamp;

    /**
     * Default constructor for ORM
     */
    public TaskStatusRequest() {
    }

    /**
     * Keeps a status change for a later upload, for the current user's organization.
     *
     * @param taskStatus The status change that failed
     */
    public TaskStatusRequest(TaskStatus taskStatus) {
        User user = User.getCurrentUser();
        this.organization = user != null ? user.getOrganization() : null;
        this.task = taskStatus.getTask();
        this.description = taskStatus.getDescription();
        this.status = taskStatus.getStatus();
        this.successfullyCompleted = taskStatus.isSuccessfullyCompleted();
        if (taskStatus.getCoordinates() != null) {
            this.hasCoordinates = true;
            this.latitude = taskStatus.getCoordinates().getLatitude();
            this.longitude = taskStatus.getCoordinates().getLongitude();
        }
        if (taskStatus.getDeviceUsers() != null) {
            StringBuilder ids = new StringBuilder();
            for (Integer id : taskStatus.getDeviceUsers()) {
                if (ids.length() > 0) {
                    ids.append(",");
                }
                ids.append(id);
            }
            this.deviceUsers = ids.toString();
        }
        this.timestamp = taskStatus.getTimestamp() * 1000L;
    }

    /**
     * Starts posting the stored status changes of the current user's organization, oldest first,
     * unless an upload is already running. Each change is deleted once the server accepts it; the
     * run stops at the first one that fails, so the order is kept for the next run.
     *
     * @param c Context
     */
    public static void uploadTaskStatusRequests(Context c) {
        if (!uploading) {
            uploading = true;
            new TaskStatusRequestOperation().execute(c);
        }
    }

    /**
     * Posts the request at index and, once it is accepted, the next one.
     */
    private static void uploadTaskStatusRequest(final Context c, final List<TaskStatusRequest> requests, final int index) {
        if (index >= requests.size()) {
            uploading = false;
            return;
        }
        final TaskStatusRequest request = requests.get(index);
        try {
            APIService.getInstance(c).postTaskStatus(request.getTaskStatus(), new Callback<TaskStatus>() {
                @Override
                public void success(TaskStatus taskStatus, Response response) {
                    request.delete();
                    uploadTaskStatusRequest(c, requests, index + 1);
                }

                @Override
                public void failure(RetrofitError error) {
                    // A change the server refuses outright would block the task forever, so it is
                    // dropped; any other failure keeps it for the next run.
                    if (isRefused(error)) {
                        request.delete();
                        uploadTaskStatusRequest(c, requests, index + 1);
                    } else {
                        uploading = false;
                    }
                }
            });
        } catch (RuntimeException e) {
            uploading = false;
            throw e;
        }
    }

    /**
     * @return Returns true when the server answered 400 (bad request) or 404 (no such task)
     */
    private static boolean isRefused(RetrofitError error) {
        return error.getResponse() != null
                && (error.getResponse().getStatus() == 400 || error.getResponse().getStatus() == 404);
    }

    /**
     * @return Returns the status change to post again, with its original time
     */
    TaskStatus getTaskStatus() {
        TaskStatus taskStatus = new TaskStatus(task, description, status,
                hasCoordinates ? new Coordinates(latitude, longitude) : null);
        taskStatus.setSuccessfullyCompleted(successfullyCompleted);
        if (deviceUsers != null) {
            List<Integer> ids = new ArrayList<>();
            for (String id : deviceUsers.split(",")) {
                if (id.length() > 0) {
                    ids.add(Integer.parseInt(id));
                }
            }
            taskStatus.setDeviceUsers(ids);
        }
        taskStatus.setTimestamp(timestamp / 1000L);
        return taskStatus;
    }

    public String getOrganization() {
        return organization;
    }

    public String getTask() {
        return task;
    }

    public int getStatus() {
        return status;
    }

    /**
     * @return Returns the epoch milliseconds of the change
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Class for async task
     */
    private static class TaskStatusRequestOperation extends AsyncTask<Context, Void, String> {
        @Override
        protected String doInBackground(Context... c) {
            Context ctx = c[0];
            List<TaskStatusRequest> requests = new ArrayList<>();
            try {
                User user = User.getCurrentUser();
                if (user != null && user.getOrganization() != null) {
                    requests = Select.from(TaskStatusRequest.class)
                            .where(Condition.prop("organization").eq(user.getOrganization()))
                            .orderBy("id").list();
                }
            } catch (RuntimeException e) {
                uploading = false;
                throw e;
            }
            uploadTaskStatusRequest(ctx, requests, 0);
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }
}
