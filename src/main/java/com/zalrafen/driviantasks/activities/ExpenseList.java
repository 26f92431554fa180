/*
 * Lists vehicle expenses on a paged-list base. requestPage, getResults and getNext fetch a page
 * through APIService and split it into rows and a next link; createViewHolder and bindRow draw
 * each row. initialize wires the toolbar and row taps, and starts storing vehicles locally page by
 * page. Each stored vehicle page notifies the adapter, so rows already drawn can swap a vehicle's
 * URI id for its plate.
 */
package com.zalrafen.driviantasks.activities;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.expense.Expense;
import com.zalrafen.driviantasks.api.expense.ExpenseListResponse;
import com.zalrafen.driviantasks.api.vehicle.Vehicle;
import com.zalrafen.driviantasks.api.vehicle.VehicleListResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Lists the vehicle expenses page by page. The add action opens AddVehicleExpense empty, and
 * tapping an expense opens it for editing with the expense as the "Expense" JSON string. The list
 * is loaded again on every resume, so a saved expense shows on return.
 */
public class ExpenseList extends PagedListActivity<Expense, ExpenseListResponse> {

    @Override
    int getLayout() {
        return R.layout.activity_expense_list;
    }

    @Override
    void initialize() {
        setUpScreen(R.string.expenses_title);

        toolbar.inflateMenu(R.menu.menu_expense_list);
        // Returns true for every menu item, so any click is consumed even when it is not
        // actionAdd.
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.actionAdd) {
                startActivity(new Intent(context, AddVehicleExpense.class));
            }
            return true;
        });

        // The JSON keeps only @Expose fields, which is what AddVehicleExpense parses back.
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            Expense expense = (Expense) listView.getItemAtPosition(position);
            // The underscore naming policy writes camelCase field names in lower case with
            // underscores, e.g. a field expenseType would be written as expense_type.
            Gson gson = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .create();
            Intent intent = new Intent(context, AddVehicleExpense.class);
            intent.putExtra("Expense", gson.toJson(expense));
            startActivity(intent);
        });

        // An empty options map asks for the first page. Each later page's options come from the
        // previous response's next link.
        loadVehicles(new HashMap<>());
    }

    /**
     * Stores every page of vehicles locally. The rows show the plates of stored vehicles, and
     * AddVehicleExpense finds an edited expense's vehicle only among them.
     */
    private void loadVehicles(Map<String, String> options) {
        APIService.getInstance(this).getVehicles(options, new Callback<VehicleListResponse>() {
            @Override
            public void success(VehicleListResponse vehicleListResponse, Response response) {
                Vehicle.saveVehicles(vehicleListResponse.getResults().iterator());
                // The null check skips the redraw while no adapter exists. Once one does,
                // notifying it redraws the rows so newly stored plates show.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Each successful page requests the next, so the chain ends at the first page
                // whose next link is null or blank. The link is URL-decoded first, which is why
                // getParamsFromURL keeps any '+'. For example, a next link of
                // "...?limit=20&offset=40" gives options {limit=20, offset=40}.
                if (Utils.isValidString(vehicleListResponse.getNext())) {
                    try {
                        loadVehicles(Utils.getParamsFromURL(
                                URLDecoder.decode(vehicleListResponse.getNext(), "UTF-8")));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Offline, the vehicles stored earlier are used.
            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // refreshList is called after super.onResume, so each return to this screen reloads the
        // expense list.
        refreshList();
    }

    @Override
    void requestPage(Map<String, String> options, Callback<ExpenseListResponse> callback) {
        APIService.getInstance(this).getExpenses(options, callback);
    }

    @Override
    List<Expense> getResults(ExpenseListResponse page) {
        return page.getResults();
    }

    @Override
    String getNext(ExpenseListResponse page) {
        return page.getNext();
    }

    /**
     * Turns known type codes into localized labels. Null gives "-", and an unlisted code is shown
     * as it is, e.g. "PARKING" stays "PARKING".
     */
    private String getExpenseTypeName(String name) {
        if (name == null) {
            return "-";
        }
        switch (name) {
            case "MAINTENANCE":
                return getString(R.string.maintenance);
            case "ROAD_TOLLS":
                return getString(R.string.road_tolls);
            case "FUEL":
                return getString(R.string.fuel);
        }
        return name;
    }

    /**
     * Holds a row's views, found once in createViewHolder, so bindRow can reuse them without
     * looking them up again.
     */
    static class ViewHolder {
        private TextView expenseType;
        private TextView expenseVehicle;
        private TextView expenseCost;
        private TextView expenseKilometers;
    }

    @Override
    int getRowLayout() {
        return R.layout.adapter_expense_list;
    }

    @Override
    Object createViewHolder(View rowView) {
        ViewHolder holder = new ViewHolder();
        holder.expenseType = rowView.findViewById(R.id.expenseType);
        holder.expenseVehicle = rowView.findViewById(R.id.expenseVehicle);
        holder.expenseCost = rowView.findViewById(R.id.expenseCost);
        holder.expenseKilometers = rowView.findViewById(R.id.expenseKilometers);
        return holder;
    }

    @Override
    void bindRow(Object viewHolder, Expense expense) {
        ViewHolder holder = (ViewHolder) viewHolder;
        // An expense without a type passes null, which shows as "-".
        holder.expenseType.setText(getExpenseTypeName(expense.getExpense_type() != null
                ? expense.getExpense_type().getName() : null));
        // The plate is known only for vehicles stored locally; otherwise the URI's id shows.
        Vehicle vehicle = Vehicle.getVehicleByResourceURI(expense.getVehicle());
        if (vehicle != null) {
            holder.expenseVehicle.setText(vehicle.getLicencePlate());
        } else if (Utils.isValidString(expense.getVehicle())) {
            // Example: a vehicle URI of "/api/v1/vehicles/7/" shows as "7".
            holder.expenseVehicle.setText(Utils.getPathFromURL(expense.getVehicle()));
        } else {
            holder.expenseVehicle.setText("-");
        }
        // Two decimals in the default locale, e.g. a cost of 12.5 shows as "12.50", or as "12,50"
        // in a locale that uses a decimal comma.
        holder.expenseCost.setText(String.format(Locale.getDefault(), "%.2f", expense.getCost()));
        // The cast to long drops any fractional part, e.g. 1234.9 shows as "1234 km".
        holder.expenseKilometers.setText(String.format(Locale.getDefault(), "%d km",
                (long) expense.getKilometers()));
    }
}
