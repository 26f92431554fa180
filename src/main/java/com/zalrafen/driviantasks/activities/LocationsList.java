package com.zalrafen.driviantasks.activities;

import android.content.Context;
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
import com.zalrafen.driviantasks.api.Location;
import com.zalrafen.driviantasks.api.LocationListResponse;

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
 * Lists the organization's locations (name and address) page by page. The list is read-only.
 */
public class LocationsList extends AppCompatActivity {

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.listView)
    ListView listView;

    @BindView(R.id.emptyView)
    TextView emptyView;

    @BindView(R.id.swipeContainer)
    SwipeRefreshLayout swipeContainer;

    private Context context;
    private List<Location> locationsList;
    private LocationArrayAdapter adapter;
    private LocationListResponse currentResponse;
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locations_list);
        ButterKnife.bind(this);
        context = this;

        initialize();
    }

    void initialize() {
        toolbar.setTitle(R.string.locations_title);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> ((AppCompatActivity) context).onBackPressed());

        swipeContainer.setColorSchemeResources(R.color.red);
        swipeContainer.setOnRefreshListener(this::refreshList);

        refreshList();
    }

    private void createListView() {
        adapter = new LocationArrayAdapter(this, locationsList);
        emptyView.setVisibility(locationsList.size() == 0 ? View.VISIBLE : View.GONE);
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
    }

    private void refreshList() {
        Map<String, String> options = new HashMap<>();
        locationsList = new ArrayList<>();

        final MaterialDialog dialog = Utils.createProgressDialog(context);
        APIService.getInstance(this).getLocations(options, new Callback<LocationListResponse>() {
            @Override
            public void success(LocationListResponse locationListResponse, Response response) {
                currentResponse = locationListResponse;
                locationsList.addAll(locationListResponse.getResults());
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
     * adapter only, since it is built over locationsList.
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

        APIService.getInstance(this).getLocations(options, new Callback<LocationListResponse>() {
            @Override
            public void success(LocationListResponse locationListResponse, Response response) {
                currentResponse = locationListResponse;
                adapter.addAll(locationListResponse.getResults());
                isLoading = false;
            }

            @Override
            public void failure(RetrofitError error) {
                isLoading = false;
                Utils.showNetworkErrorModeDialog(context);
            }
        });
    }

    static class ViewHolder {
        private TextView locationName;
        private TextView locationAddress;
    }

    class LocationArrayAdapter extends ArrayAdapter<Location> {
        private final Context context;

        LocationArrayAdapter(Context context, List<Location> locations) {
            super(context, R.layout.adapter_location_list, locations);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Location location = getItem(position);
            View rowView;
            ViewHolder holder;

            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                Objects.requireNonNull(inflater);
                rowView = inflater.inflate(R.layout.adapter_location_list, parent, false);
                holder.locationName = rowView.findViewById(R.id.locationName);
                holder.locationAddress = rowView.findViewById(R.id.locationAddress);
                rowView.setTag(holder);
            } else {
                rowView = convertView;
                holder = (ViewHolder) rowView.getTag();
            }

            Objects.requireNonNull(location);
            holder.locationName.setText(location.getName());
            holder.locationAddress.setText(Utils.isValidString(location.getLocation())
                    ? location.getLocation() : "-");

            return rowView;
        }
    }
}
