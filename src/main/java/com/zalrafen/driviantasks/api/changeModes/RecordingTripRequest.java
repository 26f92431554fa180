package com.zalrafen.driviantasks.api.changeModes;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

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
 * The recording trip request stored in the db
 */
public class RecordingTripRequest extends SugarRecord implements Serializable {
    /**
     * Keeps the last started task so only one upload run is active at a time.
     */
    private static RecordingTripOperation uploadRecordingTripOperation;
    /**
     * Ids of the requests posted and not answered yet; a later run does not post them again.
     */
    private static final Set<Long> sending = Collections.synchronizedSet(new HashSet<Long>());
    @Expose
    private boolean is_recording_trips;
    @Expose
    private String user;
    @Expose
    private long timestamp;

    /**
     * Default constructor for ORM
     */
    public RecordingTripRequest() {

    }

    /**
     * Creates a request stamped with the current time in seconds
     *
     * @param isRecordingTrips A Boolean that is true when the user is recording trips, false otherwise
     * @param user The user
     */
    public RecordingTripRequest(boolean isRecordingTrips, String user) {
        this.is_recording_trips = isRecordingTrips;
        this.user = user;
        // Whole seconds, e.g. 1700000000999 ms is stored as 1700000000.
        this.timestamp = System.currentTimeMillis() / 1000;
    }

    /**
     * Starts uploading all stored requests unless an upload is already running.
     *
     * @param c Context
     */
    public static void uploadRecordingTripRequests(Context c) {
        if (uploadRecordingTripOperation == null) {
            uploadRecordingTripOperation = (RecordingTripOperation) new RecordingTripOperation().execute(c);
        } else if (uploadRecordingTripOperation.getStatus() != AsyncTask.Status.RUNNING) {
            // A finished AsyncTask cannot run again, so a new instance replaces it whenever the
            // old one is not RUNNING.
            uploadRecordingTripOperation = (RecordingTripOperation) new RecordingTripOperation().execute(c);
        }
    }

    /**
     * Uploads a specific RecordingTripRequest and deletes it locally on success
     *
     * @param recordingTripRequest The request to upload
     * @param c Context
     */
    private static void uploadRecordingTripRequest(final RecordingTripRequest recordingTripRequest, final Context c) {
        if (!sending.add(recordingTripRequest.getId())) {
            return;
        }
        APIService.getInstance(c).postRecordingTrip(recordingTripRequest, new Callback<RecordingTripRequest>() {
            @Override
            public void success(RecordingTripRequest recordingTripRequestResponse, Response response) {
                Log.e("Success recording trip", "recording trip");
                // Deleting only here leaves a failed request in the db to be retried on the next
                // run.
                recordingTripRequest.delete();
                sending.remove(recordingTripRequest.getId());
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e("Failure recording trip", "recording trip");
                sending.remove(recordingTripRequest.getId());
            }
        });
    }

    /**
     * RecordingTripOperation class for uploading RecordingTripRequests in a new thread
     */
    private static class RecordingTripOperation extends AsyncTask<Context, Void, String> {
        @Override
        protected String doInBackground(Context... c) {
            Context ctx = c[0];
            // With no current user nothing is sent and all rows stay stored.
            if (User.getCurrentUser() != null) {
                // Each post is asynchronous; the loop only queues them, so the task finishes
                // before the replies and a new run may begin meanwhile; it skips those rows.
                Iterator<RecordingTripRequest> recordingTripRequests = Select.from(RecordingTripRequest.class).iterator();
                while (recordingTripRequests.hasNext()) {
                    uploadRecordingTripRequest(recordingTripRequests.next(), ctx);
                }
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }
}
