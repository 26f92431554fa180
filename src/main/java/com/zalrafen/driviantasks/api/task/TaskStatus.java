package com.zalrafen.driviantasks.api.task;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A change of a task's status (0 closed, 2 assigned, 3 in progress, 4 suspended), posted to the
 * server. The timestamp is in epoch seconds.
 */
public class TaskStatus {

    /**
     * The task's resource URI.
     */
    @Expose
    private String task;

    @Expose
    private String description;

    @Expose
    private int status;

    /**
     * Where the user was, or null when no position was known.
     */
    @Expose
    private Coordinates coordinates;

    /**
     * Epoch seconds of the change.
     */
    @Expose
    private long timestamp;

    @Expose
    @SerializedName("is_successfully_completed")
    private boolean successfullyCompleted;

    /**
     * Server ids of the team members the change also applies to; null to leave it out.
     */
    @Expose
    private List<Integer> deviceUsers;

    /**
     * Creates a status change stamped with the current time in seconds.
     *
     * @param task The task's resource URI
     * @param description The reason, may be empty
     * @param status The new status
     * @param coordinates The user's position, may be null
     */
    public TaskStatus(String task, String description, int status, Coordinates coordinates) {
        this.task = task;
        this.description = description;
        this.status = status;
        this.coordinates = coordinates;
        this.timestamp = System.currentTimeMillis() / 1000;
    }

    public String getTask() {
        return task;
    }

    public String getDescription() {
        return description;
    }

    public int getStatus() {
        return status;
    }

    public Coordinates getCoordinates() {
        return coordinates;
    }

    /**
     * @return Returns the epoch seconds of the change
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * @param timestamp Epoch seconds of the change
     */
    void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isSuccessfullyCompleted() {
        return successfullyCompleted;
    }

    public void setSuccessfullyCompleted(boolean successfullyCompleted) {
        this.successfullyCompleted = successfullyCompleted;
    }

    public List<Integer> getDeviceUsers() {
        return deviceUsers;
    }

    public void setDeviceUsers(List<Integer> deviceUsers) {
        this.deviceUsers = deviceUsers;
    }
}
