/*
 * Robolectric tests that sign a user in, open the task list page of the main screen and check what
 * it shows, what it stores locally and what it changes on the backend. `openTasksPage` must run
 * first: it sets the shared `main` and `page` fields that `rows`, `row` and `text` read. Each test
 * acts through `click` or menu actions, then polls with `waitFor` until the screen, the local
 * records or the backend records reach the expected state. Screens started from the page are built
 * by hand from their captured intents, and results are passed back with `receiveResult`.
 */
package com.zalrafen.driviantasks;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zalrafen.driviantasks.activities.FilterTasksActivity;
import com.zalrafen.driviantasks.activities.MainActivity;
import com.zalrafen.driviantasks.activities.TasksFilterOrder;
import com.zalrafen.driviantasks.activities.TasksFilterPriority;
import com.zalrafen.driviantasks.activities.TasksFilterStatus;
import com.zalrafen.driviantasks.api.organization.Organization;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.api.task.TaskStatus;
import com.zalrafen.driviantasks.api.task.TaskStatusRequest;
import com.zalrafen.driviantasks.api.user.Permission;
import com.zalrafen.driviantasks.api.workplan.WorkPlanDay;
import com.zalrafen.driviantasks.api.workplan.WorkPlanTask;
import com.zalrafen.driviantasks.preferences.PreferencesUtils;
import com.zalrafen.driviantasks.tasks.TaskActivity;
import com.zalrafen.driviantasks.tasks.TasksFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TasksPageTest extends AppTestBase {

    /**
     * Computed once when the class loads from the real date; it is the day key used to look up the
     * stored work plan and the `day` extra of a started task screen.
     */
    private static final String TODAY = Utils.getYYYY_MM_DD(new Date());
    private MainActivity main;
    private TasksFragment page;

    /** Signs in, opens the main screen once the permissions and organization are stored, goes to page 1. */
    private void openTasksPage(String login, String password) {
        // The framework's clock (DateUtils.isToday) is Robolectric's; set it to the real time.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // The screen is built only after sign-in, and the page switch waits until a permission row
        // and a current organization are stored, so the page sees them when it first loads.
        signIn(login, password);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> Permission.count(Permission.class) > 0 && Organization.getCurrentOrganization() != null);
        ((ViewPager) main.findViewById(R.id.vpPager)).setCurrentItem(1);
        // Keeps the last `TasksFragment` found; if none is attached, `page` stays null and every
        // helper that reads its view throws.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof TasksFragment) {
                page = (TasksFragment) f;
            }
        }
    }

    private void openVanTasks() {
        openTasksPage("van01", "van01-pass");
        // The van01 account's plan for today has nine rows (five tasks plus Start, Break, Stop and
        // End), so waiting for exactly nine means the list is fully loaded.
        waitFor(() -> rows().size() == 9);
    }

    /** The rows on screen: each row's title line. */
    private List<String> rows() {
        RecyclerView list = page.getView().findViewById(R.id.recyclerView);
        // A RecyclerView creates child views only during layout, and only as many as fit. A fixed
        // 20000-pixel height makes room for every row, so `getChildCount` covers the whole list
        // and not just one screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.idTypeTextView)).getText().toString());
        }
        return titles;
    }

    private View row(int taskId) {
        // Row titles read "<id> - <type name>", so task 5 of some type T is found by the text "5 -
        // T". An absent row gives index -1, and `getChildAt` then returns null.
        int index = rows().indexOf(taskId + " - " + Task.getTaskByID(taskId).getTypeName());
        return ((RecyclerView) page.getView().findViewById(R.id.recyclerView)).getChildAt(index);
    }

    /** ButterKnife's @OnClick ignores clicks until its re-enabling post has run, so let it run. */
    private static void click(View view) {
        // Idling before the click runs any pending re-enable post, and idling after runs the work
        // the click queued on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder out = new StringBuilder();
        // Walks the dialog's view tree depth first and joins each TextView's text with a newline,
        // which includes button labels. It throws if no dialog has been shown yet.
        collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void seeTheDaysWorkPlan() {
        openVanTasks();
        assertEquals("Today", text(R.id.filterTextView));
        assertEquals(Arrays.asList("Start", "4 - ", "3 - ", "2 - ", "Break", "1 - ", "Stop", "5 - ", "End"),
                rows().stream().map(t -> t.matches("\\d - .*") ? t.substring(0, 4) : t).collect(java.util.stream.Collectors.toList()));
        assertEquals(9, WorkPlanDay.getWorkPlanDay(TODAY).getWorkPlanTasks().size());
        for (int id = 1; id <= 5; id++) {
            assertEquals(id, Task.getTaskByID(id).getServerId());
        }
        // Opening the page marks the shown tasks as seen on the backend; tasks 1 and 5 are checked
        // as the two ends of the list.
        waitFor(() -> backend.record("tasks", 1).get("is_seen").getAsBoolean()
                && backend.record("tasks", 5).get("is_seen").getAsBoolean());
        waitFor(() -> context.getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE)
                .getBoolean("is_materials_active", false));
    }

    @Test
    public void seeTheStoredDayWithoutTheBackend() {
        openVanTasks();
        // Once offline, the previous day has no stored plan and shows the empty view. Going back
        // to today still shows nine rows, so today's plan is read from local storage.
        goOffline();
        click(page.getView().findViewById(R.id.previousTextView));
        waitFor(() -> rows().isEmpty());
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.emptyView).getVisibility());
        click(page.getView().findViewById(R.id.nextTextView));
        waitFor(() -> rows().size() == 9);
        assertEquals(View.GONE, page.getView().findViewById(R.id.emptyView).getVisibility());
    }

    @Test
    public void withoutTheTasksPermissionThePermissionDialogShows() {
        openTasksPage("diogo.reis", "diogo-pass-2024");
        assertTrue(dialogText().contains(context.getString(R.string.utils_permission_content)));
        // Cleared so that the next `getLatestDialog` can only be a dialog raised by the filter
        // action.
        ShadowDialog.reset();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.actionFilter, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogText().contains(context.getString(R.string.utils_permission_content)));
        // Without the permission, the filter action starts no screen and no plan is stored for
        // today.
        assertNull(nextStarted(main));
        assertNull(WorkPlanDay.getWorkPlanDay(TODAY));
    }

    @Test
    public void previousAndNextDay() {
        openVanTasks();
        click(page.getView().findViewById(R.id.previousTextView));
        // Yesterday's plan holds a single row, task 6; tomorrow's holds two, with task 7 second.
        waitFor(() -> rows().size() == 1 && rows().get(0).startsWith("6 - "));
        // Dates other than today are shown with the pattern from
        // `PreferencesUtils.getDateFormat(0)` in the default locale; today is shown as "Today".
        String pattern = PreferencesUtils.getDateFormat(0);
        assertEquals(new SimpleDateFormat(pattern, Locale.getDefault()).format(Utils.addDays(new Date(), -1)),
                text(R.id.filterTextView));
        click(page.getView().findViewById(R.id.nextTextView));
        waitFor(() -> rows().size() == 9);
        click(page.getView().findViewById(R.id.nextTextView));
        waitFor(() -> rows().size() == 2 && rows().get(1).startsWith("7 - "));
        assertEquals(new SimpleDateFormat(pattern, Locale.getDefault()).format(Utils.addDays(new Date(), 1)),
                text(R.id.filterTextView));
        click(page.getView().findViewById(R.id.previousTextView));
        waitFor(() -> rows().size() == 9);
        assertEquals("Today", text(R.id.filterTextView));
    }

    @Test
    public void filterTheList() {
        openVanTasks();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.actionFilter, 0);
        shadowOf(Looper.getMainLooper()).idle();
        Intent filterIntent = nextStarted(main);
        assertEquals(FilterTasksActivity.class.getName(), filterIntent.getComponent().getClassName());
        FilterTasksActivity filter = Robolectric.buildActivity(FilterTasksActivity.class, filterIntent).setup().get();
        ListView rows = filter.findViewById(R.id.list);
        // The filter screen lists two rows: status at position 0 and priority at position 1.
        assertEquals(2, rows.getAdapter().getCount());

        // Status: closed off.
        rows.performItemClick(null, 0, 0);
        Intent statusIntent = nextStarted(filter);
        TasksFilterStatus status = Robolectric.buildActivity(TasksFilterStatus.class, statusIntent).setup().get();
        ((ListView) status.findViewById(R.id.list)).performItemClick(null, 1, 1);
        click(status.findViewById(R.id.saveButton));
        // Screens built separately do not return results to each other, so the status screen's
        // result intent is handed to the filter screen by hand.
        shadowOf(filter).receiveResult(statusIntent, Activity.RESULT_OK, shadowOf(status).getResultIntent());
        String closed = context.getResources().getStringArray(R.array.task_state_array)[0];
        assertFalse(summary(rows, 0).contains(closed));

        // Priority: normal off, so only urgent tasks stay.
        rows.performItemClick(null, 1, 1);
        Intent priorityIntent = nextStarted(filter);
        TasksFilterPriority priority = Robolectric.buildActivity(TasksFilterPriority.class, priorityIntent).setup().get();
        ((ListView) priority.findViewById(R.id.list)).performItemClick(null, 1, 1);
        click(priority.findViewById(R.id.saveButton));
        shadowOf(filter).receiveResult(priorityIntent, Activity.RESULT_OK, shadowOf(priority).getResultIntent());
        // With normal priority off, the priority summary reads just the urgent label.
        assertEquals(context.getString(R.string.urgent_task), summary(rows, 1));

        ((Toolbar) filter.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.applyAction, 0);
        assertTrue(filter.isFinishing());
        shadowOf(main).receiveResult(filterIntent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        // With both filters applied, only task 1 is left in today's list.
        waitFor(() -> rows().size() == 1);
        assertTrue(rows().get(0).startsWith("1 - "));
    }

    @Test
    public void filterOpensOnceAfterThePageViewIsRebuilt() {
        openVanTasks();
        // The page's view is destroyed and made again, as a pager does.
        main.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.actionFilter, 0);
        shadowOf(Looper.getMainLooper()).idle();
        int filters = 0;
        for (Intent next = nextStarted(main); next != null; next = nextStarted(main)) {
            filters += next.getComponent().getClassName().equals(FilterTasksActivity.class.getName()) ? 1 : 0;
        }
        assertEquals(1, filters);
    }

    private static String summary(ListView rows, int position) {
        // A null `convertView` makes the adapter build a new row, so the summary reflects the
        // adapter's current data.
        return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(R.id.rightLabelText)).getText().toString();
    }

    @Test
    public void filterOrderReturnsTheChosenOrdering() {
        // Both options start at 0. Clicking positions 2 and 5 and saving must return `sortOption`
        // 1 and `orderOption` 1.
        Intent intent = new Intent(context, TasksFilterOrder.class).putExtra("sortOption", 0).putExtra("orderOption", 0);
        TasksFilterOrder order = Robolectric.buildActivity(TasksFilterOrder.class, intent).setup().get();
        ListView list = order.findViewById(R.id.list);
        list.performItemClick(null, 2, 2);
        list.performItemClick(null, 5, 5);
        click(order.findViewById(R.id.saveButton));
        assertEquals(1, shadowOf(order).getResultIntent().getIntExtra("sortOption", -1));
        assertEquals(1, shadowOf(order).getResultIntent().getIntExtra("orderOption", -1));
    }

    @Test
    public void acceptATask() {
        openVanTasks();
        // Task 1's accept controls are hidden and task 5's are shown. Accepting task 5 sets
        // `is_accepted` on the backend, hides its controls and stores the accepted flag locally.
        assertEquals(View.GONE, row(1).findViewById(R.id.isAcceptedLayout).getVisibility());
        assertEquals(View.VISIBLE, row(5).findViewById(R.id.isAcceptedLayout).getVisibility());
        row(5).findViewById(R.id.acceptButton).performClick();
        waitFor(() -> backend.record("tasks", 5).get("is_accepted").getAsBoolean());
        waitFor(() -> row(5).findViewById(R.id.isAcceptedLayout).getVisibility() == View.GONE);
        assertTrue(Task.getTaskByID(5).isAccepted());
    }

    @Test
    public void refuseATask() {
        openVanTasks();
        goOffline();
        // Refusing while offline raises the network error dialog and leaves the list and task 5
        // unchanged.
        row(5).findViewById(R.id.cancelButton).performClick();
        waitFor(() -> dialogText().contains(context.getString(R.string.utils_network_error_content)));
        assertEquals(9, rows().size());
        assertEquals(5, Task.getTaskByID(5).getServerId());
        pointAppAt(backend);
        // Once reconnected, refusing deletes task 5 locally, clears its user on the backend, drops
        // its row and removes it from every entry of today's plan.
        row(5).findViewById(R.id.cancelButton).performClick();
        waitFor(() -> Task.getTaskByID(5) == null);
        assertTrue(backend.record("tasks", 5).get("user").isJsonNull());
        waitFor(() -> rows().size() == 8);
        for (WorkPlanTask entry : WorkPlanDay.getWorkPlanDay(TODAY).getWorkPlanTasks()) {
            assertTrue(entry.getTask() == null || entry.getTask().getServerId() != 5);
        }
    }

    @Test
    public void openATask() {
        openVanTasks();
        Task stale = Task.getTaskByID(2);
        String description = stale.getDescription();
        // The stored description is made stale. Opening the row must fetch the task again and
        // restore the backend's description before the task screen starts.
        stale.setDescription("stale");
        stale.save();
        row(2).performClick();
        waitFor(() -> description.equals(Task.getTaskByID(2).getDescription()));
        Intent intent = nextStarted(main);
        assertEquals(TaskActivity.class.getName(), intent.getComponent().getClassName());
        // The task screen receives the task id and today's day key as extras.
        assertEquals(2, intent.getIntExtra("task", 0));
        assertEquals(TODAY, intent.getStringExtra("day"));
    }

    @Test
    public void openingATaskKeepsItsUnsentStatus() {
        openVanTasks();
        Task.updateTaskStatus(5, Task.IN_PROGRESS);
        // Queues an unsent status request for task 5, as a status change made offline would.
        new TaskStatusRequest(new TaskStatus(Task.getTaskByID(5).getResourceUri(), "", Task.IN_PROGRESS, null)).save();
        row(5).performClick();
        waitFor(() -> nextStarted(main) != null);
        // Opening the task must not replace the queued local status with the one from the backend.
        assertEquals(Task.IN_PROGRESS, Task.getTaskByID(5).getCurrentStatus());
    }
}
