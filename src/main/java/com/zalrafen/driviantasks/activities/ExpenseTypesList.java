/*
 * Shows the expense types from the API in a pageable list, lets the user pick one and returns it
 * to the caller as the "ExpenseType" result extra. refreshList loads the first page and builds the
 * list through createListView. Scrolling to the bottom calls loadMoreData, which follows the
 * response's next link and appends rows. When a request fails, expense types read back through
 * ExpenseType are shown instead. The methods share currentResponse as the paging cursor,
 * expenseTypesList as the adapter's backing list, and isLoading as a guard so only one page
 * request runs at a time.
 */
package com.zalrafen.driviantasks.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.expenseTypes.ExpenseType;
import com.zalrafen.driviantasks.api.expenseTypes.ExpenseTypesListResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ExpenseTypesList extends AppCompatActivity {

    public static final int SELECT = 2;

    private Context context;

    /**
     * Last page response received; its next link is what loadMoreData follows, and it stays null
     * until the first successful request.
     */
    private ExpenseTypesListResponse currentResponse;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.listView)
    ListView listView;

    @BindView(R.id.emptyView)
    TextView emptyView;

    @BindView(R.id.swipeContainer)
    SwipeRefreshLayout swipeContainer;

    /**
     * Backing list of the adapter: ArrayAdapter keeps the list it is given, so adapter.addAll
     * appends here and createListView can read the size.
     */
    private List<ExpenseType> expenseTypesList;

    private ExpenseTypeArrayAdapter adapter;

    /**
     * Type to show as checked, taken from the optional "selectedExpenseType" extra and matched to
     * rows by server id.
     */
    private ExpenseType selectedExpenseType;

    /**
     * Set when a scroll reaches the last row and cleared once that page request settles, so
     * repeated onScroll calls don't start duplicate requests.
     */
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense_types_list);
        ButterKnife.bind(this);
        context = this;

        initialize();
    }

    void initialize() {
        toolbar.setTitle(R.string.manage_expense_types);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v ->
                ((AppCompatActivity) context).onBackPressed());

        toolbar.inflateMenu(R.menu.menu_vehicle_nfc);
        toolbar.getMenu().getItem(0).setVisible(false);

        swipeContainer.setColorSchemeResources(R.color.red);
        swipeContainer.setOnRefreshListener(this::refreshList);

        // Callers must start this activity with an extras bundle; only the "selectedExpenseType"
        // entry in it is optional.
        assert getIntent().getExtras() != null;
        if (getIntent().getExtras().getSerializable("selectedExpenseType") != null) {
            selectedExpenseType = (ExpenseType) getIntent().getExtras().getSerializable("selectedExpenseType");
        }

        refreshList();
    }

    /**
     * Builds a new adapter over the current expenseTypesList on each call, sets the empty view
     * from its size and attaches the scroll and click listeners again.
     */
    private void createListView() {
        adapter = new ExpenseTypeArrayAdapter(this, expenseTypesList);
        if (expenseTypesList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Fires when the last row is visible; e.g. first visible 5 plus 10 visible equals
                // a total of 15. On an empty list 0 + 0 == 0 also fires, and loadMoreData then
                // clears the flag if there is no next link.
                if ((firstVisibleItem + visibleItemCount == totalItemCount) && !isLoading) {
                    isLoading = true;
                    loadMoreData();
                }

                // With no rows there is nothing to scroll, so pull-to-refresh stays available.
                if (listView == null || listView.getChildCount() == 0) {
                    swipeContainer.setEnabled(true);
                    return;
                }

                // Pull-to-refresh is enabled only while the first visible row's top edge is not
                // above the list's top, so a downward drag further down the list scrolls the rows
                // instead of starting a refresh.
                int topOffset = listView.getChildAt(0).getTop();
                swipeContainer.setEnabled(topOffset >= 0);
            }
        });

        // A tap on a row returns that type under "ExpenseType" with RESULT_OK and closes the
        // screen.
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            selectedExpenseType = (ExpenseType) listView.getItemAtPosition(position);
            Intent resultIntent = new Intent();
            resultIntent.putExtra("ExpenseType", selectedExpenseType);
            setResult(RESULT_OK, resultIntent);
            finish();
        });
    }

    /**
     * Reloads from the first page with an empty search term, replacing what the list shows once
     * the callback runs.
     */
    private void refreshList() {
        Map<String, String> options = new HashMap<>();
        options.put("search", "");

        // This is a new list instance, so the current adapter keeps showing old data until
        // createListView installs a new one. Paging starts over with it.
        expenseTypesList = new ArrayList<>();
        isLoading = false;

        APIService.getInstance(this).getExpenseTypes(options, new Callback<ExpenseTypesListResponse>() {
            @Override
            public void success(ExpenseTypesListResponse expenseTypesListResponse, Response response) {
                currentResponse = expenseTypesListResponse;
                // Each received page is stored through ExpenseType, which the failure paths later
                // read back.
                ExpenseType.saveExpenseTypes(expenseTypesListResponse.getResults().iterator());
                expenseTypesList.addAll(expenseTypesListResponse.getResults());
                createListView();
                // Stops the spinner started by a swipe; refreshList is also called directly from
                // initialize.
                swipeContainer.setRefreshing(false);
            }

            @Override
            public void failure(RetrofitError error) {
                if (Utils.isValidString("")) {
                    expenseTypesList.addAll(ExpenseType.searchExpenseTypes(""));
                } else {
                    expenseTypesList.addAll(ExpenseType.getAllExpenseTypes());
                }
                if (currentResponse == null) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                createListView();
                swipeContainer.setRefreshing(false);
            }
        });
    }

    /**
     * Maps the three known server names to localized labels and shows any other name unchanged.
     */
    private String getExpenseTypeName(String name) {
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
     * Holds a row's subviews; it is set as the row tag so recycled rows skip findViewById.
     */
    static class ViewHolder {
        private TextView expenseTypeName;
        private ImageView expenseTypeImage;
        private RadioButton expenseTypeRadioButton;
    }

    class ExpenseTypeArrayAdapter extends ArrayAdapter<ExpenseType> {

        private final Context context;

        ExpenseTypeArrayAdapter(Context context, List<ExpenseType> expenses) {
            super(context, R.layout.adapter_expense_type_list, expenses);
            this.context = context;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            ExpenseType expenseType;
            View rowView;
            expenseType = getItem(position);

            // A new row is inflated only when the list has no recycled view to reuse.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                assert inflater != null;
                rowView = inflater.inflate(R.layout.adapter_expense_type_list, parent,
                        false);

                viewHolder.expenseTypeName = rowView.findViewById(R.id.expenseTypeName);
                viewHolder.expenseTypeImage = rowView.findViewById(R.id.expenseTypeImage);
                rowView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                rowView = convertView;
            }

            assert expenseType != null;
            viewHolder.expenseTypeName.setText(getExpenseTypeName(expenseType.getName()));
            // The icon is chosen by the raw server name, not the localized label, and any unknown
            // name gets the generic icon.
            switch (expenseType.getName()) {
                case "MAINTENANCE":
                    viewHolder.expenseTypeImage.setImageDrawable(ContextCompat.getDrawable(context,
                            R.drawable.expense_type_maintenance));
                    break;
                case "ROAD_TOLLS":
                    viewHolder.expenseTypeImage.setImageDrawable(ContextCompat.getDrawable(context,
                            R.drawable.expense_type_tolls_white));
                    break;
                case "FUEL":
                    viewHolder.expenseTypeImage.setImageDrawable(ContextCompat.getDrawable(context,
                            R.drawable.expense_type_futl_white));
                    break;
                default:
                    viewHolder.expenseTypeImage.setImageDrawable(ContextCompat.getDrawable(context,
                            R.drawable.expense_type_other));
                    break;
            }

            viewHolder.expenseTypeRadioButton = rowView.findViewById(R.id.expenseTypeRadioButton);
            // The radio button gives the same result as tapping the row; the listener is set on
            // every bind, so a recycled row reports its current position.
            viewHolder.expenseTypeRadioButton.setOnClickListener(v -> {
                selectedExpenseType = (ExpenseType) listView.getItemAtPosition(position);
                Intent resultIntent = new Intent();
                resultIntent.putExtra("ExpenseType", selectedExpenseType);
                setResult(RESULT_OK, resultIntent);
                finish();
            });

            // The check is cleared explicitly on the else branch because a recycled row may still
            // be checked from an earlier item.
            if (selectedExpenseType != null && expenseType.getServerId() == selectedExpenseType.getServerId()) {
                viewHolder.expenseTypeRadioButton.setChecked(true);
            } else {
                viewHolder.expenseTypeRadioButton.setChecked(false);
            }

            return rowView;
        }
    }

    /**
     * Requests the page named by the last response's next link and appends it to the list.
     */
    private void loadMoreData() {
        if (currentResponse != null && Utils.isValidString(currentResponse.getNext())) {
            String url;
            try {
                // The next link is URL-decoded first so Utils.getParamsFromURL gets plain query
                // values to send as options.
                url = URLDecoder.decode(currentResponse.getNext(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return;
            }

            Map<String, String> options = Utils.getParamsFromURL(url);


            APIService.getInstance(this).getExpenseTypes(options, new Callback<ExpenseTypesListResponse>() {
                @Override
                public void success(ExpenseTypesListResponse expenseTypesListResponse, Response response) {
                    currentResponse = expenseTypesListResponse;
                    ExpenseType.saveExpenseTypes(expenseTypesListResponse.getResults().iterator());
                    // Appending through the adapter updates the shared backing list and notifies
                    // the ListView, so no rebuild is needed.
                    adapter.addAll(expenseTypesListResponse.getResults());
                    isLoading = false;
                }

                @Override
                public void failure(RetrofitError error) {
                    // The stored types hold the pages loaded so far, so they replace the rows.
                    expenseTypesList.clear();
                    expenseTypesList.addAll(ExpenseType.getAllExpenseTypes());
                    if (expenseTypesList == null) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    createListView();
                    swipeContainer.setRefreshing(false);
                }
            });

        } else {
            // With no next link there is nothing more to load; clearing the flag lets a later
            // scroll check again after a refresh.
            isLoading = false;
        }
    }
}
