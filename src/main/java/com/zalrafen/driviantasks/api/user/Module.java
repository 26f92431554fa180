package com.zalrafen.driviantasks.api.user;

import com.google.gson.annotations.Expose;

/**
 * An optional part of the app that the organization may have active, such as "MATERIALS".
 */
public class Module {

    @Expose
    private String moduleLabel;

    @Expose
    private boolean isActive;

    public String getModuleLabel() {
        return moduleLabel;
    }

    public boolean isActive() {
        return isActive;
    }
}
