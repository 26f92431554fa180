package com.zalrafen.driviantasks.api.attachments;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A file attached to a task. The add-task screen builds these locally from picked files, with the
 * file name as both name and original name.
 */
public class Attachment implements Serializable {

    @Expose
    @SerializedName("id")
    private int serverId;

    /**
     * The stored file name.
     */
    @Expose
    private String name;

    /**
     * The file name as it was uploaded.
     */
    @Expose
    private String originalName;

    @Expose
    private String description;

    /**
     * The URL the file is downloaded from.
     */
    @Expose
    private String file;

    @Expose
    private String resourceUri;

    public Attachment() {
    }

    public int getServerId() {
        return serverId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFile() {
        return file;
    }

    public String getResourceUri() {
        return resourceUri;
    }
}
