package com.zalrafen.driviantasks.api.vehicle;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/**
 * A vehicle of the organization. Vehicles are stored locally so the selected one (kept as its
 * resource URI) can be shown offline.
 */
public class Vehicle extends SugarRecord implements Serializable {

    @Expose
    @SerializedName("id")
    private int serverId;

    @Expose
    private String licencePlate;

    /**
     * The odometer reading last reported for the vehicle.
     */
    @Expose
    private double kilometers;

    @Expose
    private String resourceUri;

    /**
     * Default constructor for ORM
     */
    public Vehicle() {
    }

    /**
     * @param resourceUri The vehicle's resource URI, may be null or empty
     * @return Returns the stored vehicle with that URI, or null
     */
    public static Vehicle getVehicleByResourceURI(String resourceUri) {
        if (resourceUri == null || resourceUri.length() == 0) {
            return null;
        }
        return Select.from(Vehicle.class).where(Condition.prop("resource_uri").eq(resourceUri)).first();
    }

    /**
     * Stores the given vehicles, replacing any stored row with the same resource URI.
     *
     * @param vehicles The vehicles to store
     */
    public static void saveVehicles(Iterator<Vehicle> vehicles) {
        while (vehicles.hasNext()) {
            Vehicle vehicle = vehicles.next();
            if (vehicle.getResourceUri() != null) {
                List<Vehicle> stored = Select.from(Vehicle.class)
                        .where(Condition.prop("resource_uri").eq(vehicle.getResourceUri())).list();
                for (Vehicle old : stored) {
                    old.delete();
                }
            }
            vehicle.save();
        }
    }

    public int getServerId() {
        return serverId;
    }

    public String getLicencePlate() {
        return licencePlate;
    }

    public double getKilometers() {
        return kilometers;
    }

    public String getResourceUri() {
        return resourceUri;
    }
}
