package com.zalrafen.driviantasks.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Lists the vehicle expenses page by page. The add action opens AddVehicleExpense empty, and
 * tapping an expense opens it for editing with the expense as the "Expense" JSON string. The list
 * is loaded again on every resume, so a saved expense shows on return.
 */
public class ExpenseList extends AppCompatActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.listView)
    ListView listView;

    @BindView(R.id.emptyView)
    TextView emptyView;

    @BindView(R.id.swipeContainer)
    SwipeRefreshLayout swipeContainer;

    private Context context;
    private List<Expense> expensesList;
    private ExpenseArrayAdapter adapter;
    private ExpenseListResponse currentResponse;
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense_list);
        ButterKnife.bind(this);
        context = this;

        initialize();
    }

    void initialize() {
        toolbar.setTitle(R.string.expenses_title);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> ((AppCompatActivity) context).onBackPressed());

        toolbar.inflateMenu(R.menu.menu_expense_list);
        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.actionAdd) {
                startActivity(new Intent(context, AddVehicleExpense.class));
            }
            return true;
        });

        swipeContainer.setColorSchemeResources(R.color.red);
        swipeContainer.setOnRefreshListener(this::refreshList);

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
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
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
        refreshList();
    }

    private void createListView() {
        adapter = new ExpenseArrayAdapter(this, expensesList);
        emptyView.setVisibility(expensesList.size() == 0 ? View.VISIBLE : View.GONE);
        listView.setAdapter(adapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstItem, int visibleItem, int totalItem) {
                // Reaching the last row loads the next page once.
                if ((firstItem + visibleItem) == totalItem && !isLoading) {
                    isLoading = true;
                    loadMoreData();
                }
                // Pull-to-refresh only while the list is scrolled to the top.
                int topRowVerticalPosition =
                        (listView == null || listView.getChildCount() == 0) ?
                                0 : listView.getChildAt(0).getTop();
                swipeContainer.setEnabled(topRowVerticalPosition >= 0);
            }
        });

        // The JSON keeps only @Expose fields, which is what AddVehicleExpense parses back.
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            Expense expense = (Expense) listView.getItemAtPosition(position);
            Gson gson = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                    .create();
            Intent intent = new Intent(context, AddVehicleExpense.class);
            intent.putExtra("Expense", gson.toJson(expense));
            startActivity(intent);
        });
    }

    private void refreshList() {
        Map<String, String> options = new HashMap<>();
        expensesList = new ArrayList<>();

        final MaterialDialog dialog = Utils.createProgressDialog(context);
        APIService.getInstance(this).getExpenses(options, new Callback<ExpenseListResponse>() {
            @Override
            public void success(ExpenseListResponse expenseListResponse, Response response) {
                currentResponse = expenseListResponse;
                expensesList.addAll(expenseListResponse.getResults());
                createListView();
                swipeContainer.setRefreshing(false);
                Utils.dismissProgressDialog(dialog);
            }

            @Override
            public void failure(RetrofitError error) {
                createListView();
                swipeContainer.setRefreshing(false);
                Utils.dismissProgressDialog(dialog);
                Utils.showNetworkErrorModeDialog(context);
            }
        });
    }

    /**
     * Requests the page named by the last response's next link. Pages are added through the
     * adapter only, since it is built over expensesList.
     */
    private void loadMoreData() {
        if (currentResponse == null || !Utils.isValidString(currentResponse.getNext())) {
            isLoading = false;
            return;
        }
        String url;
        try {
            url = URLDecoder.decode(currentResponse.getNext(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            isLoading = false;
            return;
        }
        Map<String, String> options = Utils.getParamsFromURL(url);

        APIService.getInstance(this).getExpenses(options, new Callback<ExpenseListResponse>() {
            @Override
            public void success(ExpenseListResponse expenseListResponse, Response response) {
                currentResponse = expenseListResponse;
                adapter.addAll(expenseListResponse.getResults());
                isLoading = false;
            }

            @Override
            public void failure(RetrofitError error) {
                isLoading = false;
                Utils.showNetworkErrorModeDialog(context);
            }
        });
    }

    /**
     * Maps the three known server names to localized labels. Any other name is shown as received.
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

    static class ViewHolder {
        private TextView expenseType;
        private TextView expenseVehicle;
        private TextView expenseCost;
        private TextView expenseKilometers;
    }

    class ExpenseArrayAdapter extends ArrayAdapter<Expense> {
        private final Context context;

        ExpenseArrayAdapter(Context context, List<Expense> expenses) {
            super(context, R.layout.adapter_expense_list, expenses);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Expense expense = getItem(position);
            View rowView;
            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                Objects.requireNonNull(inflater);
                rowView = inflater.inflate(R.layout.adapter_expense_list, parent, false);
                holder.expenseType = rowView.findViewById(R.id.expenseType);
                holder.expenseVehicle = rowView.findViewById(R.id.expenseVehicle);
                holder.expenseCost = rowView.findViewById(R.id.expenseCost);
                holder.expenseKilometers = rowView.findViewById(R.id.expenseKilometers);
                rowView.setTag(holder);
            } else {
                rowView = convertView;
                holder = (ViewHolder) rowView.getTag();
            }

            Objects.requireNonNull(expense);
            holder.expenseType.setText(getExpenseTypeName(expense.getExpense_type() != null
                    ? expense.getExpense_type().getName() : null));
            // The plate is known only for vehicles stored locally; otherwise the URI's id shows.
            Vehicle vehicle = Vehicle.getVehicleByResourceURI(expense.getVehicle());
            if (vehicle != null) {
                holder.expenseVehicle.setText(vehicle.getLicencePlate());
            } else if (Utils.isValidString(expense.getVehicle())) {
                holder.expenseVehicle.setText(Utils.getPathFromURL(expense.getVehicle()));
            } else {
                holder.expenseVehicle.setText("-");
            }
            holder.expenseCost.setText(String.format(Locale.getDefault(), "%.2f", expense.getCost()));
            holder.expenseKilometers.setText(String.format(Locale.getDefault(), "%d km",
                    (long) expense.getKilometers()));

            return rowView;
        }
    }
}
