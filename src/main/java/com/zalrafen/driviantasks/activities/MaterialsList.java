/*
 * Fills in PagedListActivity's hooks for materials and turns the list into a picker. initialize
 * sets the title, registers the tap-to-return listener and then starts the first request. The base
 * class calls requestPage for the first page and for each next link, getResults and getNext to
 * unpack every MaterialListResponse, and createViewHolder and bindRow for each row.
 */
package com.zalrafen.driviantasks.activities;

import android.view.View;
import android.widget.TextView;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.materials.Material;
import com.zalrafen.driviantasks.api.materials.MaterialListResponse;

import java.util.List;
import java.util.Map;

import retrofit.Callback;

/**
 * Lists the material catalogue page by page and returns the tapped material to the caller as the
 * Serializable "selectedMaterial" extra with RESULT_OK.
 */
public class MaterialsList extends PagedListActivity<Material, MaterialListResponse> {

    @Override
    int getLayout() {
        return R.layout.activity_materials_list;
    }

    @Override
    void initialize() {
        setUpScreen(R.string.select_material);

        // This is registered before any page arrives. The base class casts the tapped item to
        // Serializable, so Material must implement it.
        returnTappedItem("selectedMaterial");

        refreshList();
    }

    @Override
    boolean sendsEmptySearch() {
        // Makes refreshList add an empty "search" option to the first page's request. Later pages
        // take their options from the next link instead.
        return true;
    }

    @Override
    void requestPage(Map<String, String> options, Callback<MaterialListResponse> callback) {
        // Receives both the first-page options and the options parsed from a next link.
        APIService.getInstance(this).getMaterials(options, callback);
    }

    @Override
    List<Material> getResults(MaterialListResponse page) {
        return page.getResults();
    }

    @Override
    String getNext(MaterialListResponse page) {
        return page.getNext();
    }

    static class ViewHolder {
        private TextView materialName;
        private TextView materialCode;
    }

    @Override
    int getRowLayout() {
        return R.layout.adapter_materials_list_row;
    }

    @Override
    Object createViewHolder(View rowView) {
        ViewHolder holder = new ViewHolder();
        // The holder is stored as the row's tag, so these lookups happen only when a row is
        // inflated, not when it is recycled.
        holder.materialName = rowView.findViewById(R.id.materialName);
        holder.materialCode = rowView.findViewById(R.id.materialCode);
        return holder;
    }

    @Override
    void bindRow(Object viewHolder, Material material) {
        ViewHolder holder = (ViewHolder) viewHolder;
        holder.materialName.setText(material.getName());
        // A code that Utils.isValidString rejects is shown as a dash, so every row keeps two
        // filled lines.
        holder.materialCode.setText(Utils.isValidString(material.getCode())
                ? material.getCode() : "-");
    }
}
