package com.zalrafen.driviantasks.api.changeModes;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;
import com.orm.query.Select;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.user.User;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The Clock out request stored in the local db
 */
public class ClockOutRequest extends SugarRecord implements Serializable {
    /**
     * Holds the last started upload, so a call made while it is still running starts nothing.
     */
    private static ClockOutOperation uploadClockOutOperation;
    /**
     * Ids of the requests posted and not answered yet; a later run does not post them again.
     */
    private static final Set<Long> sending = Collections.synchronizedSet(new HashSet<Long>());
    @Expose
    private boolean is_working;
    @Expose
    private String user;
    @Expose
    private long timestamp;
    @Expose
    private double latitude;
    @Expose
    private double longitude;

    /**
     * Default constructor for ORM
     */
    public ClockOutRequest() {

    }

    /**
     * Creates a request stamped with the current time in seconds
     * @param isWorking A Boolean that is true when the user is working, false otherwise
     * @param user The user
     * @param location The location to set, may be null.
     */
    public ClockOutRequest(boolean isWorking, String user, Location location) {
        this.is_working = isWorking;
        this.user = user;
        // Seconds since the epoch, e.g. 1700000000123 ms becomes 1700000000.
        this.timestamp = System.currentTimeMillis() / 1000;

        // Without a location both coordinates stay 0.0 and are sent as such.
        if (location != null) {
            this.latitude = location.getLatitude();
            this.longitude = location.getLongitude();
        }
    }

    /**
     * Starts uploading all stored requests unless an upload is already running.
     *
     * @param c Context
     */
    public static void uploadClockOutRequests(Context c) {
        if (uploadClockOutOperation == null) {
            uploadClockOutOperation = (ClockOutOperation) new ClockOutOperation().execute(c);
        } else if (uploadClockOutOperation.getStatus() != AsyncTask.Status.RUNNING) {
            uploadClockOutOperation = (ClockOutOperation) new ClockOutOperation().execute(c);
        }
    }

    /**
     * Uploads a specific ClockOutRequest and deletes it locally on success
     *
     * @param clockOutRequest The request to upload
     * @param c Context
     */
    private static void uploadClockOutRequest(final ClockOutRequest clockOutRequest, final Context c) {
        if (!sending.add(clockOutRequest.getId())) {
            return;
        }
        APIService.getInstance(c).postClockOut(clockOutRequest, new Callback<ClockOutRequest>() {
            @Override
            public void success(ClockOutRequest clockOutRequestResponse, Response response) {
                // The row is removed only on success; on failure it stays stored for the next
                // upload run.
                clockOutRequest.delete();
                sending.remove(clockOutRequest.getId());
            }

            @Override
            public void failure(RetrofitError error) {
                sending.remove(clockOutRequest.getId());
            }
        });
    }

    /**
     * ClockOutOperation class for uploading ClockOutRequests in a new thread
     */
    private static class ClockOutOperation extends AsyncTask<Context, Void, String> {
        @Override
        protected String doInBackground(Context... c) {
            Context ctx = c[0];
            if (User.getCurrentUser() != null) {
                // Posts are queued asynchronously, so the task ends before the replies arrive and
                // a later call can start a new run while they are pending; it skips those rows.
                Iterator<ClockOutRequest> clockoutRequests = Select.from(ClockOutRequest.class).iterator();
                while (clockoutRequests.hasNext()) {
                    uploadClockOutRequest(clockoutRequests.next(), ctx);
                }
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }
}
