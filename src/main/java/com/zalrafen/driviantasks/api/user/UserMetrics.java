package com.zalrafen.driviantasks.api.user;

import com.google.gson.annotations.Expose;

/**
 * The reply of the user metrics request: {"metrics": {...}}.
 */
public class UserMetrics {

    @Expose
    private Metrics metrics;

    public Metrics getMetrics() {
        return metrics;
    }
}
