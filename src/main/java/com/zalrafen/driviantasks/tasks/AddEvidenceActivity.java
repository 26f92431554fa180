/*
 * onCreate binds the views and calls initialize, which wires the toolbar and loads the photo
 * preview. The save action calls saveEvidence, which posts the photo and description as a
 * multipart request. Both callbacks store an Evidence locally, lower the task's count of photos
 * left and return the photo's absolute path as "localPath". On success the stored record is the
 * server's answer with the local path added. On failure it is built from the screen's own values.
 */
package com.zalrafen.driviantasks.tasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.Picasso;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.evidence.Evidence;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.api.user.User;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * Shows the photo taken for a task (the "path" extra) with a description field. Saving uploads it
 * as a photo evidence (type "0") of the task whose resource URI is in the "task" extra. If the
 * upload fails the evidence is kept locally for a later upload. Either way the task's count of
 * photos left goes down by one and the screen finishes with RESULT_OK.
 */
public class AddEvidenceActivity extends AppCompatActivity {

    /**
     * ButterKnife fills these package-private fields in onCreate, after setContentView has
     * inflated the layout.
     */
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.photoImageView)
    ImageView photoImageView;
    @BindView(R.id.descriptionEditText)
    EditText descriptionEditText;

    /**
     * Kept so lambdas and the anonymous callbacks can reach the activity, since `this` inside a
     * callback is the callback.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before initialize, which uses it for the toolbar colour and the back action.
        context = this;
        setContentView(R.layout.activity_add_evidence);
        ButterKnife.bind(this);
        initialize();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context sends this screen's view inflation through ViewPump.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    void initialize() {
        toolbar.setTitle(R.string.add_photo_evidence);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(view -> ((AppCompatActivity) context).onBackPressed());
        // Only saveAction does anything; every other menu item is consumed by returning true and
        // ignored.
        toolbar.inflateMenu(R.menu.menu_add_task);
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.saveAction)
                saveEvidence();
            return true;
        });

        // With no "path" extra the preview stays empty.
        String path = getIntent().getStringExtra("path");
        if (path != null) {
            Uri photoUri = Uri.fromFile(new File(path));
            Picasso.get()
                    .load(photoUri)
                    .placeholder(R.drawable.ic_loading_evidence)
                    .into(photoImageView);
        }
    }

    private void saveEvidence() {
        // The extras are read again at save time rather than kept from initialize.
        File photo = new File(getIntent().getStringExtra("path"));
        String description = descriptionEditText.getText().toString();
        TypedFile typedFile = new TypedFile("image/*", photo);
        String task = getIntent().getStringExtra("task");
        MaterialDialog progressDialog = Utils.createProgressDialog(this);
        // The progress dialog opened just before is dismissed in both callbacks before the screen
        // finishes.
        APIService.getInstance(context).postEvidence(task, typedFile, "0", description, new Callback<Evidence>() {
            @Override
            public void success(Evidence resEvidence, Response response) {
                // The server's answer does not include the local file, so its path is set before
                // the record is stored.
                resEvidence.setLocalPath(photo.getAbsolutePath());
                resEvidence.save();
                Utils.dismissProgressDialog(progressDialog);
                // The task is looked up in local storage by its resource URI, and the lowered
                // count is saved there.
                Task resTask = Task.getTaskByResourceUri(task);
                resTask.decrementLeftPhotosEvidences();
                resTask.save();
                Intent intent = new Intent();
                intent.putExtra("localPath", resEvidence.getLocalPath());
                setResult(Activity.RESULT_OK, intent);
                finish();
            }

            @Override
            public void failure(RetrofitError error) {
                // Upload failed: keep the evidence locally so it can be sent later
                Evidence evidence = new Evidence();
                evidence.setTask(task);
                evidence.setType("0");
                evidence.setLocalPath(photo.getAbsolutePath());
                evidence.setDescription(description);
                evidence.setOrganization(User.getCurrentUser().getOrganization());
                evidence.save();
                Task resTask = Task.getTaskByResourceUri(task);
                resTask.decrementLeftPhotosEvidences();
                resTask.save();
                Log.e("LeftPhotos: ", resTask.getLeftPhotosEvidences() + "");
                Utils.dismissProgressDialog(progressDialog);
                Intent intent = new Intent();
                intent.putExtra("localPath", evidence.getLocalPath());
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
    }
}
