/*
 * Lets the user attach one kind of evidence to a task, picked from a five-row list: a photo, a
 * signature, a barcode, a QR code or an NFC tag. Tapping a row checks the needed permissions and
 * starts the matching capture screen. Each result comes back through onActivityResult, keyed by
 * request code. Photos are shrunk and re-encoded in place and then handed on to
 * AddEvidenceActivity. Scanned codes and tags lower the task's remaining-evidence counter, are
 * posted to the API, and are saved locally whether or not the upload succeeds, after which the
 * screen closes.
 */
package com.zalrafen.driviantasks.tasks;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.zalrafen.driviantasks.NFCUtils;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.activities.ReadNFCActivity;
import com.zalrafen.driviantasks.activities.SignaturePadActivity;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.evidence.Evidence;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.api.user.User;
import com.zalrafen.driviantasks.events.AnalyticsEvents;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Objects;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AddTaskEvidenceActivity extends AppCompatActivity  {
    /**
     * Request codes tell the callbacks which launch or permission prompt a result belongs to; the
     * camera code doubles as the trigger to capture right after the camera permission is granted.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 0;
    private static final int REQUEST_STORAGE_PERMISSION_CODE = 3333;
    private static final int REQUEST_READ_STORAGE_PERMISSION_CODE = 4444;
    private static final int REQUEST_SIGNATURE_CAPTURE = 1;
    private static final int REQUEST_CAMERA_PERMISSION_CODE = 2222;
    private static final int REQUEST_BARCODE_CAPTURE = 2;
    private static final int REQUEST_QRCODE_CAPTURE = 3;
    private static final int REQUEST_NFC_CAPTURE = 4;
    /**
     * Absolute path of the most recent file made by createImageFile, shared by the photo and
     * signature flows and by savePhotoEvidence; it is written to the saved state so it survives
     * recreation.
     */
    private String path;

    private MyCustomAdapter mAdapter;
    @BindView(R.id.list)
    ListView list;
    private Context context;
    /**
     * Task loaded from the local database using the "taskID" extra; its resource URI identifies
     * the task in every evidence that is sent or stored.
     */
    private Task task;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    /**
     * Wraps the base context with ViewPump so views inflated by this activity pass through
     * ViewPump's interceptors.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Scales to a fixed width of 1024 px and keeps the aspect ratio, truncating the height to an
     * int. A 4000x3000 photo has ratio 1.333 and becomes 1024x768, and an 800x600 image is
     * enlarged to the same 1024x768.
     */
    private static Bitmap resize(Bitmap image) {

        int maxWidth = 1024;

        int width = image.getWidth();
        int height = image.getHeight();
        float ratioBitmap = (float) width / (float) height;
        int finalWidth = maxWidth;
        // Keep the aspect ratio at a fixed width
        int finalHeight = (int) (finalWidth / ratioBitmap);

        return Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tasks_filter_order_by);
        ButterKnife.bind(this);
        context = this;
        // The system may recreate this screen while the camera is open; the photo's path is kept.
        if (savedInstanceState != null) {
            path = savedInstanceState.getString("path");
        }

        mAdapter = new MyCustomAdapter();

        // Only the row count matters here: the labels come from the evidence_type_array resource,
        // and the five rows match the five cases of the click switch.
        for (int i = 0; i < 5; i++) {
            mAdapter.addItem("item " + i);
        }

        initialize();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the pending photo path so onCreate can restore it if the camera app's return
        // recreates this activity.
        outState.putString("path", path);
    }

    /**
     * Must run after ButterKnife.bind, because it styles the bound toolbar and fills the bound
     * list.
     */
    void initialize() {
        toolbar.setTitle(R.string.evidences);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(view -> ((AppCompatActivity) context).onBackPressed());

        // Throws if the activity was started without extras; if extras exist but have no "taskID",
        // Bundle.getInt yields 0.
        int taskID = Objects.requireNonNull(getIntent().getExtras()).getInt("taskID");

        // The database is set up before the task lookup on the next line.
        Utils.initDB(this);
        task = Task.getTaskByID(taskID);

        createListView();
    }

    private void createListView() {
        list.setAdapter(mAdapter);

        // The row position alone picks the evidence type, so reordering evidence_type_array also
        // changes what each row launches.
        list.setOnItemClickListener((parent, view, position, id) -> {
            switch (position) {
                case 0:
                    AnalyticsEvents.getInstance(context).logEvent("add_photo_evidence", null);
                    // The write check runs first and short-circuits; while either permission is
                    // missing, a request or dialog is shown and this tap starts nothing, so the
                    // user has to tap again once access is granted.
                    if(hasWriteStoragePermission() && hasReadStoragePermission()) {
                        takePictureWithPermission();
                    }
                    break;
                case 1:
                    AnalyticsEvents.getInstance(context).logEvent("add_signature_evidence", null);
                    if(hasWriteStoragePermission() && hasReadStoragePermission()) {
                        dispatchTakeSignatureIntent();
                    }
                    break;
                case 2:
                    AnalyticsEvents.getInstance(context).logEvent("add_barcode_evidence", null);
                    dispatchScanBarcodeIntent(IntentIntegrator.PRODUCT_CODE_TYPES);
                    break;
                case 3:
                    AnalyticsEvents.getInstance(context).logEvent("add_qrcode_evidence", null);
                    dispatchScanBarcodeIntent(Collections.singletonList(IntentIntegrator.QR_CODE));
                    break;
                case 4:
                    AnalyticsEvents.getInstance(context).logEvent("add_tag_evidence", null);
                    dispatchScanNFCIntent();
                    break;
            }
        });
    }


    /**
     * Holds a row's child views in the view's tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView textView;
        RadioButton radioButton;
    }

    private class MyCustomAdapter extends BaseAdapter {
        final private ArrayList<String> mData = new ArrayList<>();
        final private LayoutInflater mInflater;

        private static final int TYPE_SEPARATOR = 1;
        private static final int TYPE_MAX_COUNT = 2;

        MyCustomAdapter() {
            mInflater = (LayoutInflater) AddTaskEvidenceActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * notifyDataSetChanged makes the ListView refresh its count after each addition.
         */
        void addItem(final String item) {
            mData.add(item);
            notifyDataSetChanged();
        }


        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public String getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.adapter_task_filter_item, parent, false);
                holder.textView = convertView.findViewById(R.id.expenseTypeName);
                holder.radioButton = convertView.findViewById(R.id.radioButton);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Indexes the string array by position, so the array needs at least as many entries as
            // rows (five), or this throws.
            holder.textView.setText(getResources().getStringArray(R.array.evidence_type_array)[position]);
            // Rows reuse the filter-item layout, so its radio button is hidden.
            holder.radioButton.setVisibility(View.GONE);
            return convertView;
        }
    }

    private void showCameraDeniedDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.camera_not_enabled_title)
                .content(R.string.camera_not_enabled_description)
                .positiveText(R.string.ok)
                .theme(Theme.LIGHT)
                .show();
    }

    private void showStorageDeniedDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.storage_not_enabled_title)
                .content(R.string.storage_not_enabled_description)
                .positiveText(R.string.ok)
                .theme(Theme.LIGHT)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Granting a storage permission only closes the prompt, and the user re-taps the row;
        // denial shows an explanation. Only the camera grant goes straight on to capture.
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION_CODE:
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    showStorageDeniedDialog();
                }
                break;
            case REQUEST_READ_STORAGE_PERMISSION_CODE:
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    showStorageDeniedDialog();
                }
                break;
            case REQUEST_CAMERA_PERMISSION_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    dispatchTakePictureIntent();
                } else {
                    showCameraDeniedDialog();
                }
                break;
        }
    }


    /**
     * Once the user has denied the camera before, so that a rationale applies, the explanation
     * dialog is shown and no new request is made. Otherwise the system prompt appears, and its
     * answer arrives in onRequestPermissionsResult.
     */
    private void takePictureWithPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                showCameraDeniedDialog();
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        REQUEST_CAMERA_PERMISSION_CODE);
            }
        } else {
            dispatchTakePictureIntent();
        }
    }

    /**
     * Returns true only when access is already granted. Otherwise it shows the explanation dialog
     * if a rationale applies, or starts a system request, and returns false either way because the
     * answer arrives asynchronously.
     */
    private boolean hasReadStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                showStorageDeniedDialog();
                return false;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_READ_STORAGE_PERMISSION_CODE);
            return false;
        }

        return true;
    }

    /**
     * Same flow as hasReadStoragePermission, but for write access and its own request code.
     */
    private boolean hasWriteStoragePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showStorageDeniedDialog();
                return false;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_STORAGE_PERMISSION_CODE);
            return false;
        }

        return true;
    }

    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // If no app can handle image capture, the tap ends here silently.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Log.e("Error: ", ex.getMessage());
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority string must match the FileProvider declared in the manifest, or
                // getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.zalrafen.driviantasks.fileprovider",
                        photoFile);
                // With EXTRA_OUTPUT the camera writes the full-size image to the file rather than
                // returning it in the result, so later steps read it back through path.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        // App-specific pictures directory. If it is null, File.createTempFile falls back to the
        // system temp directory.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile inserts a unique random part between "JPEG_<timestamp>_" and ".jpg", so
        // two captures within the same second still get different files.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Keep the path for the capture result handlers
        path = image.getAbsolutePath();
        return image;
    }

    private void dispatchTakeSignatureIntent() {
        Intent intent = new Intent(context, SignaturePadActivity.class);

        try {
            // Called only for its side effect of creating the file and setting path, which the
            // signature screen receives as its output location.
            createImageFile();
            intent.putExtra("path", path);
            intent.putExtra("task", task.getResourceUri());
            startActivityForResult(intent, REQUEST_SIGNATURE_CAPTURE);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }


    private void dispatchScanBarcodeIntent(Collection<String> formats) {
        IntentIntegrator integrator = new IntentIntegrator(this);
        // IntentIntegrator launches the scanner with IntentIntegrator.REQUEST_CODE, and that code
        // selects the scan branch in onActivityResult; formats limits the scanner to product codes
        // or to QR only.
        integrator.initiateScan(formats);
    }

    private void dispatchScanNFCIntent() {
        // If NFC is present and on, the reader opens with request code 102; if it is present but
        // off, the user is asked to enable it; otherwise the user is told it is unavailable.
        if (NFCUtils.checkIfNFCIsAvailable(context) && NFCUtils.checkIfNFCIsEnabled(context)) {
            Intent intent = new Intent(context, ReadNFCActivity.class);
            startActivityForResult(intent, 102);
        } else if (NFCUtils.checkIfNFCIsAvailable(context)) {
            NFCUtils.showEnableNFCDialog(context);
        } else {
            NFCUtils.showUnavailableNFCDialog(context);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("result", requestCode + " " + REQUEST_IMAGE_CAPTURE + " " + resultCode + " " + Activity.RESULT_OK);

        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            Log.i("dude", "what");
            savePhotoEvidence();
        } else if (requestCode == REQUEST_SIGNATURE_CAPTURE && resultCode == Activity.RESULT_OK) {
            // Nothing is stored here; a completed signature just closes this screen.
            finish();
        } else if (requestCode == IntentIntegrator.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (scanResult != null) {
                // A QR code maps to type "3" and any other format to "2"; the value is also sent
                // as the evidence type.
                String type = getCodeEvidenceType(scanResult.getFormatName());

                // The counter goes down both on the in-memory task and on a freshly loaded stored
                // copy, which is saved at once, so the stored count falls before the upload's
                // outcome is known.
                Task storedTask = Task.getTaskByID(task.getServerId());
                if (type.equals("3")) {
                    task.decrementLeftQRCodeEvidences();
                    storedTask.decrementLeftQRCodeEvidences();
                    storedTask.save();
                } else {
                    task.decrementLeftBarcodeEvidences();
                    storedTask.decrementLeftBarcodeEvidences();
                    storedTask.save();
                }

                // Both callbacks end the activity: success saves the evidence returned by the
                // server, and failure saves a local Evidence built from the same task, type and
                // code, plus the current user's organization.
                APIService.getInstance(context).postEvidence(task.getResourceUri(), type, scanResult.getContents(), new Callback<Evidence>() {
                    @Override
                    public void success(Evidence evidence, Response response) {
                        evidence.save();
                        finish();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Evidence evidence = new Evidence();

                        evidence.setTask(task.getResourceUri());
                        evidence.setType(type);
                        evidence.setCode(scanResult.getContents());
                        evidence.setOrganization(User.getCurrentUser().getOrganization());
                        evidence.save();
                        finish();
                    }
                });
            } else {
                // A null parse result means no code came back; the user is told, and the screen
                // closes.
                Toast.makeText(context, context.getString(R.string.code_not_read), Toast.LENGTH_SHORT).show();
                finish();
            }
        } else if (requestCode == 102 && resultCode == Activity.RESULT_OK) {
            // Read under RESULT_OK on the assumption that the NFC reader returned an intent
            // carrying a "code" extra.
            String code = data.getStringExtra("code");

            Task storedTask = Task.getTaskByID(task.getServerId());
            task.decrementLeftTagEvidences();
            storedTask.decrementLeftTagEvidences();
            storedTask.save();

            // Tags always use type "4", and success and failure handling match the scan branch.
            APIService.getInstance(context).postEvidence(task.getResourceUri(), "4", code, new Callback<Evidence>() {
                @Override
                public void success(Evidence evidence, Response response) {
                    evidence.save();
                    finish();
                }

                @Override
                public void failure(RetrofitError error) {
                    Evidence evidence = new Evidence();

                    evidence.setTask(task.getResourceUri());
                    evidence.setType("4");
                    evidence.setCode(code);
                    evidence.setOrganization(User.getCurrentUser().getOrganization());
                    evidence.save();
                    finish();
                }
            });
        } else {
            // Every other outcome, including cancelled captures and the return from
            // AddEvidenceActivity (code 100), closes the screen.
            finish();
        }
    }

    private String getCodeEvidenceType(String formatName) {
        // For example, "QR_CODE" gives "3", while "EAN_13" or "CODE_128" gives "2".
        return formatName.equals(IntentIntegrator.QR_CODE) ? "3" : "2";
    }

    /**
     * Shrinks the captured JPEG in place, keeping its orientation tag, and then opens
     * AddEvidenceActivity with the same path and the task URI.
     */
    private void savePhotoEvidence() {
        Intent intent = new Intent(context, AddEvidenceActivity.class);
        Log.i("pass", "1");
            String orientString = null;
        intent.putExtra("path", path);
        intent.putExtra("task", task.getResourceUri());

        Log.i("pass", "2");

        Bitmap bitmap;
        Bitmap resizedBitmap;

        Log.i("pass", "3");
        try {
            // The orientation is read before the file is overwritten, because Bitmap.compress
            // writes no EXIF data.
            ExifInterface exif = new ExifInterface(path);
            orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
            Log.i("pass", "4");
        } catch (Exception e) {
            Log.i("pass", e.getLocalizedMessage() + " " + e.getMessage());
        }


        // decodeFile returns null for a missing or unreadable file; then the file is left
        // untouched, but the next screen still opens with this path.
        bitmap = BitmapFactory.decodeFile(path);
        Log.i("pass", "5");

        if (bitmap != null) {
            resizedBitmap = resize(bitmap);

            Log.i("pass", "6");
            File f = new File(path);
            Log.i("pass", "7");

            // Overwrites the original file with the 1024-wide copy at JPEG quality 70; both
            // bitmaps are recycled only when writing succeeds.
            try (FileOutputStream out = new FileOutputStream(f)) {
                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
                out.flush();
                out.close();

                bitmap.recycle();
                resizedBitmap.recycle();
                Log.i("pass", "8");
            } catch (Exception e) {
                Log.i("pass", e.getLocalizedMessage() + " " + e.getMessage());
            }


            // Writes back the saved orientation tag so viewers that honor EXIF still show the
            // photo upright after the re-encode.
            if(orientString != null) {
                Log.i("pass", "9");
                ExifInterface exif;
                try {
                    exif = new ExifInterface(path);

                    exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientString);
                    exif.saveAttributes();
                    Log.i("pass", "10");
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.i("pass", e.getLocalizedMessage() + " " + e.getMessage());
                }
            }
        }

        // Request code 100 has no branch of its own, so when AddEvidenceActivity returns, this
        // activity finishes.
        startActivityForResult(intent, 100);
    }
}
