/*
 * Shows a task's attachments as a list. initialize reads the task id and makes a single server
 * request. Whether it succeeds or fails, createListView builds an adapter over attachmentsList and
 * toggles the empty view. The click listener reads the same attachmentsList field by position, so
 * clicks resolve to the rows on screen. The nested adapter and ViewHolder draw each row, choosing
 * the shown text and an icon.
 */
package com.zalrafen.driviantasks.tasks;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.attachments.Attachment;
import com.zalrafen.driviantasks.api.attachments.AttachmentsListResponse;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Lists the attachments of the task whose server id comes in the "taskID" extra. Tapping one opens
 * its file URL in whatever app views it.
 */
public class TaskAttachmentsList extends AppCompatActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.listView)
    ListView listView;
    @BindView(R.id.emptyView)
    TextView emptyView;

    /**
     * context is set in onCreate before initialize, which needs it for colours, the dialog and the
     * adapter.
     */
    private Context context;
    /**
     * A missing "taskID" extra leaves this at 0, and that 0 is sent as the id.
     */
    private int taskId;
    /**
     * It starts empty, so a failed request still shows the empty view.
     */
    private List<Attachment> attachmentsList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_attachments_list);
        ButterKnife.bind(this);
        context = this;
        initialize();
    }

    void initialize() {
        toolbar.setTitle(R.string.attachments);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(view -> ((AppCompatActivity) context).onBackPressed());

        // The id has to be read before getTaskAttachments, which sends it.
        taskId = getIntent().getIntExtra("taskID", 0);

        getTaskAttachments();
    }

    private void getTaskAttachments() {
        // The dialog is local to this request and is dismissed in both callbacks.
        MaterialDialog progressDialog = Utils.createProgressDialog(context);
        APIService.getInstance(context).getTaskAttachments(taskId, new Callback<AttachmentsListResponse>() {
            @Override
            public void success(AttachmentsListResponse attachmentsListResponse, Response response) {
                // The server's results replace the list. The adapter built next wraps this new
                // list.
                attachmentsList = attachmentsListResponse.getResults();
                createListView();
                Utils.dismissProgressDialog(progressDialog);
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure the list is left as it was, empty on first load, so the empty view
                // sits behind the error dialog.
                createListView();
                Utils.dismissProgressDialog(progressDialog);
                Utils.showNetworkErrorModeDialog(context);
            }
        });
    }

    private void createListView() {
        // The empty text shows only when there are no attachments.
        emptyView.setVisibility(attachmentsList.size() == 0 ? View.VISIBLE : View.GONE);
        listView.setAdapter(new AttachmentsArrayAdapter(context, attachmentsList));
        // Because the adapter was built over this same list, position indexes it directly.
        listView.setOnItemClickListener((parent, view, position, id) -> openAttachment(attachmentsList.get(position)));
    }

    private void openAttachment(Attachment attachment) {
        // An attachment without a usable file value is ignored when tapped.
        if (!Utils.isValidString(attachment.getFile()))
            return;

        // The file value is parsed as a URI. ACTION_VIEW lets the system pick an app that can open
        // it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(attachment.getFile()));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app on the device can open this file.
            e.printStackTrace();
        }
    }

    /**
     * Uses the same row layout as AttachmentsActivity: the description if it is set, else the
     * original name, and an icon chosen by the file extension.
     */
    class AttachmentsArrayAdapter extends ArrayAdapter<Attachment> {

        /**
         * Row views are inflated with this context.
         */
        private final Context context;

        AttachmentsArrayAdapter(Context context, List<Attachment> values) {
            super(context, R.layout.adapter_attachments_list, values);
            this.context = context;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            ViewHolder holder;
            Attachment attachment = getItem(position);

            // A view is inflated and its holder made only when there is none to recycle. A
            // recycled view brings back its holder from the tag, which skips repeated lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // If no layout inflater service is returned, this throws instead of inflating.
                convertView = Objects.requireNonNull(inflater).inflate(R.layout.adapter_attachments_list, parent, false);
                holder.attachmentName = convertView.findViewById(R.id.attachmentName);
                holder.attachmentImage = convertView.findViewById(R.id.attachmentImage);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Objects.requireNonNull(attachment);
            if (Utils.isValidString(attachment.getDescription())) {
                holder.attachmentName.setText(attachment.getDescription());
            } else {
                holder.attachmentName.setText(attachment.getOriginalName());
            }

            // Lower-casing makes "SCAN.PDF" match ".pdf". A null name becomes "", which gets the
            // generic icon.
            String name = attachment.getName() != null ? attachment.getName().toLowerCase() : "";
            if (name.endsWith(".pdf")) {
                holder.attachmentImage.setImageResource(R.drawable.attachment_pdf_placeholder);
            } else if (name.endsWith(".png") || name.endsWith(".jpeg") || name.endsWith(".jpg") || name.endsWith(".bmp")) {
                holder.attachmentImage.setImageResource(R.drawable.attchment_image_placeholder);
            } else {
                holder.attachmentImage.setImageResource(R.drawable.attachment_placeholder);
            }

            return convertView;
        }
    }

    /**
     * Holds a row's two views after the first lookup in getView.
     */
    static class ViewHolder {
        private TextView attachmentName;
        private CircleImageView attachmentImage;
    }
}
