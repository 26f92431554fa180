/*
 * Robolectric tests that drive the task screens from sign-in through to what the backend recorder
 * holds. They cover checklists saved online and queued offline, task materials added, merged and
 * edited, task team presence and new members, and the device team screen's search, paging and
 * save. Each flow signs in, builds MainActivity, waits until the day's tasks are stored, then
 * opens screens through started intents and hands results back with finishInto. The main and
 * taskScreen controllers are kept in fields so a test can pause and resume those screens. The row
 * and clickRow helpers force a ListView layout so its row views exist before they are read or
 * clicked.
 */
package com.zalrafen.driviantasks;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.zalrafen.driviantasks.activities.MainActivity;
import com.zalrafen.driviantasks.activities.MaterialsList;
import com.zalrafen.driviantasks.activities.UsersList;
import com.zalrafen.driviantasks.api.forms.Item;
import com.zalrafen.driviantasks.api.materials.Material;
import com.zalrafen.driviantasks.api.task.FormRequest;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.api.task.TaskUser;
import com.zalrafen.driviantasks.api.user.Permission;
import com.zalrafen.driviantasks.api.user.User;
import com.zalrafen.driviantasks.tasks.AddTaskActivity;
import com.zalrafen.driviantasks.tasks.AddTaskMaterial;
import com.zalrafen.driviantasks.tasks.AddTaskTeamMember;
import com.zalrafen.driviantasks.tasks.TaskActivity;
import com.zalrafen.driviantasks.tasks.TaskChecklistsList;
import com.zalrafen.driviantasks.tasks.TaskMaterialsList;
import com.zalrafen.driviantasks.tasks.TaskTeamList;
import com.zalrafen.driviantasks.team.ManageTeamActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChecklistMaterialsTeamTest extends AppTestBase {

    /**
     * Assigned by openTask and by the device team tests; pausing and resuming it makes the main
     * screen run its resume logic again.
     */
    private ActivityController<MainActivity> main;
    /**
     * Set by openTask; pause().resume() on it makes the task screen re-read the checklist counts
     * it shows.
     */
    private ActivityController<TaskActivity> taskScreen;

    @Test
    public void checklistAnswersAreSavedAndCountedByTheServer() {
        // van01 is opened on task 1, whose form on the backend is record 1 of "forms".
        TaskActivity task = openTask("van01", "van01-pass", 1);
        TaskChecklistsList checklist = openChecklist(task);
        ListView rows = checklist.findViewById(R.id.listView);
        // Row 0 is a yes/no item, row 1 takes a value and row 2 takes free text; the asserts below
        // read the same three positions from the stored form.
        row(rows, 0).findViewById(R.id.yes).performClick();
        ((EditText) row(rows, 1).findViewById(R.id.valueEditText)).setText("4");
        ((EditText) row(rows, 2).findViewById(R.id.textEditText)).setText("Rita Lopes");
        // save waits until the checklist screen finishes, so the backend record is read only after
        // the save has gone out.
        save(checklist);

        JsonObject form = backend.record("forms", 1);
        assertTrue(form.getAsJsonArray("items").get(0).getAsJsonObject().get("checked").getAsBoolean());
        assertEquals("4", form.getAsJsonArray("items").get(1).getAsJsonObject().get("value").getAsString());
        assertEquals("Rita Lopes", form.getAsJsonArray("items").get(2).getAsJsonObject().get("value").getAsString());
        // With all three items answered the block shows "3" valid and "0" invalid, per
        // checklistCounts.
        taskScreen.pause().resume();
        assertEquals("3/0", checklistCounts(task));
        // An online save leaves nothing in the local FormRequest queue.
        assertEquals(0, FormRequest.count(FormRequest.class));
    }

    @Test
    public void offlineChecklistIsQueuedCountedLocallyAndDrivesTheCloseWarning() {
        // bruno.lima opens task 11, and the connection is cut only after the task is stored, so
        // the checklist still opens from local data.
        TaskActivity task = openTask("bruno.lima", "bruno-pass-2024", 11);
        goOffline();
        TaskChecklistsList checklist = openChecklist(task);
        row(checklist.findViewById(R.id.listView), 0).findViewById(R.id.yes).performClick();
        save(checklist);
        // The offline save is queued once with the task id 11, and the local Item with server_id 9
        // already holds the answer.
        assertEquals(1, FormRequest.count(FormRequest.class));
        assertEquals(11, FormRequest.first(FormRequest.class).getTaskId());
        assertTrue(Item.find(Item.class, "server_id = ?", "9").get(0).getChecked());
        taskScreen.pause().resume();
        // Counted from local data: one item valid and one still invalid gives "1/1".
        assertEquals("1/1", checklistCounts(task));
        // With an invalid item left, closing the task shows the incomplete-form warning instead of
        // the close dialog.
        tap(task.findViewById(R.id.closeTaskAction));
        assertEquals(context.getString(R.string.incomplete_task_form), dialogContent());

        checklist = openChecklist(task);
        // Reopening shows the yes answer kept locally from the first save.
        assertTrue(((RadioButton) row(checklist.findViewById(R.id.listView), 0).findViewById(R.id.yes)).isChecked());
        ((EditText) row(checklist.findViewById(R.id.listView), 1).findViewById(R.id.valueEditText)).setText("2.5");
        save(checklist);
        assertEquals(2, FormRequest.count(FormRequest.class));
        tap(task.findViewById(R.id.closeTaskAction));
        // With the form now complete, the close action opens the close-type dialog.
        MaterialDialog close = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.task_close_type), close.getTitleView().getText().toString());
        // Record 4 on the backend still has a null "checked", since the queued answers were not
        // sent while offline.
        assertTrue(backend.record("forms", 4).getAsJsonArray("items").get(0).getAsJsonObject().get("checked").isJsonNull());
    }

    @Test
    public void materialsUsedOnTask() {
        TaskMaterialsList materials = openMaterials("van01", "van01-pass", 1);
        ListView rows = materials.findViewById(R.id.listView);
        // Rows load asynchronously, so the count is polled; row 1 shows used amount over a second
        // figure, "2.5/5.0".
        waitFor(() -> rows.getCount() == 2);
        assertEquals("Electric cable 2.5 mm2", text(row(rows, 1), R.id.materialName));
        assertEquals("2.5/5.0", text(row(rows, 1), R.id.materialQuantity));

        // A material the task does not have yet: picked from the catalogue, the quantity typed.
        menu(materials, R.id.actionAdd);
        AddTaskMaterial add = open(materials, AddTaskMaterial.class);
        // Saving before a material is picked shows the material-required dialog and keeps the
        // screen open.
        menu(add, R.id.saveAction);
        assertEquals(context.getString(R.string.material_required), dialogContent());
        pickMaterial(add, "Silicone sealant");
        quantity(add).setText("3");
        saveInto(materials, add);
        waitFor(() -> rows.getCount() == 3);
        // The new material appears as a third row with used 3.0 and 0.0 as its second figure.
        assertEquals("3.0/0.0", text(row(rows, 2), R.id.materialQuantity));

        // One the task already has: the quantity (two taps on plus) adds to its used amount.
        menu(materials, R.id.actionAdd);
        add = open(materials, AddTaskMaterial.class);
        pickMaterial(add, "Electric cable 2.5 mm2");
        // Row 1 of the add form holds the quantity; starting from 0, two plus taps give 2, added
        // to the existing 2.5 used for 4.5.
        row(add.findViewById(R.id.list), 1).findViewById(R.id.plusButton).performClick();
        row(add.findViewById(R.id.list), 1).findViewById(R.id.plusButton).performClick();
        saveInto(materials, add);
        // The merge updates row 1 in place, so the list still holds three rows.
        waitFor(() -> "4.5/5.0".equals(text(row(rows, 1), R.id.materialQuantity)));
        assertEquals(3, rows.getCount());

        // Editing a row replaces its used amount.
        clickRow(rows, 0);
        AddTaskMaterial edit = open(materials, AddTaskMaterial.class);
        // Editing row 0 opens with its current used amount, "0.0".
        assertEquals("0.0", quantity(edit).getText().toString());
        // A comma separator is accepted: "1,5" is stored as 1.5 and replaces the old used amount
        // rather than adding to it.
        quantity(edit).setText("1,5");
        saveInto(materials, edit);
        waitFor(() -> "1.5/4.0".equals(text(row(rows, 0), R.id.materialQuantity)));
        // The server holds the three used amounts of task 1 that the list showed.
        assertEquals(1.5, usedAmount("Copper pipe 15 mm"), 0.001);
        assertEquals(4.5, usedAmount("Electric cable 2.5 mm2"), 0.001);
        assertEquals(3.0, usedAmount("Silicone sealant"), 0.001);
    }

    @Test
    public void materialsWithoutWritePermissionShowThePermissionDialog() {
        // bruno.lima on task 11 gets an empty list; the empty view is awaited before the add
        // action is tried.
        TaskMaterialsList materials = openMaterials("bruno.lima", "bruno-pass-2024", 11);
        waitFor(() -> materials.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
        menu(materials, R.id.actionAdd);
        assertEquals(context.getString(R.string.utils_permission_content), dialogContent());
        // The add action starts no screen without the permission.
        assertNull(nextStarted(materials));
    }

    @Test
    public void estimatedMaterialsWithoutATaskMergeByName() {
        // No task exists yet on the add-task screen, so the picked amounts stay local and are
        // merged there.
        AddTaskActivity addTask = openAddTask();
        tap(addTask.findViewById(R.id.materialsLayout));
        TaskMaterialsList materials = open(addTask, TaskMaterialsList.class);
        ListView rows = materials.findViewById(R.id.listView);
        // Picking the same material twice, with 2 and then 3, leaves one row showing their sum,
        // 5.0.
        for (String amount : new String[]{"2", "3"}) {
            menu(materials, R.id.actionAdd);
            AddTaskMaterial add = open(materials, AddTaskMaterial.class);
            pickMaterial(add, "Copper pipe 15 mm");
            quantity(add).setText(amount);
            saveInto(materials, add);
        }
        assertEquals(1, rows.getCount());
        // Without a task a row shows a single estimated amount, not a used/second-figure pair.
        assertEquals("5.0", text(row(rows, 0), R.id.materialQuantity));
        clickRow(rows, 0);
        AddTaskMaterial edit = open(materials, AddTaskMaterial.class);
        // Editing the merged row replaces its amount: 5.0 becomes 4.0.
        quantity(edit).setText("4");
        saveInto(materials, edit);
        assertEquals("4.0", text(row(rows, 0), R.id.materialQuantity));

        // Back (the toolbar's arrow) hands the list to the add-task screen.
        clickNavigation(toolbar(materials));
        finishInto(addTask, materials);
        // The add-task screen shows how many materials it received, one here.
        assertEquals("1", text(addTask.getWindow().getDecorView(), R.id.materialsTextView));
    }

    @Test
    public void estimatedMaterialsTakeALoneSeparatorAndGoBackWithTheSystemBack() {
        AddTaskActivity addTask = openAddTask();
        tap(addTask.findViewById(R.id.materialsLayout));
        TaskMaterialsList materials = open(addTask, TaskMaterialsList.class);
        menu(materials, R.id.actionAdd);
        AddTaskMaterial add = open(materials, AddTaskMaterial.class);
        pickMaterial(add, "Copper pipe 15 mm");
        // A lone "." is read as 0, so one plus tap gives "1.0".
        quantity(add).setText(".");
        row(add.findViewById(R.id.list), 1).findViewById(R.id.plusButton).performClick();
        assertEquals("1.0", quantity(add).getText().toString());
        saveInto(materials, add);

        // The system back hands the list to the add-task screen the same way the toolbar arrow
        // does.
        materials.onBackPressed();
        finishInto(addTask, materials);
        assertEquals("1", text(addTask.getWindow().getDecorView(), R.id.materialsTextView));
    }

    @Test
    public void taskTeamListsTogglesPresenceAndAddsAMember() {
        TaskActivity task = openTask("van01", "van01-pass", 1);
        // For van01 on task 1 the team block is hidden on the task screen, so the team list is
        // built directly with taskID 1.
        assertEquals(View.GONE, task.findViewById(R.id.teamInfoFragment).getVisibility());
        TaskTeamList team = Robolectric.buildActivity(TaskTeamList.class,
                new Intent(context, TaskTeamList.class).putExtra("taskID", 1)).setup().get();
        ListView rows = team.findViewById(R.id.listView);
        // The leader row is shown in upper case with "(LEADER)", and its presence box cannot be
        // changed.
        assertEquals("ANA COSTA (LEADER)", text(row(rows, 0), R.id.checklistName));
        assertFalse(row(rows, 0).findViewById(R.id.checkbox).isEnabled());
        CheckBox bruno = row(rows, 1).findViewById(R.id.checkbox);
        assertFalse(bruno.isChecked());
        // Ticking row 1 updates both the backend record 2 of "task_users" and the local TaskUser
        // at index 1, each awaited because the update is asynchronous.
        bruno.performClick();
        waitFor(() -> backend.record("task_users", 2).get("was_present").getAsBoolean());
        waitFor(() -> TaskUser.getUsersByTask("/api/v1/tasks/1/").get(1).isWasPresent());

        menu(team, R.id.actionAdd);
        AddTaskTeamMember add = open(team, AddTaskTeamMember.class);
        // Saving before a member is picked shows the member-required dialog.
        tap(add.findViewById(R.id.saveButton));
        assertEquals(context.getString(R.string.member_required), dialogContent());
        ListView form = add.findViewById(R.id.list);
        clickRow(form, 0);
        UsersList users = open(add, UsersList.class);
        // The user picker is started with "2,3" in excluded_users; the member picked below is user
        // 4.
        assertEquals("2,3", users.getIntent().getStringExtra("excluded_users"));
        ListView people = users.findViewById(R.id.listView);
        waitFor(() -> people.getAdapter() != null && people.getCount() > 0);
        clickRow(people, positionOf(people, "Carla Sousa"));
        finishInto(add, users);
        assertEquals("Carla Sousa", text(row(form, 0), R.id.rightLabelText));
        ((CheckBox) row(form, 1).findViewById(R.id.checkbox)).setChecked(true);
        tap(add.findViewById(R.id.saveButton));
        // The screen finishes on its own once the save returns; only then is its result handed to
        // the team list.
        waitFor(add::isFinishing);
        finishInto(team, add);
        assertEquals(3, rows.getCount());
        assertEquals("Carla Sousa", text(row(rows, 2), R.id.checklistName));
        assertTrue(((CheckBox) row(rows, 2).findViewById(R.id.checkbox)).isChecked());
        // The new member is the last "task_users" record, tying task 1 to user 4 with presence
        // true.
        List<JsonObject> members = backend.records("task_users");
        JsonObject carla = members.get(members.size() - 1);
        assertEquals("/api/v1/tasks/1/", carla.get("task").getAsString());
        assertEquals("/api/v1/users/4/", carla.get("user").getAsString());
        assertTrue(carla.get("was_present").getAsBoolean());
    }

    @Test
    public void presenceTickedBeforePickingAMemberStaysTicked() {
        // Built directly with taskID 1 so a user pick can be delivered by hand.
        AddTaskTeamMember add = Robolectric.buildActivity(AddTaskTeamMember.class,
                new Intent(context, AddTaskTeamMember.class).putExtra("taskID", 1)).setup().get();
        ListView form = add.findViewById(R.id.list);
        ((CheckBox) row(form, 1).findViewById(R.id.checkbox)).setChecked(true);
        // An empty User stands for the picked member; receiving it must not reset the presence box
        // ticked just before.
        add.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("selectedUser", new User()));
        assertTrue(((CheckBox) row(form, 1).findViewById(R.id.checkbox)).isChecked());
    }

    @Test
    public void deviceTeamIsSearchedPagedAndSaved() {
        // The device user opens the main screen, which starts ManageTeamActivity; open takes that
        // started screen.
        signInDevice();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ManageTeamActivity manage = open(main.get(), ManageTeamActivity.class);
        // With the team still empty, resuming the main screen starts the team screen again.
        main.pause().resume();
        assertEquals(ManageTeamActivity.class.getName(), nextStarted(main.get()).getComponent().getClassName());
        assertEquals("Team of Van 01", text(manage.getWindow().getDecorView(), R.id.teamHeader));
        assertEquals(View.VISIBLE, manage.findViewById(R.id.emptyTeamView).getVisibility());
        // Saving an empty team shows the empty-team dialog and keeps the screen open.
        menu(manage, R.id.saveAction);
        assertEquals(context.getString(R.string.empty_team_error), dialogContent());

        ListView users = manage.findViewById(R.id.usersListView);
        // The first page holds 20 users.
        waitFor(() -> users.getAdapter() != null && users.getCount() == 20);
        ScrollView scroll = manage.findViewById(R.id.scrollView);
        // Posted work runs for 100 ms before the scroll to the bottom of the scroll view's
        // content.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        scroll.scrollTo(0, scroll.getChildAt(0).getBottom());
        // The frame that would report the scroll is not drawn here, so the report is sent directly.
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        // Reaching the bottom loads the next page, which here adds one user for 21.
        waitFor(() -> users.getCount() == 21);

        SearchView search = (SearchView) toolbar(manage).getMenu().findItem(R.id.actionSearch).getActionView();
        // Submitting "lima" narrows the list to the single match.
        search.setQuery("lima", true);
        waitFor(() -> users.getCount() == 1);
        // Clicking a user adds them to the team list; clicking the team row removes them and the
        // empty view returns.
        clickRow(users, 0);
        ListView team = manage.findViewById(R.id.teamListView);
        assertEquals(1, team.getCount());
        clickRow(team, 0);
        assertEquals(0, team.getCount());
        assertEquals(View.VISIBLE, manage.findViewById(R.id.emptyTeamView).getVisibility());
        clickRow(users, 0);
        // The team now holds Bruno Lima, so saving finishes the screen and stores one team user.
        menu(manage, R.id.saveAction);
        assertTrue(manage.isFinishing());
        assertEquals(1, User.getTeamUsers().size());
        assertEquals("Bruno Lima", User.getTeamUsers().get(0).getName());

        // With a team stored, resuming the main screen no longer starts the team screen.
        main.pause().resume();
        assertNull(nextStarted(main.get()));
    }

    @Test
    public void deviceTeamNextPageLoadsOnceWhileOnItsWay() {
        signInDevice();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ManageTeamActivity manage = open(main.get(), ManageTeamActivity.class);
        ListView users = manage.findViewById(R.id.usersListView);
        // Same start as above: the first page of 20 loaded and the view scrolled to the bottom.
        waitFor(() -> users.getAdapter() != null && users.getCount() == 20);
        ScrollView scroll = manage.findViewById(R.id.scrollView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        scroll.scrollTo(0, scroll.getChildAt(0).getBottom());

        // A failed page load builds the list again; then the bottom is reported twice before the page is back
        goOffline();
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        // The offline page load fails with the network-error dialog.
        waitFor(() -> dialogContent().equals(context.getString(R.string.utils_network_error_content)));
        // pointAppAt(backend) restores the connection before the two bottom reports.
        pointAppAt(backend);
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        ReflectionHelpers.callInstanceMethod(scroll.getViewTreeObserver(), "dispatchOnScrollChanged");
        waitFor(() -> users.getCount() > 20);
        // After the count grows, the extra 500 ms leaves time for a second load; the count stays
        // at 21, so only one page was added.
        waitMillis(500);
        assertEquals(21, users.getCount());
    }

    // ---- helpers ----

    /** Signs the device user in and opens the add-task screen from the main screen's menu. */
    private AddTaskActivity openAddTask() {
        // Signs in as the device user through the inherited helper.
        signInDevice();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The add-task menu action is used only after the tasks permission is stored.
        waitFor(Permission::hasTasksPermission);
        menu(home, R.id.actionAddTask);
        return open(home, AddTaskActivity.class);
    }

    /** Signs in, lets the tasks page store the day's tasks and opens one, as tapping its row does. */
    private TaskActivity openTask(String login, String password, int taskId) {
        // Signs in, builds the main screen and keeps its controller in the main field.
        signIn(login, password);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(Permission::hasTasksPermission);
        ((ViewPager) main.get().findViewById(R.id.vpPager)).setCurrentItem(1);
        // The task must be stored and the "is_materials_active" flag set in "DrivianProPrefs"
        // before the task screen is built.
        waitFor(() -> Task.getTaskByID(taskId) != null
                && context.getSharedPreferences("DrivianProPrefs", 0).getBoolean("is_materials_active", false));
        // The dashboard and the tasks page store the day's tasks by several requests; they all land
        // before the task is opened, so none replaces what the test does on it.
        waitMillis(500);
        // The task screen reads the task id from the "task" extra.
        taskScreen = Robolectric.buildActivity(TaskActivity.class,
                new Intent(context, TaskActivity.class).putExtra("task", taskId)).setup();
        return taskScreen.get();
    }

    private TaskMaterialsList openMaterials(String login, String password, int taskId) {
        TaskActivity task = openTask(login, password, taskId);
        // Tapping the materials block starts TaskMaterialsList, which open returns.
        tap(task.findViewById(R.id.materialInfoFragment));
        return open(task, TaskMaterialsList.class);
    }

    private TaskChecklistsList openChecklist(TaskActivity task) {
        tap(task.findViewById(R.id.checklistsInfoFragment));
        return open(task, TaskChecklistsList.class);
    }

    /**
     * Triggers the save action and waits until the checklist screen finishes.
     */
    private static void save(TaskChecklistsList checklist) {
        menu(checklist, R.id.saveAction);
        waitFor(checklist::isFinishing);
    }

    /** The valid and invalid counts the task screen's checklist block shows. */
    private static String checklistCounts(TaskActivity task) {
        // The container's first child holds the valid count and its second the invalid count, each
        // as the TextView at index 1; "1" and "1" give "1/1".
        ViewGroup block = task.findViewById(R.id.checklistsContainer);
        return ((TextView) ((ViewGroup) block.getChildAt(0)).getChildAt(1)).getText() + "/"
                + ((TextView) ((ViewGroup) block.getChildAt(1)).getChildAt(1)).getText();
    }

    /** Taps the material row, picks the named material from the catalogue and hands it back. */
    private static void pickMaterial(AddTaskMaterial add, String name) {
        // Row 0 of the add form starts the catalogue; the picked material comes back through
        // finishInto.
        clickRow(add.findViewById(R.id.list), 0);
        MaterialsList catalogue = open(add, MaterialsList.class);
        ListView list = catalogue.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null && list.getCount() > 0);
        clickRow(list, positionOf(list, name));
        finishInto(add, catalogue);
        // The picked name must appear in row 0's right label.
        assertEquals(name, text(row(add.findViewById(R.id.list), 0), R.id.rightLabelText));
    }

    private static EditText quantity(AddTaskMaterial add) {
        // The quantity field is the EditText in row 1 of the add form.
        return row(add.findViewById(R.id.list), 1).findViewById(R.id.editText);
    }

    private static void saveInto(TaskMaterialsList materials, AddTaskMaterial add) {
        // Saves, waits for the add screen to finish, then passes its result to the materials list.
        menu(add, R.id.saveAction);
        waitFor(add::isFinishing);
        finishInto(materials, add);
    }

    /** The used amount of a material on task 1, as the server holds it. */
    private double usedAmount(String name) {
        // Scans every task_materials record for task 1 with the given name and returns the first
        // match; throws if there is none.
        for (JsonObject m : backend.records("task_materials")) {
            if (m.get("task").getAsString().equals("/api/v1/tasks/1/") && m.get("name").getAsString().equals(name)) {
                return m.get("used_amount").getAsDouble();
            }
        }
        throw new AssertionError(name + " not on the task");
    }

    private static int positionOf(ListView list, String name) {
        // Items that are not a Material are cast to User, so the helper serves the catalogue and
        // the user pickers.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            String itemName = item instanceof Material ? ((Material) item).getName() : ((User) item).getName();
            if (name.equals(itemName)) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private static View row(ListView list, int position) {
        // Selecting the position scrolls it into view, and the fixed 1080x1920 measure and layout
        // creates the row views.
        list.setSelection(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Children are indexed from the first visible position: with position 2 first visible, its
        // view is child 0.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static void clickRow(ListView list, int position) {
        // Clicks through the list's item click path, passing the laid-out row and its adapter id.
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
    }

    /** A tap on a view bound with ButterKnife's @OnClick, which takes one tap per looper turn. */
    private static void tap(View view) {
        // The looper runs before the click, so the previous tap's turn has finished.
        shadowOf(Looper.getMainLooper()).idle();
        view.performClick();
    }

    private static String text(View parent, int id) {
        // Reads the text of the TextView with the given id under parent.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String dialogContent() {
        // Reads the content text of the most recent dialog, which must be a MaterialDialog.
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
    }

    private static void clickNavigation(Toolbar toolbar) {
        // Clicks every ImageButton child of the toolbar, which here is its navigation arrow.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }

    private static void menu(Activity screen, int item) {
        // Runs the toolbar menu item with the given id directly, with flags 0.
        toolbar(screen).getMenu().performIdentifierAction(item, 0);
    }

    private static Toolbar toolbar(Activity activity) {
        // Every screen used here has its toolbar under the id R.id.toolbar.
        return activity.findViewById(R.id.toolbar);
    }
}
