/*
 * Keeps a one-row summary of a task's material count, shown only while the "is_materials_active"
 * preference is true. onCreateView inflates and binds the block and sets its visibility. The host
 * later calls getTaskMaterials, which checks visibility again and starts a server request. Its
 * callback stores the list in materials and calls fillView, which rebuilds the row. The fields
 * rootView and materials are shared between those steps, so getTaskMaterials depends on
 * onCreateView having run first.
 */
package com.zalrafen.driviantasks.tasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.materials.Material;
import com.zalrafen.driviantasks.api.materials.MaterialListResponse;
import com.zalrafen.driviantasks.api.task.Task;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Shows how many materials the current task has. The block is hidden unless the MATERIALS module
 * is active (the "is_materials_active" preference written by TasksFragment). Tapping it is handled
 * by TaskActivity, which opens TaskMaterialsList.
 */
public class MaterialInfoFragment extends Fragment {

    /**
     * The container is emptied and refilled on each fillView.
     */
    @BindView(R.id.materialsContainer)
    LinearLayout materialsContainer;
    /**
     * This is kept so getTaskMaterials can show or hide the whole block after creation.
     */
    private View rootView;
    /**
     * It is null until a request answers, and null again after a failed one. fillView treats null
     * and empty the same way.
     */
    private List<Material> materials;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_material_info, container, false);

        // Until this runs, materialsContainer is null, and fillView returns early for that reason.
        ButterKnife.bind(this, rootView);

        // The materials themselves are fetched by TaskActivity.onResume, and only when the module
        // is active.
        rootView.setVisibility(isMaterialsActive() ? View.VISIBLE : View.GONE);

        return rootView;
    }

    private boolean isMaterialsActive() {
        // When the key has never been written, the default false keeps the block hidden.
        SharedPreferences prefs = getActivity().getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE);
        return prefs.getBoolean("is_materials_active", false);
    }

    /**
     * Fetches the task's materials from the server and shows their count. A failed request shows
     * the "-" placeholder.
     */
    public void getTaskMaterials(Task task) {
        // A detached fragment or a missing task sends no request and changes nothing on screen.
        if (getActivity() == null || task == null)
            return;

        // Visibility is checked again here, so a preference that changed after onCreateView still
        // takes effect.
        rootView.setVisibility(isMaterialsActive() ? View.VISIBLE : View.GONE);

        APIService.getInstance(getActivity()).getTaskMaterials(task.getServerId(),
                new Callback<MaterialListResponse>() {

                    @Override
                    public void success(MaterialListResponse materialListResponse, Response response) {
                        materials = materialListResponse.getResults();
                        fillView();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Clearing the list makes a failed request show "-" rather than a stale
                        // count.
                        materials = null;
                        fillView();
                    }
                });
    }

    private void fillView() {
        // Nothing is drawn if the fragment is detached, since getActivity() is then null.
        if (materialsContainer == null || getActivity() == null)
            return;

        // Emptying the container first keeps repeated calls from stacking rows.
        materialsContainer.removeAllViews();
        RelativeLayout informationPlace = new RelativeLayout(getActivity());
        informationPlace.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // With no materials or a failed fetch, only "-" appears.
        if (materials == null || materials.size() == 0) {
            informationPlace.addView(createATextView(RelativeLayout.ALIGN_LEFT, "-"));
        } else {
            informationPlace.addView(createATextView(RelativeLayout.ALIGN_LEFT, getResources().getString(R.string.task_info_materials)));
            // For example, three materials show the label on the left and "3" on the right. The ""
            // prefix avoids the resource-id setText overload.
            informationPlace.addView(createATextView(RelativeLayout.ALIGN_PARENT_RIGHT, "" + materials.size()));
        }
        materialsContainer.addView(informationPlace);
    }

    /**
     * The rule passed in chooses the side. Margins are 10 on the right and bottom, and the Roboto
     * typeface is loaded from assets on every call.
     */
    private TextView createATextView(int layoutPosition, String text) {
        TextView aText = new TextView(getActivity());
        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.setMargins(0, 0, 10, 10);
        textParams.addRule(layoutPosition);
        aText.setLayoutParams(textParams);
        aText.setText(text);
        aText.setTextColor(ContextCompat.getColor(getActivity(), R.color.current_task_dark_text));
        aText.setTextSize(18f);
        aText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf"));
        return aText;
    }
}
