package com.zalrafen.driviantasks.api.task;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;

import java.io.Serializable;

/**
 * The type of a task. It comes inside the task and is not saved on its own: the task keeps a copy
 * of its name as typeName.
 */
public class TaskType extends SugarRecord implements Serializable {

    @Expose
    @SerializedName("id")
    private int serverId;

    @Expose
    private String name;

    @Expose
    private String resourceUri;

    /**
     * Default constructor for ORM
     */
    public TaskType() {
    }

    /**
     * @return Returns the JSON keys to request in the "fields" parameter: "id,name,resource_uri"
     */
    public static String getFields() {
        return "id,name,resource_uri";
    }

    public int getServerId() {
        return serverId;
    }

    public String getName() {
        return name;
    }

    public String getResourceUri() {
        return resourceUri;
    }
}
