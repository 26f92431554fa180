/*
 * Lists a task's team from the local store and lets the user tick who was present. The task is
 * looked up locally from the "taskID" extra, and its resource URI selects the team members. Any
 * return from AddTaskTeamMember reloads that list. Ticking a row's checkbox sends the toggled
 * presence to the server through patchTaskUser; only on success is the local record flipped and
 * saved, and either outcome redraws the rows from the stored flags.
 */
package com.zalrafen.driviantasks.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.api.task.TaskUser;
import com.zalrafen.driviantasks.api.task.TaskUserBody;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TaskTeamList extends AppCompatActivity {

    private Context context;
    private int taskId;
    /**
     * Looked up once in initialize. Its server id goes to the add screen and its resource URI
     * selects the team.
     */
    private Task task;
    private List<TaskUser> team;
    /**
     * Kept as a field so the patch callbacks can redraw the rows.
     */
    TeamArrayAdapter adapter;

    @BindView(R.id.listView)
    ListView listView;
    @BindView(R.id.emptyView)
    TextView emptyView;
    @BindView(R.id.toolbar) Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_team_list);
        ButterKnife.bind(this);
        context = this;
        initialize();
    }

    void initialize() {
        toolbar.setTitle(R.string.task_team);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(view -> ((AppCompatActivity) context).onBackPressed());
        Bundle extras = getIntent().getExtras();
        taskId = extras.getInt("taskID");
        task = Task.getTaskByID(taskId);
        toolbar.inflateMenu(R.menu.menu_expense_list);
        toolbar.setOnMenuItemClickListener(menuItem -> {
            if (menuItem.getItemId() == R.id.actionAdd) {
                Intent intent = new Intent(TaskTeamList.this, AddTaskTeamMember.class);
                // The add screen receives the task's server id, not the local taskId extra.
                intent.putExtra("taskID", task.getServerId());
                startActivityForResult(intent, 0);
            }
            return true;
        });

        loadTeam();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads after every result, whatever the request or result code, including a cancelled
        // add.
        loadTeam();
    }

    private void createListView() {
        // A new adapter is built for each load, over the list just read from the store.
        adapter = new TeamArrayAdapter(this, team);
        if (team.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
        });
    }

    /**
     * Loads the team members from the local store by the task's resource URI, with no network
     * call.
     */
    private void loadTeam() {
        team = TaskUser.getUsersByTask(task.getResourceUri());
        createListView();
    }

    private void patchTaskUser(TaskUser user) {
        MaterialDialog progressDialog = Utils.createProgressDialog(context);
        // The body carries the opposite of the stored flag as a "True"/"False" string, so a user
        // marked present sends "False".
        TaskUserBody body = new TaskUserBody(user.isWasPresent() ? "False" : "True");

        APIService.getInstance(context).patchTaskUser(user.getServerId() + "", body, new Callback<TaskUser>() {
            @Override
            public void success(TaskUser responseTaskUser, Response response) {
                // The local flag is flipped only after the server accepts the change, and is then
                // saved.
                user.setWasPresent(!user.isWasPresent());
                user.save();
                adapter.notifyDataSetChanged();
                Utils.dismissProgressDialog(progressDialog);
            }

            @Override
            public void failure(RetrofitError error) {
                // The tap has already toggled the checkbox. Redrawing rebinds it from the
                // unchanged flag, so it reverts.
                adapter.notifyDataSetChanged();
                Utils.dismissProgressDialog(progressDialog);
                Utils.showNetworkErrorModeDialog(context);
            }

        });
    }

    class TeamArrayAdapter extends ArrayAdapter<TaskUser> {
        private final Context context;

        TeamArrayAdapter(Context context, List<TaskUser> values) {
            super(context, R.layout.adapter_checklists_list, values);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;
            final TaskUser user = getItem(position);

            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                assert inflater != null;
                convertView = inflater.inflate(R.layout.adapter_team_list, parent, false);
                holder.memberName = convertView.findViewById(R.id.checklistName);
                holder.checkbox = convertView.findViewById(R.id.checkbox);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // rebound on every call so recycled rows patch the user they show
            holder.checkbox.setOnClickListener(view -> patchTaskUser(user));
            // Falls back to "-" when no user is linked.
            holder.memberName.setText(user.getUser() != null ? user.getUser().getName() : "-");
            holder.checkbox.setChecked(user.isWasPresent());
            // Re-enabled on every bind so a recycled leader row does not stay disabled.
            holder.checkbox.setEnabled(true);

            if (user.isLeader()) {
                // The name becomes "<name> (<leader string>)" in upper case, and the checkbox is
                // disabled so the leader's presence cannot be toggled here.
                holder.memberName.setText(String.format("%s (%s)", (holder.memberName.getText()), getResources().getString(R.string.leader)).toUpperCase());
                holder.checkbox.setEnabled(false);
            }

            return convertView;
        }
    }

    static class ViewHolder {
        private TextView memberName;
        private CheckBox checkbox;
    }

}
