/*
 * Edits the task filter options it receives in the launching intent and returns them to the
 * caller. The screen shows two summary rows, status and priority. Each row opens a sub-screen for
 * a result: TasksFilterStatus for status and TasksFilterPriority for priority. onActivityResult
 * stores the returned values and redraws the summaries from the shared fields. The apply menu
 * action returns all five values, including the sort and order values taken from the intent, with
 * RESULT_OK.
 */
package com.zalrafen.driviantasks.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zalrafen.driviantasks.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;

public class FilterTasksActivity extends AppCompatActivity {
    @BindView(R.id.list)
    ListView list;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    private Context context;

    /**
     * 0 means scheduled date; any other value means priority, as read by getOrderingString.
     */
    private int sortOption;

    /**
     * 0 means ascending; any other value means descending.
     */
    private int orderOption;

    /**
     * Four flags indexed like the first four entries of task_state_array.
     */
    private boolean[] currentOperationalStatus;

    /**
     * Index 0 is overdue and index 1 is as planned.
     */
    private boolean[] currentExecutionStatus;

    /**
     * Index 0 is normal and index 1 is urgent.
     */
    private boolean[] priorityOption;

    private MyCustomAdapter mAdapter;

    /**
     * Request codes that tell sub-screen results apart in onActivityResult.
     */
    private final int ORDERING_REQUEST_CODE = 1;
    private final int STATUS_REQUEST_CODE = 2;
    private final int PRIORITY_REQUEST_CODE = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_tasks);
        ButterKnife.bind(this);
        context = this;

        mAdapter = new MyCustomAdapter();

        // Adds two placeholder entries; only their count matters, because getView and the click
        // listener choose content by position.
        for (int i = 0; i < 2; i++) {
            mAdapter.addItem("item " + i);
        }

        initialize();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so ViewPump can intercept view inflation for this screen.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    void initialize() {
        toolbar.setTitle(R.string.title_activity_filter_tasks);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v ->
                ((AppCompatActivity) context).onBackPressed());

        toolbar.inflateMenu(R.menu.menu_apply_filter);
        // Returning true marks every menu click as handled, including clicks on items other than
        // apply.
        toolbar.setOnMenuItemClickListener(item -> {
            // Handle item selection
            if (item.getItemId() == R.id.applyAction) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("sortOption", sortOption);
                resultIntent.putExtra("orderOption", orderOption);
                resultIntent.putExtra("currentOperationalStatus", currentOperationalStatus);
                resultIntent.putExtra("currentExecutionStatus", currentExecutionStatus);
                resultIntent.putExtra("priorityOption", priorityOption);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
            return true;
        });

        // All three boolean arrays must be in the extras; getBooleanArray returns null for a
        // missing key, and the summary strings index into these arrays when rows are drawn.
        assert getIntent().getExtras() != null;
        sortOption = getIntent().getExtras().getInt("sortOption", 0);
        orderOption = getIntent().getExtras().getInt("orderOption", 0);
        currentOperationalStatus = getIntent().getExtras().getBooleanArray("currentOperationalStatus");
        currentExecutionStatus = getIntent().getExtras().getBooleanArray("currentExecutionStatus");
        priorityOption = getIntent().getExtras().getBooleanArray("priorityOption");

        createListView();

    }

    private void createListView() {
        list.setAdapter(mAdapter);
        // Each sub-screen is given the current values so it opens with them, and its result comes
        // back under the matching request code.
        list.setOnItemClickListener((parent, view, position, id) -> {
            switch (position) {

                case 0:
                    Intent intent = new Intent(context, TasksFilterStatus.class);
                    intent.putExtra("currentOperationalStatus", currentOperationalStatus);
                    intent.putExtra("currentExecutionStatus", currentExecutionStatus);
                    startActivityForResult(intent, STATUS_REQUEST_CODE);
                    break;
                case 1:
                    intent = new Intent(context, TasksFilterPriority.class);
                    intent.putExtra("priorityOption", priorityOption);
                    startActivityForResult(intent, PRIORITY_REQUEST_CODE);
                    break;

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ORDERING_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                orderOption = data.getIntExtra("orderOption", 0);
                sortOption = data.getIntExtra("sortOption", 0);
                mAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == STATUS_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                currentOperationalStatus = data.getBooleanArrayExtra("currentOperationalStatus");
                currentExecutionStatus = data.getBooleanArrayExtra("currentExecutionStatus");
                mAdapter.notifyDataSetChanged();
            }
        } else if (requestCode == PRIORITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                priorityOption = data.getBooleanArrayExtra("priorityOption");
                mAdapter.notifyDataSetChanged();
            }
        }

    }


    /**
     * Builds "<sort field>, <direction>"; e.g. sortOption 1 and orderOption 0 give the priority
     * label, a comma and space, then the ascending label.
     */
    private String getOrderingString() {
        String returnedString;
        if (sortOption == 0) {
            returnedString = getResources().getString(R.string.scheduled_date);
        } else {
            returnedString = getResources().getString(R.string.priority);
        }

        if (orderOption == 0) {
            returnedString = returnedString + ", " + getResources().getString(R.string.asc);
        } else {
            returnedString = returnedString + ", " + getResources().getString(R.string.desc);
        }

        return returnedString;
    }

    /**
     * Joins the labels of every set flag with a comma and no space, operational states first and
     * then execution states; e.g. operational [true,false,true,false] and execution [false,true]
     * give state 0, state 2, as planned. The result is empty when no flag is set.
     */
    private String getStatusString() {
        String returnedString = "";
        if (currentOperationalStatus[0]) {
            returnedString = getResources().getStringArray(R.array.task_state_array)[0];
        }
        if (currentOperationalStatus[1]) {
            if (returnedString.length() == 0) {
                returnedString = getResources().getStringArray(R.array.task_state_array)[1];
            } else {
                returnedString = returnedString + "," + getResources().getStringArray(R.array.task_state_array)[1];
            }
        }
        if (currentOperationalStatus[2]) {
            if (returnedString.length() == 0) {
                returnedString = getResources().getStringArray(R.array.task_state_array)[2];
            } else {
                returnedString = returnedString + "," + getResources().getStringArray(R.array.task_state_array)[2];
            }
        }
        if (currentOperationalStatus[3]) {
            if (returnedString.length() == 0) {
                returnedString = getResources().getStringArray(R.array.task_state_array)[3];
            } else {
                returnedString = returnedString + "," + getResources().getStringArray(R.array.task_state_array)[3];
            }
        }
        if (currentExecutionStatus[0]) {
            if (returnedString.length() == 0) {
                returnedString = getResources().getString(R.string.overdue);
            } else {
                returnedString = returnedString + "," + getResources().getString(R.string.overdue);
            }
        }
        if (currentExecutionStatus[1]) {
            if (returnedString.length() == 0) {
                returnedString = getResources().getString(R.string.as_planned);
            } else {
                returnedString = returnedString + "," + getResources().getString(R.string.as_planned);
            }
        }

        return returnedString;
    }

    /**
     * Same joining rule for the two priority flags; both set gives the normal label followed by
     * ",urgent".
     */
    private String getPriorityString() {
        String returnedString = "";

        if (priorityOption[0]) {
            returnedString = getResources().getString(R.string.normal_task);
        }
        if (priorityOption[1]) {
            if (returnedString.length() == 0) {
                returnedString = getResources().getString(R.string.urgent_task);
            } else {
                returnedString = returnedString + "," + getResources().getString(R.string.urgent_task);
            }
        }

        return returnedString;
    }

    static class ViewHolder {
        TextView leftLabel;
        TextView rightLabel;
        TextView change;
    }

    /**
     * Row count comes from mData, but each row's labels come from its position and the activity's
     * filter fields.
     */
    private class MyCustomAdapter extends BaseAdapter {
        private static final int TYPE_SEPARATOR = 1;
        private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

        private final ArrayList<String> mData = new ArrayList<>();

        /**
         * Appends an entry and notifies the list so the new row is drawn.
         */
        void addItem(final String item) {
            mData.add(item);
            notifyDataSetChanged();
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public String getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            View rowView;

            // A row is inflated only when there is no recycled view; otherwise the cached holder
            // from the view tag is reused.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                assert inflater != null;
                rowView = inflater.inflate(R.layout.item1, parent,
                        false);

                viewHolder.leftLabel = rowView.findViewById(R.id.leftLabelText);
                viewHolder.rightLabel = rowView.findViewById(R.id.rightLabelText);
                viewHolder.change = rowView.findViewById(R.id.change);

                rowView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                rowView = convertView;
            }

            // Only positions 0 and 1 are filled, matching the two entries added in onCreate.
            switch (position) {
                case 0:
                    viewHolder.leftLabel.setText(R.string.task_status);
                    viewHolder.rightLabel.setText(getStatusString());
                    break;
                case 1:
                    viewHolder.leftLabel.setText(R.string.priority);
                    viewHolder.rightLabel.setText(getPriorityString());
                    break;
            }
            viewHolder.change.setText(getResources().getString(R.string.change));

            return rowView;
        }
    }
}
