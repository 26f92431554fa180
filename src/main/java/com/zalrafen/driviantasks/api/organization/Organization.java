package com.zalrafen.driviantasks.api.organization;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;

/**
 * The signed-in user's organization and its settings. At most one row is stored.
 */
public class Organization extends SugarRecord {

    @Expose
    @SerializedName("id")
    private int serverId;

    @Expose
    private String name;

    /**
     * The central's phone number.
     */
    @Expose
    private String emergency_phone;

    /**
     * The text offered for the SMS to a task's location; empty when none is set.
     */
    @Expose
    private String defaultSms;

    @Expose
    private boolean supportsAcceptingTasks;

    /**
     * When true, open tasks from earlier days count in today's overview.
     */
    @Expose
    private boolean includePreviousTasks;

    @Expose
    private String resourceUri;

    /**
     * Default constructor for ORM
     */
    public Organization() {
    }

    /**
     * @return Returns the stored organization, or null when none is stored
     */
    public static Organization getCurrentOrganization() {
        return first(Organization.class);
    }

    public int getServerId() {
        return serverId;
    }

    public String getName() {
        return name;
    }

    public String getEmergency_phone() {
        return emergency_phone;
    }

    public String getDefaultSms() {
        return defaultSms;
    }

    public boolean isSupportsAcceptingTasks() {
        return supportsAcceptingTasks;
    }

    public boolean isIncludePreviousTasks() {
        return includePreviousTasks;
    }

    public String getResourceUri() {
        return resourceUri;
    }
}
