package com.zalrafen.driviantasks.api.task;

import android.content.Context;
import android.os.AsyncTask;

import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.forms.Form;
import com.zalrafen.driviantasks.api.forms.FormBody;
import com.zalrafen.driviantasks.api.forms.Item;
import com.zalrafen.driviantasks.api.user.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A task's checklist answers that could not be sent. Only the task is kept: the answers are the
 * task's stored items, which are sent as they are when the request is replayed.
 */
public class FormRequest extends SugarRecord implements Serializable {

    /**
     * True from the start of an upload run until its last request has been answered.
     */
    private static volatile boolean uploading;

    /**
     * The organization resource URI of the user who answered.
     */
    private String organization;

    /**
     * The task's server id.
     */
    private int taskId;

    /**
     * Default constructor for ORM
     */
    public FormRequest() {
    }

    /**
     * @param taskId The task's server id
     */
    public FormRequest(int taskId) {
        User user = User.getCurrentUser();
        this.organization = user != null ? user.getOrganization() : null;
        this.taskId = taskId;
    }

    /**
     * Starts sending the stored answers of the current user's organization, oldest first, unless
     * an upload is already running. On success the form's valid and invalid counts are taken from
     * the server and the request is deleted; the run stops at the first failure.
     *
     * @param c Context
     */
    public static void uploadFormRequests(Context c) {
        if (!uploading) {
            uploading = true;
            new FormRequestOperation().execute(c);
        }
    }

    private static void uploadFormRequest(final Context c, final List<FormRequest> requests, final int index) {
        if (index >= requests.size()) {
            uploading = false;
            return;
        }
        final FormRequest request = requests.get(index);
        try {
            Task task = Task.getTaskByID(request.getTaskId());
            // A task or form that is no longer stored has nothing left to send.
            if (task == null || task.getForm() == null) {
                request.delete();
                uploadFormRequest(c, requests, index + 1);
                return;
            }
            List<Item> items = Select.from(Item.class)
                    .where(Condition.prop("task_resource_uri").eq(task.getResourceUri())).list();
            APIService.getInstanceNulls(c).patchForm("" + task.getForm().getServerId(), new FormBody(items), new Callback<Form>() {
                @Override
                public void success(Form form, Response response) {
                    Task storedTask = Task.getTaskByID(request.getTaskId());
                    if (storedTask != null && storedTask.getForm() != null && form != null) {
                        Form taskForm = storedTask.getForm();
                        taskForm.setValidItems(form.getValidItems());
                        taskForm.setInvalidItems(form.getInvalidItems());
                        taskForm.save();
                    }
                    request.delete();
                    uploadFormRequest(c, requests, index + 1);
                }

                @Override
                public void failure(RetrofitError error) {
                    if (error.getResponse() != null
                            && (error.getResponse().getStatus() == 400 || error.getResponse().getStatus() == 404)) {
                        request.delete();
                        uploadFormRequest(c, requests, index + 1);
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
     * Class for async task
     */
    private static class FormRequestOperation extends AsyncTask<Context, Void, String> {
        @Override
        protected String doInBackground(Context... c) {
            Context ctx = c[0];
            List<FormRequest> requests = new ArrayList<>();
            try {
                User user = User.getCurrentUser();
                if (user != null && user.getOrganization() != null) {
                    requests = Select.from(FormRequest.class)
                            .where(Condition.prop("organization").eq(user.getOrganization()))
                            .orderBy("id").list();
                }
            } catch (RuntimeException e) {
                uploading = false;
                throw e;
            }
            uploadFormRequest(ctx, requests, 0);
            return "Executed";
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }
}
