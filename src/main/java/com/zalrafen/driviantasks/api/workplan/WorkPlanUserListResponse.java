package com.zalrafen.driviantasks.api.workplan;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * The users of a work plan.
 */
public class WorkPlanUserListResponse {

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
    private List<WorkPlanUser> results;

    public int getCount() {
        return count;
    }

    public String getNext() {
        return next;
    }

    public List<WorkPlanUser> getResults() {
        return results;
    }
}
