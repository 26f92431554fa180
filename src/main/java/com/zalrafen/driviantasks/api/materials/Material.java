package com.zalrafen.driviantasks.api.materials;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A material, either from the catalogue or as used on a task. On a task the server id is the
 * catalogue material's id, so the same id names the task's entry for that material.
 */
public class Material implements Serializable {

    @Expose
    @SerializedName("id")
    private int serverId;

    @Expose
    private String name;

    @Expose
    private String code;

    @Expose
    private float used_amount;

    @Expose
    private float estimated_amount;

    public Material() {
    }

    public int getServerId() {
        return serverId;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public float getUsed_amount() {
        return used_amount;
    }

    public void setUsed_amount(float used_amount) {
        this.used_amount = used_amount;
    }

    public float getEstimated_amount() {
        return estimated_amount;
    }

    public void setEstimated_amount(float estimated_amount) {
        this.estimated_amount = estimated_amount;
    }
}
