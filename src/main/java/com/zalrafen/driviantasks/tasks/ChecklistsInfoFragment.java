package com.zalrafen.driviantasks.tasks;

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
import com.zalrafen.driviantasks.api.forms.Form;
import com.zalrafen.driviantasks.api.task.Task;

import java.util.Objects;

/**
 * Shows how many checklist items of the current task are valid and invalid, as stored in the
 * task's form. Tapping the block is handled by TaskActivity, which opens TaskChecklistsList.
 */
public class ChecklistsInfoFragment extends Fragment {

    @BindView(R.id.checklistsContainer)
    LinearLayout checklistsContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_checklists_info, container, false);

        ButterKnife.bind(this, rootView);

        fillView();

        return rootView;
    }

    /**
     * TaskActivity calls this on every resume, so the counts saved by TaskChecklistsList show on
     * return. A task without a form shows a "-" placeholder.
     */
    public void fillView() {
        // Nothing is drawn if the fragment is detached, since getActivity() is then null.
        if (checklistsContainer == null || getActivity() == null)
            return;

        // The host must be a TaskActivity with its task already set. A null task throws here.
        Task task = ((TaskActivity) getActivity()).getTask();
        Objects.requireNonNull(task);
        Form form = task.getForm();

        checklistsContainer.removeAllViews();
        if (form == null) {
            checklistsContainer.addView(createARow(null, "-"));
        } else {
            checklistsContainer.addView(createARow(getResources().getString(R.string.checklist_valid_items), "" + form.getValidItems()));
            checklistsContainer.addView(createARow(getResources().getString(R.string.checklist_invalid_items), "" + form.getInvalidItems()));
        }
    }

    /**
     * A row with the label on the left and the value on the right. A null label leaves only the
     * value, on the left.
     */
    private RelativeLayout createARow(String label, String value) {
        RelativeLayout informationPlace = new RelativeLayout(getActivity());
        informationPlace.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (label == null) {
            informationPlace.addView(createATextView(RelativeLayout.ALIGN_LEFT, value));
        } else {
            informationPlace.addView(createATextView(RelativeLayout.ALIGN_LEFT, label));
            informationPlace.addView(createATextView(RelativeLayout.ALIGN_PARENT_RIGHT, value));
        }
        return informationPlace;
    }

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
