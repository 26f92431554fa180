/*
 * Builds a new task on one screen and sends it to the server. Picking a type, attachments or
 * materials each opens a sub-screen through startActivityForResult. Its result replaces the
 * matching field, and fillView then redraws the three summary rows. Saving checks that a type is
 * set and posts a map body. On success it walks attachmentsPaths through uploadAttachment, one
 * callback at a time. progressDialog is shared by saveTask and uploadAttachment, so it stays open
 * from the post until the post fails or the last upload ends.
 */
package com.zalrafen.driviantasks.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.activities.AttachmentsActivity;
import com.zalrafen.driviantasks.activities.TaskTypesActivity;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.attachments.Attachment;
import com.zalrafen.driviantasks.api.materials.Material;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.api.task.TaskType;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * Creates a task: a task type (required), a description, attachments and estimated materials.
 * Saving posts the task, then uploads each attachment file to it, and finishes with RESULT_OK.
 */
public class AddTaskActivity extends AppCompatActivity {

    /**
     * onActivityResult tells the three sub-screens apart by these codes, so each must be distinct.
     */
    private static final int REQUEST_TASK_TYPE_CODE = 0;
    private static final int REQUEST_ATTACHMENTS_CODE = 1;
    private static final int REQUEST_MATERIALS_CODE = 2;

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.taskTypeTextView)
    TextView taskTypeTextView;
    @BindView(R.id.descriptionEditText)
    EditText descriptionEditText;
    @BindView(R.id.attachmentsTextView)
    TextView attachmentsTextView;
    @BindView(R.id.materialsTextView)
    TextView materialsTextView;

    /**
     * This is the activity itself. It is set in onCreate before initialize, which reads it for
     * colours, listeners and dialogs.
     */
    private Context context;
    /**
     * This stays null until TaskTypesActivity returns a type, and saveTask refuses to post while
     * it is null.
     */
    private TaskType selectedTaskType;
    /**
     * Parallel lists, kept aligned by AttachmentsActivity: entry i of one matches entry i of the
     * other.
     */
    private ArrayList<Attachment> attachments = new ArrayList<>();
    /**
     * uploadAttachment counts its steps from this list, not from attachments. A path with no
     * matching Attachment still uploads, with an empty description.
     */
    private ArrayList<String> attachmentsPaths = new ArrayList<>();
    /**
     * The list is put in the request body as it stands.
     */
    private ArrayList<Material> materials = new ArrayList<>();
    /**
     * saveTask creates it. It is dismissed either in the post's failure callback or in
     * uploadAttachment once the index passes the last path.
     */
    private MaterialDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_add_task);
        // Binding must come before initialize, because initialize touches toolbar and the text
        // views.
        ButterKnife.bind(this);
        initialize();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump take part in view inflation for this screen.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    void initialize() {
        toolbar.setTitle(R.string.add_task_title);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(view -> ((AppCompatActivity) context).onBackPressed());
        toolbar.inflateMenu(R.menu.menu_add_task);
        // Every menu click is consumed by returning true, even one that is not saveAction.
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.saveAction)
                saveTask();
            return true;
        });

        // On first show this gives "-", "0" and "0".
        fillView();
    }

    private void fillView() {
        taskTypeTextView.setText(selectedTaskType != null ? selectedTaskType.getName() : "-");
        // Adding "" turns the count into a String. setText(int) would instead look it up as a
        // string resource id.
        attachmentsTextView.setText("" + attachments.size());
        materialsTextView.setText("" + materials.size());
    }

    @OnClick(R.id.taskTypeLayout)
    void taskTypeLayout() {
        startActivityForResult(new Intent(context, TaskTypesActivity.class), REQUEST_TASK_TYPE_CODE);
    }

    @OnClick(R.id.attachmentsLayout)
    void attachmentsLayout() {
        Intent intent = new Intent(context, AttachmentsActivity.class);
        // The current lists go out, so the sub-screen edits what was chosen before rather than
        // starting empty.
        intent.putExtra("attachments", attachments);
        intent.putStringArrayListExtra("attachmentsPaths", attachmentsPaths);
        startActivityForResult(intent, REQUEST_ATTACHMENTS_CODE);
    }

    @OnClick(R.id.materialsLayout)
    void materialsLayout() {
        // A taskID of 0 makes TaskMaterialsList edit the list in memory and hand it back.
        Intent intent = new Intent(context, TaskMaterialsList.class);
        intent.putExtra("taskID", 0);
        intent.putExtra("materials", materials);
        startActivityForResult(intent, REQUEST_MATERIALS_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled sub-screen, or one that returns no Intent, leaves every field as it was.
        if (resultCode != RESULT_OK || data == null)
            return;

        switch (requestCode) {
            case REQUEST_TASK_TYPE_CODE:
                selectedTaskType = (TaskType) data.getSerializableExtra("selectedTaskType");
                break;
            case REQUEST_ATTACHMENTS_CODE:
                attachments = (ArrayList<Attachment>) data.getSerializableExtra("attachments");
                attachmentsPaths = data.getStringArrayListExtra("attachmentsPaths");
                break;
            case REQUEST_MATERIALS_CODE:
                materials = (ArrayList<Material>) data.getSerializableExtra("materials");
                break;
        }
        // The counts are redrawn after any accepted result, whichever request it answers.
        fillView();
    }

    private void saveTask() {
        // Nothing is sent without a type. The user only sees a dialog and stays on the screen.
        if (selectedTaskType == null) {
            new MaterialDialog.Builder(context).title(R.string.add_task_title)
                    .content(R.string.task_type_required)
                    .positiveText(R.string.ok)
                    .show();
            return;
        }

        // The estimated materials go as the Material objects themselves (id, name, code and the
        // amounts), the same shape postTaskMaterials sends for one material.
        Map<String, Object> body = new HashMap<>();
        // The type is sent as its resource URI, not as an id.
        body.put("type", selectedTaskType.getResourceUri());
        // An empty field is sent as an empty string.
        body.put("description", descriptionEditText.getText().toString());
        body.put("materials", materials);

        progressDialog = Utils.createProgressDialog(context);
        APIService.getInstance(context).postTask(body, new Callback<Task>() {
            @Override
            public void success(Task task, Response response) {
                // Uploads begin at index 0 and target the server id of the task just created.
                uploadAttachment(task.getServerId(), 0);
            }

            @Override
            public void failure(RetrofitError error) {
                // Nothing has been created, so the screen stays open and saving can be tried
                // again.
                Utils.dismissProgressDialog(progressDialog);
                Utils.showNetworkErrorModeDialog(context);
            }
        });
    }

    /**
     * Uploads the attachments one after the other, starting at index. The task already exists by
     * now, so a failed upload is logged and the next one goes on. After the last one the screen
     * finishes with RESULT_OK.
     */
    private void uploadAttachment(int taskId, int index) {
        // If there are no paths, the first call with index 0 lands here and finishes at once.
        if (index >= attachmentsPaths.size()) {
            Utils.dismissProgressDialog(progressDialog);
            setResult(RESULT_OK);
            finish();
            return;
        }

        String path = attachmentsPaths.get(index);
        // The MIME type is guessed from the file name's extension. For example, "photo.jpg" gives
        // "image/jpeg", and an extension it does not know falls back to application/octet-stream.
        String mimeType = URLConnection.guessContentTypeFromName(path);
        TypedFile typedFile = new TypedFile(mimeType != null ? mimeType : "application/octet-stream", new File(path));
        // The description comes from the Attachment at the same index. It is an empty string if
        // that entry is missing or has no description.
        String description = index < attachments.size() && attachments.get(index).getDescription() != null ? attachments.get(index).getDescription() : "";

        // The next upload starts only inside this callback, so files go one at a time and in list
        // order.
        APIService.getInstance(context).postTaskAttachment(taskId, typedFile, description, new Callback<Attachment>() {
            @Override
            public void success(Attachment attachment, Response response) {
                uploadAttachment(taskId, index + 1);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e("AddTask", "Attachment upload failed: " + path);
                // A failure still advances the index, so the screen can finish even if every
                // upload fails.
                uploadAttachment(taskId, index + 1);
            }
        });
    }
}
