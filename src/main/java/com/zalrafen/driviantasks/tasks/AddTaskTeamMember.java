/*
 * Adds a user to a task's team. Row 0 opens UsersList, which gets the users already on the task as
 * excluded_users, and the picked user comes back through onActivityResult. Row 1 is a checkbox
 * whose state goes into wasPresent. On save, the members stored locally for the task, plus the new
 * member, are sent in one patch. The task the server returns is then stored locally before the
 * screen closes with RESULT_OK.
 */
package com.zalrafen.driviantasks.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.activities.UsersList;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.task.PatchTaskUsersBody;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.api.task.TaskUser;
import com.zalrafen.driviantasks.api.user.User;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AddTaskTeamMember extends AppCompatActivity {

    private Context context;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.list)
    ListView list;
    private MyCustomAdapter mAdapter;
    /**
     * Set only from the picker result; saving is refused while it is null.
     */
    private User selectedUser;
    /**
     * Used both for the server call and for looking up the task in local storage.
     */
    private int taskId;
    /**
     * Starts false, so a member is not marked present unless the box is ticked.
     */
    private boolean wasPresent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_vehicle_expense);
        ButterKnife.bind(this);
        context = this;
        mAdapter = new MyCustomAdapter();

        // Only fixes the count at two rows; getView draws them by position (0 member, 1 presence).
        for (int i = 0; i < 2; ++i) {
            mAdapter.addItem("item " + i);
        }

        initialize();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    void initialize() {

        toolbar.setTitle(R.string.add_task_member);
        toolbar.setTitleTextColor(ContextCompat.getColor(context, R.color.white));
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(view -> ((AppCompatActivity) context).onBackPressed());

        Bundle extras = getIntent().getExtras();

        Objects.requireNonNull(extras);
        // Without a default, a missing "taskID" reads as 0.
        taskId = extras.getInt("taskID");

        createListView();
    }

    /**
     * Bound by ButterKnife to the saveButton view.
     */
    @OnClick(R.id.saveButton)
    void saveButton() {
        if (selectedUser == null) {
            showMemberRequiredDialog();
            return;
        }

        postTaskUser();
    }

    private void showMemberRequiredDialog() {

        new MaterialDialog.Builder(context).title(R.string.add_task_member)
                .content(R.string.member_required)
                .positiveText(R.string.ok).theme(Theme.LIGHT).show();

    }

    /**
     * The patch body carries every member: those stored locally for this task plus the new one.
     * The server call therefore depends on the local copy of the task being present.
     */
    private void postTaskUser() {

        final MaterialDialog dialog = Utils.createProgressDialog(context);

        List<TaskUser> allUsers = TaskUser.getUsersByTask(Task.getTaskByID(taskId).getResourceUri());
        TaskUser newMember = new TaskUser();
        newMember.setUser(selectedUser);
        newMember.setWasPresent(wasPresent);
        // No duplicate check is made here; the picker was given the users already on the task to
        // exclude.
        allUsers.add(newMember);

        PatchTaskUsersBody body = new PatchTaskUsersBody();
        body.setUsers(allUsers);

        APIService.getInstance(context).patchTaskUsers(taskId, body,
                new Callback<Task>() {

                    @Override
                    public void success(Task task, Response response) {
                        // The returned task is saved locally under the current user's organization
                        // before the screen closes, so the local copy includes the new member.
                        Task.saveTask(task, context, User.getCurrentUser().getOrganization());
                        Utils.dismissProgressDialog(dialog);
                        Intent data = new Intent();
                        // Closes with RESULT_OK and an empty data intent.
                        setResult(RESULT_OK, data);
                        finish();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Utils.dismissProgressDialog(dialog);
                        // On failure the screen stays open, so save can be pressed again.
                        Utils.showNetworkErrorModeDialog(context);
                    }
                });
    }

    private void createListView() {

        list.setAdapter(mAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            switch (position) {
                case 0:
                    hideSoftKeyBoard();
                    Intent intent = new Intent(context, UsersList.class);
                    // Users already on the task, read from local storage, are passed to the picker
                    // so they can be left out.
                    intent.putExtra("excluded_users", TaskUser.getExcludedUsersByTask(Task.getTaskByID(taskId).getResourceUri()));
                    startActivityForResult(intent, 0);
                    break;
            }
        });
    }

    private void hideSoftKeyBoard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        Objects.requireNonNull(inputManager);
        if (inputManager.isAcceptingText()) {
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && resultCode == RESULT_OK) {
            // The picked user replaces any earlier choice, and the list is rebuilt so the name
            // shows in row 0.
            selectedUser = (User) data.getSerializableExtra("selectedUser");
            createListView();
        }
    }

    /**
     * Draws the two fixed rows by position; mData only sets the row count, and each call inflates
     * new views.
     */
    private class MyCustomAdapter extends BaseAdapter {

        private static final int TYPE_SEPARATOR = 1;
        private static final int TYPE_MAX_COUNT = 2;

        private final ArrayList<String> mData = new ArrayList<>();
        private final LayoutInflater mInflater;

        MyCustomAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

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
            View inflatedView;

            ViewHolder holder = new ViewHolder();
            inflatedView = mInflater.inflate(R.layout.item1, parent, false);

            switch (position) {
                case 0:
                    inflatedView = mInflater.inflate(R.layout.item1, parent, false);
                    holder.textView = inflatedView.findViewById(R.id.leftLabelText);
                    holder.textView.setText(R.string.member);
                    holder.textView = inflatedView.findViewById(R.id.rightLabelText);

                    if (selectedUser != null)
                        holder.textView.setText(selectedUser.getName());

                    // The hint shows while no member has been chosen.
                    holder.textView.setHint(R.string.select_member);
                    holder.textView = inflatedView.findViewById(R.id.change);
                    // Unlike the material screen, the change link is always shown here.
                    holder.textView.setText(getResources().getString(R.string.change));
                    break;
                case 1:
                    inflatedView = mInflater.inflate(R.layout.item_in_task_member, parent, false);
                    holder.textView = inflatedView.findViewById(R.id.leftLabelText);
                    holder.textView.setText(R.string.present_in_task);
                    holder.checkBox = inflatedView.findViewById(R.id.checkbox);
                    // A re-created row shows the state kept so far. Each toggle stores the latest
                    // state in wasPresent, which is read only at save time.
                    holder.checkBox.setChecked(wasPresent);
                    holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> wasPresent = isChecked);
                    break;
                default:
            }

            return inflatedView;
        }
    }

    static class ViewHolder {
        TextView textView;
        CheckBox checkBox;
    }
}
