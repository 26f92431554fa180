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

    public int getServerId() {
        return serverId;
    }
}
