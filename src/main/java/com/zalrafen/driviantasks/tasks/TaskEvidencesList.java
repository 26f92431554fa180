/*
 * Lists the evidences of one task from the local database and lets the user view, add or delete
 * them. initialize reads the task id from the intent, loads the task's evidences and builds the
 * list. Returning from AddTaskEvidenceActivity triggers a background task refresh and rebuilds the
 * list from the local data. Each row shows a type label and a thumbnail or icon; tapping a
 * photo-type row opens it in an image viewer, and the row's more button opens a popup whose delete
 * action goes through actionDeleteEvidence. Every reload goes through createListView, which
 * replaces the adapter and the item click listener.
 */
package com.zalrafen.driviantasks.tasks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Silences null-check warnings for the activity, including on the extras bundle and on the result
 * of getCurrentUser.
 */
@SuppressWarnings("ConstantConditions")
public class TaskEvidencesList extends AppCompatActivity {
    @BindView(R.id.swipeContainer)
    SwipeRefreshLayout swipeContainer;
    @BindView(R.id.listView)
    ListView listView;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.emptyView)
    TextView emptyView;

    private Context context;
    private List<Evidence> evidencesList;
    /**
     * Local task id from the intent; it identifies the task in every lookup and in the server
     * calls.
     */
    private int taskId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_evidences_list);

        ButterKnife.bind(this);

        context = this;
        initialize();
    }

    void initialize() {
        toolbar.setTitle(R.string.task_evidences);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);

        toolbar.setNavigationOnClickListener(view -> ((AppCompatActivity)context).onBackPressed());

        Bundle extras = getIntent().getExtras();
        // Bundle.getInt yields 0 when the taskID extra is absent.
        taskId = extras.getInt("taskID");

        // Utils.initDB runs before the first Task lookup further down in this method.
        Utils.initDB(this);

        toolbar.inflateMenu(R.menu.menu_expense_list);
        toolbar.setOnMenuItemClickListener(item -> {
            //noinspection SimplifiableIfStatement
            if (item.getItemId() == R.id.actionAdd) {
                Intent intent = new Intent(this, AddTaskEvidenceActivity.class);
                intent.putExtra("taskID", taskId);
                // Request code 0; onActivityResult ignores the request and result codes and always
                // reloads.
                startActivityForResult(intent, 0);
            }
            return true;
        });

        swipeContainer.setColorSchemeResources(R.color.colorPrimary);
        // Pull-to-refresh is turned off; the container only supplies its color scheme.
        swipeContainer.setEnabled(false);
        // requireNonNull throws if no local task has this id.
        evidencesList = Objects.requireNonNull(Task.getTaskByID(taskId)).getTaskEvidences();
        emptyView.setText(getResources().getString(R.string.no_evidences_to_show));
        createListView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Map<String, String> args = new HashMap<>();
        args.put("fields", Task.getFields());
        APIService api = APIService.getInstance(getBaseContext());
        // The task fetch is asynchronous, so the reload below reads the local data as it is at
        // this moment. The saved result appears only after a later reload, and failures are
        // ignored.
        api.getTask("" + taskId, args, new Callback<Task>() {
            @Override
            public void success(Task task, Response response) {
                Task.saveTask(task, getBaseContext(), User.getCurrentUser().getOrganization());
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });

        evidencesList = Objects.requireNonNull(Task.getTaskByID(taskId)).getTaskEvidences();
        createListView();
    }

    private void createListView() {
        EvidenceArrayAdapter adapter = new EvidenceArrayAdapter(this, evidencesList);
        if (evidencesList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        listView.setAdapter(adapter);

        // Only types "0" and "1" respond to a tap; any other type falls through the switch and
        // does nothing.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Evidence evidence = evidencesList.get(position);
            switch (evidence.getType()) {
                case "0":
                case "1":
                    // Installs a VM policy built with no detections, replacing the policy
                    // currently set for the process.
                    StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                    StrictMode.setVmPolicy(builder.build());

                    // As in the row, a non-empty local path is used before the remote URL.
                    Uri uri;
                    if (evidence.getLocalPath() != null && evidence.getLocalPath().length() > 0) {
                        File file = new File(evidence.getLocalPath());
                        // The authority string must match the FileProvider declared in the app
                        // manifest, or getUriForFile throws.
                        uri = FileProvider.getUriForFile(context, "com.zalrafen.driviantasks.fileprovider", file);
                    } else {
                        uri = Uri.parse(evidence.getUrlAuthorization());
                    }

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uri, "image/*");
                    // The viewer app receives read and write permission on the content URI.
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivity(intent);
                    break;
            }
        });
    }

    static class ViewHolder {
        private TextView evidenceType;
        private CircleImageView evidenceImage;
    }

    /**
     * The popup opens at the end edge of the anchor view, and only its delete entry has an action.
     */
    private void showPopup(View anchor, final Evidence evidence) {
        PopupMenu popup = new PopupMenu(context, anchor, Gravity.END);
        popup.setOnMenuItemClickListener(item -> {
            //noinspection SimplifiableIfStatement
            if (item.getItemId() == R.id.moreDelete) {
                actionDeleteEvidence(evidence);
            }
            return true;
        });
        popup.inflate(R.menu.evidences_popup_more);
        popup.show();
    }

    /**
     * Both outcomes update the task for the deleted type, remove the local record and rebuild the
     * list. On failure a DeleteEvidence row holding the server id and the user's organization is
     * also saved.
     */
    private void actionDeleteEvidence(final Evidence currentEvidence) {
        APIService api = APIService.getInstance(context);
        api.deleteEvidence(currentEvidence.getServerId(), new Callback<String>() {
            @Override
            public void success(String s, Response response) {
                Task.updateDeletedEvidence(taskId, currentEvidence.getType());
                currentEvidence.delete();
                evidencesList = Objects.requireNonNull(Task.getTaskByID(taskId)).getTaskEvidences();
                createListView();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Task.updateDeletedEvidence(taskId, currentEvidence.getType());
                DeleteEvidence deleteEvidence = new DeleteEvidence();
                deleteEvidence.setServerId(currentEvidence.getServerId());
                deleteEvidence.setOrganization(User.getCurrentUser().getOrganization());
                deleteEvidence.save();
                currentEvidence.delete();
                evidencesList = Objects.requireNonNull(Task.getTaskByID(taskId)).getTaskEvidences();
                createListView();
            }
        });
    }

    class EvidenceArrayAdapter extends ArrayAdapter<Evidence> {
        private final Context context;

        EvidenceArrayAdapter(Context context, List<Evidence> values) {
            super(context, R.layout.adapter_evidences_list, values);
            this.context = context;
        }

        @SuppressWarnings("ConvertToStringSwitch")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView;
        	ViewHolder viewHolder;
        	final Evidence	currentEvidence = getItem(position);
        	
        	if( convertView == null ){
        		viewHolder = new ViewHolder();
	            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            rowView = inflater.inflate(R.layout.adapter_evidences_list, parent, false);

                viewHolder.evidenceType = rowView.findViewById(R.id.evidenceType);
                viewHolder.evidenceImage = rowView.findViewById(R.id.evidenceImage);

                rowView.setTag(viewHolder);
        	}
        	else{
        		rowView = convertView;
        		viewHolder = (ViewHolder) rowView.getTag();
        	}

            // The type string is parsed and used as an index into the evidence type array, e.g.
            // "2" selects the third label. A non-numeric type throws NumberFormatException.
            viewHolder.evidenceType.setText(getResources().getStringArray(R.array.evidence_type_array)[Integer.parseInt(currentEvidence.getType())]);

            switch (currentEvidence.getType()) {
                case "0":
                case "1":
                    // A non-empty local file is preferred over the remote URL. The image is
                    // resized to the view's layout width and height and then center-cropped.
                    if (currentEvidence.getLocalPath() != null && currentEvidence.getLocalPath().length() > 0) {
                        Uri uri = Uri.fromFile(new File(currentEvidence.getLocalPath()));

                        Picasso picasso = Picasso.get();
                        picasso.load(uri).placeholder(R.drawable.ic_loading_evidence)
                                .resize(viewHolder.evidenceImage.getLayoutParams().width,
                                        viewHolder.evidenceImage.getLayoutParams().height)
                                .centerCrop().into(viewHolder.evidenceImage);
                    } else if (currentEvidence.getUrlAuthorization() != null) {
                        Picasso picasso = Picasso.get();
                        picasso.load(currentEvidence.getUrlAuthorization()).placeholder(R.drawable.ic_loading_evidence)
                                .resize(viewHolder.evidenceImage.getLayoutParams().width,
                                        viewHolder.evidenceImage.getLayoutParams().height)
                                .centerCrop().into(viewHolder.evidenceImage);
                    }
                    break;
                // Types "2" to "4" show fixed icons for barcode, QR code and marker evidence.
                case "2":
                    viewHolder.evidenceImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_barcode_evidence_check));
                    break;
                case "3":
                    viewHolder.evidenceImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_qrcode_evidence_check));
                    break;
                case "4":
                    viewHolder.evidenceImage.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_marker_evidence_check));
                    break;
            }

            // The more button is looked up on every bind and rebinds its listener, so the popup
            // always targets the evidence this row currently shows.
            LinearLayout moreButtonLayout = rowView.findViewById(R.id.moreButtonLayout);
            LinearLayout anchorLayout = rowView.findViewById(R.id.anchorLayout);

            moreButtonLayout.setOnClickListener(v -> showPopup(anchorLayout, currentEvidence));

            return rowView;
        }
    }
}
