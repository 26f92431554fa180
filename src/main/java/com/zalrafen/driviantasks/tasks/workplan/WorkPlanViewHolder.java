package com.zalrafen.driviantasks.tasks.workplan;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.github.vipulasri.timelineview.TimelineView;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.utils.OnItemClickListener;

/**
 * One row of the work plan timeline. The fields are set by the committed
 * WorkPlanViewHolder_ViewBinding, which ButterKnife.bind finds by name. The class carries no
 * ButterKnife annotations, so the annotation processor does not generate a second binding.
 */
public class WorkPlanViewHolder extends RecyclerView.ViewHolder {

    public CardView cardView;
    public TimelineView mTimelineView;
    public TextView idTypeTextView;
    public TextView roleTextView;
    public TextView taskScheduleTextView;
    public TextView startLocationTitleTextView;
    public TextView startLocationTextView;
    public TextView endLocationTitleTextView;
    public TextView endLocationTextView;
    public TextView taskOverdue;
    public TextView patientTextView;
    public LinearLayout isAcceptedLayout;
    public Button acceptButton;
    public Button cancelButton;

    /**
     * viewType is the timeline type of the row (first, middle, last or only), from
     * TimelineView.getTimeLineViewType.
     */
    public WorkPlanViewHolder(View itemView, int viewType) {
        super(itemView);
        ButterKnife.bind(this, itemView);
        mTimelineView.initLine(viewType);
    }

    /**
     * Tapping the row hands its task to the listener. The task is null for pickup, break and stop
     * rows, and the listener ignores those.
     */
    public void bind(final Task task, final OnItemClickListener listener) {
        itemView.setOnClickListener(view -> listener.onItemClick(task));
    }
}
