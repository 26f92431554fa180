package com.zalrafen.driviantasks.api.workplan;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The work plan of a day.
 */
public class Workplan {

    @Expose
    @SerializedName("id")
    private int serverId;

    public int getServerId() {
        return serverId;
    }
}
