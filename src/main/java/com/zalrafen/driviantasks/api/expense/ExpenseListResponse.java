package com.zalrafen.driviantasks.api.expense;

import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * One page of vehicle expenses.
 */
public class ExpenseListResponse {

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
    private List<Expense> results;

    public int getCount() {
        return count;
    }

    public String getNext() {
        return next;
    }

    public List<Expense> getResults() {
        return results;
    }
}
