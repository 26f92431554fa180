package com.zalrafen.driviantasks.api.forms;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * The body that answers a form: {"items": [ ... ]}. Sent with the null-serialising Gson, so
 * unanswered items carry explicit nulls.
 */
public class FormBody {

    @Expose
    private List<Item> items;

    public FormBody(List<Item> items) {
        this.items = items;
    }

    public List<Item> getItems() {
        return items;
    }
}
