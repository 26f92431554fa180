/*
 * Lets the user review, add and remove file attachments and hands the edited lists back to the
 * caller. Two parallel lists arrive in the launching intent and are kept aligned by index:
 * Attachment objects for display and the matching file paths. Adding goes through a read-storage
 * permission check, then a single-file picker whose result is size-checked before both lists grow.
 * Tapping a row offers a popup that removes the entry from both lists. Saving returns the lists
 * with RESULT_OK, and saved instance state carries them across recreation.
 */
package com.zalrafen.driviantasks.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.attachments.Attachment;

import de.hdodenhof.circleimageview.CircleImageView;

import droidninja.filepicker.FilePickerBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class AttachmentsActivity extends AppCompatActivity {

    /**
     * The two request codes differ so that permission results and picker results can be told
     * apart.
     */
    private static final int REQUEST_READ_STORAGE_PERMISSION_CODE = 0;
    private final int REQUEST_TASK_ATTACHMENT_CODE = 1;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.listView)
    ListView listView;
    private Context context;
    /**
     * Entry i here is the path of attachment i in attachmentsList; every add and every removal
     * touches both lists.
     */
    private ArrayList<String> attachmentsPaths;
    private ArrayList<Attachment> attachmentsList;
    private AttachmentsArrayAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attachments);
        ButterKnife.bind(this);
        context = this;
        initialize(savedInstanceState);
    }

    /**
     * A recreated screen takes the lists as they were edited, not the caller's originals.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("attachments", attachmentsList);
        outState.putStringArrayList("attachmentsPaths", attachmentsPaths);
    }

    void initialize(Bundle savedInstanceState) {
        toolbar.setTitle(R.string.attachments);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        // Back leaves without calling setResult, so the caller receives RESULT_CANCELED and none
        // of the edits.
        toolbar.setNavigationOnClickListener(v -> ((AppCompatActivity) context).onBackPressed());

        toolbar.inflateMenu(R.menu.menu_attachments);
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.actionAdd) {
                if (hasReadStoragePermission()) {
                    pickFile();
                }
            }
            return true;
        });

        // Saved state takes precedence over the intent, so additions and removals made before
        // recreation are kept.
        Bundle lists = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        attachmentsList = (ArrayList<Attachment>)lists.getSerializable("attachments");
        attachmentsPaths = lists.getStringArrayList("attachmentsPaths");

        createListView();
    }

    @OnClick(R.id.rightButton)
    void saveButton() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("attachments", attachmentsList);
        resultIntent.putStringArrayListExtra("attachmentsPaths", attachmentsPaths);
        // The caller gets both lists back under the same keys it supplied.
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private void createListView() {
        // After every change a fresh adapter is set over the same list to redraw it.
        adapter = new AttachmentsArrayAdapter(this, attachmentsList);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            PopupMenu popup = new PopupMenu(context, view);
            popup.getMenuInflater().inflate(R.menu.menu_list_attachments, popup.getMenu());
            // Whatever popup item is chosen removes the entry. The same position is removed from
            // both lists to keep them aligned.
            popup.setOnMenuItemClickListener(item -> {
                attachmentsList.remove(position);
                attachmentsPaths.remove(position);
                createListView();
                return true;
            });
            popup.show();
        });
    }

    private void pickFile() {

        String imagesExtensions[] = {".jpeg", ".jpg", ".png", ".bmp", ".tiff", ".gif"};
        String documentsExtensions[] = {".ppt", ".pptx", ".xls", ".xlsx", ".doc", ".docx", ".dot", ".dotx", ".csv", ".txt"};

        // At most one file may be picked, from the document and image extensions above; the
        // picker's own document filter is turned off.
        FilePickerBuilder.getInstance()
                .setMaxCount(1)
                .setActivityTheme(R.style.LibAppTheme)
                .enableDocSupport(false)
                .addFileSupport(getResources().getString(R.string.documents), documentsExtensions)
                .addFileSupport(getResources().getString(R.string.images), imagesExtensions)
                .pickFile(this, REQUEST_TASK_ATTACHMENT_CODE);
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it either shows the
     * explanation dialog or asks for the permission, and returns false. A grant then continues to
     * pickFile through onRequestPermissionsResult.
     */
    private boolean hasReadStoragePermission() {

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {

                showStorageDeniedDialog();
            }
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_READ_STORAGE_PERMISSION_CODE);
            }

            return false;
        }

        return true;
    }

    private void showStorageDeniedDialog() {

        new MaterialDialog.Builder(this)
                .title(R.string.storage_not_enabled_title)
                .content(R.string.storage_not_enabled_description)
                .positiveText(R.string.ok)
                .theme(Theme.LIGHT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == REQUEST_READ_STORAGE_PERMISSION_CODE) {
            // An empty result, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickFile();
            }
            else {
                showStorageDeniedDialog();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ((requestCode == REQUEST_TASK_ATTACHMENT_CODE) && (resultCode == RESULT_OK)) {

            File file = new File(data.getStringArrayListExtra("SELECTED_DOCS").get(0));
            // Integer division to KB: 10,239,999 bytes gives 9999 and is accepted, while
            // 10,240,000 bytes gives 10000 and is refused.
            String fileSize = String.valueOf(file.length() / 1024);

            // Only files under 10000 KB are accepted
            if ((Integer.parseInt(fileSize) < 10000)) {
                attachmentsPaths.addAll(data.getStringArrayListExtra("SELECTED_DOCS"));
                Attachment attachment = new Attachment();

                // The newly added path is the last entry. The name is the text after its last '/',
                // or the whole path when there is no slash.
                String path = attachmentsPaths.get(attachmentsPaths.size() - 1);
                int lastSlash = path.lastIndexOf('/');
                String fileName = path.substring(lastSlash + 1);

                attachment.setName(fileName);
                // For a new file the original name equals the stored name, so the row shows it
                // until a description is set.
                attachment.setOriginalName(attachment.getName());
                attachmentsList.add(attachment);
                createListView();
            }
            else {
                Utils.showErrorDialog(context, R.string.attachments, R.string.attachment_to_large);
            }
        }
    }

    class AttachmentsArrayAdapter extends ArrayAdapter<Attachment> {

        private final Context context;

        AttachmentsArrayAdapter(Context context, List<Attachment> values) {

            super(context, R.layout.adapter_attachments_list, values);
            this.context = context;
        }

        /**
         * Rows are recycled through the holder kept in the view tag. The label is the description
         * when it is non-empty, otherwise the original name.
         */
        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            ViewHolder holder;
            Attachment attachment = getItem(position);

            if (convertView == null) {

                holder = new ViewHolder();

                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = Objects.requireNonNull(inflater).inflate(R.layout.adapter_attachments_list, parent, false);
                holder.attachmentName = convertView.findViewById(R.id.attachmentName);
                holder.attachmentImage = convertView.findViewById(R.id.attachmentImage);

                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder)convertView.getTag();
            }

            Objects.requireNonNull(attachment);
            if (attachment.getDescription() != null && attachment.getDescription().length() > 0) {
                holder.attachmentName.setText(attachment.getDescription());
            }
            else {
                holder.attachmentName.setText(attachment.getOriginalName());
            }

            // Extension checks are case-sensitive and look at the name only, so "PHOTO.JPG",
            // ".gif" and ".tiff" files get the generic icon.
            if (attachment.getName().endsWith(".pdf")) {
                holder.attachmentImage.setImageResource(R.drawable.attachment_pdf_placeholder);
            }
            else if (attachment.getName().endsWith(".png") || attachment.getName().endsWith(".jpeg") || attachment.getName().endsWith(".jpg") || attachment.getName().endsWith(".bmp")) {
                holder.attachmentImage.setImageResource(R.drawable.attchment_image_placeholder);
            }
            else {
                holder.attachmentImage.setImageResource(R.drawable.attachment_placeholder);
            }

            return convertView;
        }
    }

    static class ViewHolder {
        private TextView attachmentName;
        private CircleImageView attachmentImage;
    }
}
