/*
 * Holds one entry of a work plan as read from JSON, with only the fields marked @Expose mapped. An
 * entry has a position, pickup arrival and end times, a pickup location, a linked task and a type
 * code. The WORKPLAN_TYPE constants give the five string codes that getType can be checked
 * against.
 */
package com.zalrafen.driviantasks.api.workplan;

import com.google.gson.annotations.Expose;
import com.zalrafen.driviantasks.api.Location;
import com.zalrafen.driviantasks.api.task.Task;

import java.io.Serializable;

public class WorkPlanTask implements Serializable{

    /**
     * The type codes are strings, not numbers, so they must be compared with equals against
     * getType rather than with ==.
     */
    public static final String WORKPLAN_TYPE_PICKUP = "0";
    public static final String WORKPLAN_TYPE_SERVICE = "1";
    public static final String WORKPLAN_TYPE_UNASSIGNED = "2";
    public static final String WORKPLAN_TYPE_BREAK = "3";
    public static final String WORKPLAN_TYPE_STOP = "4";

    @Expose
    private long index;
    @Expose
    private long pickupArrivalDatetime;
    @Expose
    private long pickupEndDatetime;
    @Expose
    private Location pickupLocation;
    @Expose
    private Task task;
    @Expose
    private String type;

    public long getPickupEndDatetime() {
        return pickupEndDatetime;
    }

    public long getIndex() {
        return index;
    }

    public Task getTask(){
        return task;
    }

    public String getType() {
        return type;
    }

    /**
     * Setters exist only for the pickup times and location; index, task and type have no setter
     * here.
     */
    public void setPickupEndDatetime(long pickupEndDatetime) {
        this.pickupEndDatetime = pickupEndDatetime;
    }

    public long getPickupArrivalDatetime() {
        return pickupArrivalDatetime;
    }

    public void setPickupArrivalDatetime(long pickupArrivalDatetime) {
        this.pickupArrivalDatetime = pickupArrivalDatetime;
    }

    public Location getPickupLocation() {
        return pickupLocation;
    }

    public void setPickupLocation(Location pickupLocation) {
        this.pickupLocation = pickupLocation;
    }
}
