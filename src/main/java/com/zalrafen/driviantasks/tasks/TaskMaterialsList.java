/*
 * Shows and edits the materials of a task, in one of two modes chosen by the "taskID" extra. With
 * a non-zero id the list is fetched from the server, and every add or edit made in AddTaskMaterial
 * is followed by a refetch. With id 0, nothing is fetched and the list comes from the "materials"
 * extra. Edits returned from AddTaskMaterial are then merged into it by name, and leaving the
 * screen by either back route returns the edited list as the "materials" result. Every load or
 * merge ends in createListView, which rebuilds the adapter over materialsList.
 */
package com.zalrafen.driviantasks.tasks;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.zalrafen.driviantasks.api.materials.Material;
import com.zalrafen.driviantasks.api.materials.MaterialListResponse;
import com.zalrafen.driviantasks.api.user.Permission;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TaskMaterialsList extends AppCompatActivity {

    /**
     * Holds this activity. It is used for dialogs, colours and the API service, and is cast back
     * to AppCompatActivity to call onBackPressed.
     */
    private Context context;
    /**
     * A value of 0 selects the local-list mode. Click handlers and the adapter read it when they
     * run, so it only has to be set before the first load.
     */
    private int taskId;
    /**
     * Last successful server response. It stays null until a fetch succeeds, which lets the
     * failure handler tell a first load from a later one.
     */
    private MaterialListResponse currentResponse;
    /**
     * The list the adapter shows, and in local mode the list handed back as the result. In task
     * mode each fetch replaces it with a new list.
     */
    private ArrayList<Material> materialsList;
    /**
     * Shared by add (toolbar) and edit (row tap), so onActivityResult handles both the same way.
     */
    private final int REQUEST_ADD_EDIT_MATERIAL_CODE = 0;

    @BindView(R.id.listView)
    ListView listView;
    @BindView(R.id.emptyView)
    TextView emptyView;
    @BindView(R.id.toolbar) Toolbar toolbar;
    @BindView(R.id.swipeContainer) SwipeRefreshLayout swipeContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_material_list);
        ButterKnife.bind(this);
        initialize();
    }

    void initialize() {
        toolbar.setTitle(R.string.task_materials);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        // In task mode the arrow goes through onBackPressed, which sets no result when taskId is
        // non-zero. In local mode the arrow sets the "materials" result itself and finishes, just
        // as the overridden onBackPressed does.
        toolbar.setNavigationOnClickListener(view -> {
            if (taskId != 0) {
                ((AppCompatActivity) context).onBackPressed();
            } else {
                Intent data = new Intent();
                data.putExtra("materials", materialsList);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        Bundle extras = getIntent().getExtras();
        // A missing extra yields 0 and so the local mode.
        taskId = extras.getInt("taskID", 0);
        toolbar.inflateMenu(R.menu.menu_expense_list);
        toolbar.setOnMenuItemClickListener(menuItem -> {
            if (menuItem.getItemId() == R.id.actionAdd) {
                // Without write permission the editor is not opened; a permission dialog is shown
                // instead. Row taps in createListView apply the same rule.
                if (Permission.hasWriteMaterialsPermission()) {
                    Intent intent = new Intent(TaskMaterialsList.this, AddTaskMaterial.class);
                    intent.putExtra("taskID", taskId);
                    intent.putExtra("materials", materialsList);
                    startActivityForResult(intent, REQUEST_ADD_EDIT_MATERIAL_CODE);
                } else {
                    Utils.showPermissionDialog(context);
                }
            }
            return true;
        });
        swipeContainer.setColorSchemeResources(R.color.colorPrimary);
        // Runs last, after taskId has been read, because it picks the mode from it.
        getTaskMaterials();
    }

    /** Without a task, the system's Back hands the edited list back as the toolbar's arrow does. */
    @Override
    public void onBackPressed() {
        if (taskId == 0) {
            Intent data = new Intent();
            data.putExtra("materials", materialsList);
            setResult(RESULT_OK, data);
        }
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_ADD_EDIT_MATERIAL_CODE) {
            if (resultCode == RESULT_OK) {
                // In task mode the server holds the change, so the list is simply refetched. In
                // local mode the returned "material" extra is merged into the list here.
                if (taskId != 0) {
                    getTaskMaterials();
                } else {
                    // add material to activity materialList
                    Material material = (Material) data.getExtras().getSerializable("material");
                    // Merge rule: a returned material whose name matches an existing one, ignoring
                    // case, replaces it in place; otherwise it is appended. For example, with
                    // [Cable, Pipe], a returned "cable" replaces index 0, while "Valve" makes the
                    // list three long.
                    Material existingMaterial = replaceMaterialByName(material);
                    if (existingMaterial == null) {
                        materialsList.add(material);
                    }
                    createListView();
                }
            }
        }
    }

    /**
     * Linear scan that replaces only the first case-insensitive name match and returns the old
     * entry. It returns null when the list is null or nothing matches, and the caller reads null
     * as "append".
     */
    private Material replaceMaterialByName(Material material) {
        // replaces the material with the same name and returns the previous one
        if (materialsList == null) return null;
        for (int i = 0; i < materialsList.size(); i++) {
            Material m = materialsList.get(i);
            if (m.getName().equalsIgnoreCase(material.getName())) {
                materialsList.set(i, material);
                return m;
            }
        }
        return null;
    }

    /**
     * Builds a new adapter over the current list object on every call, so changes to materialsList
     * appear after the next call. It also attaches the pull-to-refresh listener, so pulling does
     * nothing until the first list has been built.
     */
    private void createListView() {
        MaterialArrayAdapter adapter = new MaterialArrayAdapter(this, materialsList);
        swipeContainer.setColorSchemeResources(R.color.colorPrimary);
        swipeContainer.setOnRefreshListener(this::getTaskMaterials);
        if (materialsList.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Permission is checked at tap time, not when the row is bound.
            if (Permission.hasWriteMaterialsPermission()) {
                Material selectedMaterial = materialsList.get(position);
                Intent intent = new Intent(TaskMaterialsList.this, AddTaskMaterial.class);
                intent.putExtra("taskID", taskId);
                intent.putExtra("materialToEdit", selectedMaterial);
                intent.putExtra("materials", materialsList);

                startActivityForResult(intent, REQUEST_ADD_EDIT_MATERIAL_CODE);
            } else {
                Utils.showPermissionDialog(context);
            }
        });
    }

    /**
     * In task mode the load is asynchronous: the list is replaced by an empty one at once, a
     * progress dialog shows, and the callback fills the list and redraws it. Both callbacks stop
     * the refresh spinner and dismiss the dialog.
     */
    private void getTaskMaterials() {
        if (taskId != 0) {
            materialsList = new ArrayList<>();
            MaterialDialog progressDialog = Utils.createProgressDialog(context);
            APIService.getInstance(context).getTaskMaterials(taskId, new Callback<MaterialListResponse>() {
                @Override
                public void success(MaterialListResponse materialsListResponse, Response response) {
                    currentResponse = materialsListResponse;
                    // Results go into the fresh list created at the start of this call, so a
                    // refresh does not duplicate entries.
                    materialsList.addAll(materialsListResponse.getResults());
                    createListView();
                    swipeContainer.setRefreshing(false);
                    Utils.dismissProgressDialog(progressDialog);
                }

                @Override
                public void failure(RetrofitError error) {
                    // True only when no fetch has succeeded yet during this activity's life.
                    if (currentResponse == null) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    createListView();
                    swipeContainer.setRefreshing(false);
                    Utils.dismissProgressDialog(progressDialog);
                    Utils.showNetworkErrorModeDialog(context);
                }

            });
        } else {
            // Without a task, nothing is fetched. The list is whatever the caller passed in, as
            // edited here since.
            if (materialsList == null)
                materialsList = (ArrayList<Material>) getIntent().getSerializableExtra("materials");
            // In this mode a pull-to-refresh just redraws the current list and stops the spinner.
            createListView();
            swipeContainer.setRefreshing(false);
        }
    }

    /**
     * Binds each material row to its name, code and a quantity text that depends on the mode.
     */
    class MaterialArrayAdapter extends ArrayAdapter<Material> {
        private final Context context;

        MaterialArrayAdapter(Context context, List<Material> values) {
            super(context, R.layout.adapter_material_list, values);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;
            final Material material = getItem(position);

            // Views are inflated and looked up only for new rows. Recycled rows reuse the holder
            // stored in their tag.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                assert inflater != null;
                convertView = inflater.inflate(R.layout.adapter_material_list, parent, false);
                holder.materialName = convertView.findViewById(R.id.materialName);
                holder.codeName = convertView.findViewById(R.id.codeName);
                holder.materialQuantity = convertView.findViewById(R.id.materialQuantity);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.materialName.setText(material.getName());
            holder.codeName.setText(material.getCode());
            String quantity = "";
            if (taskId != 0) {
                // Task mode shows used over estimated amount. For example, used 5 and estimated 3
                // gives "5/3" in colorPrimary, while 3/3 keeps the default colour, since only a
                // strictly greater used amount counts as over-use.
                quantity = material.getUsed_amount() + "/" +  material.getEstimated_amount();
                if (material.getUsed_amount() > material.getEstimated_amount()) {
                    holder.materialQuantity.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                } else {
                    // A recycled row may still carry the over-use colour: back to the layout's.
                    holder.materialQuantity.setTextColor(Color.parseColor("#212121"));
                }
            } else {
                // Local mode shows only the estimated amount; appending it to the empty string
                // turns the number into text.
                quantity += material.getEstimated_amount();
            }
            holder.materialQuantity.setText(quantity);

            return convertView;
        }
    }

    /**
     * Stored as each row's tag so the view lookups run once per inflated row.
     */
    static class ViewHolder {
        private TextView materialName;
        private TextView codeName;
        private TextView materialQuantity;
    }

}
