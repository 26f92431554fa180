/*
 * Lets the user choose a material and a quantity for a task, then either sends it to the server or
 * hands it back to the calling screen. A two-row list shows the chosen material (row 0, which
 * opens MaterialsList) and the quantity (row 1, typed or changed with plus and minus). Both rows
 * write into the shared fields selectedMaterial and quantity, and save() reads them. With a
 * non-zero task id, save patches the task entry that has the same name, or the edited one, and
 * otherwise posts a new entry. With task id 0, the material and its estimated amount go back in
 * the result intent. The task's own materials arrive asynchronously, so a save that comes before
 * them is refused and the fetch is retried.
 */
package com.zalrafen.driviantasks.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.activities.MaterialsList;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.materials.Material;
import com.zalrafen.driviantasks.api.materials.MaterialListResponse;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AddTaskMaterial extends AppCompatActivity {

    private Context context;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.list)
    ListView list;
    private MyCustomAdapter mAdapter;
    /**
     * Zero means there is no server task: amounts are estimated and returned to the caller instead
     * of being sent.
     */
    private int taskId;
    /**
     * Set from the "materialToEdit" extra or from the picker result; save() refuses while it is
     * null.
     */
    private Material selectedMaterial;
    /**
     * Kept as text and parsed with Float.parseFloat by save() and by the plus and minus buttons.
     */
    private String quantity;
    /**
     * True when an existing material was passed in. It blocks the picker, hides the change link,
     * and makes save replace the amount instead of adding to it.
     */
    private boolean editFlag = false;
    /**
     * Searched by name to find an entry the task already has; null until it is loaded or passed
     * in.
     */
    private List<Material> taskMaterials;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_vehicle_expense);
        ButterKnife.bind(this);
        context = this;
        mAdapter = new MyCustomAdapter();

        // getView draws rows by position only (0 material, 1 quantity), so these labels only fix
        // the row count at two.
        for (int i = 0; i < 2; ++i) {
            mAdapter.addItem("item " + i);
        }

        // Set before initialize(), which overwrites it in edit mode, and before the first getView
        // reads it.
        quantity = "0.0";

        initialize();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    void initialize() {

        toolbar.setTitle(R.string.add_used_material);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(view -> ((AppCompatActivity) context).onBackPressed());
        toolbar.inflateMenu(R.menu.menu_add_task);
        toolbar.setOnMenuItemClickListener(item -> {
            // Every menu click is consumed, but only saveAction triggers save().
            if (item.getItemId() == R.id.saveAction)
                save();
            return true;
        });

        Bundle extras = getIntent().getExtras();
        // Starting this screen without extras throws a NullPointerException here.
        Objects.requireNonNull(extras);
        // A missing "taskID" gives 0, the no-task mode.
        taskId = extras.getInt("taskID", 0);

        if (extras.getSerializable("materialToEdit") != null) {

            toolbar.setTitle(R.string.edit_used_material);

            selectedMaterial = (Material) extras.getSerializable("materialToEdit");
            // Edit mode prefills the quantity from the matching amount, e.g. a used amount of 2.5
            // shows as "2.5".
            if (taskId != 0)
                quantity = "" + selectedMaterial.getUsed_amount();
            else
                quantity = "" + selectedMaterial.getEstimated_amount();

            editFlag = true;

        } else {
            if (taskId != 0) {
                // This is fetched asynchronously. Until it has arrived, taskMaterials stays null
                // and a save loads it again instead of posting.
                getTaskMaterials();
            } else
                taskMaterials = (ArrayList<Material>) getIntent().getSerializableExtra("materials");
        }

        // Built last so that row 0 and row 1 already show the values taken from the edit extras.
        createListView();
    }

    private void save() {
        if (selectedMaterial == null) {
            showMaterialRequiredDialog();
            return;
        }

        if (taskId != 0) {
            // Without the task's materials a material it already has cannot be found, so the
            // list is asked for again and nothing is saved.
            if (!editFlag && taskMaterials == null) {
                getTaskMaterials();
                // The user gets the network error dialog and has to tap save again once the list
                // has arrived.
                Utils.showNetworkErrorModeDialog(context);
                return;
            }
            if (editFlag || findTaskMaterialByName(selectedMaterial) != null) {
                // The entered quantity is added to the stored amount, e.g. stored used 2.0 plus
                // entered 3.0 patches 5.0. In edit mode the entered value replaces the amount.
                // The patch goes to the task's entry that was matched, or in edit mode to the
                // edited entry itself.
                if (!editFlag)
                    selectedMaterial.setUsed_amount(findTaskMaterialByName(selectedMaterial).getUsed_amount() + Float.parseFloat(quantity));
                else
                    selectedMaterial.setUsed_amount(Float.parseFloat(quantity));
                patchTaskMaterial(selectedMaterial, editFlag ? selectedMaterial.getServerId() : findTaskMaterialByName(selectedMaterial).getServerId());
            } else {
                // A material the task does not have yet: the entered quantity becomes its used
                // amount, e.g. "3.0" gives 3.0.
                selectedMaterial.setUsed_amount(Float.parseFloat(quantity));
                postTaskMaterial(selectedMaterial);
            }
        } else {
            // No-task mode matches against the caller's "materials" list in the same way, but on
            // the estimated amount, e.g. stored 1.0 plus entered 2.0 returns 3.0.
            if (editFlag || findTaskMaterialByName(selectedMaterial) != null) {
                if (!editFlag)
                    selectedMaterial.setEstimated_amount(findTaskMaterialByName(selectedMaterial).getEstimated_amount() + Float.parseFloat(quantity));
                else
                    selectedMaterial.setEstimated_amount(Float.parseFloat(quantity));
            } else {
                selectedMaterial.setEstimated_amount(Float.parseFloat(quantity));
            }
            // In this mode nothing is sent to the server; the caller gets the material under
            // "material".
            Intent data = new Intent();
            data.putExtra("material", selectedMaterial);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    private void showMaterialRequiredDialog() {

        new MaterialDialog.Builder(context).title(R.string.add_used_material)
                .content(R.string.material_required)
                .positiveText(R.string.ok).theme(Theme.LIGHT).show();
    }

    /**
     * A successful response overwrites taskMaterials. A failure is ignored, so the list stays as
     * it was and the next save retries the fetch.
     */
    private void getTaskMaterials() {
        APIService.getInstance(context).getTaskMaterials(taskId,
                new Callback<MaterialListResponse>() {

                    @Override
                    public void success(MaterialListResponse materialsListResponse, Response response) {
                        taskMaterials = materialsListResponse.getResults();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                });
    }

    /**
     * Linear, case-insensitive scan where the first match wins, e.g. "Cable" matches a stored
     * "cable"; returns null when the list is not loaded or nothing matches.
     */
    private Material findTaskMaterialByName(Material material) {

        if (taskMaterials == null) return null;

        for (int i = 0; i < taskMaterials.size(); i++) {
            Material taskMaterial = taskMaterials.get(i);
            if (taskMaterial.getName().equalsIgnoreCase(material.getName())) return taskMaterial;
        }

        return null;
    }

    private void patchTaskMaterial(final Material material, int entryId) {

        Map<String, String> map = new HashMap<>();

        // Only used_amount is sent, with two decimals. Replacing the comma keeps a dot decimal in
        // comma locales, e.g. 5.0 formats as "5,00" and is sent as "5.00".
        map.put("used_amount", String.format(Locale.getDefault(), "%.2f", material.getUsed_amount()).replace(",", "."));

        // The progress dialog stays up for the request and is dismissed in both callbacks.
        final MaterialDialog dialog = Utils.createProgressDialog(context);

        // entryId identifies the existing task-material entry being patched.
        APIService.getInstance(context).patchTaskMaterials(taskId, entryId, map,
                new Callback<Object>() {

                    @Override
                    public void success(Object result, Response response) {
                        Utils.dismissProgressDialog(dialog);
                        // The screen closes with RESULT_OK and no data intent.
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Utils.dismissProgressDialog(dialog);
                        // On failure the screen stays open with its values, so save can be tried
                        // again.
                        Utils.showNetworkErrorModeDialog(context);
                    }
                });
    }

    /**
     * The whole material is sent as the body, including the used amount that save() set.
     */
    private void postTaskMaterial(final Material material) {

        final MaterialDialog dialog = Utils.createProgressDialog(context);

        APIService.getInstance(context).postTaskMaterials(taskId, material,
                new Callback<Object>() {

                    @Override
                    public void success(Object result, Response response) {
                        Utils.dismissProgressDialog(dialog);
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Utils.dismissProgressDialog(dialog);
                        Utils.showNetworkErrorModeDialog(context);
                    }
                });
    }

    /**
     * Setting the adapter again redraws both rows; onActivityResult relies on this to show a newly
     * picked material.
     */
    private void createListView() {

        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            switch (position) {
                case 0:
                    hideSoftKeyBoard();
                    // Request code 0 matches the check in onActivityResult; in edit mode the row
                    // does nothing, so the material cannot be changed.
                    if (!editFlag)
                        startActivityForResult(new Intent(context, MaterialsList.class), 0);
                    break;
            }
        });
    }

    private void hideSoftKeyBoard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        Objects.requireNonNull(inputManager);
        // The keyboard is hidden only while it is taking text, using the focused view's window
        // token.
        if (inputManager.isAcceptingText()) {
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == RESULT_OK) {
            // The picked material replaces the selection, while the quantity is kept.
            selectedMaterial = (Material) data.getSerializableExtra("selectedMaterial");
            createListView();
        }
    }

    /**
     * Draws the two fixed rows by position; mData only supplies the row count. convertView is
     * never reused, so each redraw inflates new views and attaches new listeners.
     */
    private class MyCustomAdapter extends BaseAdapter {

        private static final int TYPE_SEPARATOR = 1;
        private static final int TYPE_MAX_COUNT = 2;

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
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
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
        public View getView(int position, View convertView, ViewGroup parent) {

            View inflatedView;
            ViewHolder holder = new ViewHolder();
            inflatedView = mInflater.inflate(R.layout.item1, parent, false);

            // Positions other than 0 and 1 fall through and get a bare item1 view.
            switch (position) {
                case 0:
                    inflatedView = mInflater.inflate(R.layout.item1, parent, false);
                    holder.textView = inflatedView.findViewById(R.id.leftLabelText);
                    holder.textView.setText(R.string.material);
                    holder.textView = inflatedView.findViewById(R.id.rightLabelText);

                    if (selectedMaterial != null)
                        holder.textView.setText(selectedMaterial.getName());

                    // The hint shows while no material has been chosen.
                    holder.textView.setHint(R.string.select_material);
                    holder.textView = inflatedView.findViewById(R.id.change);

                    // Hiding the change link in edit mode matches the click handler, which does
                    // not open the picker then.
                    if (editFlag) {
                        holder.textView.setVisibility(View.GONE);
                    } else {
                        holder.textView.setText(getResources().getString(R.string.change));
                    }

                    break;
                case 1:
                    inflatedView = mInflater.inflate(R.layout.item3, parent, false);
                    holder.textView = inflatedView.findViewById(R.id.leftLabelText);
                    holder.textView.setText(R.string.quantity);

                    holder.editText = inflatedView.findViewById(R.id.editText);
                    // The text is set before the watcher is attached, so filling the field from
                    // quantity does not feed back into it.
                    holder.editText.setText(quantity);
                    holder.editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Clearing the field keeps the last value. A comma is turned into a
                            // dot so Float.parseFloat accepts it, e.g. "1,5" becomes "1.5". A lone
                            // separator cannot be parsed, so it counts as 0.
                            if (s.toString().length() > 0)
                                quantity = s.toString().replace(",", ".");
                            if (quantity.equals("."))
                                quantity = "0.0";
                        }
                    });

                    holder.minusButton = inflatedView.findViewById(R.id.minusButton);
                    // Lowers the amount by one without going below zero, e.g. 2.5 becomes 1.5 and
                    // 0.5 becomes 0.0; at 0 nothing changes.
                    holder.minusButton.setOnClickListener(v -> {
                        AddTaskMaterial.this.hideSoftKeyBoard();
                        if (Float.parseFloat(quantity) > 0) {
                            float amount = Float.parseFloat(quantity) - 1;
                            if (amount > 0) {
                                quantity = "" + amount;
                            } else
                                quantity = "0.0";
                            // The redraw makes the quantity row show the new value.
                            mAdapter.notifyDataSetChanged();
                        }
                    });

                    holder.plusButton = inflatedView.findViewById(R.id.plusButton);
                    holder.plusButton.setOnClickListener(v -> {
                        AddTaskMaterial.this.hideSoftKeyBoard();
                        // Raises the amount by one, e.g. "1.5" becomes "2.5".
                        quantity = "" + (Float.parseFloat(quantity) + 1);
                        mAdapter.notifyDataSetChanged();
                    });

                    break;
                default:
            }

            return inflatedView;
        }
    }

    /**
     * Holds the views of one row only while getView runs; it is never stored on the view.
     */
    static class ViewHolder {
        TextView textView;
        EditText editText;
        Button plusButton, minusButton;
    }
}
