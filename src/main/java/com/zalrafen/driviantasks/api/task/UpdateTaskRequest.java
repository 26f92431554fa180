package com.zalrafen.driviantasks.api.task;

import com.orm.SugarRecord;

import java.io.Serializable;

/**
 * A change to a task's fields that could not be PATCHed. While one exists for a task, the local
 * copy of the task is not overwritten by the server's.
 */
public class UpdateTaskRequest extends SugarRecord implements Serializable {

    /**
     * The task's server id (column task_id).
     */
    private int taskId;

    /**
     * Default constructor for ORM
     */
    public UpdateTaskRequest() {
    }
}
