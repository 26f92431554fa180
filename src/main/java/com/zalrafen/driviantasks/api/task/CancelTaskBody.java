package com.zalrafen.driviantasks.api.task;

import com.google.gson.annotations.Expose;

/**
 * The body that refuses a task: {"user": null} takes the task off the user. It must be sent with
 * the null-serialising Gson (APIService.getInstanceNulls), or the null would be left out.
 */
public class CancelTaskBody {

    /**
     * The resource URI of the user the task is assigned to; null to unassign it.
     */
    @Expose
    private String user;

    public CancelTaskBody(String user) {
        this.user = user;
    }

    public String getUser() {
        return user;
    }
}
