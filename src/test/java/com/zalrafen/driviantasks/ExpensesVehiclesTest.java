/*
 * Robolectric tests that drive the vehicle-expense form, its vehicle and expense-type pickers, the
 * paged expense-type list, the vehicles list with NFC tag writing, and the locations list. Each
 * test checks what the test backend and the local store hold afterwards. The shared helpers turn
 * each started intent into an activity built on its own, so picker results go back to the form by
 * hand through receiveResult. They also let the main looper run briefly so that list rows exist as
 * child views before they are read or clicked. Form rows are addressed by index: 0 is the vehicle,
 * 1 the kilometres, 2 the expense type and 3 the cost.
 */
package com.zalrafen.driviantasks;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.zalrafen.driviantasks.activities.AddVehicleExpense;
import com.zalrafen.driviantasks.activities.ExpenseList;
import com.zalrafen.driviantasks.activities.ExpenseTypesList;
import com.zalrafen.driviantasks.activities.LocationsList;
import com.zalrafen.driviantasks.activities.MainActivity;
import com.zalrafen.driviantasks.activities.VehiclesList;
import com.zalrafen.driviantasks.api.user.Permission;
import com.zalrafen.driviantasks.api.vehicle.Vehicle;
import com.zalrafen.driviantasks.api.vehicle.VehicleExpense;
import com.zalrafen.driviantasks.driving.DrivingUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The row and indexOf helpers click views through getChildAt, which only returns rows that are on
 * screen, so the tall screen set here keeps the form's four rows and the list items laid out as
 * children.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ExpensesVehiclesTest extends AppTestBase {

    /**
     * The form is reached through the main menu and then the expense list's add action. The test
     * picks vehicle and type, types kilometres and cost, and expects one new record posted.
     */
    @Test
    public void createVehicleExpense() {
        MainActivity main = openMain();
        ExpenseList expenses = (ExpenseList) open(menu(main, R.id.actionAddExpense));
        ((Toolbar) expenses.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.actionAdd, 0);
        AddVehicleExpense form = (AddVehicleExpense) open(nextStarted(expenses));

        // Each pick opens the picker activity, clicks the first matching item and hands the result
        // back, after which the row shows the chosen item's labels.
        pick(form, 0, item -> ((Vehicle) item).getLicencePlate().equals("CC-34-DD"));
        pick(form, 2, item -> nameOf(item).equals("FUEL"));
        assertTrue(texts(row(form, 0)).contains("CC-34-DD"));
        // The type row shows the translated label for FUEL, not the raw type name.
        assertTrue(texts(row(form, 2)).contains(form.getString(R.string.fuel)));
        ((EditText) row(form, 1).findViewById(R.id.rightLabelText)).setText("128500");
        ((EditText) row(form, 3).findViewById(R.id.rightLabelText)).setText("54.30");
        save(form);

        waitFor(form::isFinishing);
        // A size of 3 means the save added one record to the two the backend already held, and
        // index 2 is read as the new one.
        List<JsonObject> stored = backend.records("vehicle_expenses");
        assertEquals(3, stored.size());
        JsonObject posted = stored.get(2);
        // Vehicle and type are posted as resource URIs: in the backend's data, plate CC-34-DD is
        // vehicle 2 and FUEL is type 2.
        assertEquals("/api/v1/vehicles/2/", posted.get("vehicle").getAsString());
        assertEquals("/api/v1/expense_types/2/", posted.get("expense_type").getAsString());
        // The typed text "128500" is sent as a number, so it is compared as a double within 0.001.
        assertEquals(128500.0, posted.get("kilometers").getAsDouble(), 0.001);
        assertEquals(54.30, posted.get("cost").getAsDouble(), 0.001);
    }

    /**
     * Saving checks the fields in this order: vehicle, kilometres, expense type, cost. Each
     * failure shows a dialog, and the test fills one field at a time so that each save gets one
     * check further.
     */
    @Test
    public void expenseValidationMessages() {
        signIn("ana.costa", "ana-pass-2024");
        AddVehicleExpense form = (AddVehicleExpense) open(new Intent(context, AddVehicleExpense.class));

        save(form);
        // Nothing has been picked yet, so the first check fails.
        assertEquals(form.getString(R.string.vehicle_required), dialogContent());

        pick(form, 0, item -> ((Vehicle) item).getLicencePlate().equals("AA-12-BB"));
        // Picking vehicle AA-12-BB fills the kilometre field with that vehicle's reading, 45210.
        EditText km = (EditText) row(form, 1).findViewById(R.id.rightLabelText);
        assertEquals("45210", km.getText().toString());
        // Only the class bits are compared, so variation flags on the field do not matter. The
        // field must be of the number class.
        assertEquals(InputType.TYPE_CLASS_NUMBER, km.getInputType() & InputType.TYPE_MASK_CLASS);
        // 45000 is below the vehicle's 45210. Save rejects it and puts the field back to 45210, as
        // the next lines check.
        km.setText("45000");
        save(form);
        assertEquals(form.getString(R.string.less_vehicle_kilometers), dialogContent());
        assertEquals("45210", ((EditText) row(form, 1).findViewById(R.id.rightLabelText)).getText().toString());

        // The kilometres are valid again, so this same save gets through to the expense type
        // check.
        save(form);
        assertEquals(form.getString(R.string.expense_type_required), dialogContent());

        pick(form, 2, item -> nameOf(item).equals("MAINTENANCE"));
        save(form);
        // No cost has been typed, so the cost check fails.
        assertEquals(form.getString(R.string.cost_zero), dialogContent());

        // A failed request leaves the form open with its values; nothing is stored offline.
        ((EditText) row(form, 3).findViewById(R.id.rightLabelText)).setText("20");
        // Stopping the backend makes the save request fail.
        backend.stop();
        save(form);
        waitFor(() -> dialogContent().equals(form.getString(R.string.utils_network_error_content)));
        assertFalse(form.isFinishing());
        assertEquals(0, VehicleExpense.count(VehicleExpense.class));
    }

    /**
     * An existing ROAD_TOLLS expense is opened from the list and only its cost is changed. The
     * backend must update record 2 in place rather than add a record.
     */
    @Test
    public void editExpense() {
        MainActivity main = openMain();
        ExpenseList expenses = (ExpenseList) open(menu(main, R.id.actionAddExpense));
        ListView list = loadedList(expenses, R.id.listView);
        // The rows are checked for a plate below, so the test also waits until the three vehicles
        // are stored locally.
        waitFor(() -> Vehicle.count(Vehicle.class) == 3);
        settle();
        assertTrue(texts(list).contains(expenses.getString(R.string.road_tolls)));
        assertTrue(texts(list).contains("AA-12-BB"));

        // indexOf returns an adapter position, and getChildAt is given that same index. The two
        // agree only while the list is scrolled to the top, as it is here.
        int position = indexOf(list, item -> nameOf(item).equals("ROAD_TOLLS"));
        list.performItemClick(list.getChildAt(position), position, position);
        AddVehicleExpense form = (AddVehicleExpense) open(nextStarted(expenses));
        // Opening the form with an existing expense gives it the edit title rather than the add
        // title.
        assertEquals(form.getString(R.string.edit_expense),
                ((Toolbar) form.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(texts(row(form, 0)).contains("AA-12-BB"));
        assertEquals("3.85", ((EditText) row(form, 3).findViewById(R.id.rightLabelText)).getText().toString());

        // The expense's own reading, 45180, is older than the vehicle's 45210 and is kept.
        assertEquals("45180", ((EditText) row(form, 1).findViewById(R.id.rightLabelText)).getText().toString());
        ((EditText) row(form, 3).findViewById(R.id.rightLabelText)).setText("4.20");
        save(form);

        waitFor(form::isFinishing);
        // Record 2 is the edited expense. The type is not touched, so it stays at the expense's
        // stored type, 3.
        JsonObject patched = backend.record("vehicle_expenses", 2);
        assertEquals(4.20, patched.get("cost").getAsDouble(), 0.001);
        assertEquals(45180.0, patched.get("kilometers").getAsDouble(), 0.001);
        assertEquals("/api/v1/expense_types/3/", patched.get("expense_type").getAsString());
        // Still two records, so the edit was an update and not a new post.
        assertEquals(2, backend.records("vehicle_expenses").size());
    }

    /**
     * The type picker shows 22 types over two pages. Choosing the last one sends it back to the
     * form, and reopening the picker ticks only that type.
     */
    @Test
    public void expenseTypesPageAndTickTheChoice() {
        signIn("ana.costa", "ana-pass-2024");
        AddVehicleExpense form = (AddVehicleExpense) open(new Intent(context, AddVehicleExpense.class));
        Intent request = tapRow(form, 2);
        ExpenseTypesList types = (ExpenseTypesList) open(request);
        // bothPages waits for the first 20 types, then scrolls to trigger the second page of 2.
        ListView list = bothPages(types);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(nameOf(list.getItemAtPosition(i)));
        }
        // 22 distinct names means the second page added new types and repeated none of the first.
        assertEquals(22, names.stream().distinct().count());
        assertEquals("WASHING", names.get(21));

        // No row view is passed, so the click relies on position 21, the last type, alone.
        list.performItemClick(null, 21, 21);
        assertTrue(types.isFinishing());
        // The picker was built as a separate activity, so its result code and intent are delivered
        // to the form by hand, paired with the request intent.
        shadowOf(form).receiveResult(request, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());
        assertTrue(texts(row(form, 2)).contains("WASHING"));

        ListView again = bothPages((ExpenseTypesList) open(tapRow(form, 2)));
        // Scrolling to position 21 makes the last rows children of the list; settle then lays them
        // out.
        again.setSelection(21);
        settle();
        List<String> ticked = new ArrayList<>();
        // Only laid-out children are scanned, which here are the rows around position 21. Exactly
        // one of them, WASHING, may be ticked.
        for (int i = 0; i < again.getChildCount(); i++) {
            View child = again.getChildAt(i);
            if (((RadioButton) child.findViewById(R.id.expenseTypeRadioButton)).isChecked()) {
                ticked.add(texts(child).get(0));
            }
        }
        assertEquals(Collections.singletonList("WASHING"), ticked);
    }

    /**
     * After the first page of 20 loads, going offline makes the next-page fetch fail. Once the
     * backend is back, a pull-to-refresh starts paging over, and scrolling again reaches all 22
     * types.
     */
    @Test
    public void expenseTypesNextPageFailsThenRefreshPagesAgain() throws Exception {
        signIn("ana.costa", "ana-pass-2024");
        AddVehicleExpense form = (AddVehicleExpense) open(new Intent(context, AddVehicleExpense.class));
        ExpenseTypesList types = (ExpenseTypesList) open(tapRow(form, 2));
        ListView list = loadedList(types, R.id.listView);
        assertEquals(20, list.getAdapter().getCount());

        // The second page fails: the stored types, the first page, stand in once each.
        goOffline();
        // On failure the count stays at 20, so a new adapter object is the only sign that the page
        // load has finished. The test waits on adapter identity for that reason.
        Object firstPage = list.getAdapter();
        // Selecting position 19, the last row of the first page, triggers the fetch of the next
        // page.
        list.setSelection(19);
        settle();
        waitFor(() -> list.getAdapter() != firstPage);
        assertEquals(20, list.getAdapter().getCount());

        pointAppAt(backend);
        // The refresh is detected the same way: by waiting for its new adapter.
        Object failedPage = list.getAdapter();
        pullToRefresh(types);
        waitFor(() -> list.getAdapter() != failedPage);
        assertEquals(20, list.getAdapter().getCount());
        list.setSelection(19);
        settle();
        // After the refresh, paging works again and the second page's 2 types arrive.
        waitFor(() -> list.getAdapter().getCount() == 22);
    }

    /**
     * A vehicle is chosen in the list, and a tag is then presented twice: read-only, where writing
     * fails, and writable, where one NDEF message naming the vehicle is written. Reading that
     * message back in MainActivity sets the current vehicle.
     */
    @Test
    public void vehiclesListAndNfcTag() {
        // NfcAdapter.getDefaultAdapter returns null on a device without FEATURE_NFC, so the
        // feature is declared before the main screen is built.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        MainActivity main = openMain();
        shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
        Intent request = menu(main, R.id.nfc);
        // The controller is kept so that newIntent can later deliver the tag-discovered intents to
        // this same activity.
        ActivityController<VehiclesList> controller = Robolectric.buildActivity(VehiclesList.class, request).setup();
        VehiclesList vehicles = controller.get();
        ListView list = loadedList(vehicles, R.id.listView);
        settle();
        List<String> shown = texts(list);
        assertTrue(shown.contains("AA-12-BB") && shown.contains("CC-34-DD") && shown.contains("EE-56-FF"));

        // The selected vehicle, EE-56-FF, is what gets written to the tag.
        int position = indexOf(list, item -> ((Vehicle) item).getLicencePlate().equals("EE-56-FF"));
        list.performItemClick(list.getChildAt(position), position, position);
        List<NdefMessage> written = new ArrayList<>();
        // The read-only tag gets the error toast. `written` holds one message at the end, so this
        // write never reached ndefWrite.
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag(written, Ndef.NDEF_MODE_READ_ONLY)));
        assertEquals(vehicles.getString(R.string.nfc_tag_write_error), ShadowToast.getTextOfLatestToast());
        controller.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag(written, Ndef.NDEF_MODE_READ_WRITE)));
        assertEquals(vehicles.getString(R.string.nfc_tag_written), ShadowToast.getTextOfLatestToast());
        assertEquals(1, written.size());
        NdefRecord record = written.get(0).getRecords()[0];
        // The record carries a MIME type of "application/" plus the package name. Its payload is
        // "VEHICLE#" followed by the resource URI of vehicle 3, which is EE-56-FF.
        assertEquals("application/" + context.getPackageName(), record.toMimeType());
        assertEquals("VEHICLE#/api/v1/vehicles/3/", new String(record.getPayload(), StandardCharsets.UTF_8));

        // Builds the intent a device sends when it reads that tag: same MIME type, with the
        // written message as its only NDEF message.
        Intent fromTag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .setType("application/" + context.getPackageName())
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{written.get(0)});
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, fromTag).setup().get();
        assertEquals(opened.getString(R.string.vehicle_detected), ShadowToast.getTextOfLatestToast());
        // The vehicle from the tag becomes the current one. DrivingUtils.getVehicle returns its
        // resource URI, which maps back to the plate.
        assertEquals("EE-56-FF", Vehicle.getVehicleByResourceURI(DrivingUtils.getVehicle(context)).getLicencePlate());
    }

    /**
     * The nfc item is still visible without NFC hardware, but tapping it starts no activity and
     * shows an explanation dialog instead.
     */
    @Test
    public void nfcUnavailableShowsDialog() {
        ShadowNfcAdapter.setNfcHardwareExists(false);
        MainActivity main = openMain();
        assertNull(menu(main, R.id.nfc));
        assertEquals(main.getString(R.string.nfc_unavailable_content), dialogContent());
    }

    /**
     * The locations list shows the backend's 7 locations, with each row giving the name and the
     * address.
     */
    @Test
    public void manageLocations() {
        MainActivity main = openMain();
        LocationsList locations = (LocationsList) open(menu(main, R.id.actionManageLocations));
        ListView list = loadedList(locations, R.id.listView);
        settle();
        assertEquals(7, list.getAdapter().getCount());
        List<String> shown = texts(list);
        assertTrue(shown.contains("Armazém Central"));
        assertTrue(shown.contains("Rua do Comércio 10, 1100-150 Lisboa"));
    }

    // ---- helpers ----

    private MainActivity openMain() {
        signIn("ana.costa", "ana-pass-2024");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> Permission.hasVehiclesPermission());
        return main;
    }

    /** Taps a menu item, which the signed-in user's permissions let show. */
    private static Intent menu(Activity activity, int id) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // The test fails here if the user's permissions leave the item hidden.
        assertTrue(menu.findItem(id).isVisible());
        menu.performIdentifierAction(id, 0);
        // Returns the intent the tap started, or null when it started none, as in
        // nfcUnavailableShowsDialog.
        return nextStarted(activity);
    }

    /**
     * Builds whichever activity class the intent's component names, with the intent itself. setup
     * runs create, start and resume. An unknown class fails the test.
     */
    private static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void settle() {
        // Runs the main-looper work due within the next 100 ms, so that posted layout and adapter
        // updates take effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static ListView loadedList(Activity activity, int id) {
        ListView list = activity.findViewById(id);
        // Waits until the adapter has at least one row; a list that stays empty makes waitFor give
        // up.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /**
     * Returns the first adapter position whose item matches, or fails the test when none does.
     */
    private static int indexOf(ListView list, Predicate<Object> match) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (match.test(list.getItemAtPosition(i))) {
                return i;
            }
        }
        throw new AssertionError("no such row");
    }

    /** The backend sends 20 expense types a page; scrolling to the end loads the last 2. */
    private static ListView bothPages(ExpenseTypesList types) {
        ListView list = loadedList(types, R.id.listView);
        assertEquals(20, list.getAdapter().getCount());
        list.setSelection(19);
        settle();
        waitFor(() -> list.getAdapter().getCount() == 22);
        return list;
    }

    /**
     * Clicks one row of the form's own list and returns the picker intent that the click started.
     */
    private static Intent tapRow(AddVehicleExpense form, int row) {
        form.<ListView>findViewById(R.id.list).performItemClick(row(form, row), row, row);
        return nextStarted(form);
    }

    /** Taps a picker row of the form, picks the matching item in the opened list, and hands it back. */
    private static void pick(AddVehicleExpense form, int row, Predicate<Object> match) {
        Intent request = tapRow(form, row);
        Activity picker = open(request);
        ListView list = loadedList(picker, R.id.listView);
        int position = indexOf(list, match);
        list.performItemClick(null, position, position);
        assertTrue(picker.isFinishing());
        shadowOf(form).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        settle();
    }

    private static View row(AddVehicleExpense form, int position) {
        // Settles first so that the latest changes are laid out. The index counts on-screen
        // children from the top, and all four form rows fit on this screen.
        settle();
        return form.<ListView>findViewById(R.id.list).getChildAt(position);
    }

    private static void save(AddVehicleExpense form) {
        ((Toolbar) form.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.saveAction, 0);
    }

    /**
     * Items from the type picker are ExpenseType; rows of the expense list are Expense, named by
     * their type. Any other item type throws ClassCastException.
     */
    private static String nameOf(Object item) {
        return item instanceof com.zalrafen.driviantasks.api.expenseTypes.ExpenseType
                ? ((com.zalrafen.driviantasks.api.expenseTypes.ExpenseType) item).getName()
                : ((com.zalrafen.driviantasks.api.expense.Expense) item).getExpense_type().getName();
    }

    private static String dialogContent() {
        TextView content = ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView();
        // Gives an empty string when the latest dialog has no content view. With no dialog at all,
        // the call fails with a NullPointerException.
        return content == null ? "" : content.getText().toString();
    }

    /**
     * Collects texts depth-first in child order. EditText is a TextView, so typed values are
     * included; other leaf views add nothing.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /** An NDEF tag in the given card state whose service keeps what is written to it. */
    private static Tag tag(List<NdefMessage> written, int cardState) {
        // The proxy stands in for the tag service: every call is answered, and the message from
        // each ndefWrite call is appended to `written`.
        INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
                new Class<?>[]{INfcTag.class}, (proxy, method, args) -> {
                    if (method.getName().equals("ndefWrite")) {
                        // The message is the second argument of ndefWrite.
                        written.add((NdefMessage) args[1]);
                    }
                    Class<?> type = method.getReturnType();
                    // Calls returning boolean get true, calls returning int get 0, and all others
                    // get null, so connecting and writing report success.
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
                });
        Bundle extras = new Bundle();
        extras.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 512);
        // The card state chooses between the read-only and the writable tag; 512 bytes is far more
        // room than the short vehicle record needs.
        extras.putInt(Ndef.EXTRA_NDEF_CARDSTATE, cardState);
        extras.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        // The one technology in the list is matched by the one extras bundle at index 0, and the
        // same id is given to setConnectedTechnology below.
        Tag tag = new Tag(new byte[]{1, 2, 3, 4}, new int[]{6}, new Bundle[]{extras}, 1, 0L, service);
        // Robolectric's BasicTagTechnology.connect() does not mark the tag connected.
        tag.setConnectedTechnology(6);
        return tag;
    }
}
