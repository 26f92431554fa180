/*
 * Replays evidence deletions queued in the local database against the server from a background
 * task. uploadDeleteEvidences starts a DeleteEvidenceOperation, which selects the stored rows for
 * the current user's organization and passes each to deleteOnServer. Each server call answers
 * through a callback, so a row stays stored until that callback deletes it after success or a "Not
 * found" reply; any other failure leaves it for the next run.
 */
package com.zalrafen.driviantasks.api.evidence;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.user.User;

import java.io.Serializable;
import java.util.Iterator;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A pending evidence deletion stored in the db
 */
public class DeleteEvidence extends SugarRecord implements Serializable {

    /**
     * Holds the last started task so a new call can see whether one is still running.
     */
    private static DeleteEvidenceOperation deleteEvidenceOperation;

    @Expose
    private long serverId;

    @Expose
    private String organization;

    /**
     * Starts sending all stored deletions unless a run is already in progress.
     *
     * @param c Context
     */
    public static void uploadDeleteEvidences(Context c) {
        // An AsyncTask instance can only be executed once, so a finished task is replaced with a
        // fresh one rather than re-executed.
        if (deleteEvidenceOperation == null) {
            deleteEvidenceOperation = (DeleteEvidenceOperation) new DeleteEvidenceOperation().execute(c);
        } else if (deleteEvidenceOperation.getStatus() != AsyncTask.Status.RUNNING) {
            deleteEvidenceOperation = (DeleteEvidenceOperation) new DeleteEvidenceOperation().execute(c);
        }
    }

    /**
     * Deletes the evidence on the server; the local record is removed on success or when the server reports it as not found
     */
    private static void deleteOnServer(final Context c, final DeleteEvidence pendingDeletion) {
        APIService.getInstance(c).deleteEvidence(pendingDeletion.getServerId(), new Callback<String>() {
            @Override
            public void success(String s, Response response) {
                pendingDeletion.delete();
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e("Delete evidence", "Failure");
                // With no HTTP response, as on a network error, the row is kept to be retried on a
                // later run.
                if (error.getResponse() != null) {
                    // A "Not found" body means the server no longer has the evidence, so the row
                    // is removed instead of failing on every run.
                    if (Utils.decodeRetrofitBody(error.getResponse().getBody()).contains("Not found")) {
                        Log.e("Not found", "Not found");
                        pendingDeletion.delete();
                    }
                }
            }
        });
    }

    /**
     * @return Returns the backend evidence ID
     */
    private long getServerId() {
        return serverId;
    }

    public void setServerId(long id) {
        this.serverId = id;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    /**
     * Class for async task
     */
    private static class DeleteEvidenceOperation extends AsyncTask<Context, Void, String> {
        @Override
        protected String doInBackground(Context... c) {
            Context ctx = c[0];
            // Without a current user or organization nothing is sent; rows of other organizations
            // wait until their user is current.
            if (User.getCurrentUser() != null && User.getCurrentUser().getOrganization() != null) {
                String orgId = User.getCurrentUser().getOrganization();
                Iterator<DeleteEvidence> pendingDeletions = Select.from(DeleteEvidence.class).where(Condition.prop("organization").eq(orgId)).iterator();
                // The loop only starts the calls, so the task can finish before any reply arrives.
                while (pendingDeletions.hasNext()) {
                    deleteOnServer(ctx, pendingDeletions.next());
                }
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }
}
