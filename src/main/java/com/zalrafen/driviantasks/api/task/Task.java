/*
 * Keeps delivery tasks in a local Sugar ORM database and also serves as the Gson model for task
 * JSON from the server. Server data enters through saveTasks and saveTask. saveTask replaces the
 * stored copy unless local changes are still waiting to be sent, then stores the task's locations,
 * form items, team members and evidence records. Status, arrival and estimate helpers change rows
 * in place and save them. The list queries build day windows from the UTC midnight in epoch
 * seconds. Evidences and form items are linked to a task by its resource URI, while status and
 * completion helpers find tasks by server id.
 */
package com.zalrafen.driviantasks.api.task;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.zalrafen.driviantasks.ConnectionChangeReceiver;
import com.zalrafen.driviantasks.R;
import com.zalrafen.driviantasks.Utils;
import com.zalrafen.driviantasks.api.APIService;
import com.zalrafen.driviantasks.api.Location;
import com.zalrafen.driviantasks.api.evidence.Evidence;
import com.zalrafen.driviantasks.api.forms.Form;
import com.zalrafen.driviantasks.api.forms.Item;
import com.zalrafen.driviantasks.api.organization.Organization;
import com.zalrafen.driviantasks.api.user.Metrics;
import com.zalrafen.driviantasks.api.user.User;
import com.zalrafen.driviantasks.api.workplan.WorkPlanDay;
import com.zalrafen.driviantasks.api.workplan.WorkPlanTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class Task extends SugarRecord implements Serializable {
    /**
     * JSON key names of a task, in the order getFields joins them. The date keys use the JSON
     * names (start_date, end_date), while the database queries below use the column names derived
     * from the Java fields (start_datetime, end_datetime).
     */
    private static final List<String> FIELDS = new ArrayList<>();
    /**
     * Status codes kept in currentStatus. Queries such as "current_status > 0" mean any status
     * except CLOSED, and "current_status > 1" means ASSIGNED, IN_PROGRESS or SUSPENDED.
     */
    public static final int CLOSED = 0;
    public static final int UNASSIGNED = 1;
    public static final int ASSIGNED = 2;
    public static final int IN_PROGRESS = 3;
    public static final int SUSPENDED = 4;
    /**
     * Role codes kept in role. isPickup, isDelivery, getRole and the pickup/delivery cascade in
     * updateTaskStatusCompleted compare against these.
     */
    public static final int TASK_ROLE_CLASSIC = 0;
    public static final int TASK_ROLE_PICKUP = 1;
    public static final int TASK_ROLE_DELIVERY = 2;
    /**
     * Age limit in days for clearOldTasksInfo, applied both to work plan data and to task rows. 7
     * days is 7 * 86400 = 604800 seconds before today's UTC midnight.
     */
    private static final int CLEAN_OLDER_TASKS_DAYS = 7;

    static {
        FIELDS.add("id");
        FIELDS.add("has_photos_evidences");
        FIELDS.add("has_signature_evidences");
        FIELDS.add("has_barcode_evidences");
        FIELDS.add("has_qrcode_evidences");
        FIELDS.add("has_tag_evidences");
        FIELDS.add("left_photos_evidences");
        FIELDS.add("left_signature_evidences");
        FIELDS.add("left_barcode_evidences");
        FIELDS.add("left_qrcode_evidences");
        FIELDS.add("left_tag_evidences");
        FIELDS.add("classification");
        FIELDS.add("current_status");
        FIELDS.add("current_status_description");
        FIELDS.add("description");
        FIELDS.add("resource_uri");
        FIELDS.add("object_id");
        FIELDS.add("is_successfully_completed");
        FIELDS.add("on_schedule");
        FIELDS.add("is_seen");
        FIELDS.add("is_accepted");
        FIELDS.add("evidences");
        FIELDS.add("start_date");
        FIELDS.add("end_date");
        FIELDS.add("scheduled_start_datetime");
        FIELDS.add("scheduled_end_datetime");
        FIELDS.add("location");
        FIELDS.add("arrival_datetime");
        FIELDS.add("expected_arrival_datetime");
        FIELDS.add("expected_end_datetime");
        FIELDS.add("type");
        FIELDS.add("user");
        FIELDS.add("role");
        FIELDS.add("form");
        FIELDS.add("task_set_id");
        FIELDS.add("task_set_index");
        FIELDS.add("service_time");
        FIELDS.add("start_location");
        FIELDS.add("linked_pickup");
        FIELDS.add("required_atomic_task");
        FIELDS.add("cargo_identifier");
        FIELDS.add("users");
    }

    /**
     * Server id from the JSON key "id". It is separate from the local row id that SugarRecord
     * assigns, and lookups such as getTaskByID match it through the server_id column.
     */
    @Expose
    @SerializedName("id")
    private int serverId;
    @Expose
    @Ignore
    private Integer formId;
    /**
     * The has* counts are how many evidences of each kind the task requires, and hasAllEvidences
     * checks stored evidences against them. The matching left* fields count how many are still
     * missing.
     */
    @Expose
    private int hasPhotosEvidences;
    @Expose
    private int hasSignatureEvidences;
    @Expose
    private int hasTagEvidences;
    @Expose
    @SerializedName("has_qrcode_evidences")
    private int hasQRCodeEvidences;
    @Expose
    private int hasBarcodeEvidences;
    @Expose
    private int leftPhotosEvidences;
    @Expose
    private int leftSignatureEvidences;
    @Expose
    private int leftTagEvidences;
    @Expose
    @SerializedName("left_qrcode_evidences")
    private int leftQRCodeEvidences;
    @Expose
    private int leftBarcodeEvidences;
    /**
     * Copy of the location's name, set in saveTask so the search in getTasks can match it with a
     * plain column LIKE.
     */
    @Expose
    private String locationName;
    @Expose
    private int taskSetId;
    @Expose
    private int taskSetIndex;
    @Expose
    private int classification;
    @Expose
    private int currentStatus;
    @Expose
    private String currentStatusDescription;
    @Expose
    private String description;
    @Expose
    private boolean onSchedule;
    /**
     * All datetime fields hold epoch seconds, not milliseconds. The code converts with /1000 and
     * *1000 wherever it compares them with Date values.
     */
    @Expose
    private long scheduledStartDatetime;
    @Expose
    private long scheduledEndDatetime;
    @Expose
    private long arrivalDatetime;
    @Expose
    private String objectId;
    @Expose
    @SerializedName("is_successfully_completed")
    private boolean successfullyCompleted;
    @Expose
    @SerializedName("start_date")
    private long startDatetime;
    @Expose
    @SerializedName("end_date")
    private long endDatetime;
    /**
     * Copy of type.getName(), set in saveTask for the type_name search in getTasks and as the
     * label fallback in getRole.
     */
    @Expose
    private String typeName;
    @Expose
    private TaskType type;
    @Expose
    private String resourceUri;
    /**
     * Resource URIs of the task's evidences as sent by the server. createTaskEvidences and
     * syncTaskEvidences compare this list with the stored Evidence rows.
     */
    @Expose
    @Ignore
    private List<String> evidences;
    @Expose
    private Form form;
    @Expose
    private Location startLocation;
    @Expose
    private Location location;
    @Expose
    @SerializedName("group")
    private TaskGroup taskGroup;
    @Expose
    private User user;
    @Expose
    private boolean isSeen;
    @Expose
    private boolean isAccepted;
    /**
     * Copy of user.getServerId(), set in saveTask. Every per-user query filters on its user_id
     * column.
     */
    @Expose
    private int userId;
    /**
     * Estimated arrival and end in epoch seconds. Zero means no estimate; getTodayRemainingTasks
     * lists such tasks last, and updateTaskEstimates leaves them unchanged.
     */
    @Expose
    private long expectedArrivalDatetime;
    @Expose
    private long expectedEndDatetime;
    @Expose
    private long serviceTime;
    @Expose
    private int role;
    /**
     * Linked pickup from JSON. Only its server id is stored, in linkedPickupId, which
     * getTaskByLinkedPickup and getRole read.
     */
    @Expose
    @Ignore
    private LinkedPickup linkedPickup;
    @Expose
    private int linkedPickupId;
    @Expose
    private int requiredAtomicTask;
    @Expose
    private String cargoIdentifier;
    /**
     * Team members from JSON. saveTask writes them as TaskUser rows keyed by the task's resource
     * URI.
     */
    @Expose
    @Ignore
    private List<TaskUser> users;

    /**
     * Joins FIELDS with commas, giving "id,has_photos_evidences,...,users". An empty
     * list gives "".
     */
    public static String getFields() {
        // Each name gets a trailing comma, and the last one is cut off afterwards. For
        // ["id","users"] this builds "id,users," and returns "id,users".
        StringBuilder fieldNames = new StringBuilder();
        for (String field : FIELDS) {
            fieldNames.append(field);
            fieldNames.append(",");
        }
        if (fieldNames.length() > 0) {
            fieldNames = new StringBuilder(fieldNames.substring(0, fieldNames.length() - 1));
        }
        return fieldNames.toString();
    }

    /**
     * Marks tasks as off schedule once their scheduled end plus the tolerance has passed. The list
     * methods call this first so the on_schedule column is current before they filter or show it.
     */
    private static void updateAllTasksOnSchedule(Context context) {
        long currentDateTime = System.currentTimeMillis() / 1000;
        SharedPreferences sharedPref = context.getSharedPreferences("DrivianProPrefs", Context.MODE_PRIVATE);
        // The stored tolerance is in minutes and is turned into seconds to match the timestamps.
        // For a stored value of 15 this gives 900, so a task scheduled to end at second 10000
        // stays on schedule until the clock passes 10900.
        long timeWindowTolerance = sharedPref.getLong("timeWindowTolerance", 0) * 60;

        // Only tasks that are ASSIGNED, IN_PROGRESS or SUSPENDED and still flagged on schedule are
        // checked. Once a task is marked off schedule, this method never sets it back.
        List<Task> runningTasks = findWithQuery(Task.class,"Select * from Task where current_status > 1 AND on_schedule = 1");
        for (Task task : runningTasks) {
            if (task.getScheduledEndDatetime() + timeWindowTolerance < currentDateTime) {
                task.setOnSchedule(false);
                task.save();
            }
        }
    }

    /**
     * Decides whether an old task must be kept for today's overview: it either ended at or after
     * today's UTC midnight, or it was scheduled to start by the end of today and is not closed.
     */
    private static boolean isTodayOverviewTask(Task task) throws ParseException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Formatting now as a UTC date and parsing it back gives today's UTC midnight. Dividing by
        // 1000 turns it into seconds, and adding 86400 - 1 gives 23:59:59 of the same day.
        String todayDate = simpleDateFormat.format(new Date());
        Date todayDateTime = simpleDateFormat.parse(todayDate);
        long todayMinDateTime = todayDateTime.getTime() / 1000;
        long todayMaxDateTime = todayMinDateTime + 86400 - 1;

        if (task.endDatetime >= todayMinDateTime) {
            return true;
        }

        if (task.scheduledStartDatetime <= todayMaxDateTime && task.currentStatus > Task.CLOSED) {
            return true;
        }

        return false;
    }

    public String getCargoIdentifier() {
        return cargoIdentifier;
    }

    public void setCargoIdentifier(String cargoIdentifier) {
        this.cargoIdentifier = cargoIdentifier;
    }

    /**
     * Deletes local data for tasks scheduled at least CLEAN_OLDER_TASKS_DAYS before today's UTC
     * midnight, unless isTodayOverviewTask keeps them. getTasks calls this before every query.
     */
    public static void clearOldTasksInfo() throws ParseException {
        Log.e("Clear","Clear");
        WorkPlanDay.clearOldWorkPlanInfo(CLEAN_OLDER_TASKS_DAYS);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        String todayDate = simpleDateFormat.format(new Date());
        Date todayDateTime = simpleDateFormat.parse(todayDate);
        long todayMinDateTime = todayDateTime.getTime() / 1000;
        // For example, if today's midnight is second M, tasks with scheduled_start_datetime at or
        // below M - 604800 are candidates for deletion.
        long daysLimitDateTime = todayMinDateTime - (CLEAN_OLDER_TASKS_DAYS * 86400);

        List<Task> oldTasks = findWithQuery(Task.class,"Select * from Task where scheduled_start_datetime <= " + daysLimitDateTime);
        for (Task task : oldTasks) {
            if (!isTodayOverviewTask(task)) {
                // The task's dependent rows are deleted before the task itself: its locations and
                // form through the stored references, and its evidences and form items through its
                // resource URI.
                Location location = task.location;
                if (location != null) {
                    location.delete();
                }
                Location startLocation = task.startLocation;
                if (startLocation != null) {
                    startLocation.delete();
                }
                Form form = task.form;
                if (form != null) {
                    form.delete();
                }

                Iterator<Evidence> taskEvidences = Evidence.getEvidenceByTask(task.getResourceUri());
                while (taskEvidences.hasNext()) {
                    taskEvidences.next().delete();
                }

                Iterator<Item> taskItems = Item.getItemsByTask(task.getResourceUri());
                while (taskItems.hasNext()) {
                    taskItems.next().delete();
                }

                task.delete();
            }
        }
    }

    /**
     * Loads the task by server id, sets the new status code and saves it. The task must already be
     * stored.
     */
    public static void updateTaskStatus(int taskID, int taskStatus) {
        Task task = getTaskByID(taskID);
        assert task != null;
        task.setCurrentStatus(taskStatus);
        task.save();
    }

    public static void updateIsSeen(int taskID, boolean isSeen) {
        Task task = getTaskByID(taskID);
        assert task != null;
        task.setSeen(isSeen);
        task.save();
    }

    /**
     * Records how a task ended: status, success flag, end time and description. A failed pickup or
     * delivery also closes its open partner task.
     */
    public static void updateTaskStatusCompleted(int taskID, int taskStatus, boolean completedSuccessfully,
                                                 long completedDatetime, String taskDescription, boolean isAutoClosed) {
        Task task = getTaskByID(taskID);
        assert task != null;
        // User metrics are updated with the on-schedule flag as it was before closing, before any
        // field of the task changes.
        Metrics.updateUserMetricsOnCloseTasks(task.isOnSchedule());
        task.setCurrentStatus(taskStatus);
        task.setSuccessfullyCompleted(completedSuccessfully);
        task.setEndDatetime(completedDatetime);
        // A task closed without ever being started gets its completion time as its start, so both
        // times are set on every completed task.
        if (task.getStartDatetime() == 0){
            task.setStartDatetime(completedDatetime);
        }
        task.setCurrentStatusDescription(taskDescription);
        task.save();

        // Cascade on failure. A failed delivery, unless closed automatically, closes the open
        // pickup whose required_atomic_task matches. A failed pickup closes the open delivery
        // whose linked_pickup_id matches. Each partner is closed as CLOSED and unsuccessful, with
        // the same time and description.
        if (!completedSuccessfully) {
            if (task.isDelivery() && !isAutoClosed) {
                Task pickupTask = getTaskByRequiredAtomicTask(task.getRequiredAtomicTask());
                if (pickupTask != null) {
                    // The recursive call passes isAutoClosed as false, and the partner is saved as
                    // CLOSED before its own lookup runs. Both lookups skip closed tasks.
                    updateTaskStatusCompleted(pickupTask.getServerId(), Task.CLOSED,
                            false, completedDatetime, taskDescription, false);
                }
            } else if (task.isPickup()) {
                Task deliveryTask = getTaskByLinkedPickup(task.getLinkedPickupId());
                if (deliveryTask != null) {
                    updateTaskStatusCompleted(deliveryTask.getServerId(), Task.CLOSED,
                            false, completedDatetime, taskDescription, false);
                }
            }
        }
    }

    public static void updateTaskArrivalDatetime(int taskID, long datetime) {
        Task task = getTaskByID(taskID);
        assert task != null;
        task.setArrivalDatetime(datetime);
        task.save();
    }

    /**
     * Shifts today's remaining estimates by how early or late the driver arrived compared with
     * this task's expected end. Nothing changes when the task is missing, has no expected end, or
     * its expected end is not on today's date.
     */
    public static void updateTaskEstimates(int taskID, long actualArrivalTime) {
        Task task = getTaskByID(taskID);
        if (task == null || task.getExpectedEndDatetime() == 0) {
            return;
        }
        if (!(Utils.getYYYY_MM_DD(new Date(task.getExpectedEndDatetime() * 1000)).equals(Utils.getYYYY_MM_DD(new Date())))) {
            return;
        }

        // Positive when arriving late. For example, expected end 1000 and actual arrival 1300 give
        // delay 300, so a later task estimated at 2000 to 2600 moves to 2300 to 2900. An early
        // arrival gives a negative delay and moves estimates earlier.
        long delay = actualArrivalTime - task.getExpectedEndDatetime();

        WorkPlanDay workPlanDay = WorkPlanDay.getWorkPlanDay
                (Utils.getYYYY_MM_DD(new Date(task.getExpectedEndDatetime() * 1000)));

        // The work plan is stored as a JSON list of WorkPlanTask. Parsing it with a Gson that
        // reads only @Expose fields matches how these models are annotated.
        GsonBuilder gsonbuilder = new GsonBuilder();
        gsonbuilder.excludeFieldsWithoutExposeAnnotation();
        Gson gson = gsonbuilder.create();

        if (workPlanDay != null) {
            List<WorkPlanTask> workplanTasks = gson.fromJson
                    (workPlanDay.getWorkPlan(), new TypeToken<List<WorkPlanTask>>() {}.getType());
            for (WorkPlanTask workplanTask : workplanTasks) {
                if (workplanTask.getTask() != null) {
                    Task estimatedTask = getTaskByID(workplanTask.getTask().getServerId());
                    // Only stored tasks that are not closed and already have an expected arrival
                    // are shifted. Tasks without an estimate keep zero and so still sort as
                    // unestimated.
                    if (estimatedTask != null && estimatedTask.getCurrentStatus() != Task.CLOSED) {
                        if (estimatedTask.expectedArrivalDatetime != 0) {
                            estimatedTask.expectedArrivalDatetime = estimatedTask.expectedArrivalDatetime + delay;
                            estimatedTask.expectedEndDatetime = estimatedTask.expectedEndDatetime + delay;
                            estimatedTask.save();
                        }
                    }
                }
            }
        }
    }

    /**
     * Suspends whatever task is in progress: the local row is set to SUSPENDED and saved before
     * the status is posted. If there is no task in progress, nothing happens.
     */
    public static void suspendCurrentTaskInProgress(final Context context, Coordinates coordinates) {
        Task task = getCurrentTaskInProgress();
        if (task != null) {
            final TaskStatus taskStatus = new TaskStatus(task.getResourceUri(), "",
                    Task.SUSPENDED, coordinates);
            task.setCurrentStatus(Task.SUSPENDED);
            task.save();
            APIService.getInstance(context).postTaskStatus(taskStatus, new Callback<TaskStatus>() {
                @Override
                public void success(TaskStatus taskStatus, Response response) {
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    // On failure the status is queued as a TaskStatusRequest row for a later
                    // upload. While that row exists, saveTask keeps the local copy instead of
                    // taking the server's version.
                    TaskStatusRequest taskStatusRequest = new TaskStatusRequest(taskStatus);
                    taskStatusRequest.save();
                }
            });
        }
    }

    /**
     * Stores each incoming task through saveTask and returns what saveTask returns. That can be
     * the already stored task rather than the incoming one. With no current user, nothing is
     * stored and the list is empty.
     */
    public static List<Task> saveTasks(Iterator<Task> tasks, AppCompatActivity activity) {
        List<Task> taskList = new ArrayList<>();
        if (User.getCurrentUser() != null) {
            String organization = User.getCurrentUser().getOrganization();
            while (tasks.hasNext()) {
                Task task = tasks.next();
                task = saveTask(task, activity, organization);
                taskList.add(task);
            }
        }
        return taskList;
    }

    /**
     * Replaces the stored copy of a task, matched by resource URI, with the incoming one. It
     * returns the stored copy without changes when a status or update request for that task is
     * still pending. The incoming task must have a user, a type and a non-null evidence list,
     * because all three are dereferenced.
     */
    public static Task saveTask(Task task, Context context, String organization) {
        Task existingTask = getTaskByResourceUri(task.resourceUri);
        if (existingTask != null) {
            //We do not update task yet if the user has done something and the
            //change request has not been sent to the server or if we have created a new task status yet
            TaskStatusRequest taskStatusRequest =
                    Select.
                            from(TaskStatusRequest.class).
                            where(Condition.prop("organization").eq(organization)).and(Condition.prop("task").eq(task.resourceUri))
                            .first();
            if (taskStatusRequest != null) {
                // A pending status request means the device has local changes the server has not
                // seen, so the upload of offline data is started before the stale server copy is
                // discarded.
                ConnectionChangeReceiver.uploadOfflineInfo(context);
                return existingTask;
            } else {
                UpdateTaskRequest updateTaskRequest =
                        Select.
                                from(UpdateTaskRequest.class).
                                where(Condition.prop("task_id").eq(existingTask.getServerId()))
                                .first();
                if (updateTaskRequest != null) {
                    return existingTask;
                }
            }
            // The old task's locations, form and form items are deleted before the new ones are
            // saved, so each task keeps just one set of these. Evidences are not deleted here;
            // syncTaskEvidences decides which of them to keep.
            Location location = existingTask.location;
            if (location != null) {
                location.delete();
            }
            Location startLocation = existingTask.startLocation;
            if (startLocation != null) {
                startLocation.delete();
            }
            Form form = existingTask.form;
            if (form != null) {
                form.delete();
            }
            List<Item> items = Select.from(Item.class).where
                    (Condition.prop("task_resource_uri").eq(existingTask.getResourceUri())).list();
            for (Item item : items) {
                item.delete();
            }
            // isSeen is local state, so it is copied from the old row; otherwise every poll would
            // mark the task unseen again.
            task.setSeen(existingTask.isSeen);
            existingTask.delete();
        }

        // Evidence syncing and downloads start before the new row is saved. They work only through
        // the resource URI, so they do not need the task row.
        createTaskEvidences(task, context);

        Location location = task.location;
        if (location != null) {
            // Related records are saved before the task row so the task can refer to stored
            // records. The flat copies locationName, userId and typeName are filled here for
            // searching and filtering.
            location.save();
            task.setLocationName(location.getName());
        }
        Location startLocation = task.startLocation;
        if (startLocation != null) {
            startLocation.save();
        }
        task.setUserId(task.user.getServerId());
        task.setTypeName(task.type.getName());
        Form form = task.form;
        if (form != null) {
            // Form items are tagged with the task's resource URI and saved before the form itself.
            createTaskForm(task);
            form.save();
        }
        // linkedPickup has no column, so only its server id is kept, in linkedPickupId.
        if (task.getLinkedPickup() != null){
            task.setLinkedPickupId(task.getLinkedPickup().getServerId());
        }
        // The team arrives inside the task and is stored as TaskUser rows of the task.
        if (task.users != null) {
            TaskUser.saveTaskUsers(task.resourceUri, task.users);
        }
        task.save();

        return task;
    }

    /**
     * Removes evidences the server no longer lists, then fetches listed ones that are missing
     * locally. Photo and signature evidences (types "0" and "1") are also fetched again when they
     * have no local file path.
     */
    private static void createTaskEvidences(Task task, Context context) {
        syncTaskEvidences(task);
        Iterator<String> evidenceUrisIterator = task.getEvidences().iterator();
        String taskResourceUri = task.resourceUri;
        List<Evidence> offlineEvidences = task.getTaskOfflineEvidences();
        //To not to reset local paths information on every poll we first see if there are local evidences yet
        if (offlineEvidences.size() == 0) {
            // A URI is fetched when no stored evidence has it. A photo or signature is also
            // fetched when its local path is null or empty, for example after an earlier download
            // that failed.
            while (evidenceUrisIterator.hasNext()) {
                String evidenceUri = evidenceUrisIterator.next();
                Evidence evidence = Evidence.getEvidenceByResourceURI(evidenceUri);
                if (evidence == null) {
                    getEvidence(context, evidenceUri, taskResourceUri);
                } else {
                    if ((evidence.getType().equals("0") || evidence.getType().equals("1")) &&
                            (evidence.getLocalPath() == null || evidence.getLocalPath().length() == 0)) {
                        getEvidence(context, evidenceUri, taskResourceUri);
                    }
                }
            }
        }
    }

    /**
     * Fetches one evidence record by the path part of its URI. On success it stores the record and
     * starts a background image download for photo and signature types. A failure stores nothing,
     * so the next createTaskEvidences call tries again.
     */
    private static void getEvidence(final Context context, String evidenceUri, final String taskResourceUri) {
        String path = Utils.getPathFromURL(evidenceUri);
        APIService.getInstance(context).getEvidence(path, new Callback<Evidence>() {
            @Override
            public void success(Evidence evidence, Response response) {
                // The evidence is tied to the task by its resource URI and saved at once, before
                // the download starts. The download saves it again later with the local path.
                evidence.setTask(taskResourceUri);
                evidence.save();
                if (evidence.getType().equals("0") || evidence.getType().equals("1")) {
                    RetrieveEvidence downloadEvidence = new RetrieveEvidence();
                    downloadEvidence.execute(evidence, context);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
            }
        });
    }

    /**
     * Links each form item to the task through its resource URI. saveTask and clearOldTasksInfo
     * use that link to delete the items later.
     */
    private static void createTaskForm(Task task) {
        Iterator<Item> formItemsIterator = task.getForm().getItems().iterator();
        String taskResourceUri = task.resourceUri;
        while (formItemsIterator.hasNext()) {
            Item item = formItemsIterator.next();
            item.setTaskResourceUri(taskResourceUri);
            item.save();
        }
    }

    /**
     * Deletes stored evidences that the server no longer lists. Evidences without a resource URI
     * are kept.
     */
    private static void syncTaskEvidences(Task task) {
        List<Evidence> existingEvidences = task.getTaskEvidences();
        List<String> evidences = task.getEvidences();
        // Offline evidences (no resource URI yet) stay until they are uploaded.
        if (evidences.size() == 0) {
            for (Evidence evidence : existingEvidences) {
                if (evidence.getResourceUri() != null) {
                    evidence.delete();
                }
            }
        } else if (existingEvidences.size() != evidences.size()) {
            if (existingEvidences.size() > evidences.size()) {
                for (Evidence evidence : existingEvidences) {
                    if (evidence.getResourceUri() != null && !evidences.contains(evidence.getResourceUri())) {
                        evidence.delete();
                    }
                }
            }
        }
    }

    /**
     * JPEG has no alpha channel, so the bitmap is drawn over white on a new ARGB canvas.
     * Transparent pixels, as in a signature, then come out white instead of black. The output
     * quality is 80.
     */
    private static void saveBitmapToJPG(Bitmap bitmap, File photo) throws IOException {
        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0F, 0F, null);
        Log.i("File", photo.getAbsolutePath());
        OutputStream stream = new FileOutputStream(photo);
        newBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        stream.close();
    }

    /**
     * Writes the image as a JPEG in the app's external Pictures folder and returns its absolute
     * path. The name is "JPEG_" plus a timestamp, and createTempFile adds a unique suffix so two
     * images saved in the same second do not collide. Returns "" on IOException.
     */
    private static String storeImage(Bitmap image, String evidenceServerId, Context context) {
        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            String imageFileName = "JPEG_" + timeStamp + "_";
            File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            File photo = File.createTempFile(imageFileName, ".jpg", storageDir);
            saveBitmapToJPG(image, photo);
            return photo.getAbsolutePath();
        } catch (IOException e) {
            Log.e("Error: ", e.getLocalizedMessage());
        }
        return "";
    }

    /**
     * Recomputes the remaining-evidence counter for one evidence type after an evidence was
     * deleted. Types "0" to "4" are photo, signature, barcode, QR code and tag, matching the
     * getTask*Evidences queries. Any other type changes no counter, but the task is still saved.
     */
    public static void updateDeletedEvidence(int taskID, String evidenceType) {
        Task task = getTaskByID(taskID);
        // index ends as the number of stored evidences of this type minus one, or -1 when there
        // are none.
        int index = -1;

        assert task != null;
        List<Evidence> evidences = Select.from(Evidence.class).where(Condition.prop("type").
                eq(evidenceType)).and(Condition.prop("task").eq(task.getResourceUri())).list();
        for (Evidence evidence : evidences) {
            index++;
        }
        switch (evidenceType) {
            case "0":
                // If evidences are already missing, the count goes up by one. Otherwise the count
                // becomes required minus index when that is positive. For example, 3 required
                // photos, 0 left and 2 still stored give index 1, so left becomes 2.
                if (task.getLeftPhotosEvidences() > 0) {
                    task.setLeftPhotosEvidences(task.getLeftPhotosEvidences() + 1);
                    break;
                }
                if ((task.getHasPhotosEvidences() - index) > 0) {
                    task.setLeftPhotosEvidences(task.getHasPhotosEvidences() - index);
                }
                break;
            case "1":
                if (task.getLeftSignatureEvidences() > 0) {
                    task.setLeftSignatureEvidences(task.getLeftSignatureEvidences() + 1);
                    break;
                }
                if ((task.getHasSignatureEvidences() - index) > 0) {
                    task.setLeftSignatureEvidences(task.getHasSignatureEvidences() - index);
                }
                break;
            case "2":
                if (task.getLeftBarcodeEvidences() > 0) {
                    task.setLeftBarcodeEvidences(task.getLeftBarcodeEvidences() + 1);
                    break;
                }
                if ((task.getHasBarcodeEvidences() - index) > 0) {
                    task.setLeftBarcodeEvidences(task.getHasBarcodeEvidences() - index);
                }
                break;
            case "3":
                if (task.getLeftQRCodeEvidences() > 0) {
                    task.setLeftQRCodeEvidences(task.getLeftQRCodeEvidences() + 1);
                    break;
                }
                if ((task.getHasQRCodeEvidences() - index) > 0) {
                    task.setLeftQRCodeEvidences(task.getHasQRCodeEvidences() - index);
                }
                break;
            case "4":
                if (task.getLeftTagEvidences() > 0) {
                    task.setLeftTagEvidences(task.getLeftTagEvidences() + 1);
                    break;
                }
                if ((task.getHasTagEvidences() - index) > 0) {
                    task.setLeftTagEvidences(task.getHasTagEvidences() - index);
                }
                break;
            default:
                break;
        }
        task.save();
    }

    /**
     * Returns the current user's open tasks flagged off schedule, after updateAllTasksOnSchedule
     * has refreshed the flags. They are ordered by scheduled end, with urgent ones (classification
     * 1) first when the ends are equal. A parse error gives an empty list.
     */
    public static List<Task> getTodayOffScheduleTasks(final Context context) {
        updateAllTasksOnSchedule(context);

        List<Task> offScheduleTasks = new ArrayList<>();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            String todayDate = simpleDateFormat.format(new Date());
            Date todayDateTime = simpleDateFormat.parse(todayDate);
            long todayMinDateTime = todayDateTime.getTime() / 1000;
            long todayMaxDateTime = todayMinDateTime + 86400 - 1;

            // With previous tasks included, the range is everything scheduled to start by 23:59:59
            // today, UTC. Otherwise only tasks scheduled to start after today's UTC midnight,
            // strictly, are listed.
            if (Organization.getCurrentOrganization().isIncludePreviousTasks()) {
                int userId = User.getCurrentUser().getServerId();
                offScheduleTasks = findWithQuery(Task.class,"Select * from Task where scheduled_start_datetime <= " + todayMaxDateTime + " AND current_status > 0 AND on_schedule = 0 AND user_id = " + userId + " ORDER BY scheduled_end_datetime ASC , classification DESC");
            } else {
                int userId = User.getCurrentUser().getServerId();
                offScheduleTasks = findWithQuery(Task.class,"Select * from Task where scheduled_start_datetime > " + todayMinDateTime + " AND current_status > 0 AND on_schedule = 0 AND user_id = " + userId + " ORDER BY scheduled_end_datetime ASC , classification DESC");
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return offScheduleTasks;
    }

    /**
     * Builds today's open tasks for the current user in three parts. First come today's tasks with
     * an arrival estimate, by expected arrival and then task set order. Next, if the organization
     * allows it, open tasks scheduled before today. Last come today's tasks with no estimate.
     * Returns null if the date parse fails.
     */
    public static List<Task> getTodayRemainingTasks(final Context context) {
        updateAllTasksOnSchedule(context);

        List<Task> remainingTasks = null;

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            String todayDate = simpleDateFormat.format(new Date());
            Date todayDateTime = simpleDateFormat.parse(todayDate);
            long todayMinDateTime = todayDateTime.getTime() / 1000;
            long todayMaxDateTime = todayMinDateTime + 86400 - 1;
            int userId = User.getCurrentUser().getServerId();
            remainingTasks = findWithQuery(Task.class,"Select * from Task where scheduled_start_datetime >= " + todayMinDateTime + " AND scheduled_start_datetime <= " + todayMaxDateTime + " AND current_status > 0 AND user_id = " + userId + " AND expected_arrival_datetime > 0 ORDER BY expected_arrival_datetime ASC , task_set_id ASC , task_set_index ASC , scheduled_end_datetime ASC");
            if (Organization.getCurrentOrganization().isIncludePreviousTasks()) {
                int previousTasksUserId = User.getCurrentUser().getServerId();
                remainingTasks.addAll(findWithQuery(Task.class,"Select * from Task where scheduled_start_datetime < " + todayMinDateTime + " AND current_status > 0 AND user_id = " + previousTasksUserId + " ORDER BY expected_arrival_datetime ASC , task_set_id ASC , task_set_index ASC , scheduled_start_datetime ASC , classification DESC"));
            }
            int noEstimateTasksUserId = User.getCurrentUser().getServerId();
            remainingTasks.addAll(findWithQuery(Task.class,"Select * from Task where scheduled_start_datetime >= " + todayMinDateTime + " AND scheduled_start_datetime <= " + todayMaxDateTime + " AND current_status > 0 AND user_id = " + noEstimateTasksUserId + " AND expected_arrival_datetime = 0 ORDER BY expected_arrival_datetime ASC , task_set_id ASC , task_set_index ASC , scheduled_end_datetime ASC"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return remainingTasks;
    }

    /**
     * Returns the current user's tasks whose end_datetime is at or after today's UTC midnight,
     * earliest first, whatever their status. Returns null if the date parse fails.
     */
    public static List<Task> getTodayCompletedTasks(final Context context) {
        updateAllTasksOnSchedule(context);

        List<Task> completedTasks = null;

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            String todayDate = simpleDateFormat.format(new Date());
            Date todayDateTime = simpleDateFormat.parse(todayDate);
            long todayMinDateTime = todayDateTime.getTime() / 1000;

            int userId = User.getCurrentUser().getServerId();
            completedTasks = findWithQuery(Task.class,"Select * from Task where end_datetime >= " + todayMinDateTime + " AND user_id = "+userId+" ORDER BY end_datetime ASC");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return completedTasks;
    }

    /**
     * Builds and runs the filtered task list for the task screens from params. The keys "search"
     * and "ordering" must be present, and "ordering" must hold at least two comma-separated
     * fields. A leading "-" on a field means descending. The main query uses the userId argument,
     * while the extra lists added at the end use the current user.
     */
    public static List<Task> getTasks(Map<String, String> params, long userId, final Context context) {
        try {
            // Old data is removed and schedule flags are refreshed before querying, so the results
            // reflect both.
            clearOldTasksInfo();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        updateAllTasksOnSchedule(context);

        List<Task> taskList = null;

        //Get the user tasks
        String query = "WHERE user_id = " + userId + " ";

        //Search particular task info
        if (params.get("search").length() > 0) {
            // Quotes are doubled so the search text stays inside the SQL string literal
            String search = params.get("search").replace("'", "''");

            query += "AND (";
            query += " description like \'%" + search + "%\'";
            query += " OR location_name like \'%" + search + "%\'";
            query += " OR type_name like \'%" + search + "%\'";
            query += " OR server_id like \'%" + search + "%\'";
            query += " OR object_id like \'%" + search + "%\')";

            // A search writes "today" into the caller's map. Because "today" is then non-null, the
            // date filter below uses today's window, and the last block still adds earlier open
            // tasks.
            params.put("today","False");
        }

        //Filter by classification
        if (params.get("classification") != null && params.get("classification").length() > 0) {
            // Accepts a comma-separated list of integers such as "1,2", which buildQuery turns
            // into an IN clause.
            query = buildQuery(query, "classification", params.get("classification"));
        }

        //Filter by current status
        if (params.get("current_status") != null && params.get("current_status").length() > 0) {
            query = buildQuery(query, "current_status", params.get("current_status"));
        }

        //Filter by on_schedule status
        if (params.get("on_schedule") != null) {
            // Any value under "on_schedule" selects only off-schedule tasks; the value itself is
            // never read.
            query = buildQuery(query, "on_schedule", "0");
        }

        //Filter minimum scheduled start datetime first take the day and then
        //check for the datetime+24h-1second so we get a whole day window
        if (params.get("today") == null && params.get("only_today") == null) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                // Without "today" or "only_today", the window is the whole UTC day named by
                // "min_scheduled_start_datetime" in yyyy-MM-dd format. If that value does not
                // parse, no date filter is added.
                Date startQueried = simpleDateFormat.parse(params.get("min_scheduled_start_datetime"));
                long minScheduledDateTime = startQueried.getTime() / 1000;
                long maxScheduledDateTime = minScheduledDateTime + 86400 - 1;
                // query always starts with the user filter, so it is never empty and " AND" is
                // always the branch taken here.
                query += query.length() > 0 ?  " AND" : " WHERE";
                query += " scheduled_start_datetime >= " + minScheduledDateTime + " AND scheduled_start_datetime <= " + maxScheduledDateTime;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            SimpleDateFormat todaySimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            todaySimpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                String todayDate = todaySimpleDateFormat.format(new Date());
                Date todayDateTime = todaySimpleDateFormat.parse(todayDate);
                long minScheduledDateTime = todayDateTime.getTime() / 1000;
                long maxScheduledDateTime = minScheduledDateTime + 86400 - 1;
                query += query.length() > 0 ?  " AND" : " WHERE";
                query += " scheduled_start_datetime >= " + minScheduledDateTime + " AND scheduled_start_datetime <= " + maxScheduledDateTime;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        //Tasks should be sorted by the selected fields
        String[] fields = params.get("ordering").split(",");

        // Two sort keys are built from the first two fields. For example,
        // "-classification,scheduled_end_datetime" gives " ORDER BY classification DESC ,
        // scheduled_end_datetime ASC". A third field is ignored, and fewer than two throws
        // ArrayIndexOutOfBoundsException.
        String orderQuery = !fields[0].contains("-") ? " ORDER BY "+orderColumn(fields[0])+" ASC" : " ORDER BY "+orderColumn(fields[0].substring(1))+" DESC";
        orderQuery += !fields[1].contains("-") ? " , "+orderColumn(fields[1])+" ASC" : " , "+orderColumn(fields[1].substring(1))+" DESC";

        taskList = findWithQuery(Task.class,"Select * from Task " + query + orderQuery);

        //Tasks from previous days that are still open or ended today go before the rest of the filtered tasks list
        if (params.get("today") != null && params.get("today").equals("True")) {
            SimpleDateFormat overviewSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            overviewSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                String todayDate = overviewSimpleDateFormat.format(new Date());
                Date todayDateTime = overviewSimpleDateFormat.parse(todayDate);
                long minScheduledDateTime = todayDateTime.getTime() / 1000;
                long maxScheduledDateTime = minScheduledDateTime + 86400 - 1;
                List<Task> remainingTasks;
                // With no status filter, the earlier tasks are matched on a status other than
                // CLOSED; otherwise on the exact status requested. Both use the same ordering as
                // the main query without its ORDER BY keyword.
                if (params.get("current_status") == null) {
                    remainingTasks = Select.from(Task.class)
                            .where(Condition.prop("user_id").eq(User.getCurrentUser().getServerId()))
                            .and(Condition.prop("scheduled_start_datetime").lt(minScheduledDateTime))
                            .and(Condition.prop("current_status").notEq("0"))
                            .whereOr(Condition.prop("end_datetime").gt(minScheduledDateTime))
                            .and(Condition.prop("end_datetime").lt(maxScheduledDateTime))
                            .and(Condition.prop("scheduled_start_datetime").lt(minScheduledDateTime))
                            .orderBy(orderQuery.replace("ORDER BY","")).list();
                } else {
                    remainingTasks = Select.from(Task.class)
                            .where(Condition.prop("user_id").eq(User.getCurrentUser().getServerId()))
                            .and(Condition.prop("scheduled_start_datetime").lt(minScheduledDateTime))
                            .and(Condition.prop("current_status").eq(params.get("current_status")))
                            .whereOr(Condition.prop("end_datetime").gt(minScheduledDateTime))
                            .and(Condition.prop("end_datetime").lt(maxScheduledDateTime))
                            .and(Condition.prop("scheduled_start_datetime").lt(minScheduledDateTime))
                            .orderBy(orderQuery.replace("ORDER BY","")).list();
                }
                // Inserting at index 0 puts these earlier tasks ahead of the tasks from the day
                // window.
                taskList.addAll(0, remainingTasks);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // For any "today" value, including the "False" set by a search, the current user's open
        // tasks scheduled before today's UTC midnight are appended after the rest.
        if (params.get("today") != null) {
            SimpleDateFormat overviewSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            overviewSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date todayDateTime = null;
            try {
                String todayDate = overviewSimpleDateFormat.format(new Date());
                todayDateTime = overviewSimpleDateFormat.parse(todayDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            assert todayDateTime != null;
            long minScheduledDateTime = todayDateTime.getTime() / 1000;
            int currentUserId = User.getCurrentUser().getServerId();
            taskList.addAll(findWithQuery(Task.class,"Select * from Task where scheduled_start_datetime < " + minScheduledDateTime + " AND current_status > 0 AND user_id = " + currentUserId + " ORDER BY expected_arrival_datetime ASC , task_set_id ASC , task_set_index ASC , scheduled_start_datetime ASC , classification DESC"));
        }

        return taskList;
    }

    /**
     * Adds one condition to a WHERE clause that is being built, starting it with " WHERE" when the
     * query is empty and " AND" otherwise. classification and current_status take a list, for
     * example "1,2" gives " current_status IN(1,2)". Any other field gets "field= value" with the
     * value as given.
     */
    private static String buildQuery(String query, String field, String value) {
        String q = query;
        q += q.length() > 0 ? " AND" : " WHERE";
        if (field.equals("classification") || field.equals("current_status")) {
            //For fields with multiple values '1,2'
            q += " " + field + " IN(" + integerList(value) + ")";
        } else {
            q += " " + field + "= " + value;
        }
        return q;
    }

    /**
     * Rebuilds a comma-separated list from parsed integers, so " 1, 2" becomes "1,2". A part that
     * is empty or not a number, as in "1,,2" or "a", throws NumberFormatException.
     */
    private static String integerList(String value) {
        StringBuilder list = new StringBuilder();
        for (String part : value.split(",")) {
            if (list.length() > 0) {
                list.append(",");
            }
            list.append(Integer.parseInt(part.trim()));
        }
        return list.toString();
    }

    /**
     * Accepts only a bare identifier made of letters, digits and underscores that does not start
     * with a digit. For example, "scheduled_end_datetime" passes, while "classification desc" or
     * "a;b" throws IllegalArgumentException. getTasks removes a leading "-" before calling this.
     */
    private static String orderColumn(String column) {
        if (!column.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new IllegalArgumentException("Invalid ordering field: " + column);
        }
        return column;
    }

    /**
     * Returns the first stored task with this server id, or null when there is none.
     */
    public static Task getTaskByID(int taskID) {
        List<Task> tasks = Select.from(Task.class).where(
                Condition.prop("server_id").eq(taskID)).list();
        if (tasks.size() > 0) {
            return tasks.get(0);
        }
        return null;
    }

    /**
     * Finds the open delivery task whose linked_pickup_id matches, for the failed-pickup cascade.
     * Returns null when none matches.
     */
    private static Task getTaskByLinkedPickup(int linkedPickupId) {
        return Select.
                from(Task.class).
                where(Condition.prop("linked_pickup_id").eq(linkedPickupId)).
                where(Condition.prop("role").eq(Task.TASK_ROLE_DELIVERY)).
                where(Condition.prop("current_status").notEq(Task.CLOSED)).
                first();
    }

    /**
     * Finds the open pickup task whose required_atomic_task matches, for the failed-delivery
     * cascade. Returns null when none matches.
     */
    private static Task getTaskByRequiredAtomicTask(int requiredAtomicTaskId) {
        return Select.
                from(Task.class).
                where(Condition.prop("required_atomic_task").eq(requiredAtomicTaskId)).
                where(Condition.prop("role").eq(Task.TASK_ROLE_PICKUP)).
                where(Condition.prop("current_status").notEq(Task.CLOSED)).
                first();
    }

    public static Task getTaskByResourceUri(String resourceUri) {
        return Select.
                from(Task.class).
                where(
                        Condition.prop("resource_uri").eq(resourceUri)
                ).
                first();
    }

    /**
     * Returns the first stored task whose status is IN_PROGRESS, or null. Statuses are not
     * filtered by user here.
     */
    public static Task getCurrentTaskInProgress() {
        List<Task> tasks = Select.from(Task.class).where(Condition.prop("current_status").eq(Task.IN_PROGRESS)).list();
        if (tasks.size() > 0) {
            return tasks.get(0);
        }
        return null;
    }

    /**
     * Evidences of this task that have no server resource URI, meaning they were captured locally
     * and not uploaded yet. While any exist, createTaskEvidences downloads nothing.
     */
    private List<Evidence> getTaskOfflineEvidences() {
        return Select.from(Evidence.class).where(
                Condition.prop("task").eq(this.resourceUri)).and(Condition.prop("resource_uri").isNull()).list();
    }

    /**
     * Every stored evidence of this task, server-backed and offline alike, matched by the task's
     * resource URI.
     */
    public List<Evidence> getTaskEvidences() {
        return Select.from(Evidence.class).where(Condition.prop("task").eq(this.resourceUri)).list();
    }

    public List<Evidence> getTaskPhotoEvidences() {
        return Select.from(Evidence.class).where
                (Condition.prop("task").eq(this.resourceUri)).and(Condition.prop("type").eq("0")).list();
    }

    public List<Evidence> getTaskSignatureEvidences() {
        return Select.from(Evidence.class).where
                (Condition.prop("task").eq(this.resourceUri)).and(Condition.prop("type").eq("1")).list();
    }

    public List<Evidence> getTaskBarcodeEvidences() {
        return Select.from(Evidence.class).where
                (Condition.prop("task").eq(this.resourceUri)).and(Condition.prop("type").eq("2")).list();
    }

    public List<Evidence> getTaskQRCodeEvidences() {
        return Select.from(Evidence.class).where
                (Condition.prop("task").eq(this.resourceUri)).and(Condition.prop("type").eq("3")).list();
    }

    public List<Evidence> getTaskTagEvidences() {
        return Select.from(Evidence.class).where
                (Condition.prop("task").eq(this.resourceUri)).and(Condition.prop("type").eq("4")).list();
    }

    public void setStartDatetime(long startDatetime) {
        this.startDatetime = startDatetime;
    }

    /**
     * Runs one query per evidence type and compares the stored count with the required count. A
     * requirement of 0 is always met, so a task requiring nothing returns true.
     */
    public boolean hasAllEvidences() {
        return getTaskPhotoEvidences().size() >= hasPhotosEvidences && getTaskSignatureEvidences().size()
                >= hasSignatureEvidences && getTaskBarcodeEvidences().size() >= hasBarcodeEvidences && getTaskQRCodeEvidences().size() >= hasQRCodeEvidences
                && getTaskTagEvidences().size() >= hasTagEvidences;
    }

    /**
     * The decrement methods stop at zero and only change the field; the caller must save the task.
     */
    public void decrementLeftPhotosEvidences() {
        if (leftPhotosEvidences <= 0) {
            return;
        }
        this.leftPhotosEvidences -= 1;
    }

    public void decrementLeftSignatureEvidences() {
        if (leftSignatureEvidences <= 0) {
            return;
        }
        this.leftSignatureEvidences -= 1;
    }

    public void decrementLeftBarcodeEvidences() {
        if (leftBarcodeEvidences <= 0) {
            return;
        }
        this.leftBarcodeEvidences -= 1;
    }

    public void decrementLeftQRCodeEvidences() {
        if (leftQRCodeEvidences <= 0) {
            return;
        }
        this.leftQRCodeEvidences -= 1;
    }

    public void decrementLeftTagEvidences() {
        if (leftTagEvidences <= 0) {
            return;
        }
        this.leftTagEvidences -= 1;
    }

    public int getHasPhotosEvidences() {
        return hasPhotosEvidences;
    }

    public void setHasPhotosEvidences(int hasPhotosEvidences) {
        this.hasPhotosEvidences = hasPhotosEvidences;
    }

    public long getArrivalDatetime() {
        return arrivalDatetime;
    }

    public void setArrivalDatetime(long arrivalDatetime) {
        this.arrivalDatetime = arrivalDatetime;
    }

    public long getExpectedArrivalDatetime() {
        return expectedArrivalDatetime;
    }

    public long getExpectedEndDatetime() {
        return expectedEndDatetime;
    }

    public String getObjectId() {
        return objectId;
    }

    private void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public int getCurrentStatus() {
        return currentStatus;
    }

    public void setCurrentStatus(int currentStatus) {
        this.currentStatus = currentStatus;
    }

    public String getCurrentStatusDescription() {
        return currentStatusDescription;
    }

    public void setCurrentStatusDescription(String currentStatusDescription) {
        this.currentStatusDescription = currentStatusDescription;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isOnSchedule() {
        return onSchedule;
    }

    public void setOnSchedule(boolean onSchedule) {
        this.onSchedule = onSchedule;
    }

    /**
     * Chooses between the localized on-schedule and off-schedule labels using the stored flag.
     */
    public String getOnScheduleString(Context context) {
        return onSchedule ? context.getResources().getString(R.string.on_schedule_task) : context.getResources().getString(R.string.out_of_schedule_task);
    }

    public TaskType getType() {
        return type;
    }

    public void setType(TaskType type) {
        this.type = type;
    }

    /**
     * Classification 1 means urgent, as in isUrgent. Any other value gives an empty label.
     */
    public String getClassificationString(Context context) {
        return classification == 1 ? context.getResources().getString(R.string.urgent_task) : "";
    }

    public int getClassification() {
        return classification;
    }

    public void setClassification(int classification) {
        this.classification = classification;
    }

    public boolean isUrgent() {
        return classification == 1;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public String getResourceUri() {
        return resourceUri;
    }

    private List<String> getEvidences() {
        return evidences;
    }

    public long getScheduledStartDatetime() {
        return scheduledStartDatetime;
    }

    public void setScheduledStartDatetime(long scheduledStartDatetime) {
        this.scheduledStartDatetime = scheduledStartDatetime;
    }

    public long getScheduledEndDatetime() {
        return scheduledEndDatetime;
    }

    public void setScheduledEndDatetime(long scheduledEndDatetime) {
        this.scheduledEndDatetime = scheduledEndDatetime;
    }

    public int getServerId() {
        return serverId;
    }

    public int getTaskSetId() {
        return taskSetId;
    }

    public void setTaskSetId(int taskSetId) {
        this.taskSetId = taskSetId;
    }

    public int getTaskSetIndex() {
        return taskSetIndex;
    }

    public void setTaskSetIndex(int taskSetIndex) {
        this.taskSetIndex = taskSetIndex;
    }

    public boolean isSuccessfullyCompleted() {
        return successfullyCompleted;
    }

    public void setSuccessfullyCompleted(boolean successfullyCompleted) {
        this.successfullyCompleted = successfullyCompleted;
    }

    public int getHasSignatureEvidences() {
        return hasSignatureEvidences;
    }

    public void setHasSignatureEvidences(int hasSignatureEvidences) {
        this.hasSignatureEvidences = hasSignatureEvidences;
    }

    public int getHasBarcodeEvidences() {
        return hasBarcodeEvidences;
    }

    public void setHasBarcodeEvidences(int hasBarcodeEvidences) {
        this.hasBarcodeEvidences = hasBarcodeEvidences;
    }

    public int getHasQRCodeEvidences() {
        return hasQRCodeEvidences;
    }

    public void setHasQRCodeEvidences(int hasQRCodeEvidences) {
        this.hasQRCodeEvidences = hasQRCodeEvidences;
    }

    public int getHasTagEvidences() {
        return hasTagEvidences;
    }

    public void setHasTagEvidences(int hasTagEvidences) {
        this.hasTagEvidences = hasTagEvidences;
    }

    public int getLeftPhotosEvidences() {
        return leftPhotosEvidences;
    }

    public void setLeftPhotosEvidences(int leftPhotosEvidences) {
        this.leftPhotosEvidences = leftPhotosEvidences;
    }

    public int getLeftSignatureEvidences() {
        return leftSignatureEvidences;
    }

    public void setLeftSignatureEvidences(int leftSignatureEvidences) {
        this.leftSignatureEvidences = leftSignatureEvidences;
    }

    public Integer getFormId() {
        return formId;
    }

    public void setFormId(Integer formId) {
        this.formId = formId;
    }

    public int getLeftBarcodeEvidences() {
        return leftBarcodeEvidences;
    }

    public void setLeftBarcodeEvidences(int leftBarcodeEvidences) {
        this.leftBarcodeEvidences = leftBarcodeEvidences;
    }

    public int getLeftQRCodeEvidences() {
        return leftQRCodeEvidences;
    }

    public void setLeftQRCodeEvidences(int leftQRCodeEvidences) {
        this.leftQRCodeEvidences = leftQRCodeEvidences;
    }

    public int getLeftTagEvidences() {
        return leftTagEvidences;
    }

    public void setLeftTagEvidences(int leftTagEvidences) {
        this.leftTagEvidences = leftTagEvidences;
    }

    public boolean isPickup() {
        return role == TASK_ROLE_PICKUP;
    }

    public boolean isDelivery() {
        return role == TASK_ROLE_DELIVERY;
    }

    /**
     * Returns a localized role label. A delivery shows its label followed by the delivery_of
     * string, formatted with the linked pickup's server id. Any unknown role code falls back to
     * the task type name.
     */
    public String getRole(Context context) {

        switch (this.role) {
            case (TASK_ROLE_CLASSIC):
                return context.getResources().getString(R.string.TASK_ROLE_CLASSIC);
            case (TASK_ROLE_PICKUP):
                return context.getResources().getString(R.string.TASK_ROLE_PICKUP);
            case (TASK_ROLE_DELIVERY):
                return String.format(Locale.getDefault(),
                        "%s %s",
                        context.getResources().getString(R.string.TASK_ROLE_DELIVERY),
                        context.getResources().getString(R.string.delivery_of, this.linkedPickupId)
                );
            default:
                return getTypeName();
        }
    }

    public void setRole(int role) {
        this.role = role;
    }

    public boolean isSeen() {
        return isSeen;
    }

    public void setSeen(boolean seen) {
        isSeen = seen;
    }

    public boolean isAccepted() {
        return isAccepted;
    }

    public void setAccepted(boolean accepted) {
        isAccepted = accepted;
    }

    public Location getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(Location startLocation) {
        this.startLocation = startLocation;
    }

    public long getStartDatetime() {
        return startDatetime;
    }

    public long getEndDatetime() {
        return endDatetime;
    }

    private void setEndDatetime(long endDatetime) {
        this.endDatetime = endDatetime;
    }

    private void setUserId(int userId) {
        this.userId = userId;
    }

    public Form getForm() {
        return form;
    }

    public void setForm(Form form) {
        this.form = form;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public TaskGroup getGroup() {
        return taskGroup;
    }

    public void setGroup(TaskGroup group) {
        this.taskGroup = group;
    }

    public long getServiceTime() {
        return serviceTime;
    }

    public void setServiceTime(long serviceTime) {
        this.serviceTime = serviceTime;
    }

    public LinkedPickup getLinkedPickup() {
        return linkedPickup;
    }

    public void setLinkedPickup(LinkedPickup linkedPickup) {
        this.linkedPickup = linkedPickup;
    }

    public int getLinkedPickupId() {
        return linkedPickupId;
    }

    public void setLinkedPickupId(int linkedPickupId) {
        this.linkedPickupId = linkedPickupId;
    }

    public int getRequiredAtomicTask() {
        return requiredAtomicTask;
    }

    public void setRequiredAtomicTask(int requiredAtomicTask) {
        this.requiredAtomicTask = requiredAtomicTask;
    }

    /**
     * Downloads an evidence image off the main thread. Arguments are positional, the Evidence
     * first and then the Context, matching the execute call in getEvidence.
     */
    static class RetrieveEvidence extends AsyncTask<Object, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(Object... objects) {
            try {
                Evidence evidence = (Evidence) objects[0];
                Context context = (Context) objects[1];
                // The image is read from the evidence's authorization URL and decoded with
                // BitmapFactory. decodeStream returns null for data it cannot decode.
                InputStream input = new URL(evidence.getUrlAuthorization()).openConnection().getInputStream();
                Bitmap bmp = BitmapFactory.decodeStream(input);
                input.close();
                // When decoding fails, the evidence is still saved but without a local path, so a
                // later createTaskEvidences call downloads it again. An IOException returns null
                // without saving anything.
                if (bmp != null) {
                    evidence.setLocalPath(storeImage(bmp, String.valueOf(evidence.getServerId()), context));
                }
                evidence.save();
                return bmp;
            } catch (IOException e) {
                return null;
            }
        }

        /**
         * The result is not used; the evidence row updated in doInBackground is the only output.
         */
        @Override
        protected void onPostExecute(Bitmap image) {
        }

    }
}
