package com.zalrafen.driviantasks.tasks;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.Location;
import com.zalrafen.driviantasks.api.task.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * Shows the current task's type, status, location, schedule and description. The task is read
 * from the host TaskActivity each time the view is filled.
 */
public class TaskInfoFragment extends Fragment {

    @BindView(R.id.typeTextView)
    TextView typeTextView;
    @BindView(R.id.statusTextView)
    TextView statusTextView;
    @BindView(R.id.locationNameTextView)
    TextView locationNameTextView;
    @BindView(R.id.locationAddressTextView)
    TextView locationAddressTextView;
    @BindView(R.id.scheduleTextView)
    TextView scheduleTextView;
    @BindView(R.id.descriptionTextView)
    TextView descriptionTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_task_info, container, false);

        ButterKnife.bind(this, rootView);

        fillView(0);

        return rootView;
    }

    /**
     * TaskActivity calls this with 1 after a status change. Whatever the value, the views are
     * filled from the task as it is stored now, since TaskActivity.getTask() reloads it.
     */
    public void fillView(int option) {
        // Nothing is drawn if the fragment is detached, since getActivity() is then null.
        if (getActivity() == null || typeTextView == null)
            return;

        // The host must be a TaskActivity with its task already set. A null task throws here.
        Task task = ((TaskActivity) getActivity()).getTask();
        Objects.requireNonNull(task);

        typeTextView.setText(String.format(Locale.getDefault(), "%d - %s", task.getServerId(), task.getTypeName() != null ? task.getTypeName() : "-"));
        statusTextView.setText(String.format("%s - %s", getStatusString(task.getCurrentStatus()), task.getOnScheduleString(getActivity())));

        fillLocation(task.getLocation());

        scheduleTextView.setText(getSchedule(task));

        if (Utils.isValidString(task.getDescription()))
            descriptionTextView.setText(task.getDescription());
        else
            descriptionTextView.setText("-");
    }

    /**
     * The name goes on the first line and the address and region, whichever are set, on the
     * second. A task without a location shows the no_location text.
     */
    private void fillLocation(Location location) {
        if (location == null) {
            locationNameTextView.setText(R.string.no_location);
            locationAddressTextView.setVisibility(View.GONE);
            return;
        }

        locationNameTextView.setText(location.getName() != null ? location.getName() : getResources().getString(R.string.no_location));

        List<String> parts = new ArrayList<>();
        if (Utils.isValidString(location.getLocation()))
            parts.add(location.getLocation());
        if (Utils.isValidString(location.getLocationRegion()))
            parts.add(location.getLocationRegion());

        if (parts.size() == 0) {
            locationAddressTextView.setVisibility(View.GONE);
        } else {
            locationAddressTextView.setVisibility(View.VISIBLE);
            locationAddressTextView.setText(TextUtils.join(", ", parts));
        }
    }

    /**
     * The scheduled window always comes first. The actual start, arrival and end follow, each only
     * when it is set (a zero timestamp means unset). Timestamps are in seconds.
     */
    private String getSchedule(Task task) {
        StringBuilder schedule = new StringBuilder();
        schedule.append(String.format("%s\n%s - %s",
                getResources().getString(R.string.scheduled_time_window),
                Utils.getDateAndTime(getActivity(), task.getScheduledStartDatetime()),
                Utils.getDateAndTime(getActivity(), task.getScheduledEndDatetime())));

        if (task.getStartDatetime() != 0)
            schedule.append(String.format("\n%s - %s", getResources().getString(R.string.start_task), Utils.getDateAndTime(getActivity(), task.getStartDatetime())));
        if (task.getArrivalDatetime() != 0)
            schedule.append(String.format("\n%s - %s", getResources().getString(R.string.arrival_task), Utils.getDateAndTime(getActivity(), task.getArrivalDatetime())));
        if (task.getEndDatetime() != 0)
            schedule.append(String.format("\n%s - %s", getResources().getString(R.string.end), Utils.getDateAndTime(getActivity(), task.getEndDatetime())));

        return schedule.toString();
    }

    /**
     * task_state_array holds Closed, Assigned, In progress and Suspended, for the status codes 0,
     * 2, 3 and 4. Code 1 (unassigned) has its own string.
     */
    private String getStatusString(int status) {
        String[] states = getResources().getStringArray(R.array.task_state_array);
        switch (status) {
            case Task.CLOSED:
                return states[0];
            case Task.ASSIGNED:
                return states[1];
            case Task.IN_PROGRESS:
                return states[2];
            case Task.SUSPENDED:
                return states[3];
            default:
                return getResources().getString(R.string.task_info_unassigned);
        }
    }
}
