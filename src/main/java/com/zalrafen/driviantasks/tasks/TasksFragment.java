package com.zalrafen.driviantasks.tasks;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.zalrafen.driviantasks.ConnectionChangeReceiver;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.activities.FilterTasksActivity;
import com.zalrafen.driviantasks.activities.MainActivity;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.Location;
import com.zalrafen.driviantasks.api.organization.Organization;
import com.zalrafen.driviantasks.api.task.Task;
import com.zalrafen.driviantasks.api.task.TaskListResponse;
import com.zalrafen.driviantasks.api.task.TaskStatus;
import com.zalrafen.driviantasks.api.task.TaskStatusRequest;
import com.zalrafen.driviantasks.api.user.Module;
import com.zalrafen.driviantasks.api.user.ModuleResponse;
import com.zalrafen.driviantasks.api.user.Permission;
import com.zalrafen.driviantasks.api.user.User;
import com.zalrafen.driviantasks.api.workplan.WorkPlanDay;
import com.zalrafen.driviantasks.api.workplan.WorkPlanResponse;
import com.zalrafen.driviantasks.api.workplan.WorkPlanTask;
import com.zalrafen.driviantasks.api.workplan.WorkPlanTaskListResponse;
import com.zalrafen.driviantasks.api.workplan.WorkPlanUserListResponse;
import com.zalrafen.driviantasks.events.AnalyticsEvents;
import com.zalrafen.driviantasks.preferences.PreferencesUtils;
import com.zalrafen.driviantasks.tasks.workplan.WorkPlanAdapter;
import com.zalrafen.driviantasks.utils.OnItemClickListener;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The host activity must be MainActivity, since several methods cast getActivity() to it, and
 * loading starts from setUserVisibleHint, the swipe gesture or the day arrows rather than from
 * onCreateView.
 */
public class TasksFragment extends Fragment {

    /**
     * Views are bound by ButterKnife in onCreateView and stay null until then, which is why
     * several callbacks check listView, emptyView or swipeContainer for null before using them.
     */
    @BindView(R.id.previousTextView)
    TextView previousTextView;

    @BindView(R.id.nextTextView)
    TextView nextTextView;

    @BindView(R.id.filterTextView)
    TextView filterTextView;

    @BindView(R.id.emptyView)
    TextView emptyView;

    /**
     * Holds the paged plain task list; its scroll listener, set in createListView, drives
     * loadMoreData.
     */
    @BindView(R.id.listView)
    ListView listView;

    /**
     * Shows the work-plan tasks from mDataList through a WorkPlanAdapter that createListView
     * builds anew on each call.
     */
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;

    /**
     * The same list instance is kept for the fragment's life, refilled in place by getWorkPlan and
     * loadStoredWorkPlan, and handed to each new WorkPlanAdapter.
     */
    private List<WorkPlanTask> mDataList = new ArrayList<>();
    private WorkPlanAdapter mWorkPlanAdapter;

    @BindView(R.id.swipeContainer)
    SwipeRefreshLayout swipeContainer;

    private Context mContext;
    /**
     * Starts null and is replaced by a fresh list in refreshList and on day changes;
     * createListView reads its size, so it must be assigned before any path reaches
     * createListView.
     */
    private List<Task> taskList;
    /**
     * Together with orderOption, selects one of four orderings in compileParameters; each expects
     * 0 or 1, and any other pair sends no ordering key.
     */
    private int sortOption;
    private int orderOption;
    /**
     * Wraps taskList directly, so adapter.addAll in loadMoreData appends to taskList as well.
     */
    private TaskArrayAdapter adapter;

    private TasksReceiver receiver;
    /**
     * Identifies results from FilterTasksActivity in onActivityResult.
     */
    private final int FILTER_REQUEST_CODE = 0;
    /**
     * Request code for TaskActivity; onActivityResult calls refreshList after any result, so
     * returning from a task reloads the day.
     */
    private final static int TASK_CLICKED = 100;
    /**
     * Keeps at most one next-page request in flight; the scroll listener sets it, and loadMoreData
     * clears it on success or when there is no next page.
     */
    private boolean isLoading = false;
    /**
     * Mirrors the last setUserVisibleHint value, so permission dialogs and the menu change only
     * happen while this page is on screen.
     */
    private boolean isVisibleToUser;
    private String searchParam = "";
    /**
     * Day being shown; it starts at the moment of construction, moves one day at a time with the
     * arrows and is reset to now when an overview option is applied.
     */
    private Date tasksDate = new Date();

    /**
     * Four status flags read by index: getStatusFilterString maps indexes 0 to 3 to codes 0, 2, 3
     * and 4. All start false until setDefaultParameters or a preset sets them.
     */
    private boolean [] currentOperationalStatus = new boolean[4];
    /**
     * Index 0 alone requests off-schedule tasks and index 1 alone on-schedule tasks; both or
     * neither leave on_schedule out of the query.
     */
    private boolean [] currentExecutionStatus = new boolean[2];
    /**
     * Indexes 0 and 1 map to classification codes 0 and 1 in getClassificationFilterString.
     */
    private boolean [] priorityOption = new boolean[2];

    /**
     * Latest task page from the server, whose next link loadMoreData follows. It is cleared on day
     * changes so paging never continues the previous day's results.
     */
    private TaskListResponse currentResponse;
    /**
     * Reassigned from Organization.getCurrentOrganization() each time a row is bound, and read in
     * getView to decide whether the accept and refuse buttons appear.
     */
    private Organization organization;

    public TasksFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_tasks, container, false);
        // Binding has to happen before initialize, which uses swipeContainer.
        ButterKnife.bind(this, rootView);
        initialize();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The receiver goes with the view: initialize registers a new one for each view.
        Objects.requireNonNull(getActivity()).unregisterReceiver(receiver);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Only set here, so it is null until the fragment is first attached; several callbacks
        // check for that before touching preferences or building lists.
        this.mContext = context;
    }

    /**
     * Registers the filter broadcast receiver on the activity and hooks the swipe gesture to
     * refreshList; onDestroyView unregisters the receiver, so registration and removal are paired
     * per created view.
     */
    void initialize () {
        receiver = new TasksReceiver();
        IntentFilter iFilter = new IntentFilter();
        // Only the filter-clicked action is listened for, and TasksReceiver switches on that same
        // string.
        iFilter.addAction("com.zalrafen.drivianproandroid.FILTER_CLICKED");
        Objects.requireNonNull(getActivity()).registerReceiver(receiver, iFilter);

        swipeContainer.setColorSchemeResources(R.color.colorPrimary);
        swipeContainer.setOnRefreshListener(this::refreshList);
    }

    /**
     * The pager calls this when the page's visibility changes, possibly before onCreateView has
     * bound any view. Becoming visible always refreshes the module flags; with tasks permission
     * and a bound view it also sets the status, execution and priority flags back to all true and
     * reloads, so flags chosen earlier do not survive leaving and returning to the page.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        this.isVisibleToUser = isVisibleToUser;
        if (isVisibleToUser) {
            getModules();
            if (!Permission.hasTasksPermission()) {
                Utils.showPermissionDialog(getActivity());
            } else if (listView != null) {
                setDefaultParameters();
                refreshList();
            }
        }
    }

    /**
     * Steps back one day; taskList and currentResponse are reset so the next load starts empty and
     * paging cannot follow the old day's next link.
     */
    @OnClick(R.id.previousTextView)
    void previousFrame() {
        AnalyticsEvents.getInstance(getActivity()).logEvent("tasks_previous", null);
        tasksDate = Utils.addDays(tasksDate, -1);
        taskList = new ArrayList<>();
        currentResponse = null;
        getWorkPlan();
    }

    /**
     * Mirror of previousFrame, moving tasksDate one day forward with the same resets before
     * reloading the work plan.
     */
    @OnClick(R.id.nextTextView)
    void nextFrame() {
        AnalyticsEvents.getInstance(getActivity()).logEvent("tasks_next", null);
        tasksDate = Utils.addDays(tasksDate, 1);
        taskList = new ArrayList<>();
        currentResponse = null;
        getWorkPlan();
    }

    /**
     * Receives the filter-clicked broadcast registered in initialize; it opens the filter screen
     * only when tasks permission is granted and the fragment is attached, and otherwise shows the
     * permission dialog if attached.
     */
    private class TasksReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            assert action != null;
            switch (action) {
                case "com.zalrafen.drivianproandroid.FILTER_CLICKED":
                    if (Permission.hasTasksPermission() && getActivity() != null) {
                        setupFilter();
                    } else if (getActivity() != null) {
                        Utils.showPermissionDialog(getActivity());
                    }
                    break;
            }
        }
    }

    /**
     * Fetches the account's modules and, when the module labelled MATERIALS is active, stores
     * is_materials_active as true in the app's preferences. An inactive module writes nothing, so
     * a value stored earlier stays as it was, and request failures are ignored.
     */
    private void getModules() {
        Objects.requireNonNull(APIService.getInstance(mContext)).getModules(new Callback<ModuleResponse>() {
            @Override
            public void success(ModuleResponse moduleResponse, Response response) {
                for(Module module : moduleResponse.getResults()) {
                    if (module.getModuleLabel().equals("MATERIALS")) {
                        if (module.isActive()) {
                            if(mContext != null ) {
                                // apply() writes the preference in the background without blocking
                                // the callback.
                                SharedPreferences prefs = mContext.getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("is_materials_active", module.isActive());
                                editor.apply();
                            }
                        }
                    }
                }
            }
            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * For a successful filter result, copies the sort and order choices and the three flag arrays
     * from the returned extras, and sets MainActivity's overview option to 0 so refreshList does
     * not overwrite them with a preset. refreshList then runs for every request code and result,
     * including a cancelled filter screen and a return from TaskActivity.
     */
    @Override
    @SuppressWarnings("ConstantConditions")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("Filter", "Filter");
        if (requestCode == FILTER_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();
                Log.e("Filter", "Filter");
                sortOption = extras.getInt("sortOption");
                orderOption = extras.getInt("orderOption");
                // The arrays are replaced by the instances read from the extras, not copied
                // element by element into the existing ones.
                currentOperationalStatus = extras.getBooleanArray("currentOperationalStatus");
                currentExecutionStatus = extras.getBooleanArray("currentExecutionStatus");
                priorityOption = extras.getBooleanArray("priorityOption");
                ((MainActivity)getActivity()).setTodayOverviewOption(0);
            }
        }
        refreshList();
    }

    /**
     * Sends the current sort, order and flag arrays so the filter screen opens with the present
     * choices; the edited values come back in onActivityResult under FILTER_REQUEST_CODE.
     */
    private void setupFilter() {
        Intent filterIntent = new Intent(getActivity(), FilterTasksActivity.class);
        filterIntent.putExtra("sortOption", sortOption);
        filterIntent.putExtra("orderOption", orderOption);
        filterIntent.putExtra("currentOperationalStatus", currentOperationalStatus);
        filterIntent.putExtra("currentExecutionStatus", currentExecutionStatus);
        filterIntent.putExtra("priorityOption", priorityOption);
        startActivityForResult(filterIntent, FILTER_REQUEST_CODE);
    }

    /**
     * Patches is_seen as True for WorkPlan Tasks
     *
     * @param workPlanTasks a list containing WorkPlan tasks
     */
    private void patchIsSeenWorkPlan(List<WorkPlanTask> workPlanTasks) {
        // One bulk PATCH body is built: a map with id and is_seen true for each unseen task.
        // Entries whose task is null and tasks already seen are skipped, e.g. three entries with
        // one null and one seen give a one-element body.
        ArrayList<Map<String, Object>> isSeenTaskList = new ArrayList<>();
        for (int i = 0; i < workPlanTasks.size(); i++) {
            Task task = workPlanTasks.get(i).getTask();
            if(task != null ) {
                if (!task.isSeen()) {
                    Map<String, Object> mapTask = new HashMap<>();
                    mapTask.put("id", task.getServerId());
                    mapTask.put("is_seen", true);
                    isSeenTaskList.add(mapTask);
                }
            }
        }
        // No request is sent when nothing is unseen; the response is only logged, and local
        // is_seen flags are not changed here.
        if (isSeenTaskList.size() > 0) {
            Objects.requireNonNull(APIService.getInstance(mContext)).patchTask(isSeenTaskList, new Callback<ArrayList<Task>>() {
                @Override
                public void success(ArrayList<Task> tasks, Response response) {
                    Log.e("Success bulk", "bulk");
                }
                @Override
                public void failure(RetrofitError error) {
                    Log.e("Failure bulk", "bulk");
                }
            });
        }
    }

    /**
     * Patches is_seen as True
     *
     * @param taskList a list containing tasks
     */
    private void patchIsSeen(List<Task> taskList) {
        // Same bulk body as patchIsSeenWorkPlan but over plain tasks; entries must not be null,
        // since isSeen is called on each.
        ArrayList<Map<String, Object>> isSeenTaskList = new ArrayList<>();
        for (int i = 0; i < taskList.size(); i++) {
            Task task = taskList.get(i);
            if (!task.isSeen()) {
                Map<String, Object> mapTask = new HashMap<>();
                mapTask.put("id", task.getServerId());
                mapTask.put("is_seen", true);
                isSeenTaskList.add(mapTask);
            }
        }
        if (isSeenTaskList.size() > 0) {
            Objects.requireNonNull(APIService.getInstance(mContext)).patchTask(isSeenTaskList, new Callback<ArrayList<Task>>() {
                @Override
                public void success(ArrayList<Task> tasks, Response response) {
                    Log.e("Success bulk", "bulk");
                }
                @Override
                public void failure(RetrofitError error) {
                    Log.e("Failure bulk", "bulk");
                }
            });
        }
    }

    /**
     * Rebuilds both lists from taskList and mDataList and does nothing while mContext is null. It
     * runs after each load, so each call replaces the adapters and listeners set by the previous
     * one.
     */
    private void createListView() {
        if (mContext != null) {
            // isVisible() is true only while the fragment is added and shown, so tasks loaded for
            // an off-screen page are not reported as seen.
            if(isVisible()) {
                patchIsSeen(taskList);
                patchIsSeenWorkPlan(mDataList);
            }
            adapter = new TaskArrayAdapter(mContext, taskList);
            // The empty view is shown only when both lists are empty, which overrides whatever
            // visibility the caller set just before.
            if (taskList.size() == 0 && mDataList.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }

            recyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
            // Declares that the RecyclerView's size does not depend on its adapter's content,
            // which lets it skip relayout when items change.
            recyclerView.setHasFixedSize(true);
            // The click handler loads a fresh copy of the task, saves it locally and opens
            // TaskActivity with its server id and the day string from Utils.getYYYY_MM_DD; if the
            // fetch fails, TaskActivity is still opened with the id of the tapped task.
            mWorkPlanAdapter = new WorkPlanAdapter(mDataList, Utils.getYYYY_MM_DD(tasksDate), new OnItemClickListener() {
                @Override
                public void onItemClick(Task task) {
                    if (task != null) {
                        MaterialDialog progressDialog = Utils.createProgressDialog(mContext);
                        Map<String, String> params = new HashMap<>();
                        params.put("fields", Task.getFields());
                        // The fields parameter from Task.getFields() limits which task fields the
                        // server returns.
                        APIService.getInstance(mContext).getTask(task.getServerId() + "", params, new Callback<Task>() {
                            @Override
                            public void success(Task updatedTask, Response response) {
                                // The fresh task is stored under the current user's organization
                                // before TaskActivity starts.
                                Task.saveTask(updatedTask, mContext, User.getCurrentUser().getOrganization());
                                Intent intent = new Intent(mContext, TaskActivity.class);
                                intent.putExtra("task", updatedTask.getServerId());
                                intent.putExtra("day", Utils.getYYYY_MM_DD(tasksDate));
                                Utils.dismissProgressDialog(progressDialog);
                                // Returning from TaskActivity with this code reaches
                                // onActivityResult, which reloads the day.
                                startActivityForResult(intent, TASK_CLICKED);
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                Intent intent = new Intent(getActivity(), TaskActivity.class);
                                intent.putExtra("task", task.getServerId());
                                intent.putExtra("day", Utils.getYYYY_MM_DD(tasksDate));
                                Utils.dismissProgressDialog(progressDialog);
                                startActivityForResult(intent, TASK_CLICKED);
                            }
                        });
                    }
                }
            });
            recyclerView.setAdapter(mWorkPlanAdapter);
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // True when the last row is visible, e.g. first visible 15 plus 5 visible
                    // equals 20 total. An empty list also matches (0 + 0 = 0), and loadMoreData
                    // clears isLoading again when there is no next link.
                    if (firstVisibleItem + visibleItemCount == totalItemCount) {
                        if (!isLoading) {
                            isLoading = true;
                            loadMoreData();
                        }
                    }
                    // Pull-to-refresh only when the list is scrolled to the top
                    int topRowVerticalPosition =
                            (listView == null || listView.getChildCount() == 0) ?
                                    0 : listView.getChildAt(0).getTop();
                    // A first visible row scrolled partly off the top has a negative top, e.g.
                    // -12, which disables the swipe; with no rows the top counts as 0 and the
                    // swipe stays enabled.
                    swipeContainer.setEnabled(topRowVerticalPosition >= 0);
                }
            });

            // Opens TaskActivity for the task at the tapped position in taskList, with the same
            // extras and request code as the work-plan click path.
            listView.setOnItemClickListener((adapterView, view, pos, id) -> {
                MaterialDialog progressDialog = Utils.createProgressDialog(mContext);
                Intent intent = new Intent(getActivity(), TaskActivity.class);
                intent.putExtra("task", taskList.get(pos).getServerId());
                intent.putExtra("day", Utils.getYYYY_MM_DD(tasksDate));
                Utils.dismissProgressDialog(progressDialog);
                startActivityForResult(intent, TASK_CLICKED);
            });
        }
    }

    /**
     * Builds the query for the paged task endpoint from the current user, sort, order, flag
     * arrays, tasksDate and searchParam. It also sets filterTextView's label as a side effect, so
     * the view must be bound when it runs.
     */
    private Map<String, String> compileParameters() {
        final Map<String, String> queryMap = new HashMap<>();
        queryMap.put("user_id", String.format(Locale.getDefault(),"%d", User.getCurrentUser().getServerId()));
        queryMap.put("fields", Task.getFields());
        // Sort 0 orders by expected arrival, task set, set index and scheduled start; sort 1 puts
        // classification first. Order 1 flips direction: for sort 0 every date and set key becomes
        // descending, for sort 1 only classification does, e.g.
        // -classification,expected_arrival_datetime,...
        if (sortOption == 0 && orderOption == 0) {
            queryMap.put("ordering", "expected_arrival_datetime,task_set_id,task_set_index,scheduled_start_datetime,-classification");
        } else if (sortOption == 0 && orderOption == 1) {
            queryMap.put("ordering", "-expected_arrival_datetime,-task_set_id,-task_set_index,-scheduled_start_datetime,-classification");
        } else if (sortOption == 1 && orderOption == 0) {
            queryMap.put("ordering", "classification,expected_arrival_datetime,task_set_id,task_set_index,scheduled_start_datetime");
        } else if (sortOption == 1 && orderOption == 1) {
            queryMap.put("ordering", "-classification,expected_arrival_datetime,task_set_id,task_set_index,scheduled_start_datetime");
        }

        // An empty string is sent when no status flag is set.
        queryMap.put("current_status", getStatusFilterString());
        // Example: [true, false] sends on_schedule False, [false, true] sends True, and [true,
        // true] sends nothing, so both execution states are returned.
        if (currentExecutionStatus[0] && !currentExecutionStatus[1]) {
            queryMap.put("on_schedule", "False");
        } else if (!currentExecutionStatus[0] && currentExecutionStatus[1]) {
            queryMap.put("on_schedule", "True");
        }
        SimpleDateFormat dateFormatWithQuery = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        queryMap.put("classification", getClassificationFilterString());
        // Today uses the server's only_today flag; any other day sends a minimum and maximum
        // scheduled start covering that date from 00:00:00 to 23:59:59.
        if (DateUtils.isToday(tasksDate.getTime())) {
            queryMap.put("only_today", "True");
            filterTextView.setText(R.string.today);
        } else {
            queryMap.put("max_scheduled_start_datetime", dateFormatWithQuery.format(tasksDate) + "+23:59:59");
            queryMap.put("min_scheduled_start_datetime", dateFormatWithQuery.format(tasksDate) + "+00:00:00");
            // The label uses the display pattern chosen by the dateFormat preference, with 0 when
            // none is stored.
            SharedPreferences prefs = Objects.requireNonNull(mContext).getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE);
            int prefsDateformat = prefs.getInt("dateFormat", 0);
            DateFormat displayDateFormat = new SimpleDateFormat(PreferencesUtils.getDateFormat(prefsDateformat), Locale.getDefault());
            filterTextView.setText(displayDateFormat.format(tasksDate));
        }
        // A non-empty search is URL-encoded as UTF-8, while null or empty sends an empty search
        // value. UTF-8 is a charset every Java runtime must support, so the catch is not expected
        // to run.
        if (searchParam != null && searchParam.length() > 0) {
            try {
                queryMap.put("search", URLEncoder.encode(searchParam, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            queryMap.put("search", "");
        }
        return queryMap;
    }

    /**
     * Joins the codes of the set flags with commas in index order, e.g. [true, false, true, true]
     * gives "0,3,4" and all false gives an empty string.
     */
    private String getStatusFilterString() {
        String statusFilterString = "";
        if (currentOperationalStatus[0]) {
            statusFilterString = "0";
        }

        if (currentOperationalStatus[1]) {
            if (statusFilterString.length() == 0) {
                statusFilterString = "2";
            } else {
                statusFilterString += ",2";
            }
        }

        if (currentOperationalStatus[2]) {
            if (statusFilterString.length() == 0) {
                statusFilterString = "3";
            } else {
                statusFilterString += ",3";
            }
        }

        if (currentOperationalStatus[3]) {
            if (statusFilterString.length() == 0) {
                statusFilterString = "4";
            } else {
                statusFilterString += ",4";
            }
        }
        return statusFilterString;
    }

    /**
     * Same joining for the two priority flags: both set gives "0,1", only index 1 gives "1", none
     * gives "".
     */
    private String getClassificationFilterString() {
        String classificationFilterString = "";
        if (priorityOption[0]) {
            classificationFilterString = "0";
        }

        if (priorityOption[1]) {
            if (classificationFilterString.length() == 0) {
                classificationFilterString = "1";
            } else {
                classificationFilterString += ",1";
            }
        }

        return classificationFilterString;
    }

    /**
     * Reloads the shown day when tasks permission is granted; otherwise it stops the refresh
     * spinner and shows the permission dialog if the page is visible.
     */
    private void refreshList() {
        if (Permission.hasTasksPermission()) {
            Log.e("Filter", "Filter3");
            taskList = new ArrayList<>();
            // The overview option is read and immediately reset to 0, so a preset applies to a
            // single refresh. Options 1 to 3 jump to today and apply the completed, remaining or
            // off-schedule flag presets, while a larger option only jumps to today.
            int option = ((MainActivity)Objects.requireNonNull(getActivity())).getTodayOverviewOption();
            ((MainActivity) getActivity()).setTodayOverviewOption(0);
            if (option > 0) {
                tasksDate = new Date();
                switch (option) {
                    case 1:
                        setTodayCompletedTasksFilters();
                        break;
                    case 2:
                        setTodayRemainingTasksFilters();
                        break;
                    case 3:
                        setTodayOffScheduleTasksFilters();
                        break;
                }
            }
            // Only the work-plan path is loaded here; the flag presets take effect through
            // loadStoredWorkPlan's filtering.
            getWorkPlan();
        }  else {
            if (swipeContainer != null) {
                swipeContainer.setRefreshing(false);
            }
            if (isVisibleToUser) {
                Utils.showPermissionDialog(getActivity());
            }
        }
    }

    /**
     * Loads today's closed tasks into taskList. If local storage holds status requests for this
     * organization newer than today's start, it starts uploading them and builds the list from
     * local data without asking the server; otherwise it queries the server and falls back to
     * local data on failure.
     */
    private void getTodayCompletedTasks() {
        filterTextView.setText(R.string.today);
        setTodayCompletedTasksFilters();
        ((MainActivity)getActivity()).setTasksFragmentMenu(true);
        MaterialDialog progressDialog = Utils.createProgressDialog(getActivity());
        String organization = User.getCurrentUser().getOrganization();
        // The timestamp is multiplied by 1000L, so the product is computed as a long and cannot
        // overflow int.
        if (Select.from(TaskStatusRequest.class).where(Condition.prop("organization").eq(organization)).and(Condition.prop("timestamp").gt(Utils.getTodayTimestamp() * 1000L)).count() > 0) {
            ConnectionChangeReceiver.uploadOfflineInfo(getActivity());
            emptyView.setVisibility(View.GONE);
            taskList.addAll(Objects.requireNonNull(Task.getTodayCompletedTasks(getActivity())));
            createListView();
            if (swipeContainer != null ) {
                swipeContainer.setRefreshing(false);
            }
            Utils.dismissProgressDialog(progressDialog);
        } else {
            Map<String, String> queryMap = new HashMap<>();
            // The server's today flag follows the organization's include-previous-tasks setting,
            // sent as True or False.
            String includePreviousTasksString = Organization.getCurrentOrganization().isIncludePreviousTasks() ? "True" : "False";
            queryMap.put("today", includePreviousTasksString);
            queryMap.put("user_id", String.format(Locale.getDefault(), "%d", User.getCurrentUser().getServerId()));
            queryMap.put("current_status", String.format(Locale.getDefault(), "%d", Task.CLOSED));
            queryMap.put("ordering", "end_date");
            queryMap.put("fields", Task.getFields());
            APIService.getInstance(getActivity()).getTasks(queryMap, new Callback<TaskListResponse>() {
                @Override
                public void success(TaskListResponse taskListResponse, Response response) {
                    emptyView.setVisibility(View.GONE);
                    currentResponse = taskListResponse;
                    // Server results are saved locally and the saved tasks are appended to
                    // taskList, which must already be a list.
                    taskList.addAll(Task.saveTasks(taskListResponse.getResults().iterator(), (AppCompatActivity) getActivity()));
                    createListView();
                    if (swipeContainer != null ) {
                        swipeContainer.setRefreshing(false);
                    }
                    Utils.dismissProgressDialog(progressDialog);
                }

                @Override
                public void failure(RetrofitError error) {
                    emptyView.setVisibility(View.GONE);
                    taskList.addAll(Objects.requireNonNull(Task.getTodayCompletedTasks(getActivity())));
                    createListView();
                    if (swipeContainer != null ) {
                        swipeContainer.setRefreshing(false);
                    }
                    Utils.dismissProgressDialog(progressDialog);
                }
            });
        }
    }

    /**
     * Same local-first pattern as getTodayCompletedTasks for tasks in progress, suspended or
     * assigned; the early return skips the server query when queued status requests exist.
     */
    private void getTodayRemainingTasks() {
        filterTextView.setText(R.string.today);
        setTodayRemainingTasksFilters();
        ((MainActivity)getActivity()).setTasksFragmentMenu(true);
        MaterialDialog progressDialog = Utils.createProgressDialog(getActivity());
        String organization = User.getCurrentUser().getOrganization();
        if (Select.from(TaskStatusRequest.class).where(Condition.prop("organization").eq(organization)).and(Condition.prop("timestamp").gt(Utils.getTodayTimestamp() * 1000L)).count() > 0) {
            ConnectionChangeReceiver.uploadOfflineInfo(getActivity());
            emptyView.setVisibility(View.GONE);
            taskList.addAll(Objects.requireNonNull(Task.getTodayRemainingTasks(getActivity())));
            createListView();
            if (swipeContainer != null ) {
                swipeContainer.setRefreshing(false);
            }
            Utils.dismissProgressDialog(progressDialog);
            return;
        }
        Map<String, String> queryMap = new HashMap<>();
        queryMap.put("only_today", "True");
        queryMap.put("user_id", String.format(Locale.getDefault(), "%d", User.getCurrentUser().getServerId()));
        // The three status codes are joined into one comma-separated value.
        queryMap.put("current_status", String.format(Locale.getDefault(), "%d,%d,%d", Task.IN_PROGRESS, Task.SUSPENDED, Task.ASSIGNED));
        queryMap.put("ordering", "expected_arrival_datetime,task_set_id,task_set_index,scheduled_start_datetime,-classification");
        queryMap.put("fields", Task.getFields());
        APIService.getInstance(getActivity()).getTasks(queryMap, new Callback<TaskListResponse>() {
            @Override
            public void success(TaskListResponse taskListResponse, Response response) {
                emptyView.setVisibility(View.GONE);
                currentResponse = taskListResponse;
                taskList.addAll(Task.saveTasks(taskListResponse.getResults().iterator(), (AppCompatActivity) getActivity()));
                createListView();
                if (swipeContainer != null ) {
                    swipeContainer.setRefreshing(false);
                }
                Utils.dismissProgressDialog(progressDialog);
            }

            @Override
            public void failure(RetrofitError error) {
                emptyView.setVisibility(View.GONE);
                taskList.addAll(Objects.requireNonNull(Task.getTodayRemainingTasks(getActivity())));
                createListView();
                if (swipeContainer != null ) {
                    swipeContainer.setRefreshing(false);
                }
                Utils.dismissProgressDialog(progressDialog);
            }
        });
    }

    /**
     * Same pattern again for off-schedule work: open statuses with on_schedule False, ordered by
     * scheduled end and then descending classification.
     */
    private void getTodayOffScheduleTasks() {
        filterTextView.setText(R.string.today);
        setTodayOffScheduleTasksFilters();
        ((MainActivity)getActivity()).setTasksFragmentMenu(true);
        MaterialDialog progressDialog = Utils.createProgressDialog(getActivity());
        String organization = User.getCurrentUser().getOrganization();
        if( Select.from(TaskStatusRequest.class).where(Condition.prop("organization").eq(organization)).and(Condition.prop("timestamp").gt(Utils.getTodayTimestamp() * 1000L)).count() > 0) {
            ConnectionChangeReceiver.uploadOfflineInfo(getActivity());
            emptyView.setVisibility(View.GONE);
            taskList.addAll(Objects.requireNonNull(Task.getTodayOffScheduleTasks(getActivity())));
            createListView();
            if (swipeContainer != null ) {
                swipeContainer.setRefreshing(false);
            }
            Utils.dismissProgressDialog(progressDialog);
            return;
        }
        Map<String, String> queryMap = new HashMap<>();
        queryMap.put("only_today", "True");
        queryMap.put("user_id", String.format(Locale.getDefault(), "%d", User.getCurrentUser().getServerId()));
        queryMap.put("on_schedule", "False");
        queryMap.put("current_status", String.format(Locale.getDefault(), "%d,%d,%d", Task.IN_PROGRESS, Task.SUSPENDED, Task.ASSIGNED));
        queryMap.put("ordering", "scheduled_end_datetime,-classification");
        queryMap.put("fields", Task.getFields());
        APIService.getInstance(getActivity()).getTasks(queryMap, new Callback<TaskListResponse>() {
            @Override
            public void success(TaskListResponse taskListResponse, Response response) {
                emptyView.setVisibility(View.GONE);
                currentResponse = taskListResponse;
                taskList.addAll(Task.saveTasks(taskListResponse.getResults().iterator(), (AppCompatActivity) getActivity()));
                createListView();
                if (swipeContainer != null ) {
                    swipeContainer.setRefreshing(false);
                }
                Utils.dismissProgressDialog(progressDialog);
            }

            @Override
            public void failure(RetrofitError error) {
                emptyView.setVisibility(View.GONE);
                taskList.addAll(Objects.requireNonNull(Task.getTodayOffScheduleTasks(getActivity())));
                createListView();
                if (swipeContainer != null ) {
                    swipeContainer.setRefreshing(false);
                }
                Utils.dismissProgressDialog(progressDialog);
            }
        });
    }

    /**
     * Runs three dependent requests and takes the first result at each step: the work plan for the
     * day without groups, that plan's first user, then that user's tasks. A step returning nothing
     * clears mDataList and redraws, and a failed step shows the stored plan for the day. The flag
     * filters are never sent; they are applied afterwards in loadStoredWorkPlan.
     */
    private void getWorkPlan() {
        Log.e("Filter", "Filter4");
        // One progress dialog spans the whole chain and is dismissed by whichever branch ends it.
        MaterialDialog pDialog = Utils.createProgressDialog(Objects.requireNonNull(getActivity()));
        Map<String, String> queryMap = new HashMap<>();
        if (DateUtils.isToday(tasksDate.getTime())) {
            filterTextView.setText(R.string.today);
        } else {
            SharedPreferences prefs = Objects.requireNonNull(mContext).getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE);
            int prefsDateFormat = prefs.getInt("dateFormat", 0);
            DateFormat displayDateFormat = new SimpleDateFormat(PreferencesUtils.getDateFormat(prefsDateFormat), Locale.getDefault());
            filterTextView.setText(displayDateFormat.format(tasksDate));
        }
        queryMap.put("date", Utils.getYYYY_MM_DD(tasksDate));
        queryMap.put("has_group", "False");
        APIService.getInstance(mContext).getWorkPlan(queryMap, new Callback<WorkPlanResponse>() {
            @Override
            public void success(WorkPlanResponse workPlanResponse, Response response) {
                // mContext is checked before chaining, because the next requests and the local
                // saves use it.
                if (workPlanResponse.getCount() > 0 && mContext != null) {
                    APIService.getInstance(mContext).getWorkPlanUser(workPlanResponse.getResults().get(0).getServerId(), new Callback<WorkPlanUserListResponse>() {
                        @Override
                        public void success(WorkPlanUserListResponse workPlanUserListResponse, Response response) {
                            if (workPlanUserListResponse.getCount() > 0 && mContext != null) {
                                APIService.getInstance(mContext).getWorkPlanUserTasks(workPlanResponse.getResults().get(0).getServerId(), workPlanUserListResponse.getResults().get(0).getServerId(), new Callback<WorkPlanTaskListResponse>() {
                                    @Override
                                    public void success(WorkPlanTaskListResponse workPlanTaskListResponse, Response response) {
                                        mDataList.clear();
                                        if (emptyView != null) {
                                            emptyView.setVisibility(View.GONE);
                                        }
                                        // Tasks in the response are saved locally one by one,
                                        // skipping entries without a task.
                                        for (WorkPlanTask workPlanTask : workPlanTaskListResponse.getResults()) {
                                            if (workPlanTask.getTask() != null) {
                                                Task.saveTask(workPlanTask.getTask(), mContext, User.getCurrentUser().getOrganization());
                                            }
                                        }
                                        WorkPlanDay workPlanDay = new WorkPlanDay();
                                        // The day key is read from tasksDate when this response
                                        // arrives, not when the first request was sent.
                                        workPlanDay.setDay(Utils.getYYYY_MM_DD(tasksDate));
                                        // The full result list is serialized into the day's
                                        // WorkPlanDay and saved before being read back, so the
                                        // success and failure paths show the same filtered data.
                                        workPlanDay.setWorkPlan(WorkPlanDay.createWorkPlanString(workPlanTaskListResponse.getResults()));
                                        WorkPlanDay.saveWorkPlanDay(workPlanDay);
                                        loadStoredWorkPlan();
                                        Utils.dismissProgressDialog(pDialog);
                                        if (swipeContainer != null) {
                                            swipeContainer.setRefreshing(false);
                                        }
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {
                                        // loadStoredWorkPlan also stops the swipe spinner, so this
                                        // branch needs no separate call.
                                        loadStoredWorkPlan();
                                        Utils.dismissProgressDialog(pDialog);
                                    }
                                });
                            } else {
                                // The plan has no users, so the work-plan list is emptied and both
                                // lists are redrawn.
                                mDataList.clear();
                                createListView();
                                if (swipeContainer != null) {
                                    swipeContainer.setRefreshing(false);
                                }
                                Utils.dismissProgressDialog(pDialog);
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            loadStoredWorkPlan();
                            Utils.dismissProgressDialog(pDialog);
                        }
                    });
                } else {
                    // No work plan for the day, or the fragment is not attached: the list is
                    // cleared, and createListView redraws only when attached.
                    mDataList.clear();
                    createListView();
                    if (swipeContainer != null) {
                        swipeContainer.setRefreshing(false);
                    }
                    Utils.dismissProgressDialog(pDialog);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                loadStoredWorkPlan();
                Utils.dismissProgressDialog(pDialog);
            }
        });
    }

    /**
     * Replaces mDataList with the stored plan for tasksDate, filtered by the three flag arrays.
     * When mContext is set, createListView recomputes the empty view from both list sizes, so the
     * visibility set here only stands while detached.
     */
    private void loadStoredWorkPlan() {
        mDataList.clear();
        WorkPlanDay workPlanDay = WorkPlanDay.getWorkPlanDay(Utils.getYYYY_MM_DD(tasksDate));
        if (workPlanDay != null) {
            mDataList.addAll(workPlanDay.getFilteredWorkPlanTasks(currentOperationalStatus, currentExecutionStatus, priorityOption));
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
        createListView();
        if (swipeContainer != null) {
            swipeContainer.setRefreshing(false);
        }
    }

    /**
     * Loads the first page of plain tasks with compileParameters. Success keeps the response for
     * paging, saves and appends its tasks and hides the soft keyboard; failure rebuilds the same
     * query and reads matching tasks from local storage, but only while the view exists.
     */
    private void getTasks() {
        if (isVisibleToUser) {
            ((MainActivity) getActivity()).setTasksFragmentMenu(true);
        }
        MaterialDialog progressDialog = Utils.createProgressDialog(Objects.requireNonNull(getActivity()));
        APIService.getInstance(getActivity()).getTasks(compileParameters(), new Callback<TaskListResponse>() {
            @Override
            public void success(TaskListResponse taskListResponse, Response response) {
                Log.e("Result: ", "Success");
                if (emptyView != null) {
                    emptyView.setVisibility(View.GONE);
                }
                currentResponse = taskListResponse;
                taskList.addAll(Task.saveTasks(taskListResponse.getResults().iterator(), (AppCompatActivity) getActivity()));
                createListView();
                if (swipeContainer != null ) {
                    swipeContainer.setRefreshing(false);
                }
                Utils.dismissProgressDialog(progressDialog);
                // The soft keyboard is forced hidden after each successful load.
                Objects.requireNonNull(getActivity()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }

            @Override
            public void failure(RetrofitError error) {
                Log.e("Result: ", "error: " + error.getMessage());
                if (emptyView != null) {
                    emptyView.setVisibility(View.GONE);
                    // compileParameters is called again here, so filterTextView's label is set
                    // again as well.
                    taskList.addAll(Task.getTasks(compileParameters(), User.getCurrentUser().getServerId(),getActivity()));
                    createListView();
                    if (swipeContainer != null) {
                        swipeContainer.setRefreshing(false);
                    }
                    Utils.dismissProgressDialog(progressDialog);
                    Objects.requireNonNull(getActivity()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            }
        });
    }

    /**
     * Widest filter: status "0,2,3,4", no on_schedule value and classification "0,1"; sort and
     * order are left as they are.
     */
    private void setDefaultParameters() {
        currentOperationalStatus[0] = true;
        currentOperationalStatus[1] = true;
        currentOperationalStatus[2] = true;
        currentOperationalStatus[3] = true;

        currentExecutionStatus[0] = true;
        currentExecutionStatus[1] = true;

        priorityOption[0] = true;
        priorityOption[1] = true;
    }

    /**
     * Completed preset: only status index 0, giving current_status "0", with no schedule or
     * priority restriction.
     */
    private void setTodayCompletedTasksFilters() {
        currentOperationalStatus[0] = true;
        currentOperationalStatus[1] = false;
        currentOperationalStatus[2] = false;
        currentOperationalStatus[3] = false;

        currentExecutionStatus[0] = true;
        currentExecutionStatus[1] = true;

        priorityOption[0] = true;
        priorityOption[1] = true;
    }

    /**
     * Remaining preset: status indexes 1 to 3, giving "2,3,4".
     */
    private void setTodayRemainingTasksFilters() {
        currentOperationalStatus[0] = false;
        currentOperationalStatus[1] = true;
        currentOperationalStatus[2] = true;
        currentOperationalStatus[3] = true;

        currentExecutionStatus[0] = true;
        currentExecutionStatus[1] = true;

        priorityOption[0] = true;
        priorityOption[1] = true;
    }

    /**
     * Off-schedule preset: the remaining statuses plus execution index 0 alone, which sends
     * on_schedule False.
     */
    private void setTodayOffScheduleTasksFilters() {
        currentOperationalStatus[0] = false;
        currentOperationalStatus[1] = true;
        currentOperationalStatus[2] = true;
        currentOperationalStatus[3] = true;

        currentExecutionStatus[0] = true;
        currentExecutionStatus[1] = false;

        priorityOption[0] = true;
        priorityOption[1] = true;
    }

    /**
     * Fetches the page named by currentResponse's next link and appends it to the list; with no
     * next link it only clears isLoading so a later scroll can try again.
     */
    private void loadMoreData() {
        if(currentResponse != null && currentResponse.getNext() != null && !currentResponse.getNext().equals("")) {
            String nextLink = "";
            try {
                // The next link is URL-decoded before Utils.getParamsFromURL splits it into query
                // parameters, which are reused as the whole query for the page.
                nextLink = URLDecoder.decode(currentResponse.getNext(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return;
            }
            Map<String, String> queryMap = Utils.getParamsFromURL(nextLink);
            MaterialDialog progressDialog = Utils.createProgressDialog(Objects.requireNonNull(getActivity()));
            APIService.getInstance(getActivity()).getTasks(queryMap, new Callback<TaskListResponse>() {
                @Override
                public void success(TaskListResponse taskListResponse, Response response) {
                    currentResponse = taskListResponse;
                    // adapter wraps taskList, so this appends the page to taskList, and the
                    // patchIsSeen call below covers the new rows.
                    adapter.addAll(Task.saveTasks(taskListResponse.getResults().iterator(), (AppCompatActivity) getActivity()));
                    if(isVisible()) {
                        patchIsSeen(taskList);
                    }
                    isLoading = false;
                    Utils.dismissProgressDialog(progressDialog);
                }

                @Override
                public void failure(RetrofitError error) {
                    // A failed page falls back to getTasks, which requests the first page with the
                    // current filters.
                    getTasks();
                    Utils.dismissProgressDialog(progressDialog);
                }
            });
        } else {
            isLoading = false;
        }
    }

    /**
     * Binds Task objects to rows of adapter_task_list, drawing status colours, locations, schedule
     * text and accept and refuse buttons.
     */
    private class TaskArrayAdapter extends ArrayAdapter<Task> {
        private final Context context;

        TaskArrayAdapter(Context context, List<Task> objects) {
            // The list is passed through as the adapter's backing store, so adding to the adapter
            // also adds to that list.
            super(context, R.layout.adapter_task_list, objects);
            this.context = context;
        }

        /**
         * Sets the status icon's background: closed tasks use a success or failure drawable,
         * suspended and in-progress tasks their own, and unassigned, assigned or any other status
         * the white one.
         */
        private void setCurrentStatus(View rowView, Task task) {
            ImageView imageView = rowView.findViewById(R.id.taskStatusImageView);
            switch (task.getCurrentStatus()) {
                case Task.CLOSED:
                    if (task.isSuccessfullyCompleted()) {
                        imageView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.rounded_completed_success_tasks_button));
                    } else {
                        imageView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.rounded_completed_insucccess_tasks_button));
                    }
                    break;
                case Task.UNASSIGNED:
                    imageView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.rounded_white_button));
                    break;
                case Task.ASSIGNED:
                    imageView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.rounded_white_button));
                    break;
                case Task.SUSPENDED:
                    imageView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.rounded_suspended_tasks_button));
                    break;
                case Task.IN_PROGRESS:
                    imageView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.rounded_in_progress_tasks_button));
                    break;
                default:
                    imageView.setBackground(ContextCompat.getDrawable(mContext, R.drawable.rounded_white_button));
                    break;
            }
        }

        /**
         * Builds "name  ›  region" when both exist, e.g. name Depot and region North give "Depot
         * ›  North"; one part alone is returned as is, and no parts or a null location give the
         * no_location string.
         */
        private String getLocationInfo(Location location) {
            if (location != null) {
                if (location.getLocationRegion() != null && location.getName() != null) {
                    return location.getName() + "  ›  " + location.getLocationRegion();
                } else if (location.getName() != null) {
                    return location.getName();
                } else if (location.getLocationRegion() != null) {
                    return location.getLocationRegion();
                } else {
                    return getResources().getString(R.string.no_location);
                }
            } else {
                return getResources().getString(R.string.no_location);
            }
        }

        /**
         * Uses the view-holder pattern: a new row is inflated and its child views are cached in a
         * ViewHolder tag, while a recycled row reuses them. The row's fields are then filled from
         * the task at position.
         */
        @SuppressWarnings("ConstantConditions")
        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View rowView;
            ViewHolder holder;
            // The organization is looked up once per bound row, since whether tasks can be
            // accepted is read from it below.
            organization = Organization.getCurrentOrganization();
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                assert inflater != null;
                rowView = inflater.inflate(R.layout.adapter_task_list, parent, false);
                holder.linearLayout = rowView.findViewById(R.id.cell_linear_layout);
                holder.taskType = rowView.findViewById(R.id.taskType);
                holder.taskRole = rowView.findViewById(R.id.taskRole);
                holder.taskLocation = rowView.findViewById(R.id.taskLocation);
                holder.taskStartLocation = rowView.findViewById(R.id.taskStartLocation);
                holder.startLocationTitle = rowView.findViewById(R.id.startLocationTitle);
                holder.taskOverdue = rowView.findViewById(R.id.taskOverdue);
                holder.taskSchedule = rowView.findViewById(R.id.taskSchedule);
                holder.backgroundLayout = rowView.findViewById(R.id.background_layout);
                holder.isAcceptedLayout = rowView.findViewById(R.id.isAcceptedLayout);
                holder.acceptButton = rowView.findViewById(R.id.acceptButton);
                holder.cancelButton = rowView.findViewById(R.id.cancelButton);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                rowView = convertView;
            }

            final Task item = getItem(position);

            if (item != null) {
                Log.e("Organization", organization.isSupportsAcceptingTasks() ? "YES":"NO");
                // Accept and refuse buttons show only when the organization supports accepting
                // tasks and this task is not yet accepted. Listeners are set on each bind, so a
                // recycled row acts on its current task.
                if (organization.isSupportsAcceptingTasks()) {
                    if (item.isAccepted()) {
                        holder.isAcceptedLayout.setVisibility(View.GONE);
                    } else {
                        holder.isAcceptedLayout.setVisibility(View.VISIBLE);
                        holder.acceptButton.setOnClickListener(v -> acceptTask(item));
                        holder.cancelButton.setOnClickListener(v -> cancelTask(item));
                    }
                } else {
                    holder.isAcceptedLayout.setVisibility(View.GONE);
                }
                // Rows with an expected arrival time are drawn fully opaque on white; other rows
                // keep what the layout or a recycled row already had.
                if (item.getExpectedArrivalDatetime() > 0) {
                    rowView.setAlpha(1f);
                    holder.linearLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                }
                // Header text is the server id and type name, e.g. 42 and Delivery give "42 -
                // Delivery".
                holder.taskType.setText(String.format(Locale.getDefault(), "%d - %s", item.getServerId(), item.getTypeName()));
                holder.taskRole.setText(item.getRole(context));

                holder.taskLocation.setText(getLocationInfo(item.getLocation()));
                if (item.getStartLocation() != null) {
                    holder.taskStartLocation.setVisibility(View.VISIBLE);
                    holder.startLocationTitle.setVisibility(View.VISIBLE);
                    holder.taskStartLocation.setText(getLocationInfo(item.getStartLocation()));
                } else {
                    holder.taskStartLocation.setVisibility(View.GONE);
                    holder.startLocationTitle.setVisibility(View.GONE);
                }
                // Schedule text uses the first time that is set: actual arrival, then actual
                // start, then the expected window, then the scheduled window. A missing end time
                // leaves the end label without a value.
                if (item.getArrivalDatetime() != 0) {
                    if (item.getEndDatetime() != 0) {
                        holder.taskSchedule.setText(String.format("%s - %s\n%s - %s", getResources().getString(R.string.arrival_task), Utils.getDateAndTime(Objects.requireNonNull(getActivity()), item.getArrivalDatetime()), getResources().getString(R.string.end), Utils.getDateAndTime(getActivity(), item.getEndDatetime())));
                    } else {
                        holder.taskSchedule.setText(String.format("%s - %s\n%s - ", getResources().getString(R.string.arrival_task), Utils.getDateAndTime(Objects.requireNonNull(getActivity()), item.getArrivalDatetime()), getResources().getString(R.string.end)));
                    }
                } else if (item.getStartDatetime() != 0) {
                    if (item.getEndDatetime() != 0) {
                        holder.taskSchedule.setText(String.format("%s - %s\n%s - %s", getResources().getString(R.string.start_task), Utils.getDateAndTime(Objects.requireNonNull(getActivity()), item.getStartDatetime()), getResources().getString(R.string.end), Utils.getDateAndTime(getActivity(), item.getEndDatetime())));
                    } else {
                        holder.taskSchedule.setText(String.format("%s - %s\n%s", getResources().getString(R.string.start_task), Utils.getDateAndTime(Objects.requireNonNull(getActivity()), item.getStartDatetime()), getResources().getString(R.string.end)));
                    }
                } else if (item.getExpectedArrivalDatetime() != 0) {
                    holder.taskSchedule.setText(String.format("%s\n%s - %s", getResources().getString(R.string.expected_time_window), Utils.getDateAndTime(Objects.requireNonNull(getActivity()), item.getExpectedArrivalDatetime()), Utils.getDateAndTime(getActivity(), item.getExpectedEndDatetime())));
                } else {
                    holder.taskSchedule.setText(String.format("%s\n%s - %s", getResources().getString(R.string.scheduled_time_window), Utils.getDateAndTime(Objects.requireNonNull(getActivity()), item.getScheduledStartDatetime()), Utils.getDateAndTime(getActivity(), item.getScheduledEndDatetime())));
                }
                if (!item.isOnSchedule()) {
                    holder.taskOverdue.setVisibility(View.VISIBLE);
                    holder.taskOverdue.setText(R.string.out_of_schedule_task);
                } else {
                    holder.taskOverdue.setVisibility(View.GONE);
                }
                // While the fragment is visible, an unseen task is highlighted green and flagged
                // seen in local storage by server id.
                if(isVisible()) {
                    if (!item.isSeen()) {
                        holder.backgroundLayout.setBackgroundColor(ContextCompat.getColor(context, android.R.color.holo_green_light));
                        Task.updateIsSeen(item.getServerId(), true);
                    } else {
                        holder.backgroundLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                    }
                }
                setCurrentStatus(rowView, item);
            }

            return rowView;
        }
    }

    /**
     * Caches a row's child views, so getView looks them up only when a row is first inflated.
     */
    private static class ViewHolder {
        private TextView taskType;
        private TextView taskRole;
        private TextView taskLocation;
        private TextView taskStartLocation;
        private TextView startLocationTitle;
        private TextView taskOverdue;
        private TextView taskSchedule;
        private LinearLayout linearLayout;
        private LinearLayout backgroundLayout;
        private LinearLayout isAcceptedLayout;
        private Button acceptButton;
        private Button cancelButton;
    }

    /**
     * Sends a PATCH setting is_accepted to true for the task and refreshes the list on success; a
     * failure shows the network error dialog.
     */
    public void acceptTask(Task task) {
        Log.e("AcceptTask", "Accept task");
        Bundle params = new Bundle();
        params.putString("task", "" + task.getServerId());
        AnalyticsEvents.getInstance(mContext).logEvent("accept_task", null);
        MaterialDialog progressDialog = Utils.createProgressDialog(getActivity());
        JSONObject body = new JSONObject();
        try {
            body.put("is_accepted", true);
            // The JSON object is converted through Gson into a HashMap<String, Object>, giving the
            // map body that patchTask takes, with the value as a Boolean.
            Map<String,Object> patchBody= new Gson().fromJson(body.toString(), new TypeToken<HashMap<String, Object>>(){}.getType());
            APIService.getInstance(mContext).patchTask(task.getServerId(), patchBody, new Callback<Task>() {
                @Override
                public void success(Task task, Response response) {
                    Utils.dismissProgressDialog(progressDialog);
                    Log.e("Accepted: ", task.isAccepted() ? "YES" : "NO");
                    refreshList();
                }

                @Override
                public void failure(RetrofitError error) {
                    Utils.dismissProgressDialog(progressDialog);
                    Log.e("Failure", "error accept task");
                    Utils.showNetworkErrorModeDialog(mContext);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Refuses a task by posting a status change to Task.UNASSIGNED for its resource URI. On
     * success the local copy is deleted by server id before the list is refreshed; on failure the
     * network error dialog is shown.
     */
    public void cancelTask(Task task) {
        Log.e("cancelTask", "cancelTask");
        Bundle params = new Bundle();
        params.putString("task", "" + task.getServerId());
        AnalyticsEvents.getInstance(mContext).logEvent("refuse_task", null);
        MaterialDialog progressDialog = Utils.createProgressDialog(getActivity());
        TaskStatus refusalStatus = new TaskStatus(task.getResourceUri(), "", Task.UNASSIGNED, null);
        APIService.getInstance(mContext).postTaskStatus(refusalStatus, new Callback<TaskStatus>() {
            @Override
            public void success(TaskStatus taskStatus, Response response) {
                Task.getTaskByID(task.getServerId()).delete();
                Utils.dismissProgressDialog(progressDialog);
                refreshList();
            }

            @Override
            public void failure(RetrofitError error) {
                Utils.dismissProgressDialog(progressDialog);
                Log.e("Failure", "error cancel task");
                Utils.showNetworkErrorModeDialog(mContext);
            }
        });
    }
}
