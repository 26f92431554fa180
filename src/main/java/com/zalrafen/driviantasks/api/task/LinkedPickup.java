package com.zalrafen.driviantasks.api.task;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The pickup a delivery task belongs to. Only its id is kept, as the task's linkedPickupId.
 */
public class LinkedPickup implements Serializable {

    @Expose
    @SerializedName("id")
    private int serverId;

    @Expose
    private String resourceUri;

    public int getServerId() {
        return serverId;
    }

    public String getResourceUri() {
        return resourceUri;
    }
}
