/*
 * Connects a WorkPlanViewHolder to the views of one inflated work plan row and later releases
 * them. The constructor looks up each view by id in the source view and assigns it, cast to its
 * expected type, to the matching holder field. unbind sets every one of those fields back to null.
 * Each binding can be unbound only once.
 */
package com.zalrafen.driviantasks.tasks.workplan;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.github.vipulasri.timelineview.TimelineView;
import com.zalrafen.driviantasks.R;

public class WorkPlanViewHolder_ViewBinding implements Unbinder {
  /**
   * The holder being filled. unbind sets it to null, and that is how a repeated unbind is
   * detected.
   */
  private WorkPlanViewHolder target;

  public WorkPlanViewHolder_ViewBinding(WorkPlanViewHolder target, View source) {
    this.target = target;

    // Every lookup is required: a missing view, or one of another type, makes the lookup throw,
    // and the quoted text names the field in the message. The time_marker id feeds mTimelineView.
    target.cardView = Utils.findRequiredViewAsType(source, R.id.cardView, "field 'cardView'", CardView.class);
    target.mTimelineView = Utils.findRequiredViewAsType(source, R.id.time_marker, "field 'mTimelineView'", TimelineView.class);
    target.idTypeTextView = Utils.findRequiredViewAsType(source, R.id.idTypeTextView, "field 'idTypeTextView'", TextView.class);
    target.roleTextView = Utils.findRequiredViewAsType(source, R.id.roleTextView, "field 'roleTextView'", TextView.class);
    target.taskScheduleTextView = Utils.findRequiredViewAsType(source, R.id.taskScheduleTextView, "field 'taskScheduleTextView'", TextView.class);
    target.startLocationTitleTextView = Utils.findRequiredViewAsType(source, R.id.startLocationTitleTextView, "field 'startLocationTitleTextView'", TextView.class);
    target.startLocationTextView = Utils.findRequiredViewAsType(source, R.id.startLocationTextView, "field 'startLocationTextView'", TextView.class);
    target.endLocationTitleTextView = Utils.findRequiredViewAsType(source, R.id.endLocationTitleTextView, "field 'endLocationTitleTextView'", TextView.class);
    target.endLocationTextView = Utils.findRequiredViewAsType(source, R.id.endLocationTextView, "field 'endLocationTextView'", TextView.class);
    target.taskOverdue = Utils.findRequiredViewAsType(source, R.id.taskOverdue, "field 'taskOverdue'", TextView.class);
    target.patientTextView = Utils.findRequiredViewAsType(source, R.id.patientTextView, "field 'patientTextView'", TextView.class);
    target.isAcceptedLayout = Utils.findRequiredViewAsType(source, R.id.isAcceptedLayout, "field 'isAcceptedLayout'", LinearLayout.class);
    target.acceptButton = Utils.findRequiredViewAsType(source, R.id.acceptButton, "field 'acceptButton'", Button.class);
    target.cancelButton = Utils.findRequiredViewAsType(source, R.id.cancelButton, "field 'cancelButton'", Button.class);
  }

  @Override
  public void unbind() {
    WorkPlanViewHolder target = this.target;
    // Target is read and cleared before any field is touched, so a second call fails at once
    // instead of clearing anything again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field drops the holder's references to this row's views.
    target.cardView = null;
    target.mTimelineView = null;
    target.idTypeTextView = null;
    target.roleTextView = null;
    target.taskScheduleTextView = null;
    target.startLocationTitleTextView = null;
    target.startLocationTextView = null;
    target.endLocationTitleTextView = null;
    target.endLocationTextView = null;
    target.taskOverdue = null;
    target.patientTextView = null;
    target.isAcceptedLayout = null;
    target.acceptButton = null;
    target.cancelButton = null;
  }
}
