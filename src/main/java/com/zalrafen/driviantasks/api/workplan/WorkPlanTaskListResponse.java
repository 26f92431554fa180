package com.zalrafen.driviantasks.api.workplan;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * A work plan user's timeline rows, in order.
 */
public class WorkPlanTaskListResponse {

    @Expose
    private int count;

    /**
     * Full URL of the next page, or null on the last page.
     */
    @Expose
    private String next;

    @Expose
    private String previous;

    @Expose
    private List<WorkPlanTask> results;

    public int getCount() {
        return count;
    }

    public String getNext() {
        return next;
    }

    public List<WorkPlanTask> getResults() {
        return results;
    }
}
