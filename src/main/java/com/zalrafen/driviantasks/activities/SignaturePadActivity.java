/*
 * Captures a hand-drawn signature, writes it as a JPEG to the file named in the "path" extra, and
 * uploads it as evidence for the task whose resource URI is in the "task" extra. The pad's signed
 * and cleared events switch the save and clear buttons on and off. Save runs
 * saveAndUploadSignature, which writes the file, asks the media scanner to index it, then posts it
 * through APIService. Whether the upload succeeds or fails, an Evidence row is saved locally and
 * the task's count of signatures still needed drops by one. The activity then finishes with
 * RESULT_OK and the file path in "localPath".
 */
package com.zalrafen.driviantasks.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.evidence.Evidence;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.api.user.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class SignaturePadActivity extends AppCompatActivity {
    private Context context;

    private SignaturePad mSignaturePad;
    private Button mClearButton;
    private Button mSaveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature_pad);
        context = this;
        mSignaturePad = findViewById(R.id.signature_pad);
        // The listener reads the button fields only when signing events fire, which is after the
        // lines below have assigned them.
        mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override public void onStartSigning() {
            }

            @Override public void onSigned() {
                mSaveButton.setEnabled(true);
                mClearButton.setEnabled(true);
            }

            // Clearing leaves nothing to save, so both buttons stay disabled until the next stroke
            // completes and onSigned enables them.
            @Override public void onClear() {
                mSaveButton          .setEnabled(false);
                mClearButton         .setEnabled(false);
            }
        });

        mClearButton = findViewById(R.id.clear_button);
        mSaveButton  = findViewById(R.id.save_button);


        mClearButton .setOnClickListener(view -> mSignaturePad.clear());
        // The boolean returned by saveAndUploadSignature is ignored here; the visible outcome is
        // the activity finishing from the upload callback.
        mSaveButton  .setOnClickListener(view -> saveAndUploadSignature(mSignaturePad.getSignatureBitmap()));


    }


    /**
     * Flattens the signature onto a white ARGB_8888 canvas of the same size before encoding,
     * because JPEG stores no alpha channel; this way the strokes keep a white background in the
     * file. Writes at quality 80 and overwrites any file already at that path. An IOException from
     * opening or writing the stream propagates to the caller.
     */
    private void saveBitmapToJPG(Bitmap bitmap, File photo) throws IOException {
        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        Log.i("File",photo.getAbsolutePath());
        OutputStream stream = new FileOutputStream(photo);
        newBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        stream.close();
    }

    /**
     * Broadcasts a media-scanner request with a file URI so the saved image is indexed and shows
     * up in gallery apps.
     */
    private void scanMediaFile(File photo) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(photo);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }

    /**
     * Builds a folder named albumName under the shared Pictures directory. File.mkdirs returns
     * false when the folder already exists as well as when creation fails, so the error is logged
     * in both cases and the File is returned regardless.
     */
    public File getAlbumStorageDir(String albumName) {
        // Get the directory for the user's public pictures directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
        if (!file.mkdirs()) {
            Log.e("SignaturePad", "Directory not created");
        }
        return file;
    }

    /**
     * Returns true once the JPEG is written and the scan requested; the upload result arrives
     * later through the callback and does not change this value. If writing throws IOException,
     * the stack trace is printed and false is returned. No upload or result is sent in that case,
     * so the activity stays open.
     */
    private boolean saveAndUploadSignature(Bitmap signature) {
        Log.i("log", "123");
        boolean result = false;
        try {
            // The launching intent must carry extras holding a "path" string, and the signature is
            // written to exactly that file.
            Log.e("Path", getIntent().getExtras().getString("path"));
            File photo = new File(getIntent().getExtras().getString("path"));
            saveBitmapToJPG(signature, photo);
            scanMediaFile(photo);
            result = true;
            // The failure branch stores the same type "1" on its local Evidence.
            TypedFile typedFile = new TypedFile("image/*",photo);
            String taskUri = getIntent().getStringExtra("task");
            MaterialDialog progressDialog = Utils.createProgressDialog(this);
            APIService.getInstance(context).postEvidence(taskUri, typedFile, "1", "", new Callback<Evidence>() {
                @Override
                public void success(Evidence resEvidence, Response response) {
                    // The server's Evidence is saved with the local file path attached so the
                    // image can be found on the device later.
                    resEvidence.setLocalPath(photo.getAbsolutePath());
                    resEvidence.save();
                    Utils.dismissProgressDialog(progressDialog);
                    // Task.getTaskByResourceUri must find a stored task for this URI, since its
                    // result is used directly.
                    Task resTask = Task.getTaskByResourceUri(taskUri);
                    resTask.decrementLeftSignatureEvidences();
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
                    String taskExtra = getIntent().getStringExtra("task");
                    evidence.setTask(taskExtra);
                    evidence.setType("1");
                    evidence.setLocalPath(photo.getAbsolutePath());
                    // User.getCurrentUser must return a user here, because its organization is
                    // read directly.
                    evidence.setOrganization(User.getCurrentUser().getOrganization());
                    evidence.save();
                    Task resTask = Task.getTaskByResourceUri(taskExtra);
                    resTask.decrementLeftSignatureEvidences();
                    resTask.save();
                    Log.e("LeftPhotos: ", resTask.getLeftPhotosEvidences() + "");
                    Utils.dismissProgressDialog(progressDialog);
                    Intent intent = new Intent();
                    intent.putExtra("localPath", evidence.getLocalPath());
                    // The caller gets RESULT_OK and the same "localPath" extra as on success, so
                    // the result alone does not show whether the upload went through.
                    setResult(Activity.RESULT_OK, intent);
                    finish();

                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}
