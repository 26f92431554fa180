package com.zalrafen.driviantasks.tasks;

import android.content.Intent;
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
import com.zalrafen.driviantasks.api.task.Task;

import java.util.Objects;

/**
 * Shows, for each evidence kind the current task asks for, how many are done out of how many are
 * required ("has" minus "left" over "has"). Tapping the block opens TaskEvidencesList.
 */
public class EvidencesFragment extends Fragment {

    @BindView(R.id.evidencesContainer)
    LinearLayout evidencesContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_evidences, container, false);

        ButterKnife.bind(this, rootView);

        rootView.setOnClickListener(view -> {
            Task task = ((TaskActivity) getActivity()).getTask();
            Intent intent = new Intent(getActivity(), TaskEvidencesList.class);
            intent.putExtra("taskID", task.getServerId());
            startActivity(intent);
        });

        fillView();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The counts change in the evidence screens, so they are read again on return.
        fillView();
    }

    public void fillView() {
        // Nothing is drawn if the fragment is detached, since getActivity() is then null.
        if (evidencesContainer == null || getActivity() == null)
            return;

        // The host must be a TaskActivity with its task already set. A null task throws here.
        Task task = ((TaskActivity) getActivity()).getTask();
        Objects.requireNonNull(task);

        // Labels follow evidence_type_array: 0 photo, 1 signature, 2 barcode, 3 QR code, 4 NFC tag.
        String[] types = getResources().getStringArray(R.array.evidence_type_array);
        int[] has = {task.getHasPhotosEvidences(), task.getHasSignatureEvidences(), task.getHasBarcodeEvidences(),
                task.getHasQRCodeEvidences(), task.getHasTagEvidences()};
        int[] left = {task.getLeftPhotosEvidences(), task.getLeftSignatureEvidences(), task.getLeftBarcodeEvidences(),
                task.getLeftQRCodeEvidences(), task.getLeftTagEvidences()};

        evidencesContainer.removeAllViews();
        boolean anyRequired = false;
        for (int i = 0; i < has.length; i++) {
            if (has[i] > 0) {
                anyRequired = true;
                evidencesContainer.addView(createARow(types[i], (has[i] - left[i]) + "/" + has[i]));
            }
        }
        // A task that asks for no evidence shows a "-" placeholder.
        if (!anyRequired)
            evidencesContainer.addView(createARow(null, "-"));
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
