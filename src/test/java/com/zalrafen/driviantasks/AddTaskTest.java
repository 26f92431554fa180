/*
 * Drives the app's screens under Robolectric against the backend set up by AppTestBase, then
 * checks both the widgets and the records the backend stored. Each screen started by another is
 * built from the intent its caller last started, using open, and its result is passed back with
 * finishInto, so the steps must follow the order a user would take. Lists get an explicit layout
 * pass before a row is read or clicked, because nothing lays them out on its own here. Two of the
 * tests replace the backend with one that has extra task types, to exercise paging.
 */
package com.zalrafen.driviantasks;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zalrafen.driviantasks.activities.AttachmentsActivity;
import com.zalrafen.driviantasks.activities.MainActivity;
import com.zalrafen.driviantasks.activities.MaterialsList;
import com.zalrafen.driviantasks.activities.TaskTypesActivity;
import com.zalrafen.driviantasks.api.user.Permission;
import com.zalrafen.driviantasks.preferences.PreferencesActivity;
import com.zalrafen.driviantasks.stub.StubBackend;
import com.zalrafen.driviantasks.tasks.AddTaskActivity;
import com.zalrafen.driviantasks.tasks.AddTaskMaterial;
import com.zalrafen.driviantasks.tasks.TaskMaterialsList;
import com.zalrafen.driviantasks.termsAndPrivacy.PrivacyPolicyActivity;
import com.zalrafen.driviantasks.termsAndPrivacy.TermsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import droidninja.filepicker.FilePickerActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddTaskTest extends AppTestBase {

    @Test
    public void addTask() throws Exception {
        startBackendWithMoreTaskTypes();
        MainActivity main = openMain();
        main.changePagerTab(1);
        Toolbar mainToolbar = main.findViewById(R.id.toolbar);
        assertTrue(mainToolbar.getMenu().findItem(R.id.actionAddTask).isVisible());
        mainToolbar.getMenu().performIdentifierAction(R.id.actionAddTask, 0);
        AddTaskActivity add = open(main, AddTaskActivity.class);
        // The count is taken before saving so that the later check sees exactly one new task,
        // whatever the seed data holds.
        int tasksBefore = backend.records("tasks").size();
        // Saving before a type is chosen must stop at a dialog with the task_type_required text.
        toolbar(add).getMenu().performIdentifierAction(R.id.saveAction, 0);
        assertEquals(context.getString(R.string.task_type_required), dialogText());

        // Task type: the second page of types is added once, and a type from it is chosen.
        tap(add, R.id.taskTypeLayout);
        TaskTypesActivity types = open(add, TaskTypesActivity.class);
        ListView typeList = types.findViewById(R.id.listView);
        waitFor(() -> typeList.getAdapter() != null && typeList.getCount() == 20);
        // Row 19 is the last of the first page of 20; selecting it and laying the list out scrolls
        // to the end, which asks for the next page and brings the total to 27.
        typeList.setSelection(19);
        layout(typeList);
        waitFor(() -> typeList.getCount() == 27);
        // A set of 27 distinct names shows that no row is repeated, so the second page was
        // appended only once.
        Set<String> names = new HashSet<>();
        for (int i = 0; i < typeList.getCount(); i++) {
            names.add(name(typeList, i));
        }
        assertEquals(27, names.size());
        // Row 26 is the last row; the asserts tie it to the added type with i = 19, named "Survey
        // " + ('A' + 19) = "Survey T", with id 100 + 19 = 119.
        clickRow(typeList, 26);
        finishInto(add, types);
        assertEquals("Survey T", ((TextView) add.findViewById(R.id.taskTypeTextView)).getText().toString());

        // Attachments: a file over 10 MB is refused, one added file is removed, one is kept.
        File dir = context.getExternalFilesDir(null);
        // The photo is 2048 bytes, the notes 10 bytes and the survey 10 * 1024 * 1024 bytes, the
        // size the attachments screen must refuse.
        File photo = write(new File(dir, "site-photo.jpg"), 2048);
        File notes = write(new File(dir, "notes.txt"), 10);
        File survey = write(new File(dir, "survey.txt"), 10 * 1024 * 1024);
        // The read permission is granted before the attachments screen opens, so the picker can
        // list the files in the app's external files directory.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        tap(add, R.id.attachmentsLayout);
        Intent request = nextStarted(add);
        ActivityController<AttachmentsActivity> attachmentsScreen =
                Robolectric.buildActivity(AttachmentsActivity.class, parceled(request)).setup();
        AttachmentsActivity attachments = attachmentsScreen.get();
        ListView attachmentList = attachments.findViewById(R.id.listView);
        pickFile(attachments, survey);
        assertEquals(context.getString(R.string.attachment_to_large), dialogText());
        assertEquals(0, attachmentList.getCount());
        pickFile(attachments, notes);
        pickFile(attachments, photo);
        assertEquals(2, attachmentList.getCount());
        // The notes file was picked first, so it is row 0, and the popup's first item removes it.
        // The photo stays, as the stored attachment's name and 2048-byte length confirm at the
        // end.
        clickRow(attachmentList, 0);
        ListView popup = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        popup.performItemClick(popup.getAdapter().getView(0, null, popup), 0, 0);
        assertEquals(1, attachmentList.getCount());
        // The system ends the app in the background, then recreates the screen from its saved state.
        Bundle saved = new Bundle();
        // A new screen is built from the same request plus the saved bundle, to check that the
        // single remaining file is restored after recreation.
        attachmentsScreen.saveInstanceState(saved);
        attachments = Robolectric.buildActivity(AttachmentsActivity.class, parceled(request)).setup(saved).get();
        assertEquals(1, attachments.<ListView>findViewById(R.id.listView).getCount());
        // rightButton finishes the screen with the kept list, which AddTaskActivity then counts as
        // 1.
        tap(attachments, R.id.rightButton);
        finishInto(add, attachments);
        assertEquals("1", ((TextView) add.findViewById(R.id.attachmentsTextView)).getText().toString());

        // Estimated materials, in TaskMaterialsList's task-less mode.
        tap(add, R.id.materialsLayout);
        TaskMaterialsList materials = open(add, TaskMaterialsList.class);
        toolbar(materials).getMenu().performIdentifierAction(R.id.actionAdd, 0);
        AddTaskMaterial material = open(materials, AddTaskMaterial.class);
        ListView form = material.findViewById(R.id.list);
        // Row 0 of the material form opens the catalogue, and the catalogue's first entry is
        // chosen once its list has loaded.
        clickRow(form, 0);
        MaterialsList catalogue = open(material, MaterialsList.class);
        ListView catalogueList = catalogue.findViewById(R.id.listView);
        waitFor(() -> catalogueList.getAdapter() != null && catalogueList.getCount() > 0);
        clickRow(catalogueList, 0);
        finishInto(material, catalogue);
        // The form is laid out again after the catalogue's result, so that its second row, the
        // amount field, exists as child 1 before 3 is typed into it.
        layout(form);
        ((EditText) form.getChildAt(1).findViewById(R.id.editText)).setText("3");
        toolbar(material).getMenu().performIdentifierAction(R.id.saveAction, 0);
        finishInto(materials, material);
        // The task-less materials list is left through the toolbar's navigation button, and its
        // result carries the material back, so the count reads 1.
        clickNavigation(toolbar(materials));
        finishInto(add, materials);
        assertEquals("1", ((TextView) add.findViewById(R.id.materialsTextView)).getText().toString());

        ((EditText) add.findViewById(R.id.descriptionEditText)).setText("Replace the meter cabinet");
        toolbar(add).getMenu().performIdentifierAction(R.id.saveAction, 0);
        // waitFor keeps running the main looper for Retrofit's answers until the activity
        // finishes.
        waitFor(add::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        List<JsonObject> tasks = backend.records("tasks");
        assertEquals(tasksBefore + 1, tasks.size());
        // The newest record is the task just made; its resource_uri is the value that the
        // estimated material and the attachment must point to.
        JsonObject task = tasks.get(tasks.size() - 1);
        assertEquals("Replace the meter cabinet", task.get("description").getAsString());
        assertEquals("/api/v1/task_types/119/", task.get("type").getAsString());
        String taskUri = task.get("resource_uri").getAsString();
        JsonObject estimated = last(backend.records("task_materials"));
        assertEquals(taskUri, estimated.get("task").getAsString());
        assertEquals(3.0, estimated.get("estimated_amount").getAsDouble(), 0.001);
        JsonObject attachment = last(backend.records("attachments"));
        assertEquals(taskUri, attachment.get("task").getAsString());
        assertEquals("site-photo.jpg", attachment.get("original_name").getAsString());
        // backend.file looks up the uploaded bytes by the attachment's file value; 2048 bytes
        // matches the photo written above.
        assertEquals(2048, backend.file(attachment.get("file").getAsString()).length);
    }

    @Test
    public void taskTypesPagingStartsOverAfterFailures() throws Exception {
        startBackendWithMoreTaskTypes();
        signInDevice();
        // The type list is opened directly after sign-in, without going through the main screen.
        TaskTypesActivity types = Robolectric.buildActivity(TaskTypesActivity.class).setup().get();
        ListView typeList = types.findViewById(R.id.listView);
        waitFor(() -> typeList.getAdapter() != null && typeList.getCount() == 20);

        // The second page fails; then a refresh fails, and its answer lands once the network is back.
        goOffline();
        // The first page's adapter is kept so that the failed second page can be detected as the
        // list getting a different adapter.
        Object firstPage = typeList.getAdapter();
        typeList.setSelection(19);
        layout(typeList);
        waitFor(() -> typeList.getAdapter() != firstPage);
        // This refresh is sent while the server URL still points at a closed port, and the sleep
        // lets it go out before the backend is restored.
        pullToRefresh(types);
        Thread.sleep(500);
        pointAppAt(backend);
        waitFor(() -> typeList.getCount() == 0);
        // Waiting another 300 ms and running the looper checks that no late answer refills the
        // emptied list.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, typeList.getCount());

        // A refresh with the network back starts again at page one with 20 rows, and the next
        // scroll reaches 27, so the earlier failures left paging where it began.
        pullToRefresh(types);
        waitFor(() -> typeList.getCount() == 20);
        typeList.setSelection(19);
        layout(typeList);
        waitFor(() -> typeList.getCount() == 27);
    }

    @Test
    public void chosenDateFormatIsKeptAndUsedByTheTasksPage() {
        MainActivity main = openMain();
        toolbar(main).getMenu().performIdentifierAction(R.id.actionPreferences, 0);
        PreferencesActivity preferences = open(main, PreferencesActivity.class);
        // Row 2 is chosen; reopening the screen must show row 2 checked, which shows the choice
        // was stored and not only displayed.
        clickRow(preferences.findViewById(R.id.listView), 2);

        toolbar(main).getMenu().performIdentifierAction(R.id.actionPreferences, 0);
        ListView reopened = open(main, PreferencesActivity.class).findViewById(R.id.listView);
        assertEquals(2, reopened.getCheckedItemPosition());

        main.changePagerTab(1);
        // The previous-day button moves the tasks filter one day back. The expected text is today
        // minus one day in yyyy-MM-dd, the format the test expects row 2 to select.
        main.findViewById(R.id.previousTextView).performClick();
        String yesterday = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                .format(Utils.addDays(new java.util.Date(), -1));
        assertEquals(yesterday, ((TextView) main.findViewById(R.id.filterTextView)).getText().toString());
    }

    @Test
    public void privacyPolicyAndTermsOpenFromTheMenu() {
        MainActivity main = openMain();
        // Both items sit on the main toolbar; each screen's content must equal the string resource
        // that its getTextRes returns.
        toolbar(main).getMenu().performIdentifierAction(R.id.actionPrivacyPolicy, 0);
        Activity privacy = open(main, PrivacyPolicyActivity.class);
        assertEquals(context.getString(R.string.privacy_policy_text),
                ((TextView) privacy.findViewById(R.id.contentText)).getText().toString());
        toolbar(main).getMenu().performIdentifierAction(R.id.actionTerms, 0);
        Activity terms = open(main, TermsActivity.class);
        assertEquals(context.getString(R.string.terms_text),
                ((TextView) terms.findViewById(R.id.contentText)).getText().toString());
    }

    /** Signs the device user in and opens the main screen, as the app does after sign-in. */
    private MainActivity openMain() {
        signInDevice();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the tasks permission is known, so callers start from a screen that reflects
        // it; addTask then expects the add-task menu item to be visible.
        waitFor(Permission::hasTasksPermission);
        return main;
    }

    private void pickFile(AttachmentsActivity screen, File file) {
        toolbar(screen).getMenu().performIdentifierAction(R.id.actionAdd, 0);
        FilePickerActivity picker = open(screen, FilePickerActivity.class);
        ListView files = picker.findViewById(R.id.filepicker_list);
        // Scans for the row whose item equals the file's absolute path; the loop has no bound, so
        // the file must be in the picker's list.
        int position = 0;
        while (!files.getItemAtPosition(position).equals(file.getAbsolutePath())) {
            position++;
        }
        clickRow(files, position);
        finishInto(screen, picker);
    }

    /** ButterKnife's click listeners take one click per main-loop pass, as a user's taps are. */
    private static void tap(Activity activity, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(id).performClick();
    }

    private static void clickRow(ListView list, int position) {
        // setSelection moves nothing until a layout pass; after it, the row is the child counted
        // from the first visible position, for example position 26 with 20 first visible is child
        // 6.
        list.setSelection(position);
        layout(list);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    private static void layout(View view) {
        // An EXACTLY 1080 by 1920 pass gives every list the same phone-sized viewport, so the rows
        // that exist as children after a layout are the same on every run.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }

    private static void clickNavigation(Toolbar toolbar) {
        // The navigation icon is the toolbar's ImageButton child; every ImageButton child gets
        // clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }

    private static String dialogText() {
        // This fails with a ClassCastException if the latest dialog is not a MaterialDialog, and
        // with a NullPointerException if no dialog was shown.
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
    }

    private static Toolbar toolbar(Activity activity) {
        return activity.findViewById(R.id.toolbar);
    }

    private static String name(ListView list, int position) {
        // The type list's rows are TaskType objects, and the uniqueness check collects their
        // names.
        return ((com.zalrafen.driviantasks.api.task.TaskType) list.getItemAtPosition(position)).getName();
    }

    /** The intent as the system hands it on: its extras are copies, not the caller's lists. */
    private static Intent parceled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(parcel);
    }

    private static JsonObject last(List<JsonObject> records) {
        // An empty list throws IndexOutOfBoundsException, so a missing record fails the test here.
        return records.get(records.size() - 1);
    }

    private static File write(File file, long length) throws Exception {
        // setLength sizes the file without writing any data, so even the 10 MB file needs no write
        // loop; an existing file is cut or grown to that length.
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(length);
        }
        return file;
    }

    /** 20 more task types than the seed has, so TaskTypesActivity gets a second page. */
    private void startBackendWithMoreTaskTypes() throws Exception {
        // Reads the default seed JSON and appends 20 types to its task_types array, with ids 100
        // to 119 and names "Survey A" to "Survey T".
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(
                Paths.get(StubBackend.DEFAULT_DATA_FILE)), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonArray types = data.getAsJsonArray("task_types");
        for (int i = 0; i < 20; i++) {
            JsonObject type = new JsonObject();
            type.addProperty("id", 100 + i);
            type.addProperty("name", "Survey " + (char) ('A' + i));
            types.add(type);
        }
        Path file = Files.createTempFile("stub-data", ".json");
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        // The backend started by AppTestBase is stopped and replaced; the field then holds the new
        // one, so stopBackend stops it after the test.
        backend.stop();
        backend = StubBackend.start(0, file.toString());
        // pointAppAt clears the API client, so the next request goes to the new backend's URL.
        pointAppAt(backend);
    }
}
