/*
 * Lets the user choose a sort field and a sort direction for the tasks list. It starts from the
 * "sortOption" and "orderOption" extras and returns both with RESULT_OK when the save button is
 * tapped. The list has six fixed rows: a header, two sort choices, a second header and two
 * direction choices. Tapping a choice row or its radio button sets sortOption or orderOption and
 * redraws the list. getView checks each radio button from those same fields, so the fields alone
 * decide what is shown and what is returned.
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
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.zalrafen.driviantasks.R;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Objects;

/**
 * TasksFilterOrder is activity that displays options for ordering tasks list
 */
public class TasksFilterOrder extends AppCompatActivity {
    @BindView(R.id.list)
    ListView list;
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    private Context context;
    private MyCustomAdapter mAdapter;
    /**
     * 0 selects the scheduled-date row, 1 the priority row.
     */
    private int sortOption;
    /**
     * 0 selects the ascending row, 1 the descending row.
     */
    private int orderOption;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tasks_filter_order_by);
        ButterKnife.bind(this);
        context = this;

        mAdapter = new MyCustomAdapter();

        // Only the count of six entries matters; getView picks each row's layout and label from
        // its position and never reads these strings.
        for (int i = 0; i < 6; i++) {
            mAdapter.addItem("item " + i);
        }
        initialize();
    }

    /**
     * Wraps the base context with ViewPump so that its interceptors apply to the views this
     * activity inflates.
     */
    @Override protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Initializes the view
     */
    void initialize() {
        toolbar.setTitle(R.string.order);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> ((AppCompatActivity) context).onBackPressed());

        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry an extras bundle or this throws; missing keys inside it
        // default to 0.
        Objects.requireNonNull(bundle);
        sortOption = bundle.getInt("sortOption", 0);
        orderOption = bundle.getInt("orderOption", 0);

        createListView();
    }

    @OnClick(R.id.saveButton)
    void saveButton() {
        // Leaving through back or the toolbar arrow skips this, so the caller gets RESULT_CANCELED
        // and the choices made here are dropped.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("sortOption", sortOption);
        returnIntent.putExtra("orderOption", orderOption);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Sets up the list view
     */
    private void createListView() {

        list.setAdapter(mAdapter);
        list.setOnItemClickListener((adapterView, view, position, id) -> {
            // Header rows 0 and 3 match no case, so tapping them changes nothing beyond the
            // redraw.
            switch (position) {
                case 1:
                    sortOption = 0;
                    break;
                case 2:
                    sortOption = 1;
                    break;
                case 4:
                    orderOption = 0;
                    break;
                case 5:
                    orderOption = 1;
                    break;
            }
            // Redrawing makes getView evaluate every radio button again, which unchecks the other
            // choice in the same group.
            mAdapter.notifyDataSetChanged();
        });
    }

    private class MyCustomAdapter extends BaseAdapter {
        /**
         * The two view types, header and choice row, match the two layouts getView inflates.
         */
        private static final int TYPE_MAX_COUNT = 2;
        private static final int TYPE_SEPARATOR = 1;
        private final ArrayList<String> mData = new ArrayList<>();
        private final LayoutInflater mInflater;

        MyCustomAdapter() {
            // Calls the activity's getSystemService, so the adapter can be built only once the
            // activity has a context, as in onCreate.
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        void addItem(final String item) {
            mData.add(item);
            notifyDataSetChanged();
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
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Rows 0 and 3 are section headers, the rest are selectable options
            ViewHolder holder = new ViewHolder();
            // getView handles positions 0 to 5, the six entries added in onCreate, and inflates a
            // new row on each call.
            switch (position) {
                case 0:
                    convertView = mInflater.inflate(R.layout.adapter_task_filter_header, parent, false);
                    holder.textView = convertView.findViewById(R.id.headerName);
                    holder.textView.setText(R.string.sort_by);
                    break;
                case 1:
                    convertView = mInflater.inflate(R.layout.adapter_task_filter_item, parent, false);
                    holder.textView = convertView.findViewById(R.id.expenseTypeName);
                    holder.textView.setText(R.string.scheduled_date);
                    break;
                case 2:
                    convertView = mInflater.inflate(R.layout.adapter_task_filter_item, parent, false);
                    holder.textView = convertView.findViewById(R.id.expenseTypeName);
                    holder.textView.setText(R.string.priority);
                    break;

                case 3:
                    convertView = mInflater.inflate(R.layout.adapter_task_filter_header, parent, false);
                    holder.textView = convertView.findViewById(R.id.headerName);
                    holder.textView.setText(R.string.order);
                    break;
                case 4:
                    convertView = mInflater.inflate(R.layout.adapter_task_filter_item, parent, false);
                    holder.textView = convertView.findViewById(R.id.expenseTypeName);
                    holder.textView.setText(R.string.asc);
                    break;
                case 5:
                    convertView = mInflater.inflate(R.layout.adapter_task_filter_item, parent, false);
                    holder.textView = convertView.findViewById(R.id.expenseTypeName);
                    holder.textView.setText(R.string.desc);
                    break;
            }
            // Header layouts have no radioButton, so rows 0 and 3 get null here and no click
            // handling or check state.
            holder.radioButton = convertView.findViewById(R.id.radioButton);
            if(holder.radioButton != null) {
                // A tap on the radio button itself sets the same values as tapping its row in
                // createListView.
                holder.radioButton.setOnClickListener(v -> {
                     switch (position) {
                         case 1:
                             sortOption = 0;
                             break;
                         case 2:
                             sortOption = 1;
                             break;
                         case 4:
                             orderOption = 0;
                             break;
                         case 5:
                             orderOption = 1;
                             break;
                     }
                     mAdapter.notifyDataSetChanged();
                 });
                // Example: with sortOption 1 and orderOption 0, positions 2 and 4 are checked and
                // positions 1 and 5 are unchecked.
                if((sortOption == 0 && position == 1) || (sortOption == 1 && position == 2) || (orderOption == 0 && position == 4) || (orderOption == 1 && position == 5)){
                    holder.radioButton.setChecked(true);
                }
                else{
                    holder.radioButton.setChecked(false);
                }
            }
            return convertView;
        }

        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }
    }

     /**
      * Created anew in each getView call and never stored on the row, so it only groups that
      * call's two lookups.
      */
     static class ViewHolder {
        RadioButton radioButton;
        TextView textView;
     }
}
