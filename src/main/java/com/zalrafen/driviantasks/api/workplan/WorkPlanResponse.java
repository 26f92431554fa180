package com.zalrafen.driviantasks.api.workplan;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * The work plans matching a query (one per date).
 */
public class WorkPlanResponse {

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
    private List<Workplan> results;

    public int getCount() {
        return count;
    }

    public String getNext() {
        return next;
    }

    public List<Workplan> getResults() {
        return results;
    }
}
