/*
 * Fills in the hooks that PagedListActivity calls for locations. The base class calls initialize
 * from onCreate once the views are bound, calls requestPage for the first page and for each next
 * link, unpacks every LocationListResponse through getResults and getNext, and draws rows with
 * createViewHolder and bindRow. No tap listener is set, so the rows are only displayed.
 */
package com.zalrafen.driviantasks.activities;

import android.view.View;
import android.widget.TextView;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.Location;
import com.zalrafen.driviantasks.api.LocationListResponse;

import java.util.List;
import java.util.Map;

import retrofit.Callback;

/**
 * Lists the organization's locations (name and address) page by page. The list is read-only.
 */
public class LocationsList extends PagedListActivity<Location, LocationListResponse> {

    @Override
    int getLayout() {
        return R.layout.activity_locations_list;
    }

    @Override
    void initialize() {
        setUpScreen(R.string.locations_title);

        // Loads the first page. sendsEmptySearch is not overridden, so this request carries an
        // empty options map.
        refreshList();
    }

    @Override
    void requestPage(Map<String, String> options, Callback<LocationListResponse> callback) {
        // The same call serves the first page and every later page, whose options are parsed from
        // the decoded next link.
        APIService.getInstance(this).getLocations(options, callback);
    }

    @Override
    List<Location> getResults(LocationListResponse page) {
        return page.getResults();
    }

    @Override
    String getNext(LocationListResponse page) {
        return page.getNext();
    }

    static class ViewHolder {
        private TextView locationName;
        private TextView locationAddress;
    }

    @Override
    int getRowLayout() {
        return R.layout.adapter_location_list;
    }

    @Override
    Object createViewHolder(View rowView) {
        ViewHolder holder = new ViewHolder();
        // The views are looked up once per inflated row. The holder is kept as the row's tag and
        // handed back to bindRow when the row is reused.
        holder.locationName = rowView.findViewById(R.id.locationName);
        holder.locationAddress = rowView.findViewById(R.id.locationAddress);
        return holder;
    }

    @Override
    void bindRow(Object viewHolder, Location location) {
        ViewHolder holder = (ViewHolder) viewHolder;
        holder.locationName.setText(location.getName());
        // An address that Utils.isValidString rejects is shown as a dash rather than leaving the
        // line blank.
        holder.locationAddress.setText(Utils.isValidString(location.getLocation())
                ? location.getLocation() : "-");
    }
}
