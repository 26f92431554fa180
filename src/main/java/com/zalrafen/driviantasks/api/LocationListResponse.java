package com.zalrafen.driviantasks.api;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * One page of the organization's locations.
 */
public class LocationListResponse {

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
    private List<Location> results;

    public int getCount() {
        return count;
    }

    public String getNext() {
        return next;
    }

    public List<Location> getResults() {
        return results;
    }
}
