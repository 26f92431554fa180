package com.zalrafen.driviantasks.api.task;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * One page of task types.
 */
public class TaskTypesListResponse {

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
    private List<TaskType> results;

    public int getCount() {
        return count;
    }

    public String getNext() {
        return next;
    }

    public List<TaskType> getResults() {
        return results;
    }
}
