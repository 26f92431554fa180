/*
 * Shows one stored evidence record, with its local photo and description, and lets the user delete
 * it. The record is found from intent extras: by server resource URI when one is given, otherwise
 * by local file path. If none is found, the screen closes. Deleting calls the server, and whether
 * the call succeeds or fails, the task's evidence of that type is updated, the record is removed
 * locally and the uri and type are returned as an OK result. On failure, evidence that has a
 * server id is also saved as a DeleteEvidence for a later delete.
 */
package com.zalrafen.driviantasks.tasks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.evidence.DeleteEvidence;
import com.zalrafen.driviantasks.api.evidence.Evidence;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.api.user.User;
import com.squareup.picasso.Picasso;

import java.io.File;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ViewEvidenceActivity extends AppCompatActivity {

    private Context context;
    /**
     * Server id of the owning task, from the extra with a default of 0. It is used to update the
     * task after a delete.
     */
    private int taskServerId;
    /**
     * Set in fillView; if it is still null there, the screen closes.
     */
    private Evidence currentEvidence;

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.photoContainer)
    ImageView photoContainer;
    @BindView(R.id.descriptionView)
    TextView descriptionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_view_evidence);
        ButterKnife.bind(this);
        initialize();
    }

    void initialize() {
        toolbar.setTitle(getResources().getString(R.string.view_evidence));
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(view -> ((AppCompatActivity) context).onBackPressed());
        toolbar.inflateMenu(R.menu.menu_view_evidence);
        toolbar.setOnMenuItemClickListener(menuItem -> {
            if (menuItem.getItemId() == R.id.action_delete_evidence) {
                actionDeleteEvidence();
            }
            return true;
        });

        // Runs after the toolbar is set up; if it finishes the activity, the menu is never used.
        fillView();
    }

    private void actionDeleteEvidence() {
        // No progress dialog is shown; the screen stays open until a callback finishes it.
        APIService.getInstance(this).deleteEvidence(currentEvidence.getServerId(), new Callback<String>() {
            @Override
            public void success(String responseLocation, Response response) {
                Task.updateDeletedEvidence(taskServerId, currentEvidence.getType());
                Intent intent = new Intent();
                // The result carries the resource uri and type of the deleted evidence.
                intent.putExtra("uri", currentEvidence.getResourceUri());
                intent.putExtra("type", currentEvidence.getType());
                setResult(RESULT_OK, intent);
                currentEvidence.delete();
                ViewEvidenceActivity.this.finish();
            }

            @Override
            public void failure(RetrofitError error) {
                Task.updateDeletedEvidence(taskServerId, currentEvidence.getType());
                // evidence known to the server is stored for a later delete
                if (currentEvidence.getServerId() != 0) {
                    DeleteEvidence deleteEvidence = new DeleteEvidence();
                    deleteEvidence.setServerId(currentEvidence.getServerId());
                    // The saved entry pairs the server id with the current user's organization.
                    deleteEvidence.setOrganization(User.getCurrentUser().getOrganization());
                    deleteEvidence.save();
                }
                Intent intent = new Intent();
                intent.putExtra("uri", currentEvidence.getResourceUri());
                intent.putExtra("type", currentEvidence.getType());
                setResult(RESULT_OK, intent);
                currentEvidence.delete();
                ViewEvidenceActivity.this.finish();
            }
        });
    }

    private void fillView() {
        String currentUri = getIntent().getStringExtra("uri");
        String currentLocalPath = getIntent().getStringExtra("localPath");
        taskServerId = getIntent().getIntExtra("taskServerId", 0);
        // An empty URI string is treated the same as a missing one.
        if (currentUri == null || currentUri.length() == 0) {
            // we try to get evidence by local uri - retrieve the evidence from db
            if (currentLocalPath != null) {
                currentEvidence = Evidence.getEvidenceByLocalPath(currentLocalPath);
            }
        } else {
            // we try to get evidence by backend uri - retrieve the evidence from db
            currentEvidence = Evidence.getEvidenceByResourceURI(currentUri);
        }
        // With no stored evidence there is nothing to show or delete, so the screen closes.
        if (currentEvidence == null) {
            finish();
            return;
        }

        // display the local file if a path was given
        if (currentLocalPath != null) {
            // The image comes only from the local path, so evidence found by URI without a path
            // shows no photo.
            Uri myUri = Uri.fromFile(new File(currentLocalPath));
            Picasso.get()
                    .load(myUri)
                    .placeholder(R.drawable.ic_loading_evidence)
                    .into(photoContainer);
        }
        // The description is shown only when Utils.isValidString accepts it; otherwise the view
        // keeps its layout text.
        if (Utils.isValidString(currentEvidence.getDescription())) {
            descriptionView.setText(currentEvidence.getDescription());
        }
    }

}
