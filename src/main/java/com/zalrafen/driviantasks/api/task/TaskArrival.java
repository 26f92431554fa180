package com.zalrafen.driviantasks.api.task;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.user.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A task arrival (or its reset, with time 0) that could not be sent, stored until it can be
 * PATCHed again.
 */
public class TaskArrival extends SugarRecord implements Serializable {

    /**
     * True from the start of an upload run until its last request has been answered.
     */
    private static volatile boolean uploading;

    /**
     * The organization resource URI of the user who arrived.
     */
    private String organization;

    /**
     * The task's server id.
     */
    private int taskId;

    /**
     * Epoch seconds of the arrival; 0 clears it.
     */
    private long arrivalDatetime;
    private boolean hasLocation;
    private double latitude;
    private double longitude;

    /**
     * Default constructor for ORM
     */
    public TaskArrival() {
    }

    /**
     * @param location Where the user was, may be null
     * @param arrivalDatetime Epoch seconds of the arrival, or 0 to clear it
     * @param taskId The task's server id
     * @param context Context
     */
    public TaskArrival(Location location, long arrivalDatetime, int taskId, Context context) {
        User user = User.getCurrentUser();
        this.organization = user != null ? user.getOrganization() : null;
        this.taskId = taskId;
        this.arrivalDatetime = arrivalDatetime;
        if (location != null) {
            this.hasLocation = true;
            this.latitude = location.getLatitude();
            this.longitude = location.getLongitude();
        }
    }

    /**
     * Starts sending the stored arrivals of the current user's organization, oldest first, unless
     * an upload is already running. Each is deleted once the server accepts it; the run stops at
     * the first failure, so the order is kept for the next run.
     *
     * @param c Context
     */
    public static void uploadTaskArrivals(Context c) {
        if (!uploading) {
            uploading = true;
            new TaskArrivalOperation().execute(c);
        }
    }

    private static void uploadTaskArrival(final Context c, final List<TaskArrival> arrivals, final int index) {
        if (index >= arrivals.size()) {
            uploading = false;
            return;
        }
        final TaskArrival arrival = arrivals.get(index);
        try {
            APIService.getInstance(c).patchTask(arrival.getTaskId(), arrival.getBody(), new Callback<Task>() {
                @Override
                public void success(Task task, Response response) {
                    arrival.delete();
                    uploadTaskArrival(c, arrivals, index + 1);
                }

                @Override
                public void failure(RetrofitError error) {
                    // A task the server no longer has, or a body it refuses, is dropped; any other
                    // failure keeps the arrival for the next run.
                    if (error.getResponse() != null
                            && (error.getResponse().getStatus() == 400 || error.getResponse().getStatus() == 404)) {
                        arrival.delete();
                        uploadTaskArrival(c, arrivals, index + 1);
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
     * @return Returns the PATCH body: {"arrival_datetime": "<seconds>"} plus, for an arrival with a
     * known position, "arrival_point": {"type": "Point", "coordinates": [longitude, latitude]}
     */
    Map<String, Object> getBody() {
        Map<String, Object> body = new HashMap<>();
        body.put("arrival_datetime", "" + arrivalDatetime);
        if (arrivalDatetime != 0 && hasLocation) {
            Map<String, Object> point = new HashMap<>();
            point.put("type", "Point");
            // GeoJSON puts longitude first.
            point.put("coordinates", Arrays.asList(longitude, latitude));
            body.put("arrival_point", point);
        }
        return body;
    }

    public int getTaskId() {
        return taskId;
    }

    public long getArrivalDatetime() {
        return arrivalDatetime;
    }

    /**
     * Class for async task
     */
    private static class TaskArrivalOperation extends AsyncTask<Context, Void, String> {
        @Override
        protected String doInBackground(Context... c) {
            Context ctx = c[0];
            List<TaskArrival> arrivals = new ArrayList<>();
            try {
                User user = User.getCurrentUser();
                if (user != null && user.getOrganization() != null) {
                    arrivals = Select.from(TaskArrival.class)
                            .where(Condition.prop("organization").eq(user.getOrganization()))
                            .orderBy("id").list();
                }
            } catch (RuntimeException e) {
                uploading = false;
                throw e;
            }
            uploadTaskArrival(ctx, arrivals, 0);
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }
}
