package com.zalrafen.driviantasks.api.evidence;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.dsl.Unique;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.user.User;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * The Evidence db object
 */
public class Evidence extends SugarRecord {

    /**
     * Only one upload run at a time; a new task replaces this one when it is not RUNNING, since an
     * AsyncTask executes once.
     */
    private static EvidenceOperation evidenceOperation;

    /**
     * Local ids of the offline evidences posted and not answered yet; a later run does not post
     * them again.
     */
    private static final Set<Long> sending = Collections.synchronizedSet(new HashSet<Long>());

    /**
     * Null until the evidence exists on the server; getOfflineEvidences selects records by this
     * being null.
     */
    @Expose
    @Unique
    private String resourceUri;

    /**
     * Maps the server's JSON "id" here, separate from the local record id.
     */
    @SerializedName("id")
    @Expose
    private int serverId;

    @Expose
    private String task;

    @Expose
    private String organization;

    @Expose
    private String type;

    @Expose
    private String urlAuthorization;

    @Expose
    private String code;

    @Expose
    private String description;

    @Expose
    private String localPath;

    /**
     * Default constructor for ORM
     */
    public Evidence() {
    }

    /**
     * Finds the evidence according to the task server id
     *
     * @param task The task id from the server
     */
    public static Iterator<Evidence> getEvidenceByTask(String task) {
        // A null task returns null rather than an empty iterator, so callers must check for it.
        if (task == null) {
            return null;
        } else {
            return Select.from(Evidence.class).where(Condition.prop("task").eq(task)).iterator();
        }
    }

    /**
     * Finds the evidence according to the resource uri
     *
     * @param resourceUri The resource URI from the server
     */
    public static Evidence getEvidenceByResourceURI(String resourceUri) {
        if (resourceUri == null) {
            return null;
        } else {
            // The column is snake_case because Sugar derives column names from camelCase fields.
            return Select.from(Evidence.class).where(Condition.prop("resource_uri").eq(resourceUri)).first();
        }
    }

    /**
     * Finds the evidence according to the local path
     *
     * @param localPath The local file path
     */
    public static Evidence getEvidenceByLocalPath(String localPath) {
        return Select.from(Evidence.class).where(Condition.prop("local_path").eq(localPath)).first();
    }

    /**
     * Starts uploading all offline evidences unless an upload is already running.
     *
     * @param c Context
     */
    public static void uploadEvidences(Context c) {
        if (evidenceOperation == null) {
            evidenceOperation = (EvidenceOperation) new EvidenceOperation().execute(c);
        } else if (evidenceOperation.getStatus() != AsyncTask.Status.RUNNING) {
            evidenceOperation = (EvidenceOperation) new EvidenceOperation().execute(c);
        }
    }

    /**
     * Upload a code evidence
     */
    private static void uploadCodeEvidence(final Evidence offlineEvidence, final Context c) {
        APIService.getInstance(c).postEvidence(offlineEvidence.getTask(), offlineEvidence.getType(), offlineEvidence.getCode(), new Callback<Evidence>() {
            @Override
            public void success(Evidence evidence, Response response) {
                // The server's copy is stored as a new row with its server fields, then the
                // offline row is deleted.
                evidence.save();
                offlineEvidence.delete();
                sending.remove(offlineEvidence.getId());
            }

            @Override
            public void failure(RetrofitError error) {
                sending.remove(offlineEvidence.getId());
            }
        });
    }

    /**
     * Upload a photo evidence
     */
    private static void uploadPhotoEvidence(final Evidence offlineEvidence, final Context c) {
        File file = new File(offlineEvidence.getLocalPath());
        // The file is sent with a generic image MIME type whatever its real format.
        TypedFile typedFile = new TypedFile("image/*", file);

        APIService.getInstance(c).postEvidence(offlineEvidence.getTask(), typedFile, offlineEvidence.getType(), offlineEvidence.getDescription(), new Callback<Evidence>() {
            @Override
            public void success(Evidence evidence, Response response) {
                // Lets getEvidenceByLocalPath still find the record after the offline row is
                // deleted.
                evidence.setLocalPath(offlineEvidence.getLocalPath()); //Keep the local file path on the saved server copy
                evidence.save();
                offlineEvidence.delete();
                sending.remove(offlineEvidence.getId());
            }

            @Override
            public void failure(RetrofitError error) {
                sending.remove(offlineEvidence.getId());
            }
        });
    }

    /**
     * @return Returns all offline evidences
     */
    private static Iterator<Evidence> getOfflineEvidences(Context c) {
        // Callers check only that a current user exists; the organization is passed to the query
        // as returned.
        String orgId = User.getCurrentUser().getOrganization();
        // Offline means no resource URI yet, limited to the current organization.
        return Select.from(Evidence.class).where(Condition.prop("resource_uri").isNull()).and(Condition.prop("organization").eq(orgId)).iterator();
    }

    /**
     * @return Returns the backend task ID
     */
    private String getTask() {
        return task;
    }

    public void setTask(String task) {
        this.task = task;
    }

    public String getUrlAuthorization() {
        return urlAuthorization;
    }

    /**
     * @return Returns the code
     */
    private String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * @return Returns the backend id
     */
    public int getServerId() {
        return serverId;
    }

    /**
     * @return Returns the description
     */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return Returns the resource_uri
     */
    public String getResourceUri() {
        return resourceUri;
    }

    /**
     * Sets the resource URI
     */
    public void setResourceUri(String resourceUri) {
        this.resourceUri = resourceUri;
    }

    /**
     * @return Returns the local file path
     */
    public String getLocalPath() {
        return localPath;
    }

    /**
     * Sets the file path
     */
    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    /**
     * @return Returns the type
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the type
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Sets the organization
     */
    public void setOrganization(String organization) {
        this.organization = organization;
    }

    /**
     * Class for async task
     */
    private static class EvidenceOperation extends AsyncTask<Context, Void, String> {
        @Override
        protected String doInBackground(Context... c) {
            Context ctx = c[0];
            if (User.getCurrentUser() != null) {
                Iterator<Evidence> offlineEvidences = Evidence.getOfflineEvidences(ctx);
                while (offlineEvidences.hasNext()) {
                    Evidence evidence = offlineEvidences.next();
                    if (!sending.add(evidence.getId())) {
                        continue;
                    }
                    // Types "0" and "1" upload the file at localPath with its description; any
                    // other type sends only the code.
                    if (evidence.getType().equals("0") || evidence.getType().equals("1")) {
                        uploadPhotoEvidence(evidence, ctx);
                    } else {
                        uploadCodeEvidence(evidence, ctx);
                    }
                }
            }
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }
}
