/*
 * Shows a paged, pull-to-refresh list of task types from APIService and returns the one the user
 * taps as the "selectedTaskType" extra with RESULT_OK. refreshList fetches the first page into a
 * new list and rebuilds the adapter through createListView. Scrolling to the end calls
 * loadMoreData, which follows the response's next link and appends to the same list. The isLoading
 * flag and currentResponse are shared by the scroll listener and the network callbacks. isLoading
 * blocks a second page request while one is pending, and currentResponse holds the link to the
 * following page.
 */
package com.zalrafen.driviantasks.activities;

import android.app.Activity;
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
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.task.TaskType;
import com.zalrafen.driviantasks.api.task.TaskTypesListResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TaskTypesActivity extends AppCompatActivity {
    @BindView(R.id.listView)
    ListView listView;
    @BindView(R.id.emptyView)
    TextView emptyView;
    @BindView(R.id.swipeContainer)
    SwipeRefreshLayout swipeContainer;
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    private Context context;
    private TaskTypeArrayAdapter adapter;
    /**
     * Backing list for the adapter. ArrayAdapter keeps this list object, so adapter.addAll also
     * grows it and the item-click lookup by position sees later pages.
     */
    private List<TaskType> taskTypesList;
    /**
     * Most recent page response; it is null until a refresh succeeds, and loadMoreData treats null
     * as nothing more to load.
     */
    private TaskTypesListResponse currentResponse;
    /**
     * True from the moment the scroll listener requests a page until that request succeeds or
     * loadMoreData finds nothing to request.
     */
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_types);
        ButterKnife.bind(this);
        context = this;
        initialize();
    }

    void initialize() {
        toolbar.setTitle(R.string.task_types);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        // The back arrow acts like the system back button, so the activity closes without setting
        // a result.
        toolbar.setNavigationOnClickListener(v -> ((AppCompatActivity) context).onBackPressed());

        swipeContainer.setColorSchemeResources(R.color.red);
        swipeContainer.setOnRefreshListener(this::refreshList);

        // The first load runs at once; later full reloads come from the swipe gesture.
        refreshList();
    }

    /**
     * Runs after every refresh and after a failed page load. Each call wraps taskTypesList in a
     * new adapter and sets the scroll and click listeners again, replacing the previous ones
     * rather than adding to them.
     */
    private void createListView() {
        adapter = new TaskTypeArrayAdapter(this, taskTypesList);
        // The empty message follows the list size at the time of this call; pages appended later
        // through the adapter do not change it.
        if (taskTypesList.size() == 0) {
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
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Load the next page once the end of the list is reached
                if ((firstVisibleItem + visibleItemCount) == totalItemCount && !isLoading) {
                    // Example: with 20 rows, first visible 15 and 5 visible, 15 + 5 = 20 equals
                    // the total, so one request starts and the flag blocks others until it ends.
                    // An empty list also matches (0 + 0 = 0), and loadMoreData then just clears
                    // the flag when there is no next link.
                    isLoading = true;
                    loadMoreData();
                }
                // Only allow pull-to-refresh when the list is scrolled to the top
                int topRowVerticalPosition =
                        (listView == null || listView.getChildCount() == 0) ?
                                0 : listView.getChildAt(0).getTop();
                // A first row whose top lies above the list's top edge means the list is scrolled,
                // so the swipe gesture is disabled. With no rows the position counts as 0 and
                // refresh stays allowed.
                swipeContainer.setEnabled(!(topRowVerticalPosition < 0));
            }
        });

        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            Intent result = new Intent();
            // position indexes taskTypesList directly, which matches the adapter's rows because
            // both share one list.
            result.putExtra("selectedTaskType", taskTypesList.get(position));
            setResult(Activity.RESULT_OK, result);
            finish();
        });
    }

    private void refreshList() {
        Map<String, String> parameters = new HashMap<>();
        // search is sent empty and fields names the TaskType attributes to return, so every
        // refresh asks for the same unfiltered first page.
        parameters.put("search", "");
        parameters.put("fields", TaskType.getFields());
        // Each refresh starts a new list. createListView then builds a new adapter over it, so
        // pages loaded earlier are dropped, and paging starts over from this refresh's response.
        taskTypesList = new ArrayList<>();
        currentResponse = null;
        isLoading = false;

        final MaterialDialog dialog = Utils.createProgressDialog(context);
        APIService.getInstance(this).getTaskTypes(parameters, new Callback<TaskTypesListResponse>() {
            @Override
            public void success(TaskTypesListResponse responseBody, Response response) {
                // The response is stored before createListView installs the adapter, so the scroll
                // listener can already see the next-page link.
                currentResponse = responseBody;
                taskTypesList.addAll(responseBody.getResults());
                createListView();
                swipeContainer.setRefreshing(false);
                Utils.dismissProgressDialog(dialog);
            }

            @Override
            public void failure(RetrofitError error) {
                // currentResponse stays null after a failed refresh, so loadMoreData requests
                // nothing until a refresh works.
                if (currentResponse == null) {
                    emptyView.setVisibility(View.VISIBLE);
                }
                createListView();
                swipeContainer.setRefreshing(false);
                Utils.dismissProgressDialog(dialog);
                Utils.showNetworkErrorModeDialog(context);
            }
        });
    }

    private void loadMoreData() {
        // Nothing is requested when no page has loaded yet or the last page gave no valid next
        // link. Clearing isLoading lets a later scroll check again.
        if (currentResponse == null|| !Utils.isValidString(currentResponse.getNext())) {
            isLoading = false;
        } else {
            String url;
            try {
                // The next link is URL-decoded first, so Utils.getParamsFromURL parses decoded
                // query values and they are sent as parameters to the same getTaskTypes call.
                url = URLDecoder.decode(currentResponse.getNext(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return;
            }
            Map<String, String> parameters = Utils.getParamsFromURL(url);
            final MaterialDialog dialog = Utils.createProgressDialog(context);
            APIService.getInstance(this).getTaskTypes(parameters, new Callback<TaskTypesListResponse>() {
                @Override
                public void success(TaskTypesListResponse responseBody, Response response) {
                    currentResponse = responseBody;
                    // Appending through the adapter also adds to taskTypesList and refreshes the
                    // rows without replacing the adapter.
                    adapter.addAll(responseBody.getResults());
                    isLoading = false;
                    Utils.dismissProgressDialog(dialog);
                }

                @Override
                public void failure(RetrofitError error) {
                    // createListView resets the empty message from the list size right after this
                    // line, so it stays visible only when no rows were loaded.
                    emptyView.setVisibility(View.VISIBLE);
                    createListView();
                    swipeContainer.setRefreshing(false);
                    Utils.dismissProgressDialog(dialog);
                    Utils.showNetworkErrorModeDialog(context);
                }
            });
        }
    }

    /**
     * Caches a row's name view in the row's tag so that recycled rows skip findViewById.
     */
    static class ViewHolder {
        private TextView taskTypeName;
    }

    class TaskTypeArrayAdapter extends ArrayAdapter<TaskType> {
        private final Context context;

        TaskTypeArrayAdapter(Context context, List<TaskType> values) {
            super(context, R.layout.adapter_task_type_list, values);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TaskType item = getItem(position);
            View rowView;
            ViewHolder holder;

            // A new row is inflated only when ListView offers no recycled row; otherwise the
            // holder stored in that row's tag is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Fails fast with a NullPointerException if the inflater service is missing.
                Objects.requireNonNull(inflater);
                rowView = inflater.inflate(R.layout.adapter_task_type_list, parent, false);
                holder.taskTypeName = rowView.findViewById(R.id.taskTypeName);

                rowView.setTag(holder);
            } else {
                rowView = convertView;
                holder = (ViewHolder) rowView.getTag();
            }

            // getItem must give a TaskType for every position; a null entry stops here with a
            // NullPointerException.
            Objects.requireNonNull(item);
            holder.taskTypeName.setText(item.getName());

            return rowView;
        }

    }
}
