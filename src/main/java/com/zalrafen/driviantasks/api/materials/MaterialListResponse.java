package com.zalrafen.driviantasks.api.materials;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * One page of materials (the catalogue or the materials of a task).
 */
public class MaterialListResponse {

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
    private List<Material> results;

    public int getCount() {
        return count;
    }

    public String getNext() {
        return next;
    }

    public List<Material> getResults() {
        return results;
    }
}
