/*
 * Carries a position in degrees that Gson writes into a task status; there are no setters, so the
 * values never change after construction.
 */
package com.zalrafen.driviantasks.api.task;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

/**
 * A position in degrees, sent with a task status.
 */
public class Coordinates implements Serializable {

    @Expose
    private double latitude;

    @Expose
    private double longitude;

    /**
     * Latitude comes first here, unlike the longitude-first GeoJSON order that TaskArrival uses.
     */
    public Coordinates(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
