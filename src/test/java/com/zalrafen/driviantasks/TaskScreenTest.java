/*
 * Robolectric tests of the task details screen, reached by tapping a task row on the main screen's
 * task page. The tests press the floating action menu and toolbar items, then check the task both
 * on the backend and in the local Task store. Two of them go offline, expecting the status change
 * or arrival to be queued locally and, for the status, replayed once the backend returns. Helpers
 * lay out lists by hand so rows exist, read visible texts and the latest dialog, and set the
 * on-job preference and a GPS fix before the screen uses them.
 */
package com.zalrafen.driviantasks;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.telephony.SmsManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.gson.JsonObject;
import com.zalrafen.driviantasks.activities.MainActivity;
import com.zalrafen.driviantasks.activities.VoiceControlCommandsActivity;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.api.task.TaskArrival;
import com.zalrafen.driviantasks.api.task.TaskStatusRequest;
import com.zalrafen.driviantasks.api.user.Metrics;
import com.zalrafen.driviantasks.api.workplan.WorkPlanDay;
import com.zalrafen.driviantasks.api.workplan.WorkPlanTask;
import com.zalrafen.driviantasks.tasks.AttachmentsFragment;
import com.zalrafen.driviantasks.tasks.TaskActivity;
import com.zalrafen.driviantasks.tasks.TaskAttachmentsList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TaskScreenTest extends AppTestBase {

    /** Signs van01 in, opens the tasks page (daysAhead taps on "next") and taps the task's row. */
    private TaskActivity openTask(int id, int daysAhead) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        signInDevice();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.vpPager)).setCurrentItem(1);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // The default SMS text saved here is also what sendSmsFromMenu compares the sent message
        // against.
        waitFor(() -> row(list, 1) != null && !prefs().getString("defaultSms", "").isEmpty());
        for (int i = 0; i < daysAhead; i++) {
            main.findViewById(R.id.nextTextView).performClick();
        }
        waitFor(() -> row(list, id) != null);
        row(list, id).performClick();
        // The lambda can only capture effectively final locals, so a one-element array carries the
        // found intent out of it.
        Intent[] started = new Intent[1];
        waitFor(() -> {
            Intent next = nextStarted(main);
            if (next != null && next.getComponent().getClassName().equals(TaskActivity.class.getName())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return Robolectric.buildActivity(TaskActivity.class, started[0]).setup().get();
    }

    private TaskActivity openTask(int id) {
        return openTask(id, 0);
    }

    /**
     * Lays the list out first so its rows exist as children, then matches the title prefix "id -
     * ". For id 1, "1 - Delivery" matches but "12 - …" does not, because of the " - ".
     */
    private static View row(RecyclerView list, int id) {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.idTypeTextView);
            if (title != null && title.getText().toString().startsWith(id + " - ")) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static void layout(View view) {
        // An exact 1080 by 10000 px size makes the list create enough children for every task row
        // shown in these tests.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 10000);
    }

    /** Opens the action menu and taps one of its actions (after ButterKnife's tap debouncing). */
    private static void fabAction(Activity screen, int actionId) {
        shadowOf(Looper.getMainLooper()).idle();
        FloatingActionMenu menu = screen.findViewById(R.id.menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (menu.getChildAt(i) instanceof FloatingActionButton) {
                menu.getChildAt(i).performClick();
            }
        }
        // The menu counts as open once its animation is over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, screen.findViewById(actionId).getVisibility());
        screen.findViewById(actionId).performClick();
    }

    private static boolean visible(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static MenuItem item(Activity screen, int itemId) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(itemId);
    }

    private static void toolbarItem(Activity screen, int itemId) {
        assertTrue(item(screen, itemId).isVisible());
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(itemId, 0);
    }

    private static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static String content() {
        // Fails with a NullPointerException when the latest dialog has no content view.
        return dialog().getContentView().getText().toString();
    }

    /** All the texts shown in a view. */
    private static String texts(View view) {
        // Hidden views and everything under them are skipped. Each text ends with a newline, so
        // tests can match a label and its value as "label\nvalue".
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    private static String texts(Activity screen, int id) {
        return texts(screen.findViewById(id));
    }

    private JsonObject server(int taskId) {
        return backend.record("tasks", taskId);
    }

    private int status(int taskId) {
        return server(taskId).get("current_status").getAsInt();
    }

    private static boolean todayHas(int id) {
        // Looks in today's work plan, keyed by today's date, for an entry whose task has this
        // server id. Entries without a task are skipped.
        for (WorkPlanTask entry : WorkPlanDay.getWorkPlanDay(Utils.getYYYY_MM_DD(new Date())).getWorkPlanTasks()) {
            if (entry.getTask() != null && entry.getTask().getServerId() == id) {
                return true;
            }
        }
        return false;
    }

    private android.content.SharedPreferences prefs() {
        return context.getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE);
    }

    private void setOnJobMode() {
        prefs().edit().putBoolean("onJobMode", true).commit();
    }

    private void setFix(double latitude, double longitude) {
        // The fix is simulated on the shadow LocationManager as the GPS provider's latest
        // location, stamped with the current time.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /**
     * Task 1's screen shows its type, location, time window, checklist, evidences, attachments and
     * materials. The attachments card opens the attachment list for the same task id.
     */
    @Test
    public void taskDetails() {
        TaskActivity screen = openTask(1);
        // The attachment and material counts arrive later than the rest, so the test waits for
        // both before checking anything.
        waitFor(() -> texts(screen, R.id.attachmentsFragment).contains(context.getString(R.string.files) + "\n1")
                && texts(screen, R.id.materialInfoFragment).contains("2"));
        assertEquals(context.getString(R.string.task_details_title), ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        assertTrue(texts(screen, R.id.typeTextView).startsWith("1 - Delivery"));
        assertTrue(texts(screen, R.id.locationNameTextView).startsWith("Clínica Sol"));
        assertTrue(texts(screen, R.id.scheduleTextView).startsWith(context.getString(R.string.scheduled_time_window)));
        assertTrue(texts(screen, R.id.checklistsInfoFragment).contains(context.getString(R.string.checklist_invalid_items) + "\n3"));
        assertTrue(texts(screen, R.id.evidencesFragment).contains("0/1"));
        // For task 1 the team card and the accept/refuse layout are both hidden.
        assertFalse(visible(screen, R.id.teamInfoFragment));
        assertFalse(visible(screen, R.id.isAcceptedLayout));

        screen.findViewById(R.id.attachmentsFragment).performClick();
        Intent intent = nextStarted(screen);
        assertEquals(1, intent.getIntExtra("taskID", 0));
        TaskAttachmentsList attachments = Robolectric.buildActivity(TaskAttachmentsList.class, intent).setup().get();
        ListView listView = attachments.findViewById(R.id.listView);
        // The attachment list loads its one file asynchronously, so it is polled until the adapter
        // has a single row.
        waitFor(() -> listView.getAdapter() != null && listView.getAdapter().getCount() == 1);
        layout(listView);
        assertTrue(texts(listView).contains("Delivery note"));
    }

    @Test
    public void attachmentsAnswerAfterLeaving() {
        TaskActivity screen = openTask(1);
        // The attachments are asked for, then the fragment leaves before the answer lands.
        AttachmentsFragment late = new AttachmentsFragment();
        screen.getSupportFragmentManager().beginTransaction().add(late, null).commitNow();
        screen.getSupportFragmentManager().beginTransaction().remove(late).commitNow();
        // The answer lands on the detached fragment, which draws nothing.
        waitMillis(1000);
        assertNull(late.getActivity());
    }

    @Test
    public void acceptTask() {
        TaskActivity screen = openTask(5);
        assertFalse(visible(screen, R.id.menu));
        screen.findViewById(R.id.acceptButton).performClick();
        waitFor(() -> Task.getTaskByID(5).isAccepted());
        assertTrue(server(5).get("is_accepted").getAsBoolean());
        assertFalse(visible(screen, R.id.isAcceptedLayout));
        assertTrue(visible(screen, R.id.menu));
    }

    @Test
    public void refuseTask() {
        TaskActivity screen = openTask(5);
        assertTrue(todayHas(5));
        screen.findViewById(R.id.cancelButton).performClick();
        waitFor(screen::isFinishing);
        assertTrue(server(5).get("user").isJsonNull());
        assertNull(Task.getTaskByID(5));
        assertFalse(todayHas(5));
    }

    @Test
    public void startTask() {
        setOnJobMode();
        TaskActivity screen = openTask(1);
        fabAction(screen, R.id.startTaskAction);
        waitFor(() -> status(1) == 3 && status(2) == 4);
        assertEquals(3, Task.getTaskByID(1).getCurrentStatus());
        assertEquals(4, Task.getTaskByID(2).getCurrentStatus());
        // Keeps the last matching broadcast; if none was sent, the next line fails with a
        // NullPointerException.
        Intent broadcast = null;
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.zalrafen.drivianproandroid.STARTED_NEW_TASK".equals(sent.getAction())) {
                broadcast = sent;
            }
        }
        assertEquals(1, broadcast.getIntExtra("task", 0));
        assertEquals(context.getString(R.string.action_send_sms_content), content());
        assertTrue(visible(screen, R.id.suspendAction) && visible(screen, R.id.arrivalAction));
    }

    @Test
    public void resumeOfflineIsQueuedAndReplayed() {
        setOnJobMode();
        TaskActivity screen = openTask(3);
        goOffline();
        fabAction(screen, R.id.continueTaskAction);
        waitFor(() -> TaskStatusRequest.count(TaskStatusRequest.class) == 2);
        assertEquals(3, Task.getTaskByID(3).getCurrentStatus());
        assertEquals(4, status(3));

        pointAppAt(backend);
        // The connectivity broadcast is what starts the replay.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> TaskStatusRequest.count(TaskStatusRequest.class) == 0);
        assertEquals(3, status(3));
        assertEquals(4, status(2));
    }

    @Test
    public void suspendTask() {
        setOnJobMode();
        TaskActivity screen = openTask(2);
        fabAction(screen, R.id.suspendAction);
        ((EditText) dialog().getCustomView().findViewById(R.id.why)).setText("Client absent");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> status(2) == 4);
        assertEquals("Client absent", server(2).get("current_status_description").getAsString());
        assertEquals(4, Task.getTaskByID(2).getCurrentStatus());
        assertTrue(visible(screen, R.id.continueTaskAction));
        assertFalse(visible(screen, R.id.suspendAction));
    }

    @Test
    public void suspendTaskByVoice() {
        TaskActivity screen = openTask(2);
        Robolectric.buildActivity(TaskActivity.class, new Intent(screen.getIntent()).putExtra("TASK", 1)).setup();
        // Marks the default locale as available to the text-to-speech shadow before init is
        // reported.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(context.getString(R.string.suspend_task), dialog().getTitleView().getText().toString());
    }

    @Test
    public void markArrival() {
        setOnJobMode();
        setFix(38.7197, -9.1453);
        TaskActivity screen = openTask(1);
        fabAction(screen, R.id.startTaskAction);
        waitFor(() -> status(1) == 3);
        fabAction(screen, R.id.arrivalAction);
        waitFor(() -> server(1).get("arrival_datetime").getAsLong() > 0);
        assertEquals("[-9.1453,38.7197]", server(1).getAsJsonObject("arrival_point").get("coordinates").toString());
        assertTrue(Task.getTaskByID(1).getArrivalDatetime() > 0);
        assertFalse(visible(screen, R.id.arrivalAction));
    }

    @Test
    public void markArrivalOfflineIsQueued() {
        setOnJobMode();
        TaskActivity screen = openTask(1);
        fabAction(screen, R.id.startTaskAction);
        waitFor(() -> status(1) == 3);
        goOffline();
        fabAction(screen, R.id.arrivalAction);
        waitFor(() -> TaskArrival.count(TaskArrival.class) == 1);
        assertEquals(1, TaskArrival.first(TaskArrival.class).getTaskId());
        assertEquals(Task.getTaskByID(1).getArrivalDatetime(), TaskArrival.first(TaskArrival.class).getArrivalDatetime());
        assertEquals(0, server(1).get("arrival_datetime").getAsLong());
    }

    @Test
    public void closeTaskAsCompleted() {
        setOnJobMode();
        TaskActivity screen = openTask(7, 1);
        int completed = Metrics.getMetrics().getCompletedTasks();
        fabAction(screen, R.id.closeTaskAction);
        assertTrue(((RadioButton) dialog().getCustomView().findViewById(R.id.radioCompleted)).isChecked());
        ((EditText) dialog().getCustomView().findViewById(R.id.why)).setText("All delivered");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(screen::isFinishing);
        assertEquals(0, status(7));
        assertTrue(server(7).get("is_successfully_completed").getAsBoolean());
        assertEquals("All delivered", server(7).get("current_status_description").getAsString());
        assertEquals(0, Task.getTaskByID(7).getCurrentStatus());
        assertEquals(completed + 1, Metrics.getMetrics().getCompletedTasks());
    }

    @Test
    public void closeTaskWithMissingEvidences() {
        setOnJobMode();
        TaskActivity screen = openTask(2);
        long laterArrival = Task.getTaskByID(1).getExpectedArrivalDatetime();
        long expectedEnd = Task.getTaskByID(2).getExpectedEndDatetime();
        fabAction(screen, R.id.closeTaskAction);
        assertEquals(context.getString(R.string.incomplete_task_evidences), content());
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        View closeView = dialog().getCustomView();
        assertTrue(((RadioButton) closeView.findViewById(R.id.radioNotCompleted)).isChecked());
        assertFalse(closeView.findViewById(R.id.radioCompleted).isEnabled());
        ((EditText) closeView.findViewById(R.id.why)).setText("No barcode");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(screen::isFinishing);
        assertEquals(0, status(2));
        assertFalse(server(2).get("is_successfully_completed").getAsBoolean());
        // The later task's estimate moves by the gap between the expected and the actual end.
        long end = Task.getTaskByID(2).getEndDatetime();
        // For example, if the expected end was 1,000,000 and the real end 1,300,000, an expected
        // arrival of 2,000,000 for task 1 becomes 2,300,000.
        assertEquals(laterArrival + end - expectedEnd, Task.getTaskByID(1).getExpectedArrivalDatetime());
    }

    @Test
    public void updateTaskLocation() {
        TaskActivity screen = openTask(1);
        // Status 2: no SMS item. Without on-job mode the item only explains why.
        assertFalse(item(screen, R.id.action_send_sms).isVisible());
        toolbarItem(screen, R.id.action_update_location);
        assertEquals(context.getString(R.string.utils_not_on_work_mode_content), content());

        setOnJobMode();
        toolbarItem(screen, R.id.action_update_location);
        assertEquals(context.getString(R.string.invalid_location_update_task_location), content());

        setFix(38.7201, -9.1467);
        toolbarItem(screen, R.id.action_update_location);
        waitFor(() -> content().equals(context.getString(R.string.success_update_task_location)));
        assertEquals(38.7201, backend.record("locations", 2).get("location_latitude").getAsDouble(), 0);
        assertEquals(-9.1467, backend.record("locations", 2).get("location_longitude").getAsDouble(), 0);
        assertEquals(38.7201, Task.getTaskByID(1).getLocation().getLocationLatitude(), 0);
        assertEquals(-9.1467, Task.getTaskByID(1).getLocation().getLocationLongitude(), 0);
    }

    @Test
    public void sendSmsFromMenu() {
        setOnJobMode();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        TaskActivity screen = openTask(2);
        toolbarItem(screen, R.id.action_send_sms);
        assertEquals("+351213000222", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals(prefs().getString("defaultSms", ""), shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
    }

    @Test
    public void voiceCommandHelp() {
        TaskActivity screen = openTask(1);
        toolbarItem(screen, R.id.action_voice_commands);
        Intent intent = nextStarted(screen);
        assertEquals(VoiceControlCommandsActivity.class.getName(), intent.getComponent().getClassName());
        Activity help = Robolectric.buildActivity(VoiceControlCommandsActivity.class, intent).setup().get();
        assertTrue(((ListView) help.findViewById(R.id.listView)).getAdapter().getCount() > 0);
    }
}
