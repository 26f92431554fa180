package com.zalrafen.driviantasks.api.task;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;

import java.io.Serializable;

/**
 * The group a task belongs to. It comes inside the task and is not saved on its own, so a task
 * read back from the database has no group.
 */
public class TaskGroup extends SugarRecord implements Serializable {

    @Expose
    @SerializedName("id")
    private int serverId;

    @Expose
    private String name;

    /**
     * Default constructor for ORM
     */
    public TaskGroup() {
    }

    public int getServerId() {
        return serverId;
    }

    public String getName() {
        return name;
    }
}
