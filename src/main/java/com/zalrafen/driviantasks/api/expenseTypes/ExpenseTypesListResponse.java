package com.zalrafen.driviantasks.api.expenseTypes;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * One page of expense types.
 */
public class ExpenseTypesListResponse {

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
    private List<ExpenseType> results;

    public int getCount() {
        return count;
    }

    public String getNext() {
        return next;
    }

    public List<ExpenseType> getResults() {
        return results;
    }
}
