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
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;

import java.io.Serializable;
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

/**
 * A screen that lists items of type T page by page, where P is the API's page response. The
 * first page loads with a progress dialog and pull-to-refresh loads it again; reaching the last
 * row loads the page named by the last response's next link. A failed request shows the network
 * error dialog.
 */
public abstract class PagedListActivity<T, P> extends AppCompatActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.listView)
    ListView listView;

    @BindView(R.id.emptyView)
    TextView emptyView;

    @BindView(R.id.swipeContainer)
    SwipeRefreshLayout swipeContainer;

    Context context;
    ArrayAdapter<T> adapter;
    private List<T> itemsList;
    private P currentResponse;
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayout());
        ButterKnife.bind(this);
        context = this;

        initialize();
    }

    abstract int getLayout();

    abstract void initialize();

    /**
     * Requests one page with the given options.
     */
    abstract void requestPage(Map<String, String> options, Callback<P> callback);

    abstract List<T> getResults(P page);

    abstract String getNext(P page);

    abstract int getRowLayout();

    /**
     * Finds the views of a newly inflated row. The result is kept as the row's tag.
     */
    abstract Object createViewHolder(View rowView);

    abstract void bindRow(Object viewHolder, T item);

    /**
     * True when the first page's request carries an empty search.
     */
    boolean sendsEmptySearch() {
        return false;
    }

    /**
     * Runs for every page received, before its items are shown.
     */
    void onPageLoaded(P page) {
    }

    /**
     * The items shown when the first page cannot be loaded.
     */
    List<T> getStoredItems() {
        return new ArrayList<>();
    }

    /**
     * Sets the toolbar's title and back arrow, and pull-to-refresh.
     */
    void setUpScreen(int title) {
        toolbar.setTitle(title);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> ((AppCompatActivity) context).onBackPressed());

        swipeContainer.setColorSchemeResources(R.color.red);
        swipeContainer.setOnRefreshListener(this::refreshList);
    }

    /**
     * Makes a tap on a row return that item to the caller as the given Serializable extra with
     * RESULT_OK.
     */
    void returnTappedItem(String extra) {
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            Intent result = new Intent();
            result.putExtra(extra, (Serializable) listView.getItemAtPosition(position));
            setResult(RESULT_OK, result);
            finish();
        });
    }

    private void createListView() {
        adapter = new ItemArrayAdapter(this, itemsList);
        emptyView.setVisibility(itemsList.size() == 0 ? View.VISIBLE : View.GONE);
        listView.setAdapter(adapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Reaching the last row loads the next page once.
                if ((firstVisibleItem + visibleItemCount) == totalItemCount && !isLoading) {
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
    }

    /**
     * Starts again from the first page. The list is replaced, not added to.
     */
    void refreshList() {
        Map<String, String> options = new HashMap<>();
        if (sendsEmptySearch()) {
            options.put("search", "");
        }
        itemsList = new ArrayList<>();

        final MaterialDialog dialog = Utils.createProgressDialog(context);
        requestPage(options, new Callback<P>() {
            @Override
            public void success(P page, Response response) {
                currentResponse = page;
                onPageLoaded(page);
                itemsList.addAll(getResults(page));
                createListView();
                swipeContainer.setRefreshing(false);
                Utils.dismissProgressDialog(dialog);
            }

            @Override
            public void failure(RetrofitError error) {
                itemsList.addAll(getStoredItems());
                createListView();
                swipeContainer.setRefreshing(false);
                Utils.dismissProgressDialog(dialog);
                Utils.showNetworkErrorModeDialog(context);
            }
        });
    }

    /**
     * Requests the page named by the last response's next link. Pages are added through the
     * adapter only, since it is built over itemsList.
     */
    private void loadMoreData() {
        if (currentResponse == null || !Utils.isValidString(getNext(currentResponse))) {
            isLoading = false;
            return;
        }
        String url;
        try {
            url = URLDecoder.decode(getNext(currentResponse), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            isLoading = false;
            return;
        }
        Map<String, String> options = Utils.getParamsFromURL(url);

        requestPage(options, new Callback<P>() {
            @Override
            public void success(P page, Response response) {
                currentResponse = page;
                onPageLoaded(page);
                adapter.addAll(getResults(page));
                isLoading = false;
            }

            @Override
            public void failure(RetrofitError error) {
                isLoading = false;
                Utils.showNetworkErrorModeDialog(context);
            }
        });
    }

    class ItemArrayAdapter extends ArrayAdapter<T> {
        private final Context context;

        ItemArrayAdapter(Context context, List<T> items) {
            super(context, getRowLayout(), items);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            T item = getItem(position);
            View rowView;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                Objects.requireNonNull(inflater);
                rowView = inflater.inflate(getRowLayout(), parent, false);
                rowView.setTag(createViewHolder(rowView));
            } else {
                rowView = convertView;
            }

            Objects.requireNonNull(item);
            bindRow(rowView.getTag(), item);

            return rowView;
        }
    }
}
