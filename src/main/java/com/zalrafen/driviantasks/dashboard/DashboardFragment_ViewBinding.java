/*
 * Connects a DashboardFragment to its inflated layout. The constructor looks up each view by id
 * and stores it in the fragment's field. It also attaches click listeners that forward to the
 * fragment's handler methods. The five clickable views are kept in this binder's own fields so
 * that unbind can detach their listeners. unbind clears the fragment's fields and those listeners,
 * and a second call throws IllegalStateException.
 */
package com.zalrafen.driviantasks.dashboard;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zalrafen.driviantasks.R;

public class DashboardFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a repeated unbind call is detected.
   */
  private DashboardFragment target;

  /**
   * These views are held only so unbind can remove their listeners; the fragment has no field for
   * them.
   */
  private View vehicleLicencePlateButtonView;

  private View currentTaskLabelView;

  private View completedClickView;

  private View remainingClickView;

  private View offScheduleClickView;

  public DashboardFragment_ViewBinding(final DashboardFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws, with the quoted field name in its message, if the id is
    // missing from the layout or the view has another type. A layout change therefore shows up at
    // bind time.
    target.userNameTextView = Utils.findRequiredViewAsType(source, R.id.userNameTextView, "field 'userNameTextView'", TextView.class);
    target.vehicleLicencePlate = Utils.findRequiredViewAsType(source, R.id.vehicleLicencePlate, "field 'vehicleLicencePlate'", TextView.class);
    target.completedTasksTextView = Utils.findRequiredViewAsType(source, R.id.completedTasksTextView, "field 'completedTasksTextView'", TextView.class);
    target.remainingTasksTextView = Utils.findRequiredViewAsType(source, R.id.remainingTasksTextView, "field 'remainingTasksTextView'", TextView.class);
    target.offScheduleTasksTextView = Utils.findRequiredViewAsType(source, R.id.offScheduleTasksTextView, "field 'offScheduleTasksTextView'", TextView.class);
    target.currentTaskInfoContainer = Utils.findRequiredViewAsType(source, R.id.currentTaskInfoContainer, "field 'currentTaskInfoContainer'", LinearLayout.class);
    target.currentTaskType = Utils.findRequiredViewAsType(source, R.id.currentTaskType, "field 'currentTaskType'", TextView.class);
    target.currentTaskID = Utils.findRequiredViewAsType(source, R.id.currentTaskID, "field 'currentTaskID'", TextView.class);
    target.currentTaskLocationName = Utils.findRequiredViewAsType(source, R.id.currentTaskLocationName, "field 'currentTaskLocationName'", TextView.class);
    target.currentTaskLocationAddress = Utils.findRequiredViewAsType(source, R.id.currentTaskLocationAddress, "field 'currentTaskLocationAddress'", TextView.class);
    target.currentTaskOverdue = Utils.findRequiredViewAsType(source, R.id.currentTaskOverdue, "field 'currentTaskOverdue'", TextView.class);
    target.noCurrentTaskView = Utils.findRequiredViewAsType(source, R.id.noCurrentTaskView, "field 'noCurrentTaskView'", FrameLayout.class);
    target.textView22 = Utils.findRequiredViewAsType(source, R.id.textView22, "field 'textView22'", TextView.class);
    target.dateView = Utils.findRequiredViewAsType(source, R.id.dateView, "field 'dateView'", LinearLayout.class);
    target.onScheduleView = Utils.findRequiredViewAsType(source, R.id.onScheduleView, "field 'onScheduleView'", TextView.class);
    target.goToCurrentTaskButton = Utils.findRequiredViewAsType(source, R.id.goToCurrentTaskButton, "field 'goToCurrentTaskButton'", ImageView.class);
    // The view behind jobModeSwitch must be the androidx SwitchCompat or a subclass for this cast
    // to pass.
    target.jobModeSwitch = Utils.findRequiredViewAsType(source, R.id.jobModeSwitch, "field 'jobModeSwitch'", SwitchCompat.class);
    // The description names the handler method, so a missing view reports which click method could
    // not be wired.
    view = Utils.findRequiredView(source, R.id.vehicleLicencePlateButton, "method 'vehicleLicencePlateButton'");
    vehicleLicencePlateButtonView = view;
    // DebouncingOnClickListener drops clicks that arrive before its posted reset runs, so a double
    // tap calls the handler only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The fragment's handler takes no view argument, so the clicked view p0 is not passed on.
        target.vehicleLicencePlateButton();
      }
    });
    // The same pattern repeats for each clickable view: keep the view for unbind, then forward its
    // clicks to the handler named in the description.
    view = Utils.findRequiredView(source, R.id.currentTaskLabel, "method 'currentTaskLabel'");
    currentTaskLabelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.currentTaskLabel();
      }
    });
    view = Utils.findRequiredView(source, R.id.completedClick, "method 'completedClick'");
    completedClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.completedClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.remainingClick, "method 'remainingClick'");
    remainingClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.remainingClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.offScheduleClick, "method 'offScheduleClick'");
    offScheduleClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.offScheduleClick();
      }
    });
  }

  @Override
  public void unbind() {
    // Copied to a local first, because this.target is cleared before the fragment's fields are
    // nulled through it.
    DashboardFragment target = this.target;
    // A second unbind, or one after the target was cleared, fails here instead of passing
    // silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fragment's view fields lets the old view tree be freed while the fragment itself
    // lives on.
    target.userNameTextView = null;
    target.vehicleLicencePlate = null;
    target.completedTasksTextView = null;
    target.remainingTasksTextView = null;
    target.offScheduleTasksTextView = null;
    target.currentTaskInfoContainer = null;
    target.currentTaskType = null;
    target.currentTaskID = null;
    target.currentTaskLocationName = null;
    target.currentTaskLocationAddress = null;
    target.currentTaskOverdue = null;
    target.noCurrentTaskView = null;
    target.textView22 = null;
    target.dateView = null;
    target.onScheduleView = null;
    target.goToCurrentTaskButton = null;
    target.jobModeSwitch = null;

    // Listeners are detached before the references are dropped. The anonymous listeners hold the
    // fragment as target, so the views would otherwise keep it reachable.
    vehicleLicencePlateButtonView.setOnClickListener(null);
    vehicleLicencePlateButtonView = null;
    currentTaskLabelView.setOnClickListener(null);
    currentTaskLabelView = null;
    completedClickView.setOnClickListener(null);
    completedClickView = null;
    remainingClickView.setOnClickListener(null);
    remainingClickView = null;
    offScheduleClickView.setOnClickListener(null);
    offScheduleClickView = null;
  }
}
