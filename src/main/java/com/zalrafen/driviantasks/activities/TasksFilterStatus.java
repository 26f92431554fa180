/*
 * Edits two filter arrays in one list: four operational-state flags and two execution flags
 * (overdue and as planned). initialize takes the incoming arrays or all-on defaults and builds an
 * eight-row list with two header rows. toggle and the adapter map positions to array indexes
 * through the same offsets: rows 1 to 4 map to operational indexes 0 to 3, and rows 6 and 7 map to
 * execution indexes 0 and 1. Both a row tap and a checkbox tap call toggle and then redraw. Save
 * returns both arrays. Back finishes without setResult, so the caller gets RESULT_CANCELED.
 */
package com.zalrafen.driviantasks.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zalrafen.driviantasks.R;

/**
 * Lets the user tick which task states are shown: the four operational states of
 * R.array.task_state_array ("currentOperationalStatus") and overdue / as planned
 * ("currentExecutionStatus"). Save returns both arrays with RESULT_OK; back leaves them unchanged.
 */
public class TasksFilterStatus extends AppCompatActivity {
    @BindView(R.id.list)
    ListView list;
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    private Context context;
    private boolean[] currentOperationalStatus;
    private boolean[] currentExecutionStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tasks_filter_status);
        ButterKnife.bind(this);
        context = this;

        // This runs after binding because it uses list and toolbar.
        initialize();
    }

    void initialize() {
        toolbar.setTitle(R.string.task_status);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> ((AppCompatActivity) context).onBackPressed());

        // Missing arrays start with every state shown, like the tasks page's defaults.
        currentOperationalStatus = getIntent().getBooleanArrayExtra("currentOperationalStatus");
        if (currentOperationalStatus == null) {
            currentOperationalStatus = new boolean[]{true, true, true, true};
        }
        currentExecutionStatus = getIntent().getBooleanArrayExtra("currentExecutionStatus");
        if (currentExecutionStatus == null) {
            currentExecutionStatus = new boolean[]{true, true};
        }

        StatusAdapter adapter = new StatusAdapter();
        list.setAdapter(adapter);
        // Header rows are disabled through isEnabled, so taps on them normally do not arrive here.
        // toggle ignores them anyway.
        list.setOnItemClickListener((adapterView, view, position, id) -> {
            toggle(position);
            adapter.notifyDataSetChanged();
        });
    }

    @OnClick(R.id.saveButton)
    void saveButton() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("currentOperationalStatus", currentOperationalStatus);
        // Both arrays are always returned together, even if only one was changed.
        returnIntent.putExtra("currentExecutionStatus", currentExecutionStatus);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Rows: 0 is the state header, 1-4 the operational states, 5 the execution header, 6 overdue
     * and 7 as planned. Header rows change nothing.
     */
    private void toggle(int position) {
        if (position >= 1 && position <= 4) {
            // For example, row 3 flips currentOperationalStatus[2], the third entry of
            // task_state_array.
            currentOperationalStatus[position - 1] = !currentOperationalStatus[position - 1];
        } else if (position >= 6 && position <= 7) {
            // For example, row 7 flips currentExecutionStatus[1], the as-planned flag.
            currentExecutionStatus[position - 6] = !currentExecutionStatus[position - 6];
        }
    }

    private boolean isHeader(int position) {
        // Row 5 separates the two groups, which is why execution indexes are the position minus 6.
        return position == 0 || position == 5;
    }

    private class StatusAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Two headers, four operational rows and two execution rows.
            return 8;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Separate view types keep header and checkbox layouts from being recycled into each
            // other.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return isHeader(position) ? 1 : 0;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows cannot be selected or tapped.
            return !isHeader(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (isHeader(position)) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.adapter_task_filter_header, parent, false);
                }
                TextView header = convertView.findViewById(R.id.headerName);
                // Position 0 heads the operational group and position 5 heads the execution group.
                header.setText(position == 0 ? R.string.task_status : R.string.execution_status);
                return convertView;
            }

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_task_filter_check_item, parent, false);
            }
            TextView name = convertView.findViewById(R.id.filterOptionName);
            CheckBox checkBox = convertView.findViewById(R.id.filterOptionCheckBox);
            // Header rows have already returned, so this branch covers rows 1 to 4 and the else
            // branch covers rows 6 and 7.
            if (position <= 4) {
                // The array's first four entries label rows 1 to 4 in order, so it must hold at
                // least four entries.
                name.setText(getResources().getStringArray(R.array.task_state_array)[position - 1]);
                checkBox.setChecked(currentOperationalStatus[position - 1]);
            } else {
                name.setText(position == 6 ? R.string.overdue : R.string.as_planned);
                // Row 6 is overdue (index 0) and row 7 is as planned (index 1).
                checkBox.setChecked(currentExecutionStatus[position - 6]);
            }
            // Tapping the box itself toggles the same flag as tapping the row.
            checkBox.setOnClickListener(v -> {
                // The same toggle as a row tap, followed by a redraw, so the box and the flag stay
                // in step on recycled views.
                toggle(position);
                notifyDataSetChanged();
            });
            return convertView;
        }
    }
}
