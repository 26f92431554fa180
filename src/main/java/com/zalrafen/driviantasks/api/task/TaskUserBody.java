package com.zalrafen.driviantasks.api.task;

import com.google.gson.annotations.Expose;

/**
 * The body that sets a team member's presence on a task: {"was_present": "True"|"False"}.
 */
public class TaskUserBody {

    @Expose
    private String wasPresent;

    public TaskUserBody(String wasPresent) {
        this.wasPresent = wasPresent;
    }
}
