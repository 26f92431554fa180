package com.zalrafen.driviantasks.api.attachments;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * One page of a task's attachments.
 */
public class AttachmentsListResponse {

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
    private List<Attachment> results;

    public int getCount() {
        return count;
    }

    public String getNext() {
        return next;
    }

    public List<Attachment> getResults() {
        return results;
    }
}
