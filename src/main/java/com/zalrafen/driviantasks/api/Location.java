/*
 * Holds one location both as the backend sends it and as a row the Sugar ORM stores. Gson reads
 * only the @Expose fields, and the JSON "id" lands in serverId, apart from the id SugarRecord
 * gives the stored row. Only the two coordinates have setters.
 */
package com.zalrafen.driviantasks.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;

import java.io.Serializable;

/**
 * A place a task happens at, stored with its task. Latitude and longitude are in degrees.
 */
public class Location extends SugarRecord implements Serializable {

    /**
     * The backend's id, not the local row id that SugarRecord assigns.
     */
    @Expose
    @SerializedName("id")
    private int serverId;

    @Expose
    private String name;

    /**
     * The street address.
     */
    @Expose
    private String location;

    @Expose
    private String locationRegion;

    @Expose
    private String phone;

    /**
     * Left at 0.0 when the JSON omits it, which cannot be told apart from a real coordinate of
     * zero.
     */
    @Expose
    private double locationLatitude;

    @Expose
    private double locationLongitude;

    @Expose
    private String resourceUri;

    /**
     * Default constructor for ORM
     */
    public Location() {
    }

    public int getServerId() {
        return serverId;
    }

    public String getName() {
        return name;
    }

    /**
     * @return Returns the street address
     */
    public String getLocation() {
        return location;
    }

    public String getLocationRegion() {
        return locationRegion;
    }

    public String getPhone() {
        return phone;
    }

    public double getLocationLatitude() {
        return locationLatitude;
    }

    public void setLocationLatitude(double locationLatitude) {
        this.locationLatitude = locationLatitude;
    }

    public double getLocationLongitude() {
        return locationLongitude;
    }

    public void setLocationLongitude(double locationLongitude) {
        this.locationLongitude = locationLongitude;
    }

    public String getResourceUri() {
        return resourceUri;
    }
}
