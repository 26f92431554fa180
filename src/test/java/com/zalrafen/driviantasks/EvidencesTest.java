/*
 * Robolectric tests of task evidences: listing, opening, deleting, and adding photo, signature,
 * barcode, QR and NFC evidences, plus queuing work offline and replaying it later. Most tests
 * first sign in and wait until tasks and the three seeded evidences are stored locally. They then
 * move from screen to screen by building each activity from the intent the previous screen
 * started, and feed results back with receiveResult. The assertions check the fake backend's
 * records and files and the local Sugar tables. The offline tests switch the network off and on
 * and then wait until the queue tables are empty.
 */
package com.zalrafen.driviantasks;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.orm.SugarRecord;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;
import com.zalrafen.driviantasks.activities.MainActivity;
import com.zalrafen.driviantasks.activities.ReadNFCActivity;
import com.zalrafen.driviantasks.activities.SignaturePadActivity;
import com.zalrafen.driviantasks.api.changeModes.ClockOutRequest;
import com.zalrafen.driviantasks.api.evidence.DeleteEvidence;
import com.zalrafen.driviantasks.api.evidence.Evidence;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.api.task.TaskStatusRequest;
import com.zalrafen.driviantasks.api.user.User;
import com.zalrafen.driviantasks.tasks.AddEvidenceActivity;
import com.zalrafen.driviantasks.tasks.AddTaskEvidenceActivity;
import com.zalrafen.driviantasks.tasks.TaskActivity;
import com.zalrafen.driviantasks.tasks.TaskEvidencesList;
import com.zalrafen.driviantasks.tasks.ViewEvidenceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode lets bitmaps be created, compressed and decoded with real pixel sizes,
 * which the photo tests read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EvidencesTest extends AppTestBase {

    /**
     * The authority must match the app's FileProvider, because the camera output URI is checked
     * against it.
     */
    private static final String FILES = "com.zalrafen.driviantasks.fileprovider";
    /**
     * The seeded photo evidence of task 2, the only row in that task's list.
     */
    private static final String EVIDENCE_3 = "/api/v1/evidences/3/";

    /** On a device the merged manifest's providers start with the app; here they are set up. */
    @Before
    public void startProviders() {
        // Clearing the static singleton lets Picasso be built again for this test's application
        // rather than reusing an instance from an earlier test in the same JVM.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        Robolectric.setupContentProvider(PicassoProvider.class);
        ProviderInfo info = new ProviderInfo();
        info.authority = FILES;
        info.grantUriPermissions = true;
        // FileProvider refuses to attach unless grantUriPermissions is true, so the info sets it
        // before create.
        Robolectric.buildContentProvider(FileProvider.class).create(info);
        // Granting these up front keeps the camera and storage paths from stopping at permission
        // prompts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Signs in and lets the main screen store today's tasks with their evidence files. */
    private MainActivity signInAndLoadTasks() {
        signInDevice();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Task 5 is the highest id these tests open, so its presence shows the task list was
        // stored.
        waitFor(() -> Task.getTaskByID(5) != null && evidencesStored());
        // A task saved twice in a row may fetch an evidence twice; the next save drops the copy.
        long settle = System.currentTimeMillis() + 300;
        // The check must still hold after the 300 ms deadline, so a duplicate that shows up after
        // the first wait fails it until the next save removes it.
        waitFor(() -> System.currentTimeMillis() > settle && evidencesStored());
        return main;
    }

    /** The three seeded evidences are stored once each, with their files. */
    private static boolean evidencesStored() {
        Set<String> uris = new HashSet<>();
        for (Evidence evidence : Evidence.listAll(Evidence.class)) {
            // The scan stops at the first row without a local file or with a resource URI already
            // seen. With two rows for the same URI, add returns false and the result is false.
            if (evidence.getLocalPath() == null || !uris.add(evidence.getResourceUri())) {
                return false;
            }
        }
        // The count must be exactly three distinct URIs, so a missing evidence also fails.
        return uris.size() == 3;
    }

    /**
     * Valid only while evidence 3 still exists locally, so it is called before any delete.
     */
    private static String localPhoto() {
        return Evidence.getEvidenceByResourceURI(EVIDENCE_3).getLocalPath();
    }

    private TaskActivity openTask(int taskId) {
        // The task screen reads the task id from the "task" extra.
        Intent intent = new Intent(context, TaskActivity.class).putExtra("task", taskId);
        return Robolectric.buildActivity(TaskActivity.class, intent).setup().get();
    }

    /** Opens the task screen, then its evidences from the evidences block. */
    private TaskEvidencesList openEvidences(int taskId) {
        TaskActivity task = openTask(taskId);
        // Clicking the evidences fragment's root view starts the list screen. nextStarted hands
        // back that intent so it can be built as a real activity.
        task.getSupportFragmentManager().findFragmentById(R.id.evidencesFragment).getView().performClick();
        return Robolectric.buildActivity(TaskEvidencesList.class, nextStarted(task)).setup().get();
    }

    private AddTaskEvidenceActivity openAddEvidence(TaskEvidencesList list) {
        menu(list, R.id.actionAdd);
        return Robolectric.buildActivity(AddTaskEvidenceActivity.class, nextStarted(list)).setup().get();
    }

    /**
     * performIdentifierAction runs the item as if it were tapped, with no extra flags.
     */
    private static void menu(Activity screen, int item) {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
    }

    private static void pick(Activity screen, int position) {
        ListView list = screen.findViewById(R.id.list);
        // The row is built through the adapter, because the ListView may have no laid-out children
        // yet. Positions 0 to 4 are photo, signature, barcode, QR and NFC in the tests below.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static ListView rows(TaskEvidencesList list) {
        return list.findViewById(R.id.listView);
    }

    /** The backend's evidences of a task, oldest first. */
    private List<JsonObject> serverEvidences(int taskId) {
        // Backend records are matched on the task's resource URI. For taskId 4 that is
        // "/api/v1/tasks/4/".
        return backend.records("evidences").stream().filter(e -> e.get("task").getAsString()
                .equals("/api/v1/tasks/" + taskId + "/")).collect(Collectors.toList());
    }

    private static void assertPosted(JsonObject evidence, String type, String code) {
        assertEquals(type, evidence.get("type").getAsString());
        // A JSON null code becomes a Java null, so photo and signature posts compare equal to a
        // null expectation.
        assertEquals(code, evidence.get("code").isJsonNull() ? null : evidence.get("code").getAsString());
    }

    /** Taps "Delete" in the row's popup menu (the last window on screen). */
    private static void deleteRow(ListView rows, int position) {
        // The row's more button opens a popup menu in its own window, outside the activity's view
        // tree.
        rows.getChildAt(position).findViewById(R.id.moreButtonLayout).performClick();
        // WindowManagerGlobal is a hidden class, so it is loaded and called through reflection to
        // list every root view on screen.
        Object global = ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(
                EvidencesTest.class.getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance");
        List<View> windows = ReflectionHelpers.callInstanceMethod(global, "getWindowViews");
        View menu = windows.get(windows.size() - 1);
        // The descent follows first children down to the menu's ListView. Item 0 is Delete.
        while (!(menu instanceof ListView)) {
            menu = ((ViewGroup) menu).getChildAt(0);
        }
        ((ListView) menu).performItemClick(null, 0, 0);
    }

    /** Picasso hands its results over after a delay, so the clock moves on while waiting. */
    private static void waitForPicture(ImageView view) {
        waitFor(() -> {
            // Each poll moves the main looper clock forward 100 ms, so Picasso's delayed posts get
            // to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return view.getDrawable() instanceof BitmapDrawable;
        });
    }

    private static void assertDialog(int title, int content) {
        // The latest dialog is cast to MaterialDialog so its title and content views can be
        // compared with the string resources.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(dialog.getContext().getString(title), dialog.getTitleView().getText().toString());
        assertEquals(dialog.getContext().getString(content), dialog.getContentView().getText().toString());
    }

    private ViewEvidenceActivity viewEvidence3() {
        // The viewer needs the resource URI, the local file and the server id of the owning task,
        // which is 2.
        Intent intent = new Intent(context, ViewEvidenceActivity.class).putExtra("uri", EVIDENCE_3)
                .putExtra("localPath", localPhoto()).putExtra("taskServerId", 2);
        return Robolectric.buildActivity(ViewEvidenceActivity.class, intent).setup().get();
    }

    @Test
    public void listTaskEvidences() {
        signInAndLoadTasks();
        TaskEvidencesList list = openEvidences(2);
        // Task 2 has one evidence, the seeded photo.
        assertEquals(1, rows(list).getAdapter().getCount());
        View row = rows(list).getChildAt(0);
        assertEquals("Photo", ((TextView) row.findViewById(R.id.evidenceType)).getText().toString());
        waitForPicture(row.findViewById(R.id.evidenceImage));
        // The empty view is hidden once rows exist.
        assertEquals(View.GONE, list.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void openPhotoInViewer() {
        signInAndLoadTasks();
        TaskEvidencesList list = openEvidences(2);
        // A photo with a local file opens in an external viewer through a content URI with read
        // permission granted.
        rows(list).performItemClick(rows(list).getChildAt(0), 0, 0);
        Intent viewer = nextStarted(list);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/*", viewer.getType());
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File photo = new File(localPhoto());
        // Querying the URI through FileProvider returns the file's name and size, which shows the
        // URI points at the stored photo.
        try (Cursor shown = context.getContentResolver().query(viewer.getData(), null, null, null, null)) {
            shown.moveToFirst();
            assertEquals(photo.getName(), shown.getString(shown.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(photo.length(), shown.getLong(shown.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void openRemotePhotoInViewer() {
        signInAndLoadTasks();
        Evidence remote = Evidence.getEvidenceByResourceURI(EVIDENCE_3);
        // With the local path cleared, the list falls back to the evidence's remote authorized
        // URL.
        remote.setLocalPath(null);
        remote.save();
        TaskEvidencesList list = openEvidences(2);
        rows(list).performItemClick(rows(list).getChildAt(0), 0, 0);
        assertEquals(Uri.parse(remote.getUrlAuthorization()), nextStarted(list).getData());
    }

    @Test
    public void deleteEvidenceFromListAndQueueItWhenOffline() {
        signInAndLoadTasks();
        TaskEvidencesList list = openEvidences(4);
        // The online delete reaches the backend, taking task 4 from two server evidences to one.
        deleteRow(rows(list), 0);
        waitFor(() -> serverEvidences(4).size() == 1 && rows(list).getAdapter().getCount() == 1);

        goOffline();
        // Offline, the delete removes the row locally, queues one DeleteEvidence and leaves the
        // server copy in place.
        deleteRow(rows(list), 0);
        waitFor(() -> rows(list).getAdapter().getCount() == 0);
        assertEquals(1, serverEvidences(4).size());
        assertEquals(1, SugarRecord.count(DeleteEvidence.class));
        Task task = Task.getTaskByID(4);
        // After both deletes the task again expects one photo and one signature.
        assertEquals(1, task.getLeftPhotosEvidences());
        assertEquals(1, task.getLeftSignatureEvidences());
        assertEquals(View.VISIBLE, list.findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void viewEvidenceAndDeleteIt() {
        signInAndLoadTasks();
        ViewEvidenceActivity screen = viewEvidence3();
        assertEquals("Unit before installation", ((TextView) screen.findViewById(R.id.descriptionView)).getText().toString());
        waitForPicture(screen.findViewById(R.id.photoContainer));

        menu(screen, R.id.action_delete_evidence);
        waitFor(screen::isFinishing);
        // The delete reaches the backend before the screen finishes.
        assertNull(backend.record("evidences", 3));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The result carries the deleted URI back to the caller.
        assertEquals(EVIDENCE_3, shadowOf(screen).getResultIntent().getStringExtra("uri"));
        assertNull(Evidence.getEvidenceByResourceURI(EVIDENCE_3));
        // The task's outstanding photo count goes back to one.
        assertEquals(1, Task.getTaskByID(2).getLeftPhotosEvidences());
        // Opened again, the deleted evidence is not found and the screen closes.
        Intent again = new Intent(context, ViewEvidenceActivity.class).putExtra("uri", EVIDENCE_3);
        // With no local record for the URI, the screen finishes while it is being set up.
        assertTrue(Robolectric.buildActivity(ViewEvidenceActivity.class, again).setup().get().isFinishing());
    }

    @Test
    public void addPhotoEvidence() throws Exception {
        signInAndLoadTasks();
        TaskEvidencesList list = openEvidences(1);
        AddTaskEvidenceActivity add = openAddEvidence(list);
        // A resolver for ACTION_IMAGE_CAPTURE lets the app find a camera activity. The package
        // name is arbitrary.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        pick(add, 0);

        // The camera app writes its picture into the file behind the FileProvider URI it was given.
        Intent capture = nextStarted(add);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(FILES, output.getAuthority());
        // The test stands in for the camera by writing the file in the external pictures directory
        // that FileProvider serves, named by the URI's last segment.
        File shot = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        try (OutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A null data intent matches camera apps that write only to EXTRA_OUTPUT.
        shadowOf(add).receiveResult(capture, Activity.RESULT_OK, null);

        // After the capture, the add screen starts the description screen.
        Intent describeIntent = nextStarted(add);
        AddEvidenceActivity describe = Robolectric.buildActivity(AddEvidenceActivity.class, describeIntent).setup().get();
        ((EditText) describe.findViewById(R.id.descriptionEditText)).setText("Boxes at the reception");
        menu(describe, R.id.saveAction);
        waitFor(describe::isFinishing);

        JsonObject posted = serverEvidences(1).get(0);
        // Type "0" is a photo, which has no code.
        assertPosted(posted, "0", null);
        assertEquals("Boxes at the reception", posted.get("description").getAsString());
        // The 2048-pixel-wide shot is rewritten in place at width 1024.
        assertEquals(1024, BitmapFactory.decodeFile(shot.getPath()).getWidth());
        // The uploaded bytes equal the rescaled file, so scaling happens before upload.
        assertArrayEquals(Files.readAllBytes(shot.toPath()), backend.file(posted.get("url_authorization").getAsString()));
        assertEquals(0, Task.getTaskByID(1).getLeftPhotosEvidences());

        // Returning the description result closes the add screen. The list's own result then makes
        // it reload with the new row.
        shadowOf(add).receiveResult(describeIntent, Activity.RESULT_OK, shadowOf(describe).getResultIntent());
        assertTrue(add.isFinishing());
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(1, rows(list).getAdapter().getCount());
    }

    @Test
    public void photoEvidenceAfterTheScreenIsRecreated() throws Exception {
        signInAndLoadTasks();
        TaskEvidencesList list = openEvidences(1);
        menu(list, R.id.actionAdd);
        ActivityController<AddTaskEvidenceActivity> add = Robolectric.buildActivity(AddTaskEvidenceActivity.class, nextStarted(list)).setup();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        pick(add.get(), 0);
        Intent capture = nextStarted(add.get());
        File shot = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                capture.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getLastPathSegment());
        try (OutputStream out = new FileOutputStream(shot)) {
            Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Android recreates the screen while the camera app is in front.
        add.recreate();
        shadowOf(add.get()).receiveResult(capture, Activity.RESULT_OK, null);
        // The path extra still names the shot, so the capture path outlived recreation and the
        // file was still scaled.
        assertEquals(shot.getPath(), nextStarted(add.get()).getStringExtra("path"));
        assertEquals(1024, BitmapFactory.decodeFile(shot.getPath()).getWidth());
    }

    private SignaturePadActivity sign(AddTaskEvidenceActivity add) {
        // Position 1 starts the signature pad.
        pick(add, 1);
        SignaturePadActivity pad = Robolectric.buildActivity(SignaturePadActivity.class, nextStarted(add)).setup().get();
        View surface = pad.findViewById(R.id.signature_pad);
        int[][] stroke = {{MotionEvent.ACTION_DOWN, 20, 20}, {MotionEvent.ACTION_MOVE, 120, 90},
                {MotionEvent.ACTION_MOVE, 200, 40}, {MotionEvent.ACTION_UP, 200, 40}};
        for (int[] point : stroke) {
            // The arguments are downTime 0, eventTime taken from x, action, x, y and meta state 0.
            // That gives a stroke from (20,20) to (200,40) with rising times.
            surface.dispatchTouchEvent(MotionEvent.obtain(0, point[1], point[0], point[1], point[2], 0));
        }
        pad.findViewById(R.id.save_button).performClick();
        return pad;
    }

    @Test
    public void addSignatureEvidence() {
        signInAndLoadTasks();
        SignaturePadActivity pad = sign(openAddEvidence(openEvidences(1)));
        waitFor(pad::isFinishing);
        JsonObject posted = serverEvidences(1).get(0);
        // Type "1" is a signature, with no code.
        assertPosted(posted, "1", null);
        assertTrue(backend.file(posted.get("url_authorization").getAsString()).length > 0);
        assertEquals(0, Task.getTaskByID(1).getLeftSignatureEvidences());
        String localPath = shadowOf(pad).getResultIntent().getStringExtra("localPath");
        // The local row found by its file path now holds the server's resource URI.
        assertEquals(posted.get("resource_uri").getAsString(), Evidence.getEvidenceByLocalPath(localPath).getResourceUri());
    }

    @Test
    public void offlineSignaturesOutliveTheTaskRefresh() {
        signInAndLoadTasks();
        goOffline();
        // The server lists no evidence of task 1 and two of task 4.
        TaskEvidencesList[] lists = {openEvidences(1), openEvidences(4)};
        for (TaskEvidencesList list : lists) {
            SignaturePadActivity pad = sign(openAddEvidence(list));
            waitFor(pad::isFinishing);
        }
        // Both signatures stay local without a resource URI.
        assertEquals(2, offlineEvidences());

        // Back from adding, each list fetches its task again and stores the server's copy.
        pointAppAt(backend);
        // Row ids are kept so the wait can tell when each task row has been replaced by the
        // refresh.
        long task1 = Task.getTaskByID(1).getId();
        long task4 = Task.getTaskByID(4).getId();
        for (TaskEvidencesList list : lists) {
            shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        }
        waitFor(() -> Task.getTaskByID(1).getId() != task1 && Task.getTaskByID(4).getId() != task4);
        // The refresh leaves the two unsent signatures in place.
        assertEquals(2, offlineEvidences());
        // Task 4 shows its two server evidences plus the offline one.
        assertEquals(3, Task.getTaskByID(4).getTaskEvidences().size());
    }

    private static Intent scanned(String contents, String format) {
        // These extras are the keys the scanner result uses for contents and format.
        return new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", format);
    }

    @Test
    public void addBarcodeAndQRCodeEvidences() {
        signInAndLoadTasks();
        TaskEvidencesList list = openEvidences(2);
        AddTaskEvidenceActivity add = openAddEvidence(list);
        pick(add, 2);
        Intent scan = nextStarted(add);
        // The barcode choice opens the journeyapps scanner.
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.getComponent().getClassName());
        shadowOf(add).receiveResult(scan, Activity.RESULT_OK, scanned("5601234567890", "EAN_13"));
        waitFor(add::isFinishing);
        AddTaskEvidenceActivity addQr = openAddEvidence(list);
        pick(addQr, 3);
        shadowOf(addQr).receiveResult(nextStarted(addQr), Activity.RESULT_OK, scanned("https://zalrafen.test/box/7", "QR_CODE"));
        waitFor(addQr::isFinishing);

        List<JsonObject> posted = serverEvidences(2);
        // Task 2 now holds the seeded photo followed by the barcode and the QR code.
        assertEquals(3, posted.size());
        // Type "2" is a barcode and type "3" a QR code, each posted with the scanned text as its
        // code.
        assertPosted(posted.get(1), "2", "5601234567890");
        assertPosted(posted.get(2), "3", "https://zalrafen.test/box/7");
        assertEquals(0, Task.getTaskByID(2).getLeftBarcodeEvidences());
    }

    @Test
    public void addNfcTagEvidence() {
        signInAndLoadTasks();
        AddTaskEvidenceActivity add = openAddEvidence(openEvidences(5));
        // NFC hardware present but switched off should show the disabled dialog.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(false);
        pick(add, 4);
        assertDialog(R.string.nfc_disabled_title, R.string.nfc_disabled_content);
        // Without hardware, the unavailable dialog is shown instead.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        pick(add, 4);
        assertDialog(R.string.nfc_unavailable_title, R.string.nfc_unavailable_content);

        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
        // With NFC on, the reader screen is started.
        pick(add, 4);
        Intent read = nextStarted(add);
        ActivityController<ReadNFCActivity> reader = Robolectric.buildActivity(ReadNFCActivity.class, read).setup();
        NdefMessage message = new NdefMessage(NdefRecord.createTextRecord("en", "DOCK-7"));
        // Delivering an NDEF-discovered intent with one text record makes the reader finish with
        // that text as its result.
        reader.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message}));
        assertTrue(reader.get().isFinishing());
        shadowOf(add).receiveResult(read, Activity.RESULT_OK, shadowOf(reader.get()).getResultIntent());
        waitFor(add::isFinishing);
        // Type "4" is an NFC tag, and the text record's text is posted as the code.
        assertPosted(serverEvidences(5).get(0), "4", "DOCK-7");
    }

    private static long offlineEvidences() {
        // Rows with no resource URI have not been uploaded yet.
        return SugarRecord.count(Evidence.class, "resource_uri is null", null);
    }

    @Test
    public void replayWhatWasQueuedOffline() {
        MainActivity main = signInAndLoadTasks();
        goOffline();
        // Clock in on the dashboard, start task 1, sign for it, and delete the photo of task 2.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Offline, toggling job mode queues a ClockOutRequest, and continuing task 1 queues at
        // least one TaskStatusRequest.
        main.findViewById(R.id.jobModeSwitch).performClick();
        openTask(1).findViewById(R.id.continueTaskAction).performClick();
        SignaturePadActivity pad = sign(openAddEvidence(openEvidences(1)));
        ViewEvidenceActivity view = viewEvidence3();
        menu(view, R.id.action_delete_evidence);
        waitFor(() -> pad.isFinishing() && view.isFinishing() && SugarRecord.count(ClockOutRequest.class) == 1
                && SugarRecord.count(TaskStatusRequest.class) > 0);
        assertEquals(1, SugarRecord.count(DeleteEvidence.class));
        // Only the new signature lacks a resource URI.
        assertEquals(1, offlineEvidences());

        // Nothing is sent while the device has no network, even with the backend back.
        pointAppAt(backend);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the connectivity broadcast should send nothing. The 300 ms wait
        // gives a send the chance to show.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitMillis(300);
        assertEquals(1, SugarRecord.count(ClockOutRequest.class));
        assertEquals(0, backend.records("clock_out").size());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> SugarRecord.count(ClockOutRequest.class) + SugarRecord.count(TaskStatusRequest.class)
                + SugarRecord.count(DeleteEvidence.class) + offlineEvidences() == 0);
        // The queued request was a clock-in, so is_working is true.
        assertTrue(backend.records("clock_out").get(0).get("is_working").getAsBoolean());
        assertEquals(3, backend.record("tasks", 1).get("current_status").getAsInt());
        assertNull(backend.record("evidences", 3));
        assertPosted(serverEvidences(1).get(0), "1", null);
    }

    @Test
    public void replayStartedAgainBeforeTheAnswersSendsEachRowOnce() {
        signInDevice();
        User user = User.getCurrentUser();
        // A queued clock-out and an unsent barcode evidence of task 2 are the rows to replay.
        new ClockOutRequest(true, user.getResourceUri(), null).save();
        Evidence code = new Evidence();
        code.setTask("/api/v1/tasks/2/");
        code.setType("2");
        code.setCode("5601234567890");
        code.setOrganization(user.getOrganization());
        code.save();
        // The baseline lets the check count only the clock-out added by the replay.
        int clockOuts = backend.records("clock_out").size();

        // The backend answers nothing while the test holds it, so the second run starts before
        // the posts of the first are answered.
        synchronized (backend) {
            for (int run = 0; run < 2; run++) {
                // The second call starts 500 ms after the first, while the first one's posts still
                // wait on the held backend.
                ConnectionChangeReceiver.uploadOfflineInfo(context);
                waitMillis(500);
            }
        }
        waitFor(() -> SugarRecord.count(ClockOutRequest.class) + offlineEvidences() == 0);
        // The extra half second gives a duplicate post time to arrive before counting.
        waitMillis(500);
        assertEquals(clockOuts + 1, backend.records("clock_out").size());
        // Task 2 holds its seeded photo plus exactly one copy of the barcode.
        assertEquals(2, serverEvidences(2).size());
    }
}
