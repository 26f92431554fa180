/*
 * Shows how many attachments a task has. When the view is created, the task is taken from the host
 * TaskActivity and its attachments are requested from the server. On success the list is stored
 * and fillView draws either a "-" placeholder or a "files" label with the count. On failure the
 * placeholder is drawn. Rows are built in code as RelativeLayouts holding text views made by
 * createATextView.
 */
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
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.attachments.Attachment;
import com.zalrafen.driviantasks.api.attachments.AttachmentsListResponse;
import com.zalrafen.driviantasks.api.task.Task;

import java.util.List;
import java.util.Objects;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AttachmentsFragment extends Fragment {

    @BindView(R.id.noAttachmentsContainer)
    LinearLayout noAttachmentsContainer;
    @BindView(R.id.attachmentsContainer)
    LinearLayout attachmentsContainer;
    /**
     * Null until the first successful response; fillView is only called after it is set.
     */
    private List<Attachment> attachments;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_task_attachments_info, container, false);

        ButterKnife.bind(this, rootView);

        initialize();

        return rootView;
    }

    public void initialize() {

        loadAttachments();
    }

    private void loadAttachments() {
        // The host activity must be a TaskActivity, or the cast throws; a null task stops here
        // with a NullPointerException.
        Task task = ((TaskActivity) getActivity()).getTask();
        Objects.requireNonNull(task);
        getTaskAttachments(task);
    }

    private void fillView() {

        // An empty list shows a "-" placeholder; otherwise a "files" label and the count are
        // shown. Nothing is drawn if the fragment is detached, since getActivity() is then null.
        if (attachments.size() == 0)
            noAttachments();
        else if (attachmentsContainer != null && getActivity() != null) {
            attachmentsContainer.removeAllViews();
            createAttachmentInfo();
        }
    }

    /**
     * The label goes on the left and the count on the right, e.g. three attachments show "files"
     * and "3".
     */
    private void createAttachmentInfo() {

        RelativeLayout informationPlace = new RelativeLayout(getActivity());
        informationPlace.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        informationPlace.addView(createATextView(RelativeLayout.ALIGN_LEFT, getResources().getString(R.string.files)));
        informationPlace.addView(createATextView(RelativeLayout.ALIGN_PARENT_RIGHT, "" + attachments.size()));
        noAttachmentsContainer.addView(informationPlace);
    }

    /**
     * Uses the same detached-fragment guard as fillView, because it is also called from the
     * failure callback.
     */
    private void noAttachments() {

        if (attachmentsContainer != null && getActivity() != null) {
            attachmentsContainer.removeAllViews();
            RelativeLayout informationPlace = new RelativeLayout(getActivity());
            informationPlace.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            informationPlace.addView(createATextView(RelativeLayout.ALIGN_LEFT, "-"));
            noAttachmentsContainer.addView(informationPlace);
        }
    }

    /**
     * layoutPosition is applied as a RelativeLayout rule with no anchor view. Margins are in
     * pixels, the 18f size is in sp, and the Roboto font is loaded from assets on each call.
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

    private void getTaskAttachments(Task task) {
        // The request uses the task's server id, not its local id.
        APIService.getInstance(getActivity()).getTaskAttachments(task.getServerId(),
                new Callback<AttachmentsListResponse>() {

                    @Override
                    public void success(AttachmentsListResponse attachmentsListResponse, Response response) {
                        attachments = attachmentsListResponse.getResults();
                        fillView();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // A NullPointerException while drawing is caught and ignored, so it does
                        // not escape the callback.
                        try {
                            noAttachments();
                        } catch (NullPointerException e) {
                        }
                    }
                });
    }
}
