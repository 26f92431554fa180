package com.zalrafen.driviantasks.api.workplan;

import android.text.format.DateUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.zalrafen.driviantasks.api.task.Task;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The work plan of one day as last fetched, kept so the day can be shown offline. The rows are
 * stored as a JSON array of WorkPlanTask, written and read with a Gson that keeps only exposed
 * fields and uses no naming policy (Task.updateTaskEstimates reads it the same way).
 */
public class WorkPlanDay extends SugarRecord {

    private static final Type WORK_PLAN_TYPE = new TypeToken<List<WorkPlanTask>>() {
    }.getType();

    /**
     * Task statuses selected by the four operational filter flags, in order.
     */
    private static final int[] OPERATIONAL_STATUSES = {Task.CLOSED, Task.ASSIGNED, Task.IN_PROGRESS, Task.SUSPENDED};

    /**
     * Task classifications selected by the two priority filter flags, in order (0 normal, 1 urgent).
     */
    private static final int[] PRIORITY_CLASSIFICATIONS = {0, 1};

    /**
     * The day, as yyyy-MM-dd.
     */
    private String day;

    /**
     * The day's rows as a JSON array of WorkPlanTask.
     */
    private String workPlan;

    /**
     * Default constructor for ORM
     */
    public WorkPlanDay() {
    }

    private static Gson getGson() {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    }

    /**
     * @param workPlanTasks The day's rows
     * @return Returns the rows as the JSON stored in workPlan
     */
    public static String createWorkPlanString(List<WorkPlanTask> workPlanTasks) {
        return getGson().toJson(workPlanTasks, WORK_PLAN_TYPE);
    }

    /**
     * Stores the day, replacing any stored copy of the same day.
     *
     * @param workPlanDay The day to store
     */
    public static void saveWorkPlanDay(WorkPlanDay workPlanDay) {
        if (workPlanDay.getDay() != null) {
            deleteAll(WorkPlanDay.class, "day = ?", workPlanDay.getDay());
        }
        workPlanDay.save();
    }

    /**
     * @param day The day, as yyyy-MM-dd
     * @return Returns the stored day, or null when it is not stored
     */
    public static WorkPlanDay getWorkPlanDay(String day) {
        if (day == null) {
            return null;
        }
        return Select.from(WorkPlanDay.class).where(Condition.prop("day").eq(day)).first();
    }

    /**
     * Removes a task's rows from a stored day.
     *
     * @param day The day, as yyyy-MM-dd; null to look in every stored day
     * @param taskServerId The task's server id
     */
    public static void removeTaskFromWorkPlan(String day, int taskServerId) {
        List<WorkPlanDay> workPlanDays = new ArrayList<>();
        if (day == null) {
            workPlanDays.addAll(listAll(WorkPlanDay.class));
        } else {
            WorkPlanDay workPlanDay = getWorkPlanDay(day);
            if (workPlanDay != null) {
                workPlanDays.add(workPlanDay);
            }
        }
        for (WorkPlanDay workPlanDay : workPlanDays) {
            List<WorkPlanTask> workPlanTasks = workPlanDay.getWorkPlanTasks();
            boolean removed = false;
            Iterator<WorkPlanTask> iterator = workPlanTasks.iterator();
            while (iterator.hasNext()) {
                WorkPlanTask workPlanTask = iterator.next();
                if (workPlanTask.getTask() != null && workPlanTask.getTask().getServerId() == taskServerId) {
                    iterator.remove();
                    removed = true;
                }
            }
            if (removed) {
                workPlanDay.setWorkPlan(createWorkPlanString(workPlanTasks));
                workPlanDay.save();
            }
        }
    }

    /**
     * Deletes the stored days more than the given number of days before today (UTC).
     *
     * @param days How many past days to keep
     */
    public static void clearOldWorkPlanInfo(int days) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String limitDay = dateFormat.format(new Date(System.currentTimeMillis() - days * DateUtils.DAY_IN_MILLIS));
        // yyyy-MM-dd strings sort like the dates they name.
        deleteAll(WorkPlanDay.class, "day < ?", limitDay);
    }

    /**
     * @return Returns all the day's rows, in their stored order
     */
    public List<WorkPlanTask> getWorkPlanTasks() {
        if (workPlan == null) {
            return new ArrayList<>();
        }
        List<WorkPlanTask> workPlanTasks = getGson().fromJson(workPlan, WORK_PLAN_TYPE);
        return workPlanTasks != null ? workPlanTasks : new ArrayList<WorkPlanTask>();
    }

    /**
     * Returns the day's rows that pass the task filters, with the same meaning as the task list
     * query: operational flags select statuses 0, 2, 3 and 4; execution flags [off schedule, on
     * schedule] filter only when exactly one is set; priority flags select classifications 0 and
     * 1. A group with no flag set does not filter. A row's task is judged by its stored copy, which
     * holds changes made since the day was fetched. Rows without a task (pickups, breaks, stops)
     * are kept only while no filter narrows the list.
     *
     * @param operational Four flags: closed, assigned, in progress, suspended
     * @param execution Two flags: off schedule, on schedule
     * @param priority Two flags: normal, urgent
     * @return Returns the matching rows, in their stored order
     */
    public List<WorkPlanTask> getFilteredWorkPlanTasks(boolean[] operational, boolean[] execution, boolean[] priority) {
        boolean narrowed = (!allSet(operational) && !noneSet(operational))
                || exactlyOneSet(execution) || exactlyOneSet(priority);
        List<WorkPlanTask> filtered = new ArrayList<>();
        for (WorkPlanTask workPlanTask : getWorkPlanTasks()) {
            if (workPlanTask.getTask() == null) {
                if (!narrowed) {
                    filtered.add(workPlanTask);
                }
                continue;
            }
            Task task = Task.getTaskByID(workPlanTask.getTask().getServerId());
            if (task == null) {
                task = workPlanTask.getTask();
            }
            if (matches(task.getCurrentStatus(), operational, OPERATIONAL_STATUSES)
                    && matchesSchedule(task.isOnSchedule(), execution)
                    && matches(task.getClassification(), priority, PRIORITY_CLASSIFICATIONS)) {
                filtered.add(workPlanTask);
            }
        }
        return filtered;
    }

    /**
     * @return Returns true when no flag is set, or when the value is one of those the set flags
     * select
     */
    private static boolean matches(int value, boolean[] flags, int[] values) {
        if (noneSet(flags)) {
            return true;
        }
        for (int i = 0; i < flags.length && i < values.length; i++) {
            if (flags[i] && values[i] == value) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesSchedule(boolean onSchedule, boolean[] execution) {
        if (!exactlyOneSet(execution)) {
            return true;
        }
        return execution[1] == onSchedule;
    }

    private static boolean noneSet(boolean[] flags) {
        if (flags == null) {
            return true;
        }
        for (boolean flag : flags) {
            if (flag) {
                return false;
            }
        }
        return true;
    }

    private static boolean allSet(boolean[] flags) {
        if (flags == null) {
            return true;
        }
        for (boolean flag : flags) {
            if (!flag) {
                return false;
            }
        }
        return true;
    }

    private static boolean exactlyOneSet(boolean[] flags) {
        return flags != null && flags.length >= 2 && flags[0] != flags[1];
    }

    public String getDay() {
        return day;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getWorkPlan() {
        return workPlan;
    }

    public void setWorkPlan(String workPlan) {
        this.workPlan = workPlan;
    }
}
