package com.zalrafen.driviantasks.api.expense;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zalrafen.driviantasks.api.expenseTypes.ExpenseType;

import java.io.Serializable;

/**
 * A vehicle expense as the server lists it. AddVehicleExpense reads it from a JSON extra with a
 * plain Gson (no naming policy), so every key is named explicitly.
 */
public class Expense implements Serializable {

    @Expose
    @SerializedName("id")
    private int serverId;

    /**
     * The vehicle's resource URI.
     */
    @Expose
    @SerializedName("vehicle")
    private String vehicle;

    @Expose
    @SerializedName("expense_type")
    private ExpenseType expense_type;

    @Expose
    @SerializedName("kilometers")
    private double kilometers;

    @Expose
    @SerializedName("cost")
    private double cost;

    @Expose
    @SerializedName("description")
    private String description;

    /**
     * Epoch seconds.
     */
    @Expose
    @SerializedName("timestamp")
    private long timestamp;

    @Expose
    @SerializedName("resource_uri")
    private String resourceUri;

    public int getServerId() {
        return serverId;
    }

    public String getVehicle() {
        return vehicle;
    }

    public ExpenseType getExpense_type() {
        return expense_type;
    }

    public double getKilometers() {
        return kilometers;
    }

    public double getCost() {
        return cost;
    }

    public String getDescription() {
        return description;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getResourceUri() {
        return resourceUri;
    }
}
