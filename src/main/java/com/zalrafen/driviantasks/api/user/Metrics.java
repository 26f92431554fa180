package com.zalrafen.driviantasks.api.user;

import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;

/**
 * Today's task counters of the user. The last known values are cached as a single row, so the
 * dashboard can show them offline and count closes made offline.
 */
public class Metrics extends SugarRecord {

    @Expose
    private int totalTasks;

    @Expose
    private int completedTasks;

    @Expose
    private int remainingOffScheduleTasks;

    /**
     * Default constructor for ORM
     */
    public Metrics() {
    }

    /**
     * @return Returns the cached metrics, or zeroed metrics (not stored) when none are cached
     */
    public static Metrics getMetrics() {
        Metrics metrics = first(Metrics.class);
        return metrics != null ? metrics : new Metrics();
    }

    /**
     * Replaces the cached metrics with the given ones.
     *
     * @param metrics The metrics from the server
     */
    public static void updateMetrics(Metrics metrics) {
        if (metrics == null) {
            return;
        }
        deleteAll(Metrics.class);
        metrics.setId(null);
        metrics.save();
    }

    /**
     * Counts a task closed on this device: one more completed task, and one remaining off-schedule
     * task less when the task was off schedule.
     *
     * @param onSchedule Whether the closed task was on schedule
     */
    public static void updateUserMetricsOnCloseTasks(boolean onSchedule) {
        Metrics metrics = getMetrics();
        metrics.completedTasks++;
        if (!onSchedule && metrics.remainingOffScheduleTasks > 0) {
            metrics.remainingOffScheduleTasks--;
        }
        metrics.save();
    }

    public int getTotalTasks() {
        return totalTasks;
    }

    public int getCompletedTasks() {
        return completedTasks;
    }

    public int getRemainingOffScheduleTasks() {
        return remainingOffScheduleTasks;
    }
}
