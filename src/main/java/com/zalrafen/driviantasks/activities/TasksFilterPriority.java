/*
 * Edits a two-flag priority filter, where index 0 is normal and index 1 is urgent. initialize
 * takes the incoming array or a both-on default and shows it in a three-row list. Row positions
 * map to flags through toggle, and both a row tap and a checkbox tap call toggle and then redraw
 * the rows. Save returns the edited array under the key it came in with. Back finishes without
 * setResult, so the caller gets RESULT_CANCELED and keeps its own flags.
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
 * Lets the user tick which priorities are shown: normal and urgent ("priorityOption"). Save
 * returns the array with RESULT_OK; back leaves it unchanged.
 */
public class TasksFilterPriority extends AppCompatActivity {
    @BindView(R.id.list)
    ListView list;
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    private Context context;
    private boolean[] priorityOption;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tasks_filter_priority);
        ButterKnife.bind(this);
        context = this;

        // This runs after ButterKnife.bind because it uses list and toolbar.
        initialize();
    }

    void initialize() {
        toolbar.setTitle(R.string.priority);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> ((AppCompatActivity) context).onBackPressed());

        // A missing array starts with both priorities shown, like the tasks page's defaults.
        priorityOption = getIntent().getBooleanArrayExtra("priorityOption");
        if (priorityOption == null) {
            priorityOption = new boolean[]{true, true};
        }

        // A single adapter instance is kept so that the row-tap path and the checkbox path refresh
        // the same list.
        PriorityAdapter adapter = new PriorityAdapter();
        list.setAdapter(adapter);
        // The header row is disabled through isEnabled, so taps on it normally never reach this
        // listener. toggle also ignores position 0.
        list.setOnItemClickListener((adapterView, view, position, id) -> {
            toggle(position);
            adapter.notifyDataSetChanged();
        });
    }

    @OnClick(R.id.saveButton)
    void saveButton() {
        Intent returnIntent = new Intent();
        // The caller receives the flags in the order they came in: index 0 normal, index 1 urgent.
        returnIntent.putExtra("priorityOption", priorityOption);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Rows: 0 is the header, 1 normal and 2 urgent. The header changes nothing.
     */
    private void toggle(int position) {
        if (position >= 1 && position <= 2) {
            // Row positions are shifted by one for the header. For example, tapping row 2 flips
            // priorityOption[1], the urgent flag.
            priorityOption[position - 1] = !priorityOption[position - 1];
        }
    }

    private class PriorityAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // One header row plus one row per priority.
            return 3;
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
            // With two view types, a header view is never recycled into a checkbox row or the
            // other way round, so convertView always has the layout its position needs.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Type 1 is the header and type 0 is a checkbox row.
            return position == 0 ? 1 : 0;
        }

        @Override
        public boolean isEnabled(int position) {
            return position != 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The inflater is fetched from the enclosing activity, since this inner adapter holds
            // no context of its own.
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (position == 0) {
                if (convertView == null) {
                    convertView = inflater.inflate(R.layout.adapter_task_filter_header, parent, false);
                }
                TextView header = convertView.findViewById(R.id.headerName);
                header.setText(R.string.priority);
                return convertView;
            }

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.adapter_task_filter_check_item, parent, false);
            }
            TextView name = convertView.findViewById(R.id.filterOptionName);
            CheckBox checkBox = convertView.findViewById(R.id.filterOptionCheckBox);
            name.setText(position == 1 ? R.string.normal_task : R.string.urgent_task);
            // The checkbox is set from the flag on every bind, so a recycled view always shows the
            // current state rather than the state of its previous row.
            checkBox.setChecked(priorityOption[position - 1]);
            // Tapping the box itself toggles the same flag as tapping the row.
            checkBox.setOnClickListener(v -> {
                // Redrawing after the toggle sets the box from the flag again, keeping the box and
                // the flag in step.
                toggle(position);
                notifyDataSetChanged();
            });
            return convertView;
        }
    }
}
