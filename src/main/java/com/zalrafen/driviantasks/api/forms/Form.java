package com.zalrafen.driviantasks.api.forms;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A task's checklist. The items arrive inside the form and are stored as Item rows with the
 * task's resource URI; the stored form keeps only the counts of valid and invalid items.
 */
public class Form extends SugarRecord implements Serializable {

    @Expose
    @SerializedName("id")
    private int serverId;

    @Expose
    private String name;

    @Expose
    private int validItems;

    @Expose
    private int invalidItems;

    /**
     * The items as sent by the server; not stored with the form.
     */
    @Expose
    @Ignore
    private List<Item> items;

    /**
     * Default constructor for ORM
     */
    public Form() {
    }

    /**
     * Counts the valid and invalid items locally (see Item.isValid) and saves the form.
     *
     * @param items All items of the form
     */
    public void setValidInvalidItems(List<Item> items) {
        int valid = 0;
        int invalid = 0;
        for (Item item : items) {
            if (item.isValid()) {
                valid++;
            } else {
                invalid++;
            }
        }
        this.validItems = valid;
        this.invalidItems = invalid;
        save();
    }

    public int getServerId() {
        return serverId;
    }

    public String getName() {
        return name;
    }

    /**
     * @return Returns the items sent by the server, or an empty list on a stored form
     */
    public List<Item> getItems() {
        return items != null ? items : new ArrayList<Item>();
    }

    public int getValidItems() {
        return validItems;
    }

    public void setValidItems(int validItems) {
        this.validItems = validItems;
    }

    public int getInvalidItems() {
        return invalidItems;
    }

    public void setInvalidItems(int invalidItems) {
        this.invalidItems = invalidItems;
    }
}
