package com.zalrafen.driviantasks.api.task;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.user.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A change to a task's fields that could not be PATCHed, stored until it can be sent again. While
 * one exists for a task, the local copy of the task is not overwritten by the server's.
 */
public class UpdateTaskRequest extends SugarRecord implements Serializable {

    /**
     * True from the start of an upload run until its last request has been answered.
     */
    private static volatile boolean uploading;

    /**
     * The organization resource URI of the user who made the change.
     */
    private String organization;

    /**
     * The task's server id (column task_id).
     */
    private int taskId;

    /**
     * The PATCH body as a JSON object.
     */
    private String body;

    /**
     * Default constructor for ORM
     */
    public UpdateTaskRequest() {
    }

    /**
     * @param taskId The task's server id
     * @param body The PATCH body
     */
    public UpdateTaskRequest(int taskId, Map<String, Object> body) {
        User user = User.getCurrentUser();
        this.organization = user != null ? user.getOrganization() : null;
        this.taskId = taskId;
        this.body = new Gson().toJson(body);
    }

    /**
     * Starts sending the stored task changes of the current user's organization, oldest first,
     * unless an upload is already running. Each is deleted once the server accepts it; the run
     * stops at the first failure, so the order is kept for the next run.
     *
     * @param c Context
     */
    public static void uploadUpdateTaskRequests(Context c) {
        if (!uploading) {
            uploading = true;
            new UpdateTaskRequestOperation().execute(c);
        }
    }

    private static void uploadUpdateTaskRequest(final Context c, final List<UpdateTaskRequest> requests, final int index) {
        if (index >= requests.size()) {
            uploading = false;
            return;
        }
        final UpdateTaskRequest request = requests.get(index);
        try {
            APIService.getInstance(c).patchTask(request.getTaskId(), request.getBody(), new Callback<Task>() {
                @Override
                public void success(Task task, Response response) {
                    request.delete();
                    uploadUpdateTaskRequest(c, requests, index + 1);
                }

                @Override
                public void failure(RetrofitError error) {
                    if (error.getResponse() != null
                            && (error.getResponse().getStatus() == 400 || error.getResponse().getStatus() == 404)) {
                        request.delete();
                        uploadUpdateTaskRequest(c, requests, index + 1);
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

    public int getTaskId() {
        return taskId;
    }

    /**
     * @return Returns the PATCH body
     */
    public Map<String, Object> getBody() {
        Map<String, Object> map = new Gson().fromJson(body, new TypeToken<HashMap<String, Object>>() {
        }.getType());
        return map != null ? map : new HashMap<String, Object>();
    }

    /**
     * Class for async task
     */
    private static class UpdateTaskRequestOperation extends AsyncTask<Context, Void, String> {
        @Override
        protected String doInBackground(Context... c) {
            Context ctx = c[0];
            List<UpdateTaskRequest> requests = new ArrayList<>();
            try {
                User user = User.getCurrentUser();
                if (user != null && user.getOrganization() != null) {
                    requests = Select.from(UpdateTaskRequest.class)
                            .where(Condition.prop("organization").eq(user.getOrganization()))
                            .orderBy("id").list();
                }
            } catch (RuntimeException e) {
                uploading = false;
                throw e;
            }
            uploadUpdateTaskRequest(ctx, requests, 0);
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }
}
