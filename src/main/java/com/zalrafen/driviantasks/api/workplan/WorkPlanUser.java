package com.zalrafen.driviantasks.api.workplan;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A user's part of a work plan.
 */
public class WorkPlanUser {

    @Expose
    @SerializedName("id")
    private int serverId;

    /**
     * The user's resource URI.
     */
    @Expose
    private String user;

    @Expose
    private String resourceUri;

    public int getServerId() {
        return serverId;
    }

    public String getUser() {
        return user;
    }

    public String getResourceUri() {
        return resourceUri;
    }
}
