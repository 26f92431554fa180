package com.zalrafen.driviantasks.api.user;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * The organization's modules.
 */
public class ModuleResponse {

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
    private List<Module> results;

    public int getCount() {
        return count;
    }

    public String getNext() {
        return next;
    }

    public List<Module> getResults() {
        return results;
    }
}
