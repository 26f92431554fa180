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

    /**
     * The day, as yyyy-MM-dd.
     */
    @Expose
    private String date;

    @Expose
    private String resourceUri;

    public int getServerId() {
        return serverId;
    }

    public String getDate() {
        return date;
    }

    public String getResourceUri() {
        return resourceUri;
    }
}
