package com.zalrafen.driviantasks.api.vehicle;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * One page of vehicles.
 */
public class VehicleListResponse {

    @Expose
    private int count;

    /**
     * Full URL of the next page, or null on the last page.
     */
    @Expose
    private String next;

    @Expose
    private String previous;

    @Expose
    private List<Vehicle> results;

    public int getCount() {
        return count;
    }

    public String getNext() {
        return next;
    }

    public List<Vehicle> getResults() {
        return results;
    }
}
