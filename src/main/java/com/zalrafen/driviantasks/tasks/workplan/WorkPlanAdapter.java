/*
 * Shows one day's work plan as a vertical timeline in a RecyclerView, one row per WorkPlanTask.
 * Pickup, break and stop entries are drawn from the plan entry's own times and pickup location.
 * Service entries look up the stored Task by server id and show its status marker, times,
 * locations and a patient line taken from its description. When the organization supports
 * accepting tasks, unaccepted service rows get accept and refuse buttons. Their server calls
 * either update the stored task or remove the entry from this list, the stored day plan and the
 * local store, then redraw. The Context used throughout comes from onCreateViewHolder, so binding
 * and both actions rely on a holder having been created first.
 */
package com.zalrafen.driviantasks.tasks.workplan;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.vipulasri.timelineview.TimelineView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.Location;
import com.zalrafen.driviantasks.api.organization.Organization;
import com.zalrafen.driviantasks.api.task.CancelTaskBody;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.api.workplan.WorkPlanDay;
import com.zalrafen.driviantasks.api.workplan.WorkPlanTask;
import com.zalrafen.driviantasks.events.AnalyticsEvents;
import com.zalrafen.driviantasks.utils.OnItemClickListener;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class WorkPlanAdapter extends RecyclerView.Adapter<WorkPlanViewHolder> {

    /**
     * Taken from the parent in onCreateViewHolder, not passed to the constructor; used for
     * resources, dialogs, analytics and API calls.
     */
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Rows are bound by index into this list, and cancelTask removes entries from it directly, so
     * the list the caller passed in shrinks too.
     */
    private List<WorkPlanTask> mWorkPlanList;
    /**
     * Fetched once when the adapter is built; it decides whether accept and refuse buttons appear
     * on service rows.
     */
    private Organization organization;
    /**
     * Identifies the plan day handed to WorkPlanDay.removeTaskFromWorkPlan when a task is refused.
     */
    private String day;

    private OnItemClickListener listener;

    public WorkPlanAdapter(List<WorkPlanTask> workplanList, String day, OnItemClickListener listener) {
        this.mWorkPlanList = workplanList;
        this.organization = Organization.getCurrentOrganization();
        this.listener=listener;
        this.day = day;
    }

    @Override
    public int getItemViewType(int position) {
        // Position and total count go to the timeline library, so a row's view type, and with it
        // the line shape passed to the holder, depends on where the row sits in the list.
        return TimelineView.getTimeLineViewType(position, getItemCount());
    }

    @Override
    public WorkPlanViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Context and inflater are refreshed on every holder creation, and all later binding reads
        // this Context.
        mContext = parent.getContext();
        mLayoutInflater = LayoutInflater.from(mContext);
        View view = mLayoutInflater.inflate(R.layout.item_workplan, parent, false);
        return new WorkPlanViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(WorkPlanViewHolder holder, int position) {
        WorkPlanTask workPlanTask = mWorkPlanList.get(position);
        // The click listener is attached for every row type, before the type-specific setup below.
        holder.bind(mWorkPlanList.get(position).getTask(),listener);

        switch (workPlanTask.getType()) {
            case WorkPlanTask.WORKPLAN_TYPE_PICKUP:
                // A pickup row is labelled as the start when it is first and as the end anywhere
                // else; with three rows, row 0 reads start_task and row 2 reads end.
                configurePickupBreakStopItem(holder, workPlanTask, position == 0 ? mContext.getResources().getString(R.string.start_task) : mContext.getResources().getString(R.string.end));
                break;
            case WorkPlanTask.WORKPLAN_TYPE_BREAK:
                //BREAK
                configurePickupBreakStopItem(holder, workPlanTask, mContext.getResources().getString(R.string.workplan_break));
                break;
            case WorkPlanTask.WORKPLAN_TYPE_STOP:
                //STOP
                configurePickupBreakStopItem(holder, workPlanTask, mContext.getResources().getString(R.string.workplan_stop));
                break;
            case WorkPlanTask.WORKPLAN_TYPE_SERVICE:
                //SERVICE
                configureServiceItem(holder, workPlanTask, position);
            break;
            // Unknown types leave the recycled holder showing whatever it showed before.
            default:
                break;
        }

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are shown and nothing is dereferenced.
        return (mWorkPlanList != null ? mWorkPlanList.size() : 0);
    }

    /**
     * Fills a non-service row from the plan entry alone. It hides the patient, accept, overdue,
     * role and start-location views, since a recycled holder may have shown them for a service
     * row.
     */
    private void configurePickupBreakStopItem(WorkPlanViewHolder holder, WorkPlanTask workPlanTask, String title) {
        holder.cardView.setBackgroundColor(mContext.getResources().getColor(R.color.workplan_dark_color));
        holder.patientTextView.setVisibility(View.GONE);
        holder.isAcceptedLayout.setVisibility(View.GONE);
        holder.taskOverdue.setVisibility(View.GONE);

        // Plan times are epoch seconds, so the clock is divided by 1000. With an end of 1700 and a
        // clock of 1,701,000 ms, 1701 > 1700 gives the success marker; otherwise the empty
        // primary-coloured marker is used.
        if (System.currentTimeMillis() / 1000 > workPlanTask.getPickupEndDatetime())
            holder.mTimelineView.setMarker(ContextCompat.getDrawable(mContext, R.drawable.ic_marker), ContextCompat.getColor(mContext, R.color.success));
        else
            holder.mTimelineView.setMarker(VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_marker_empty, null), ContextCompat.getColor(mContext, R.color.colorPrimary));

        holder.idTypeTextView.setText(title);
        holder.roleTextView.setVisibility(View.GONE);

        // A window is printed only when an arrival time is set (non-zero) and differs from the
        // end; if arrival is 0 or equals the end, only the end time is shown.
        if (workPlanTask.getPickupArrivalDatetime() != 0 && (workPlanTask.getPickupArrivalDatetime() != workPlanTask.getPickupEndDatetime())) {
            holder.taskScheduleTextView.setText(String.format("%s\n%s - %s", mContext.getResources().getString(R.string.scheduled_time_window), Utils.getDateAndTime(mContext, workPlanTask.getPickupArrivalDatetime()), Utils.getDateAndTime(mContext, workPlanTask.getPickupEndDatetime())));
        } else {
            holder.taskScheduleTextView.setText(Utils.getDateAndTime(mContext, workPlanTask.getPickupEndDatetime() ));
        }

        holder.startLocationTitleTextView.setVisibility(View.GONE);
        holder.startLocationTextView.setVisibility(View.GONE);

        holder.endLocationTitleTextView.setText(mContext.getResources().getString(R.string.location));
        holder.endLocationTextView.setText(getLocationInfo(workPlanTask.getPickupLocation()));
    }

    /**
     * Service rows are drawn from the stored Task found by the plan entry's server id. When none
     * is found, only this soft background is set.
     */
    private void configureServiceItem(WorkPlanViewHolder holder, WorkPlanTask workPlanTask, int position) {
        holder.cardView.setBackgroundColor(mContext.getResources().getColor(R.color.workplan_soft_color));

        Task task = Task.getTaskByID(workPlanTask.getTask().getServerId());

        if (task != null) {

            // The description is searched twice, once to test and once to display. A null result,
            // or a null description, hides the patient line.
            if (task.getDescription() != null && getPatientFromDescription(task.getDescription()) != null) {
                holder.patientTextView.setVisibility(View.VISIBLE);
                holder.patientTextView.setText(getPatientFromDescription(task.getDescription()));
            } else
                holder.patientTextView.setVisibility(View.GONE);

            if (!task.isOnSchedule()) {
                holder.taskOverdue.setVisibility(View.VISIBLE);
                holder.taskOverdue.setText(R.string.out_of_schedule_task);
            } else
                holder.taskOverdue.setVisibility(View.GONE);

            // Binding marks the task as seen, so the green highlight shows only on its first bind;
            // any later rebind, such as after notifyDataSetChanged, shows white. Either colour
            // replaces the soft background set above.
            if (!task.isSeen()) {
                holder.cardView.setBackgroundColor(ContextCompat.getColor(mContext, android.R.color.holo_green_light));
                Task.updateIsSeen(task.getServerId(), true);
            } else {
                holder.cardView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.white));
            }

            // Buttons are wired only for unaccepted tasks in organizations that support accepting;
            // in every other case the whole accept layout is hidden.
            if (organization.isSupportsAcceptingTasks()) {
                if (task.isAccepted()) {
                    holder.isAcceptedLayout.setVisibility(View.GONE);
                } else {
                    holder.isAcceptedLayout.setVisibility(View.VISIBLE);
                    holder.acceptButton.setOnClickListener(view -> acceptTask(task));
                    // The position is captured at bind time; the refusal takes the row it names
                    // when tapped and removes that row, wherever it then is.
                    holder.cancelButton.setOnClickListener(view -> cancelTask(task, position));
                }

            } else {
                holder.isAcceptedLayout.setVisibility(View.GONE);
            }


            // Marker depends on the task's current status code
            switch (task.getCurrentStatus()) {
                case Task.IN_PROGRESS:
                    holder.mTimelineView.setMarker(VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_marker_inprogress, null), ContextCompat.getColor(mContext, R.color.inprogress));
                    break;
                case Task.CLOSED:
                    // A closed task gets the success marker only when it completed successfully;
                    // any other closure shows the suspended icon in the failure colour.
                    if (task.isSuccessfullyCompleted())
                        holder.mTimelineView.setMarker(ContextCompat.getDrawable(mContext, R.drawable.ic_marker), ContextCompat.getColor(mContext, R.color.success));
                    else
                        holder.mTimelineView.setMarker(VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_marker_suspended, null), ContextCompat.getColor(mContext, R.color.failure));
                    break;
                case Task.SUSPENDED:
                    holder.mTimelineView.setMarker(VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_marker_suspended, null), ContextCompat.getColor(mContext, R.color.suspended));
                    break;
                // ASSIGNED and any unrecognised status share the empty primary-coloured marker.
                case Task.ASSIGNED:
                default:
                    holder.mTimelineView.setMarker(VectorDrawableCompat.create(mContext.getResources(), R.drawable.ic_marker_empty, null), ContextCompat.getColor(mContext, R.color.colorPrimary));
                    break;
            }


            // The title joins server id and type name, so id 42 with type name X reads "42 - X".
            holder.idTypeTextView.setText(String.format(Locale.getDefault(), "%d - %s", task.getServerId(), task.getTypeName()));
            holder.roleTextView.setText(task.getRole(mContext));

            // Times are picked by precedence, with 0 meaning unset: actual arrival first, then
            // actual start, then the expected window, and the scheduled window as the fallback.
            // When the end is unset, the end label is printed with no time after it.
            if (task.getArrivalDatetime() != 0) {
                if (task.getEndDatetime() != 0) {
                    holder.taskScheduleTextView.setText(
                            String.format("%s - %s\n%s - %s",
                                    mContext.getResources().getString(R.string.arrival_task),
                                    Utils.getDateAndTime(mContext, task.getArrivalDatetime()),
                                    mContext.getResources().getString(R.string.end),
                                    Utils.getDateAndTime(mContext, task.getEndDatetime()))
                    );
                } else {
                    holder.taskScheduleTextView.setText(
                            String.format("%s - %s\n%s - ",
                                    mContext.getResources().getString(R.string.arrival_task),
                                    Utils.getDateAndTime(mContext, task.getArrivalDatetime()),
                                    mContext.getResources().getString(R.string.end))
                    );
                }
            } else if (task.getStartDatetime() != 0) {
                if (task.getEndDatetime() != 0) {
                    holder.taskScheduleTextView.setText(
                            String.format("%s - %s\n%s - %s",
                                    mContext.getResources().getString(R.string.start_task),
                                    Utils.getDateAndTime(mContext, task.getStartDatetime()),
                                    mContext.getResources().getString(R.string.end),
                                    Utils.getDateAndTime(mContext, task.getEndDatetime()))
                    );
                } else {
                    holder.taskScheduleTextView.setText(
                            String.format("%s - %s\n%s",
                                    mContext.getResources().getString(R.string.start_task),
                                    Utils.getDateAndTime(mContext, task.getStartDatetime()),
                                    mContext.getResources().getString(R.string.end))
                    );
                }
            } else if (task.getExpectedArrivalDatetime() != 0) {
                holder.taskScheduleTextView.setText(
                        String.format("%s\n%s - %s",
                                mContext.getResources().getString(R.string.expected_time_window),
                                Utils.getDateAndTime(mContext, task.getExpectedArrivalDatetime()),
                                Utils.getDateAndTime(mContext, task.getExpectedEndDatetime()))
                );
            } else {
                holder.taskScheduleTextView.setText(
                        String.format("%s\n%s - %s",
                                mContext.getResources().getString(R.string.scheduled_time_window),
                                Utils.getDateAndTime(mContext, task.getScheduledStartDatetime()),
                                Utils.getDateAndTime(mContext, task.getScheduledEndDatetime()))
                );
            }

            // Visibility is set in both branches because holders are recycled between rows with
            // and without a start location.
            if (task.getStartLocation() != null) {
                holder.startLocationTitleTextView.setVisibility(View.VISIBLE);
                holder.startLocationTextView.setVisibility(View.VISIBLE);
                holder.startLocationTitleTextView.setText(mContext.getResources().getString(R.string.start_location));

                holder.startLocationTextView.setText(getLocationInfo(task.getStartLocation()));

            } else {
                holder.startLocationTitleTextView.setVisibility(View.GONE);
                holder.startLocationTextView.setVisibility(View.GONE);
            }

            holder.endLocationTitleTextView.setText(mContext.getResources().getString(R.string.arrival_location));
            holder.endLocationTextView.setText(getLocationInfo(task.getLocation()));
        }
    }


    /**
     * Returns the text from the literal label "Nome de utente:" to the end of that line, since '.'
     * stops at line breaks. It returns null when the label is absent. group(0) is the whole match,
     * so the label itself is included.
     */
    private String getPatientFromDescription(String taskDescription) {
        Pattern pattern = Pattern.compile("(Nome de utente: *.*)");
        Matcher matcher = pattern.matcher(taskDescription);

        String info = null;
        if (matcher.find()) {
            info = matcher.group(0);
        }

        return info;
    }

    /**
     * Joins name and region as "A  ›  B" when both are present, and otherwise uses whichever one
     * exists. It falls back to the no_location string when neither is set or the location is null,
     * so the result is never null.
     */
    private String getLocationInfo(Location location) {
        String info = "";

        if (location != null) {
            if (location.getLocationRegion() != null && location.getName() != null) {
                info = location.getName() + "  ›  " + location.getLocationRegion();
            } else {
                if (location.getName() != null) {
                    info = location.getName();
                } else if (location.getLocationRegion() != null) {
                    info = location.getLocationRegion();
                } else {
                    info = mContext.getResources().getString(R.string.no_location);
                }
            }
        } else {
            info = mContext.getResources().getString(R.string.no_location);
        }
        return info;
    }

    /**
     * Logs an accept_task analytics event keyed by the task's server id, shows a progress dialog
     * and sends the accepted flag through patchTask.
     */
    public void acceptTask(Task task) {
        Log.e("AcceptTask", "Accept task");

        Bundle bundle = new Bundle();
        bundle.putString("task", task.getServerId() + "");
        AnalyticsEvents.getInstance(mContext).logEvent("accept_task", bundle);

        MaterialDialog dialog = Utils.createProgressDialog(mContext);
        // The body is built as JSON and then turned by Gson into a String-to-Object map, giving
        // {is_accepted=true} as the request data.
        JSONObject jsonObj = new JSONObject();

        try {
            jsonObj.put("is_accepted", true);
            Gson gson = new Gson();
            Type stringObjectMap = new TypeToken<HashMap<String, Object>>() {
            }.getType();

            Map<String, Object> data = gson.fromJson(jsonObj.toString(), stringObjectMap);

            APIService.getInstance(mContext).patchTask(task.getServerId(), data, new Callback<Task>() {
                @Override
                public void success(Task taskFromServer, Response response) {
                    // The locally stored copy, looked up by the returned id, is marked accepted
                    // and saved. notifyDataSetChanged then rebinds every row, so this task's
                    // accept layout is hidden.
                    Task storedTask = Task.getTaskByID(taskFromServer.getServerId());
                    storedTask.setAccepted(true);
                    storedTask.save();
                    notifyDataSetChanged();
                    Utils.dismissProgressDialog(dialog);
                    Log.e("Accepted: ", taskFromServer.isAccepted() ? "YES" : "NO");
                }

                @Override
                public void failure(RetrofitError error) {
                    // On failure the stored task stays unaccepted and the buttons remain, so the
                    // user can try again.
                    Utils.dismissProgressDialog(dialog);
                    Log.e("Failure", "error accept task");
                    Utils.showNetworkErrorModeDialog(mContext);
                }
            });


        } catch (JSONException e) {
            // A JSON error takes the same path as a network failure: the dialog is dismissed and
            // the network error dialog is shown.
            Utils.dismissProgressDialog(dialog);
            Log.e("Failure", "error accept task");
            Utils.showNetworkErrorModeDialog(mContext);
        }
    }

    /**
     * Refuses a task on the server, logging a refuse_task analytics event first. Only a successful
     * reply changes local state.
     */
    public void cancelTask(Task task, int position) {
        Log.e("cancelTask", "cancelTask");
        Bundle bundle = new Bundle();
        bundle.putString("task", task.getServerId() + "");
        AnalyticsEvents.getInstance(mContext).logEvent("refuse_task", bundle);

        MaterialDialog dialog = Utils.createProgressDialog(mContext);
        WorkPlanTask row = mWorkPlanList.get(position);

        APIService.getInstanceNulls(mContext).cancelTask(task.getServerId(), new CancelTaskBody(null), new Callback<Task>() {
            @Override
            public void success(Task taskFromServer, Response response) {
                // The entry is removed from the stored day plan, then from this list, and then the
                // local task is deleted. The redraw comes last, so rows are rebound against the
                // shortened list.
                WorkPlanDay.removeTaskFromWorkPlan(day, taskFromServer.getServerId());
                mWorkPlanList.remove(row);
                Task.getTaskByID(taskFromServer.getServerId()).delete();

                Utils.dismissProgressDialog(dialog);
                notifyDataSetChanged();
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure nothing is removed; the row and its buttons stay as they were.
                Utils.dismissProgressDialog(dialog);
                Utils.showNetworkErrorModeDialog(mContext);
            }
        });
    }
}
