/*
 * Collects a vehicle, an odometer reading, an expense type and a cost in a four-row list, then
 * creates a new vehicle expense or updates an existing one through the API. An Expense passed as
 * JSON in the launching intent switches the screen to edit mode and seeds the fields. The rows
 * read and write the activity's selectedVehicle, selectedExpenseType, kilometers and cost fields.
 * The vehicle and expense-type picker results also replace those fields. The save action validates
 * the same fields and then posts or patches them, and the screen closes only after that server
 * call succeeds.
 */
package com.zalrafen.driviantasks.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.expense.Expense;
import com.zalrafen.driviantasks.api.expenseTypes.ExpenseType;
import com.zalrafen.driviantasks.api.user.User;
import com.zalrafen.driviantasks.api.vehicle.Vehicle;
import com.zalrafen.driviantasks.api.vehicle.VehicleExpense;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AddVehicleExpense extends AppCompatActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.list)
    ListView list;
    private Context context;
    /**
     * Null for a new expense; when set it marks edit mode and supplies the server id used by
     * patchExpense.
     */
    private Expense expense;
    private Vehicle selectedVehicle;
    private ExpenseType selectedExpenseType;
    /**
     * Kept in step with the cost row's text by its watcher; a value of exactly 0 is what
     * validation rejects.
     */
    private double cost;
    /**
     * Kept in step with the kilometers row's text; a value of 0 also tells that row to fill in the
     * selected vehicle's reading.
     */
    private int kilometers;
    private MyCustomAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_vehicle_expense);
        ButterKnife.bind(this);
        context = this;

        // The row strings are only counted; getView picks each row's layout and content by
        // position alone.
        mAdapter = new MyCustomAdapter();

        // Four fixed rows: vehicle, kilometers, expense type, cost
        for (int i = 1; i < 5; i++) {
            mAdapter.addItem("item " + i);
        }
        initialize();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    void initialize() {
        // Starts at 0 so the kilometers row can fill in the vehicle's reading once a vehicle is
        // chosen; an edited expense overwrites it below.
        kilometers = 0;
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        // The back arrow behaves like system back and leaves without saving anything.
        toolbar.setNavigationOnClickListener(v -> ((AppCompatActivity) context).onBackPressed());

        toolbar.inflateMenu(R.menu.menu_add_task);
        // Every menu item is consumed, but only the save item starts validation.
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.saveAction) {
                checkAddVehicleExpenseFields();
            }
            return true;
        });

        // Any extras at all put the screen in edit mode. The JSON under "Expense" is parsed with
        // only @Expose-annotated fields, and the vehicle is then looked up by its resource URI.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            expense = gson.fromJson(extras.getString("Expense"), Expense.class);
            selectedVehicle = Vehicle.getVehicleByResourceURI(expense.getVehicle());
            selectedExpenseType = expense.getExpense_type();
            cost = expense.getCost();
            // The cast drops any fraction, so a stored reading of 1234.7 becomes 1234.
            kilometers = (int)expense.getKilometers();
        }

        if (extras == null) {
            toolbar.setTitle(R.string.title_activity_add_vehicle_expense);
        }
        else {
            toolbar.setTitle(R.string.edit_expense);
        }

        createListView();
    }

    private void createListView() {
        list.setAdapter(mAdapter);
        // Rows 1 and 3 are edited in place, so a tap there only redraws the rows. Rows 0 and 2
        // open pickers whose results arrive in onActivityResult.
        list.setOnItemClickListener((parent, view, position, id) -> {
            switch (position) {
                case 0:
                    Intent vehiclesIntent = new Intent(context, VehiclesList.class);
                    vehiclesIntent.putExtra("requestVehicleAddExpense", 1);
                    // Request code 1 is what onActivityResult matches to take the chosen vehicle.
                    startActivityForResult(vehiclesIntent, 1);
                    break;
                case 1:
                    mAdapter.notifyDataSetChanged();
                    break;
                case 2:
                    Intent expenseTypesIntent = new Intent(context, ExpenseTypesList.class);
                    expenseTypesIntent.putExtra("requestExpenseTypeAddExpense", 2);
                    // The current type is sent along so the picker can show which one is selected.
                    expenseTypesIntent.putExtra("selectedExpenseType", selectedExpenseType);
                    startActivityForResult(expenseTypesIntent, ExpenseTypesList.SELECT);
                    break;
                case 3:
                    mAdapter.notifyDataSetChanged();
                    break;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any result other than RESULT_OK leaves the current selection as it was. Setting the
        // adapter again rebuilds every row with the new selection.
        if ((requestCode == 1) && (resultCode == RESULT_OK)) {

            selectedVehicle = (Vehicle) data.getSerializableExtra("Vehicle");
            createListView();
        }
        else if ((requestCode == ExpenseTypesList.SELECT) && (resultCode == RESULT_OK)) {
            selectedExpenseType = (ExpenseType) data.getSerializableExtra("ExpenseType");
            createListView();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks stop at the first failure. The kilometer check needs a vehicle, so it must come after
     * the vehicle check. For a new expense, entering 900 for a vehicle at 1000 shows an error and
     * raises the field to 1000, and the user must press save again. An edited expense keeps its
     * own reading, which may be older than the vehicle's. Only a cost of exactly 0 is rejected.
     */
    private void checkAddVehicleExpenseFields() {
        if (selectedVehicle == null) {
            setErrorMessage(R.string.vehicle_required);
            return;
        }
        if (expense == null && kilometers < (int)selectedVehicle.getKilometers()) {
            setErrorMessage(R.string.less_vehicle_kilometers);
            kilometers = (int)selectedVehicle.getKilometers();
            createListView();
            return;
        }
        if (selectedExpenseType == null) {
            setErrorMessage(R.string.expense_type_required);
            return;
        }
        if (cost == 0) {
            setErrorMessage(R.string.cost_zero);
            return;
        }
        actionSaveVehicleExpense();
    }


    /**
     * msg is a string resource id, shown under the fixed add-expense error title.
     */
    private void setErrorMessage(int msg) {
        new MaterialDialog.Builder(context)
                .title(R.string.add_expense_error)
                .content(msg)
                .positiveText(R.string.ok)
                .theme(Theme.LIGHT)
                .show();
    }

    /**
     * The parsed expense from the intent, not the toolbar title, decides between create and
     * update.
     */
    private void actionSaveVehicleExpense() {
        if (expense == null) {
            postExpense();
        }
        else {
            patchExpense();
        }
    }

    /**
     * Sends the fields as they stand to the create endpoint. The progress dialog is dismissed on
     * either outcome, and only success closes the screen. After a network error the user can press
     * save again with every entry intact.
     */
    private void postExpense() {
        // The expense field stays null in create mode; only patchExpense reads its server id.
        VehicleExpense newExpense = new VehicleExpense(User.getCurrentUser(), selectedVehicle.getResourceUri(), selectedExpenseType, kilometers, cost, "", context);

        MaterialDialog pd = Utils.createProgressDialog(this);

        APIService.getInstance(context).postVehicleExpense(newExpense, new Callback<VehicleExpense>() {
            @Override
            public void success(VehicleExpense vehicleExpense, Response response) {
                Utils.dismissProgressDialog(pd);
                finish();
            }

            @Override
            public void failure(RetrofitError error) {
                Utils.dismissProgressDialog(pd);
                Utils.showNetworkErrorModeDialog(context);
            }
        });
    }

    private void patchExpense() {
        // Same payload as postExpense, sent to the existing expense's server id; the reply is read
        // as an Expense rather than a VehicleExpense.
        VehicleExpense updatedExpense = new VehicleExpense(User.getCurrentUser(), selectedVehicle.getResourceUri(), selectedExpenseType, kilometers, cost, "", context);

        MaterialDialog pd = Utils.createProgressDialog(this);

        APIService.getInstance(context).patchExpense(expense.getServerId(), updatedExpense, new Callback<Expense>() {
            @Override
            public void success(Expense savedExpense, Response response) {
                Utils.dismissProgressDialog(pd);
                finish();
            }

            @Override
            public void failure(RetrofitError error) {
                Utils.dismissProgressDialog(pd);
                Utils.showNetworkErrorModeDialog(context);
            }
        });
    }

    /**
     * Builds every row from the activity's fields on each call, so notifyDataSetChanged or setting
     * the adapter again is how new selections reach the screen.
     */
    private class MyCustomAdapter extends BaseAdapter {

        /**
         * Matches the two layouts in use: item1 for the picker rows and item2 for the text-entry
         * rows.
         */
        private final static int TYPE_MAX_COUNT = 2;

        private final ArrayList<String> mData = new ArrayList<>();

        private final LayoutInflater mInflater;

        MyCustomAdapter() {

            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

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

            // convertView is ignored and each call inflates a fresh row, so every kilometers or
            // cost field gets exactly one watcher and never keeps one from an earlier row. The
            // holder's textView is reassigned to each label in turn as the row is filled.
            final ViewHolder holder = new ViewHolder();

            switch (position) {

                case 0:

                    convertView = mInflater.inflate(R.layout.item1, parent, false);
                    holder.textView = convertView.findViewById(R.id.leftLabelText);
                    holder.textView.setText(R.string.vehicle);
                    holder.textView = convertView.findViewById(R.id.rightLabelText);

                    if (selectedVehicle != null) {
                        holder.textView.setText(selectedVehicle.getLicencePlate());
                    }

                    holder.textView.setHint(R.string.select_vehicle);
                    holder.textView = convertView.findViewById(R.id.change);
                    holder.textView.setText(getResources().getString(R.string.change));

                    break;

                case 1:

                    convertView = mInflater.inflate(R.layout.item2, parent, false);
                    holder.textView = convertView.findViewById(R.id.leftLabelText);
                    holder.textView.setText(R.string.kilometers);
                    holder.editText = convertView.findViewById(R.id.rightLabelText);
                    holder.editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                    holder.editText.setText(String.format(Locale.getDefault(), "%d", kilometers));

                    holder.editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                            // Empty text becomes 0 and writes "0" back; that setText reruns this
                            // watcher, which then parses 0 and stops.
                            if (holder.editText.getText().toString().length() > 0) {
                                kilometers = Integer.parseInt(holder.editText.getText().toString());
                            }
                            else {
                                kilometers = 0;
                                holder.editText.setText(String.format(Locale.getDefault(), "%d", kilometers));
                            }
                        }
                    });

                    // Repeats the watcher's parse when the field loses focus, restoring "0" if it
                    // was left empty.
                    holder.editText.setOnFocusChangeListener((v, hasFocus) -> {

                        if (!hasFocus) {

                            if (holder.editText.getText().toString().length() > 0) {
                                kilometers = Integer.parseInt(holder.editText.getText().toString());
                            }
                            else {
                                kilometers = 0;
                                holder.editText.setText(String.format(Locale.getDefault(), "%d", kilometers));
                            }
                        }
                    });

                    // Setting the text here fires the watcher attached above, so kilometers is
                    // parsed back from it. With a vehicle at 15000 and kilometers at 0, the field
                    // shows 15000. Clearing the field stores 0, and the next redraw fills in 15000
                    // again.
                    if (selectedVehicle != null) {
                        if (kilometers == 0) {
                            kilometers = (int)selectedVehicle.getKilometers();
                        }
                        holder.editText.setText(String.format(Locale.getDefault(), "%d", kilometers));
                    }

                    holder.editText.setHint(R.string.vehicle_kilometers);
                    holder.textView = convertView.findViewById(R.id.change);
                    holder.textView.setText(getResources().getString(R.string.change));

                    break;

                case 2:

                    convertView = mInflater.inflate(R.layout.item1, parent, false);
                    holder.textView = convertView.findViewById(R.id.leftLabelText);
                    holder.textView.setText(R.string.expense_type);

                    holder.textView = convertView.findViewById(R.id.rightLabelText);

                    if (selectedExpenseType != null) {
                        // Known type keys are shown as localized labels; see getExpenseTypeName.
                        holder.textView.setText(getExpenseTypeName(selectedExpenseType.getName()));
                    }

                    holder.textView.setHint(R.string.select_expense_type);
                    holder.textView = convertView.findViewById(R.id.change);
                    holder.textView.setText(getResources().getString(R.string.change));

                    break;

                case 3:

                    convertView = mInflater.inflate(R.layout.item2, parent, false);
                    holder.textView = convertView.findViewById(R.id.leftLabelText);
                    holder.textView.setText(R.string.cost);
                    holder.editText = convertView.findViewById(R.id.rightLabelText);
                    // Default-locale formatting may produce a decimal comma, so it is swapped for
                    // a dot that Double.parseDouble accepts. A cost of 12.5 shows as 12.50 in
                    // either kind of locale.
                    holder.editText.setText(String.format(Locale.getDefault(), "%.2f", cost).replace(",", "."));

                    holder.editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                            Log.e("EXPENSE:", holder.editText.getText().toString());

                            if (holder.editText.getText().toString().length() > 0) {

                                // A lone "." is taken as 0 because Double.parseDouble cannot read
                                // it, while "12." parses as 12.0.
                                if (holder.editText.getText().toString().equals(".")) {
                                    cost = 0.0;
                                } else {
                                    cost = Double.parseDouble(holder.editText.getText().toString());
                                }
                            } else {
                                cost = 0.0;
                            }
                        }
                    });

                    holder.textView = convertView.findViewById(R.id.change);
                    holder.textView.setText(getResources().getString(R.string.change));

                    break;

            }
            return convertView;
        }
    }

    /**
     * Only groups the label and field being filled within a single getView call; it is never
     * stored on the row.
     */
    static class ViewHolder {

        TextView textView;

        EditText editText;
    }

    /**
     * Maps the three known type keys to localized labels; any other key is shown exactly as the
     * server sent it.
     */
    private String getExpenseTypeName(String expenseTypeName) {
        switch (expenseTypeName) {
            case "MAINTENANCE":
                return getString(R.string.maintenance);
            case "FUEL":
                return getString(R.string.fuel);
            case "ROAD_TOLLS":
                return getString(R.string.road_tolls);
            default:
                return expenseTypeName;
        }
    }
}
